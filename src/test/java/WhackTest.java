import org.junit.BeforeClass;

/** Mode 0, GameScreen. */
public class WhackTest extends ModeJobs
{
	@BeforeClass
	public static void start()
	{
		GameDriver.start("game.jad");
		GameDriver.toMainMenu();
	}

	int mode()
	{
		return 0;
	}

	Class stage()
	{
		return GameScreen.class;
	}
}
