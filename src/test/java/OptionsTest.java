/*
 * Walks the options panel row by row with DOWN and changes each row with RIGHT: sound level, music
 * option 64, language, then option 32 for hints, checking each effect on SoundManager, GMIDlet's
 * flags and the labels. It then plays mode 0 with hints off and sees no ticker lines, quits, turns
 * hints back on and waits for a hint.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Options: sound level, the music repeat option (64), the hints toggle and the language. */
public class OptionsTest
{
	@Test
	public void optionsChangeSoundMusicHintsAndLanguage()
	{
		GameDriver.start("game.jad");
		GameDriver.toMainMenu();
		MainMenu screen = GameDriver.screen;
		// No player exists yet because the sound question was answered no.
		assertNull("no sound after no", SoundManager.player);
		GameDriver.choose("optionsButton");
		GameDriver.key(GameDriver.RIGHT);
		assertEquals(1, SoundManager.getLevel());
		assertNotNull("the menu music plays", SoundManager.player);
		GameDriver.key(GameDriver.DOWN);
		GameDriver.key(GameDriver.RIGHT);
		assertEquals(1, GMIDlet.getOptionState(64));
		assertEquals(4, SoundManager.mode);
		GameDriver.key(GameDriver.DOWN);
		UiElement mode0 = (UiElement) screen.rootPanel.items.elementAt(0);
		// Keeps the English label to compare against after the language switch.
		String english = mode0.labels[mode0.indices[0]];
		GameDriver.key(GameDriver.RIGHT);
		assertEquals(1, screen.currentLanguage);
		assertEquals("Čeština", BaseScreen.labelNames[0]);
		assertFalse("the mode button's text changed too", english.equals(mode0.labels[mode0.indices[0]]));
		GameDriver.key(GameDriver.DOWN);
		GameDriver.key(GameDriver.RIGHT);
		assertEquals(0, GMIDlet.getOptionState(32));
		GameDriver.key(GameDriver.RIGHT_SOFT);
		assertSame(screen.rootPanel, GameDriver.panel());

		GameDriver.play(0, 2);
		GameDriver.frames(30);
		assertEquals("no hints while they are off", 0, tickerLines());
		GameDriver.key(GameDriver.RIGHT_SOFT);
		GameDriver.choose("quitLevelButton");
		GameDriver.key(GameDriver.LEFT_SOFT);
		GameDriver.choose("optionsButton");
		// Three DOWN presses reach the hints row, the fourth one.
		for (int i = 0; i < 3; i++)
		{
			GameDriver.key(GameDriver.DOWN);
		}
		GameDriver.key(GameDriver.RIGHT);
		GameDriver.key(GameDriver.RIGHT_SOFT);
		GameDriver.play(0, 2);
		GameDriver.waitFor("a hint", () -> tickerLines() > 0);
	}

	private static int tickerLines()
	{
		// A null target reads StageScreen's static lineCount field.
		return ((Integer) GameDriver.get(null, StageScreen.class, "lineCount")).intValue();
	}
}
