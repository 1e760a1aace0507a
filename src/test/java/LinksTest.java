/*
 * Collects every emulator message text in shown, then plays mode 0's career with the code 59 up to
 * its last level and ends it with the code 56, so that the bonus link appears. It then checks that
 * cancelling the platform link shows no message, while confirming the bonus link opens its URL and
 * ends the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** Link buttons: the platform link always, the bonus link after a completed career; both confirm first. */
public class LinksTest
{
	private static String shown = "";

	@Test
	public void linksAskFirstThenOpenTheUrlAndClose()
	{
		// The listener is added before start, so no message from this run is missed.
		Message.addListener((level, title, text, error) -> shown += text);
		GameDriver.start("game.jad");
		GameDriver.toMainMenu();
		MainMenu screen = GameDriver.screen;
		assertTrue(GameDriver.indexOf("platformLinkButton") >= 0);
		assertEquals("no bonus link yet", -1, GameDriver.indexOf("bonusLinkButton"));
		GameDriver.choose("modeButton0");
		GameDriver.choose("careerButton");
		GameDriver.type("59");
		GameDriver.choose("newCareerButton");
		GameDriver.type("59");
		GameDriver.key(GameDriver.LEFT_SOFT);
		GameDriver.waitFor("the last level", () -> screen.state == 4);
		GameDriver.skipBanner();
		GameDriver.type("56");
		GameDriver.waitForResult();
		GameDriver.key(GameDriver.LEFT_SOFT);
		assertSame(GameDriver.get(screen, MainMenu.class, "continueToBonusKey"), GameDriver.panel().leftSoftKey);
		GameDriver.toRoot();
		assertTrue("bonus link after the completed career", GameDriver.indexOf("bonusLinkButton") >= 0);

		GameDriver.choose("platformLinkButton");
		GameDriver.assertShows(BaseScreen.strings[25]);
		GameDriver.key(GameDriver.RIGHT_SOFT);
		assertSame(screen.rootPanel, GameDriver.panel());
		// Cancelling the confirmation opened nothing, so no message has arrived yet.
		assertEquals("", shown);
		GameDriver.choose("bonusLinkButton");
		// press rather than key, since key also waits for the game to handle events, and
		// confirming closes the program.
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitFor("the bonus url", () -> shown.contains(screen.linkUrl));
		GameDriver.waitFor("the program to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != GMIDlet.instance);
	}
}
