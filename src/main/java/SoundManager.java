import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the music tracks (MIDI resources /m0 .. /m3) through MMAPI.
 */
public final class SoundManager
{
	/** True while the sound level is above 0. */
	public static boolean enabled;

	/** 0 = the track repeats, 4 = the track plays once (option 64). */
	public static int mode;

	/** The player of the current track, null when silent. */
	public static Player player;

	private static int level;

	/**
	 * Sets the sound level 0..3; 0 turns the sound off.
	 */
	public static final void setLevel(int value)
	{
		level = value;
		enabled = value > 0;
		if (!enabled)
		{
			stop();
		}
		else if (player != null)
		{
			setVolume();
		}
	}

	public static final int getLevel()
	{
		return level;
	}

	/**
	 * Starts a track: 0 the menu, 1-3 the modes.
	 */
	public static final void play(int track)
	{
		stop();
		if (!enabled)
		{
			return;
		}
		try
		{
			player = Manager.createPlayer(SoundManager.class.getResourceAsStream("/m" + track), "audio/midi");
			player.realize();
			player.setLoopCount(mode == 4 ? 1 : -1);
			setVolume();
			player.start();
		}
		catch (Exception e)
		{
			// no sound device: the game goes on silently
		}
	}

	private static void setVolume()
	{
		VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
		if (volume != null)
		{
			volume.setLevel(level * 33);
		}
	}

	private static void stop()
	{
		if (player != null)
		{
			player.close();
			player = null;
		}
	}
}
