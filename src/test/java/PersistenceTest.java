/*
 * Runs one session that chooses the second language, unlocks every mode 0 stage with a typed code,
 * raises the sound level and exits. It then clears the static career level, option flags and
 * display, starts the MIDlet again through MicroEmulator's Common.initMIDlet, and checks that the
 * language, career, flags and sound level come back.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** Progress and settings are kept in RMS records and come back on the next start. */
public class PersistenceTest
{
	@Test
	public void progressAndSettingsComeBackOnTheNextStart() throws Exception
	{
		GameDriver.start("game.jad");
		GameDriver.key(GameDriver.DOWN);
		GameDriver.key(GameDriver.SELECT);
		GameDriver.key(GameDriver.LEFT_SOFT);
		GameDriver.choose("modeButton0");
		GameDriver.choose("careerButton");
		GameDriver.type("59");
		int last = MainMenu.countStages(0) - 1;
		assertEquals("#59 unlocks all stages", last, MainMenu.careerLevel[0]);
		GameDriver.toRoot();
		GameDriver.choose("optionsButton");
		GameDriver.key(GameDriver.RIGHT);
		GameDriver.key(GameDriver.RIGHT_SOFT);
		assertEquals(2, SoundManager.getLevel());
		GameDriver.choose("exitButton");
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitFor("the program to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != GMIDlet.instance);

		// Zeroing these statics makes the checks below prove that the values were read back, not
		// left over in the same JVM.
		MainMenu.careerLevel[0] = 0;
		GMIDlet.optionFlags = 0;
		GMIDlet.display = null;
		// getInstance is found as a declared method and called with access forced.
		Method common = org.microemu.app.Common.class.getDeclaredMethod("getInstance");
		common.setAccessible(true);
		((org.microemu.app.Common) common.invoke(null)).initMIDlet(true);
		// The new screen must differ from the old one and be past its splash panel.
		GameDriver.waitFor("the second start", () -> GameDriver.screen() != null && GameDriver.screen() != GameDriver.screen
				&& GameDriver.panel() != GameDriver.screen().splashPanel);
		GameDriver.screen = GameDriver.screen();
		assertTrue("no language choice again", (GameDriver.panel().flags & 0x2000) != 0);
		assertEquals(1, GameDriver.screen.currentLanguage);
		assertEquals("Čeština", BaseScreen.labelNames[0]);
		assertEquals(last, MainMenu.careerLevel[0]);
		assertEquals(0x27, GMIDlet.optionFlags);
		GameDriver.key(GameDriver.LEFT_SOFT);
		assertEquals("the sound level comes back", 2, SoundManager.getLevel());
	}
}
