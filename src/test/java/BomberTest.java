/*
 * Drives mode 2's BombingLevel through GameDriver and reaches its private fields and methods by
 * reflection. onLevel starts a quick-play level when none is running and runs the test step on the
 * display's serial thread, so the step does not interleave with the game's frames. It then quits
 * the level through the right soft key menu and rethrows any failure only after quitting, so a
 * failed test still leaves the level.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/** Mode 2, BombingLevel: besides the shared jobs, the slots enemies fly in and the bombs in the air. */
public class BomberTest extends ModeJobs
{
	int mode()
	{
		return 2;
	}

	Class stage()
	{
		return BombingLevel.class;
	}

	interface Step
	{
		void run(Object level) throws Exception;
	}

	/** Runs the step on a running level between two of its frames, then quits the level. */
	static void onLevel(final Step step)
	{
		// State 4 is the in-level state that play waits for, so an already running level is
		// reused.
		if (GameDriver.screen.state != 4)
		{
			GameDriver.play(2, 2);
		}
		final Object level = GameDriver.screen.activeStage;
		final Throwable[] thrown = new Throwable[1];
		final boolean[] done = new boolean[1];
		// The lambda cannot throw a checked exception out, so the failure is kept in thrown and
		// done marks that the step has run.
		GMIDlet.display.callSerially(() -> {
			try
			{
				step.run(level);
			}
			catch (Throwable t)
			{
				thrown[0] = t;
			}
			done[0] = true;
		});
		GameDriver.waitFor("the step", () -> done[0]);
		GameDriver.key(GameDriver.RIGHT_SOFT);
		GameDriver.choose("quitLevelButton");
		GameDriver.key(GameDriver.LEFT_SOFT);
		// Rethrowing after the quit keys keeps a failing step from leaving the level open for the
		// next test.
		if (thrown[0] != null)
		{
			throw new AssertionError(thrown[0]);
		}
	}

	static void updateEnemy(Object level, int index) throws Exception
	{
		// Failures inside updateEnemy arrive as InvocationTargetException, which onLevel wraps in
		// an AssertionError.
		Method update = BombingLevel.class.getDeclaredMethod("updateEnemy", int.class);
		update.setAccessible(true);
		update.invoke(level, index);
	}

	@Test
	public void d_anEnemyEntersOnlyASlotItMayTakeAndFreesItWhenItLeaves()
	{
		onLevel(level -> {
			byte[] used = (byte[]) GameDriver.get(level, BombingLevel.class, "columnUsed");
			byte[] state = (byte[]) GameDriver.get(level, BombingLevel.class, "enemyState");
			byte[] type = (byte[]) GameDriver.get(level, BombingLevel.class, "enemyType");
			short[] x = (short[]) GameDriver.get(level, BombingLevel.class, "enemyX");
			((byte[]) GameDriver.get(level, BombingLevel.class, "enemyHp"))[0] = 1;
			Field frozen = BombingLevel.class.getDeclaredField("enemiesFrozen");
			frozen.setAccessible(true);
			// The enemy must not be frozen, or updateEnemy would not move it into a slot.
			frozen.setBoolean(level, false);
			// Slot 0 is free (-1) and every other slot is held by 7, so slot 0 is the only slot an
			// enemy can enter.
			for (int i = 0; i < used.length; i++)
			{
				used[i] = (byte) (i == 0 ? -1 : 7);
			}
			type[0] = 5;
			state[0] = 0;
			updateEnemy(level, 0);
			assertEquals("type 5 never takes the first slot", 0, state[0]);
			assertEquals(-1, used[0]);
			type[0] = 1;
			// Up to five updates, because entering a slot need not happen on the first call.
			for (int i = 0; i < 5 && state[0] == 0; i++)
			{
				updateEnemy(level, 0);
			}
			assertEquals("another type takes it", 1, state[0]);
			assertEquals(1, used[0]);

			Sprite sprite = ((Sprite[]) GameDriver.get(level, BombingLevel.class, "enemySprites"))[0];
			type[0] = 5;
			// Direction 1 is tried at x just off the left edge by the sprite width, direction 3
			// just off the right edge; state 7 and slot 0 held by 5 are reset on each pass.
			for (int direction = 1; direction <= 3; direction += 2)
			{
				state[0] = 7;
				used[0] = 5;
				sprite.direction = direction;
				x[0] = (short) (direction == 3 ? BaseScreen.screenWidth + sprite.getWidth() : -sprite.getWidth());
				updateEnemy(level, 0);
				assertEquals("a destroyed type 5 has left", 0, state[0]);
				assertEquals(-1, used[0]);
			}
		});
	}

	@Test
	public void e_aShotWithNoFreeSlotIsDropped()
	{
		onLevel(level -> {
			byte[] projectiles = (byte[]) GameDriver.get(level, BombingLevel.class, "projectileState");
			// Every projectile slot is busy, so spawnProjectile has none to take.
			Arrays.fill(projectiles, (byte) 1);
			Method spawn = BombingLevel.class.getDeclaredMethod("spawnProjectile", byte.class, int.class, int.class,
					int.class, int.class, byte.class);
			spawn.setAccessible(true);
			spawn.invoke(level, (byte) 1, 10, 10, 50, 200, (byte) 1);
			// The first and last slots still hold 1, so the shot was not written over a busy slot.
			assertEquals(1, projectiles[15]);
			assertEquals(1, projectiles[0]);
		});
	}
}
