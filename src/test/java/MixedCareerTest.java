/*
 * Plays four stages of the mixed career, mode 3, checking that each runs the expected screen
 * class, that the level index and careerLevel[3] count up by one per win, and that the left soft
 * key leads to the next stage.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Mode 3: the mixed career cycles modes 0, 1 and 2 by stage number. */
public class MixedCareerTest
{
	@Test
	public void mixedCareerCyclesTheModes()
	{
		GameDriver.start("game.jad");
		GameDriver.toMainMenu();
		MainMenu screen = GameDriver.screen;
		GameDriver.play(3, 3);
		// The fourth entry checks that the cycle wraps back to GameScreen after the third stage.
		Class[] stages = { GameScreen.class, SecondModeStage.class, BombingLevel.class, GameScreen.class };
		for (int stage = 0; stage < stages.length; stage++)
		{
			assertSame(stages[stage], screen.activeStage.getClass());
			assertEquals(stage, StageScreen.levelIndex);
			GameDriver.type("56");
			GameDriver.waitForResult();
			assertEquals(stage + 1, MainMenu.careerLevel[3]);
			// The press is repeated until the state reads 4, the value the tests check while a
			// level runs.
			GameDriver.waitFor("the next stage", () -> {
				GameDriver.press(GameDriver.LEFT_SOFT);
				return screen.state == 4;
			});
			GameDriver.skipBanner();
		}
	}
}
