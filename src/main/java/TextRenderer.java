/*
 * Maps each font id 0-11 to a proportional MIDP font built from its SIZES and STYLES entries and
 * drawn in its COLORS entry, creating each font on first use and caching it. The width methods add
 * charSpacing once per char. drawText turns the anchor into a top-left point itself and then
 * always draws with TOP|LEFT. When a font has extra spacing, it draws char by char instead of as
 * one string.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws texts in the game's font ids 0-11, each a MIDP font with its own colour.
 */
public final class TextRenderer
{
	/**
	 * SIZES, STYLES and COLORS are all indexed by font id and must keep 12 entries, like
	 * charSpacing and fonts.
	 */
	private static final int[] SIZES = { Font.SIZE_SMALL, Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_SMALL,
			Font.SIZE_MEDIUM, Font.SIZE_MEDIUM, Font.SIZE_SMALL, Font.SIZE_LARGE, Font.SIZE_LARGE, Font.SIZE_LARGE,
			Font.SIZE_LARGE, Font.SIZE_LARGE };

	private static final int[] STYLES = { Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_BOLD, Font.STYLE_BOLD,
			Font.STYLE_BOLD, Font.STYLE_PLAIN, Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_BOLD, Font.STYLE_BOLD,
			Font.STYLE_BOLD, Font.STYLE_BOLD };

	private static final int[] COLORS = { 0x203060, 0x102040, 0x102040, 0xb02010, 0xb02010, 0x303030, 0x000000,
			0x10a010, 0xc0a000, 0xe07000, 0xd01010, 0x802080 };

	/** Extra pixels between the chars of each font. */
	public static final byte[] charSpacing = new byte[12];

	private static final Font[] fonts = new Font[12];

	/**
	 * An id outside 0-11 throws ArrayIndexOutOfBoundsException here; every public method passes
	 * through this lookup or the tables.
	 */
	private static Font font(int id)
	{
		if (fonts[id] == null)
		{
			fonts[id] = Font.getFont(Font.FACE_PROPORTIONAL, STYLES[id], SIZES[id]);
		}
		return fonts[id];
	}

	public static final int getFontHeight(int id)
	{
		return font(id).getHeight();
	}

	public static final int charWidth(int id, char c)
	{
		return font(id).charWidth(c) + charSpacing[id];
	}

	public static final int textWidth(int id, String text)
	{
		if (text == null)
		{
			return 0;
		}
		// For example, spacing 1 and "abc" add 3 pixels to the font's own width, the same total
		// the char-by-char loop in drawText advances.
		return font(id).stringWidth(text) + charSpacing[id] * text.length();
	}

	/**
	 * Draws a text at the anchor point (MIDP anchor bits, VCENTER allowed).
	 */
	public static final void drawText(int id, String text, int x, int y, int anchor)
	{
		if (text == null)
		{
			return;
		}
		Font f = font(id);
		// HCENTER wins over RIGHT, and with neither bit x stays the left edge; a text 40 wide
		// drawn HCENTER at x 100 starts at 80.
		if ((anchor & Graphics.HCENTER) != 0)
		{
			x -= textWidth(id, text) / 2;
		}
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= textWidth(id, text);
		}
		// The vertical shift is worked out here because MIDP text drawing does not accept VCENTER;
		// with no vertical bit, y stays the top.
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= f.getHeight() / 2;
		}
		else if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= f.getHeight();
		}
		else if ((anchor & Graphics.BASELINE) != 0)
		{
			y -= f.getBaselinePosition();
		}
		Graphics g = GMIDlet.graphics;
		g.setFont(f);
		g.setColor(COLORS[id]);
		// Each char is placed at the running x advanced by charWidth, so the gaps drawn match what
		// textWidth reports.
		if (charSpacing[id] == 0)
		{
			g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
			x += charWidth(id, c);
		}
	}

	public static final void drawNumber(int id, int value, int x, int y, int anchor)
	{
		drawText(id, Integer.toString(value), x, y, anchor);
	}
}
