/** Mode 2, BombingLevel. */
public class BomberTest extends ModeJobs
{
	int mode()
	{
		return 2;
	}

	Class stage()
	{
		return BombingLevel.class;
	}
}
