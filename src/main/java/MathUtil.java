import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Small integer helpers: random numbers, clamping, interpolation and number formatting.
 */
public final class MathUtil
{
	private static Random random = new Random();

	/**
	 * Returns a random number from min to max, both ends included.
	 */
	public static final int randomRange(int min, int max)
	{
		if (max <= min)
		{
			return min;
		}
		return min + (random.nextInt() >>> 1) % (max - min + 1);
	}

	/**
	 * Starts the random sequence again from a fixed seed.
	 */
	public static final void reset()
	{
		random = new Random(0L);
	}

	public static final int clamp(int value, int min, int max)
	{
		return value < min ? min : (value > max ? max : value);
	}

	/**
	 * Linear interpolation from a to b, t in 0..256.
	 */
	public static final int lerp(int a, int b, int t)
	{
		return a + ((b - a) * t >> 8);
	}

	/**
	 * Writes value in the given radix into the buffer from offset on.
	 *
	 * @return the offset after the last written char
	 */
	public static final int formatNumber(int value, int radix, char[] buffer, int offset)
	{
		if (value < 0)
		{
			buffer[offset++] = '-';
			value = -value;
		}
		int end = offset;
		int rest = value;
		do
		{
			end++;
			rest /= radix;
		}
		while (rest > 0);
		int pos = end;
		do
		{
			buffer[--pos] = Character.forDigit(value % radix, radix);
			value /= radix;
		}
		while (value > 0);
		return end;
	}

	/**
	 * Formats milliseconds as m:ss.
	 */
	public static final String formatTime(int ms)
	{
		int seconds = Math.max(0, ms) / 1000;
		int s = seconds % 60;
		return (seconds / 60) + (s < 10 ? ":0" : ":") + s;
	}

	/**
	 * Reads a short count followed by that many shorts.
	 */
	public static final short[] readShortArray(DataInputStream in) throws IOException
	{
		short[] values = new short[in.readShort()];
		for (int i = 0; i < values.length; i++)
		{
			values[i] = in.readShort();
		}
		return values;
	}
}
