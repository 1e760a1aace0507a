/*
 * Shared JUnit tests run for one game mode, which a subclass picks through mode() and stage();
 * they drive the game through GameDriver and read its static fields directly. @BeforeClass starts
 * the game once, so all tests share one running program and its static state, and NAME_ASCENDING
 * makes a_, b_ and c_ run in that order. a_ and b_ end back in the menus so that the next test can
 * start a level from there.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs every mode shares: quick play, career with its statistics and block medals, endless play,
 * the result panel and the medal overlay. A subclass names the mode; each runs in its own JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public abstract class ModeJobs
{
	@BeforeClass
	public static void start()
	{
		GameDriver.start("game.jad");
		GameDriver.toMainMenu();
	}

	/**
	 * Mode number passed to MainMenu and GameDriver.play.
	 */
	abstract int mode();

	/**
	 * Screen class that the mode's levels are expected to run in.
	 */
	abstract Class stage();

	/** Wins the running level. */
	void win()
	{
		GameDriver.type("56");
	}

	@Test
	public void a_quickPlayRunsALevelAndShowsItsResultAndMedal() throws Exception
	{
		MainMenu screen = GameDriver.screen;
		final int count = MainMenu.countStages(mode());
		// Setting the career level to the stage count marks the career as finished, the case the
		// random draw below is aimed at.
		MainMenu.careerLevel[mode()] = count;
		Field random = MathUtil.class.getDeclaredField("random");
		random.setAccessible(true);
		// Replaces MathUtil's static random through reflection; only the first nextInt() call
		// returns 2 * count, and later calls draw normally.
		random.set(null, new Random()
		{
			int calls;

			// the level's draw after a finished career lands on the top of its range
			public int nextInt()
			{
				return calls++ == 0 ? 2 * count : super.nextInt();
			}
		});
		GameDriver.play(mode(), 2);
		// Reset right after the level starts, because b_ expects the career at 0 and counts up
		// from there.
		MainMenu.careerLevel[mode()] = 0;
		assertSame(stage(), screen.activeStage.getClass());
		// Even with that draw, the test expects level index 0.
		assertEquals(0, StageScreen.levelIndex);
		win();
		GameDriver.waitForResult();
		assertEquals(1, BaseCanvas.levelResult);
		MenuPanel stats = (MenuPanel) GameDriver.get(screen, MainMenu.class, "statsPanel");
		assertSame(stats, GameDriver.panel());
		String[] level = (String[]) ((UiElement) stats.items.elementAt(0)).content;
		assertEquals(BaseScreen.strings[39], level[0]);
		assertEquals("1", level[1]);
		String[] score = (String[]) ((UiElement) stats.items.elementAt(1)).content;
		assertEquals(Integer.toString(StageScreen.resultScore), score[1]);
		// The stats panel holds a level row, a score row and one row for each of resultRows.
		assertEquals(2 + StageScreen.resultRows, stats.items.size());
		GameDriver.key(GameDriver.LEFT_SOFT);
		// The left soft key moves from the statistics to the medal overlay.
		assertSame("medal overlay", GameDriver.get(screen, MainMenu.class, "medalPanel"), GameDriver.panel());
		GameDriver.toRoot();
	}

	@Test
	public void b_careerContinuesStartsAnewWithConfirmationAndCountsBlocks()
	{
		MainMenu screen = GameDriver.screen;
		GameDriver.play(mode(), 3);
		win();
		GameDriver.waitForResult();
		assertEquals(1, MainMenu.careerLevel[mode()]);
		assertEquals(1, MainMenu.careerStarted[mode()]);
		// Two left soft presses leave the result and continue the career, which starts level index
		// 1.
		GameDriver.key(GameDriver.LEFT_SOFT);
		GameDriver.key(GameDriver.LEFT_SOFT);
		assertEquals("continue plays the next level", 1, StageScreen.levelIndex);
		GameDriver.skipBanner();
		win();
		GameDriver.waitForResult();
		assertEquals(2, MainMenu.careerLevel[mode()]);
		GameDriver.toRoot();

		GameDriver.choose("modeButton" + mode());
		GameDriver.choose("careerButton");
		GameDriver.type("905");
		GameDriver.choose("continueCareerButton");
		// After the typed code, continue starts index 4, shown as level 5.
		GameDriver.waitFor("level 5", () -> screen.state == 4);
		assertEquals(4, StageScreen.levelIndex);
		GameDriver.skipBanner();
		MainMenu.blockMedals[mode()] += 6 << 16; // as if levels 3 and 4 were won without a medal
		win();
		GameDriver.waitForResult();
		int counters = MainMenu.blockMedals[mode()];
		// blockMedals packs byte fields: bits 8-15 are read as the block medal and bits 24-31 as
		// its career count; for example, a resultMedal of 2 expects (2 + 8) / 5 = 2.
		assertEquals("block medal of levels 1-5", (StageScreen.resultMedal + 8) / 5, counters >> 8 & 0xff);
		assertEquals("and counted for the career", counters >> 8 & 0xff, counters >>> 24);
		GameDriver.key(GameDriver.LEFT_SOFT);
		Sprite medal = (Sprite) GameDriver.get(screen, MainMenu.class, "medalSprite");
		assertEquals("the block medal is shown", 1, medal.sequence);
		GameDriver.toRoot();
		GameDriver.choose("modeButton" + mode());
		GameDriver.choose("careerButton");

		GameDriver.choose("careerStatsButton");
		String[] level = (String[]) ((UiElement) GameDriver.panel().items.elementAt(1)).content;
		assertEquals("career statistics", "5", level[1]);
		// The right soft key leaves the statistics so that the new career button can be chosen.
		GameDriver.key(GameDriver.RIGHT_SOFT);
		GameDriver.choose("newCareerButton");
		GameDriver.assertShows(BaseScreen.strings[42]);
		// The first left soft confirms and resets the career to 0, and the second starts its first
		// level.
		GameDriver.key(GameDriver.LEFT_SOFT);
		assertEquals(0, MainMenu.careerLevel[mode()]);
		GameDriver.key(GameDriver.LEFT_SOFT);
		assertEquals(4, screen.state);
		assertEquals(0, StageScreen.levelIndex);
		// Quits the level through the pause menu and confirms, leaving the menus ready for c_.
		GameDriver.key(GameDriver.RIGHT_SOFT);
		GameDriver.choose("quitLevelButton");
		GameDriver.key(GameDriver.LEFT_SOFT);
	}

	@Test
	public void c_endlessGoesOnToTheNextLevelOnEachWin()
	{
		MainMenu screen = GameDriver.screen;
		// Argument 4 starts endless play, where a win needs no result panel before the next level.
		GameDriver.play(mode(), 4);
		win();
		GameDriver.waitFor("the next level", () -> StageScreen.levelIndex == 1);
		assertEquals(4, screen.state);
		assertSame(stage(), screen.activeStage.getClass());
	}
}
