/** Mode 0, GameScreen. */
public class WhackTest extends ModeJobs
{
	int mode()
	{
		return 0;
	}

	Class stage()
	{
		return GameScreen.class;
	}
}
