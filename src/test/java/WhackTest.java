/*
 * Runs ModeJobs' shared tests for mode 0 on GameScreen and adds one more: pressing key 1 while the
 * first cell is unlit counts as a miss.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Mode 0, GameScreen: besides the shared jobs, a stray press is a miss. */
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

	@Test
	public void d_aPressOnTheTopLeftCellWhenItIsNotLitIsAMiss()
	{
		GameDriver.play(0, 2);
		StageScreen level = GameDriver.screen.activeStage;
		int[] lit = (int[]) GameDriver.get(null, GameScreen.class, "cellState");
		// Waits for a round that lights some cell other than the first, less than 300 time units
		// after its startTime, so that the press falls early in that round.
		GameDriver.waitFor("a new round that does not light cell 1", () -> lit[0] == 0 && Arrays.stream(lit).sum() > 0
				&& BaseCanvas.time - (Integer) GameDriver.get(level, GameScreen.class, "startTime") < 300);
		GameDriver.key('1');
		GameDriver.frames(25);
		// The count is read before the level is won and left.
		Object misses = GameDriver.get(null, GameScreen.class, "missCount");
		win();
		GameDriver.waitForResult();
		GameDriver.toRoot();
		assertEquals(1, misses);
	}
}
