import org.junit.BeforeClass;

/** Mode 2, BombingLevel. */
public class BomberTest extends ModeJobs
{
	@BeforeClass
	public static void start()
	{
		GameDriver.start("game.jad");
		GameDriver.toMainMenu();
	}

	int mode()
	{
		return 2;
	}

	Class stage()
	{
		return BombingLevel.class;
	}
}
