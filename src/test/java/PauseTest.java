/*
 * In a quick level, checks that BaseCanvas.time stands still under the pause menu and runs again
 * after resume, that options return to the pause menu, and that restart builds a new stage object.
 * It also checks that pauseApp brings the pause menu up, and that quitting asks first, then clears
 * the stage and sets levelResult to 3.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** In a level: the pause menu (resume, restart, options, quit with confirmation); hiding pauses. */
public class PauseTest
{
	@Test
	public void pauseMenuResumesRestartsOffersOptionsAndQuits()
	{
		GameDriver.start("game.jad");
		GameDriver.toMainMenu();
		MainMenu screen = GameDriver.screen;
		GameDriver.play(0, 2);
		GameDriver.key(GameDriver.RIGHT_SOFT);
		assertSame(screen.pauseMenu, GameDriver.panel());
		int clock = BaseCanvas.time;
		GameDriver.frames(5);
		assertEquals("the level stands still", clock, BaseCanvas.time);
		GameDriver.choose("resumeButton");
		assertEquals(4, screen.state);
		GameDriver.frames(3);
		assertTrue(BaseCanvas.time > clock);

		GameDriver.key(GameDriver.RIGHT_SOFT);
		GameDriver.choose("optionsButton");
		assertTrue("options", GameDriver.panel().items.contains(GameDriver.get(screen, MainMenu.class, "soundSelector")));
		GameDriver.key(GameDriver.RIGHT_SOFT);
		assertSame(screen.pauseMenu, GameDriver.panel());
		StageScreen level = screen.activeStage;
		GameDriver.choose("restartButton");
		assertEquals(4, screen.state);
		assertNotSame("restarted", level, screen.activeStage);

		// Calls pauseApp directly, as the platform would when the program is hidden.
		GMIDlet.instance.pauseApp();
		GameDriver.sync();
		assertSame(screen.pauseMenu, GameDriver.panel());
		GameDriver.choose("quitLevelButton");
		// The confirmation's right soft key leads back to the pause menu, so the left soft key is
		// the one that quits.
		assertSame(screen.pauseMenu, GameDriver.panel().rightSoftKey.content);
		GameDriver.key(GameDriver.LEFT_SOFT);
		assertSame(screen.rootPanel, GameDriver.panel());
		assertNull(screen.activeStage);
		assertEquals(3, BaseCanvas.levelResult);
	}
}
