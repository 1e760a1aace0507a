/*
 * Plays mode 1's SecondModeStage in quick play and reads its private arrays and player column by
 * reflection. The win test steers the player toward the lowest falling item each frame until the
 * level leaves stage state 2. The loss test resets MathUtil's random sequence and leaves the
 * player idle, so the same drops fall on every run.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Mode 1, SecondModeStage: besides the shared jobs, a level is won and lost by playing. */
public class CatchTest extends ModeJobs
{
	int mode()
	{
		return 1;
	}

	Class stage()
	{
		return SecondModeStage.class;
	}

	@Test
	public void d_aLevelIsWonByCatchingTheGoods()
	{
		MainMenu screen = GameDriver.screen;
		GameDriver.play(1, 2);
		StageScreen level = screen.activeStage;
		// The loop ends when the level is replaced or its stage state leaves 2.
		while (screen.activeStage == level && StageScreen.stageState == 2)
		{
			int[] state = field(level, "fallState");
			int[] column = field(level, "fallColumn");
			int[] y = field(level, "fallY");
			int lowest = -1;
			for (int i = 0; i < state.length; i++)
			{
				if (state[i] == 1 && (lowest < 0 || y[i] > y[lowest]))
				{
					lowest = i;
				}
			}
			int truck = ((Integer) GameDriver.get(level, SecondModeStage.class, "playerColumn")).intValue();
			if (lowest >= 0 && column[lowest] != truck)
			{
				// At most one step per frame toward the target column.
				GameDriver.key(column[lowest] < truck ? GameDriver.LEFT : GameDriver.RIGHT);
			}
			GameDriver.frames(1);
		}
		GameDriver.waitForResult();
		assertEquals(1, BaseCanvas.levelResult);
		assertEquals("goods caught", StageScreen.itemTarget[0], StageScreen.resultValues[0]);
		// Item 1 of the result panel holds the score text at index 1.
		String[] score = (String[]) ((UiElement) GameDriver.panel().items.elementAt(1)).content;
		assertEquals(Integer.toString(StageScreen.resultScore), score[1]);
		assertTrue(StageScreen.resultScore > 0);
		GameDriver.toRoot();
	}

	@Test
	public void e_aLevelIsLostByLettingTheGoodsFall()
	{
		// the same drops every run, so that the idle truck surely loses within the wait
		MathUtil.reset();
		GameDriver.play(1, 2);
		GameDriver.waitForResult();
		assertEquals(2, BaseCanvas.levelResult);
		// The lives the level grants equal the sum of result values 1 and 2, and the medal is 3.
		assertEquals("lost on lives", StageScreen.itemLives[0],
				StageScreen.resultValues[1] + StageScreen.resultValues[2]);
		assertEquals(3, StageScreen.resultMedal);
		GameDriver.toRoot();
	}

	private static int[] field(Object level, String name)
	{
		return (int[]) GameDriver.get(level, SecondModeStage.class, name);
	}
}
