/*
 * Walks a first start: it picks the second language on the panel flagged 0x1000, accepts the panel
 * flagged 0x2000, and checks that sound is on and that the root panel with four mode buttons
 * shows. Then it opens statistics with its paged rows, options, help and about in turn, going back
 * with the right soft key each time, and ends by confirming exit and waiting until the emulator no
 * longer runs this MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Start: splash, language choice on the first start, the sound question and the main menu. */
public class StartTest
{
	@Test
	public void firstStartLeadsThroughLanguageAndSoundToTheMainMenuAndItsPanels()
	{
		GameDriver.start("game.jad");
		MainMenu screen = GameDriver.screen;
		assertTrue("language choice", (GameDriver.panel().flags & 0x1000) != 0);
		GameDriver.key(GameDriver.DOWN);
		GameDriver.key(GameDriver.LEFT_SOFT);
		assertEquals(1, screen.currentLanguage);
		assertEquals("Čeština", BaseScreen.labelNames[0]);
		assertTrue("sound question", (GameDriver.panel().flags & 0x2000) != 0);
		GameDriver.key(GameDriver.LEFT_SOFT);
		assertTrue(SoundManager.enabled);
		assertSame(screen.rootPanel, GameDriver.panel());
		assertTrue("mascot at the bottom", (Integer) GameDriver.get(screen, MainMenu.class, "mascotY") > 0);
		for (int i = 0; i < 4; i++)
		{
			assertTrue(GameDriver.indexOf("modeButton" + i) >= 0);
		}
		GameDriver.choose("statisticsButton");
		MenuPanel stats = (MenuPanel) GameDriver.get(screen, MainMenu.class, "modeStatsPanel");
		assertSame(stats, GameDriver.panel());
		// The statistics panel shows one of its pages at a time as its items, and RIGHT swaps in
		// the next page.
		assertSame(stats.pages[0], stats.items);
		GameDriver.key(GameDriver.RIGHT);
		assertSame("second mode's page", stats.pages[1], stats.items);
		// A layoutY above zero shows that the swapped-in rows got positions.
		assertTrue("its rows are laid out", ((UiElement) stats.items.lastElement()).layoutY > 0);
		GameDriver.key(GameDriver.RIGHT_SOFT);
		GameDriver.choose("optionsButton");
		assertTrue(GameDriver.panel().items.contains(GameDriver.get(screen, MainMenu.class, "soundSelector")));
		GameDriver.key(GameDriver.RIGHT_SOFT);
		GameDriver.choose("helpButton");
		GameDriver.assertShows(BaseScreen.strings[1]);
		GameDriver.key(GameDriver.RIGHT_SOFT);
		GameDriver.choose("aboutButton");
		GameDriver.assertShows(BaseScreen.strings[0]);
		GameDriver.key(GameDriver.RIGHT_SOFT);
		assertSame(screen.rootPanel, GameDriver.panel());
		GameDriver.choose("exitButton");
		// Exit asks first, and the left soft key confirms.
		GameDriver.assertShows(BaseScreen.strings[33]);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitFor("the program to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != GMIDlet.instance);
	}
}
