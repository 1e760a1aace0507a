import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless device inside the test JVM and drives it with
 * key codes, as a player would.
 */
final class GameDriver
{
	/**
	 * Soft keys, select and arrows use negative codes. Digits and # are sent as their char values.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static MainMenu screen;

	/** Starts the game with the given JAD and waits for the splash to end. */
	static void start(String jad)
	{
		// With the system class loader, the game's classes are the test's own, so their statics
		// can be read directly.
		Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad, "GMIDlet" });
		// Waits until the splash panel has been replaced.
		waitFor("the menus", () -> screen() != null && screen().rootPanel != null && panel() != screen().splashPanel);
		screen = screen();
	}

	static MainMenu screen()
	{
		return GMIDlet.display == null ? null : (MainMenu) GMIDlet.display.getCurrent();
	}

	static MenuPanel panel()
	{
		return (MenuPanel) get(screen(), BaseScreen.class, "panel");
	}

	static Object get(Object owner, Class type, String name)
	{
		try
		{
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	/** Presses and releases a key and waits until the game has handled it. */
	static void key(int code)
	{
		press(code);
		sync();
	}

	/** Waits until the game has handled the events sent so far. */
	static void sync()
	{
		final boolean[] done = new boolean[1];
		// callSerially runs after the events already queued, so done means they are handled. One
		// frame follows for the update.
		GMIDlet.display.callSerially(() -> done[0] = true);
		waitFor("the game's events", () -> done[0]);
		frames(1);
	}

	/** Presses and releases a key. */
	static void press(int code)
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// Pressed and released at once; held keys are never simulated.
		display.keyPressed(code);
		display.keyReleased(code);
	}

	/** Types a code: # and the digits. */
	static void type(String digits)
	{
		key('#');
		for (int i = 0; i < digits.length(); i++)
		{
			key(digits.charAt(i));
		}
	}

	static void frames(int count)
	{
		try
		{
			// 60 ms per frame.
			Thread.sleep(60L * count);
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}

	interface Condition
	{
		boolean holds();
	}

	static void waitFor(String what, Condition condition)
	{
		// Each wait fails after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			frames(1);
		}
	}

	/** Answers the language choice (first language) and the sound question (no), if asked. */
	static void toMainMenu()
	{
		if ((panel().flags & 0x1000) != 0)
		{
			key(SELECT);
		}
		key(RIGHT_SOFT);
	}

	/** From the main menu: plays mode's level in quick play (2), career (3) or endless (4). */
	static void play(int mode, int gameType)
	{
		choose("modeButton" + mode);
		if (gameType == 2)
		{
			choose("quickGameButton");
		}
		else if (gameType == 4)
		{
			choose("endlessButton");
		}
		else
		{
			// Mode 3 has no career button. A further left soft is needed only if SELECT has not
			// started the level.
			if (mode != 3)
			{
				choose("careerButton");
			}
			key(SELECT);
			if (screen.state != 4)
			{
				key(LEFT_SOFT);
			}
		}
		waitFor("the level", () -> screen.state == 4);
		skipBanner();
	}

	static void skipBanner()
	{
		while (StageScreen.bannerState != 0)
		{
			key(SELECT);
		}
	}

	/** Waits for the end of the level, skipping its closing text, until the result panel shows. */
	static void waitForResult()
	{
		waitFor("the end of the level", () -> {
			if (StageScreen.bannerState != 0)
			{
				// press, not key, since this runs inside a polled condition and must not wait
				// itself.
				press(SELECT);
			}
			return screen.state != 4;
		});
		sync();
	}

	/** From a result panel back to the main menu. */
	static void toRoot()
	{
		while (panel() != screen.rootPanel)
		{
			// The right soft key is used when the panel has one.
			key(panel().rightSoftKey != null ? RIGHT_SOFT : LEFT_SOFT);
		}
	}

	/** Fails unless the shown panel's first line starts the given text. */
	static void assertShows(String text)
	{
		String first = (String) ((UiElement) panel().items.elementAt(0)).content;
		// An empty first line fails, because startsWith would accept it for any text.
		if (first.length() == 0 || !text.startsWith(first))
		{
			throw new AssertionError("expected a panel showing " + text + " but its first line was " + first);
		}
	}

	/** Index of the element in the shown panel's items, -1 if it is not there. */
	static int indexOf(String field)
	{
		return panel().items.indexOf(get(screen, MainMenu.class, field));
	}

	/** Moves the focus of the shown panel to the element of MainMenu's field and selects it. */
	static void choose(String field)
	{
		Object element = get(screen, MainMenu.class, field);
		// At most 30 moves down, then the element counts as absent.
		for (int i = 0; i < 30 && panel().focused != element; i++)
		{
			key(DOWN);
		}
		if (panel().focused != element)
		{
			throw new AssertionError(field + " not in the panel");
		}
		key(SELECT);
	}
}
