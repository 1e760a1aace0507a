/*
 * Starts the game with demo.jad, checks that each of the four modes offers exactly one stage, then
 * plays mode 2 in quick play, types the code 56, and checks the result panel's demo message and
 * its left soft key.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Demo flag: one stage per mode and the closing message after a level. */
public class DemoTest
{
	@Test
	public void demoHasOneStagePerModeAndClosesWithItsMessage()
	{
		GameDriver.start("src/test/resources/demo.jad");
		GameDriver.toMainMenu();
		MainMenu screen = GameDriver.screen;
		assertTrue(BaseScreen.demoMode);
		for (int mode = 0; mode < 4; mode++)
		{
			assertEquals(1, MainMenu.countStages(mode));
		}
		GameDriver.play(2, 2);
		GameDriver.type("56");
		GameDriver.waitForResult();
		GameDriver.assertShows(screen.demoMessages[screen.currentLanguage]);
		assertSame(GameDriver.get(screen, MainMenu.class, "demoLinkKey"), GameDriver.panel().leftSoftKey);
	}
}
