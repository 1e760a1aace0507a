/**
 * A level played on the screen: the screen calls its hooks while it is the active stage.
 */
public abstract class BaseCanvas
{
	/** Clock of the current frame in ms, and the ms since the frame before. */
	public static int time;
	/**
	 * The frame loop caps this at 200 ms and counts only while a level runs.
	 */
	public static int deltaTime;

	/** Game action of the last press (1 fire, 2 left, 3 right, 4 up, 5 down), 0 once consumed. */
	public static int action;

	/** Actions held down, bit 1 &lt;&lt; action. */
	public static int keyDown;

	/** Raw key code of the last press. */
	public static int lastKey;

	/** Result of the level: 1 won, 2 lost, 3 quit. */
	public static int levelResult;

	public static int screenMode;
	public static int selectedMode;

	public void reset()
	{
	}

	public void enter()
	{
	}

	/** A key was pressed. */
	public void onKey(int key)
	{
	}

	public void render()
	{
	}

	public void update()
	{
	}

	/** A typed code reached the stage. */
	public void onCode(int code)
	{
	}

	/** The stage is left. */
	public void exit()
	{
	}

	/** Ends the level with the given result and hands it to the screen. */
	public void closeLevel(int outcome)
	{
		// This is set before the screen is told, so onLevelDone can read it. The current
		// Displayable must be a BaseScreen.
		levelResult = outcome;
		((BaseScreen) GMIDlet.display.getCurrent()).onLevelDone();
	}
}
