import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents a single UI element in a menu or screen.
 * Supports various types like text, indexed labels, images,
 * sprites, composite containers, and separators.
 */
public final class UiElement
{
	/** Current string labels for indexed elements. */
	public String[] labels = BaseScreen.labelNames;

	/**
	 * Where the element was last painted: twice the screen x of its left edge and the screen y of its
	 * slot; then its y in the panel's layout and the height of its slot there.
	 */
	public short twiceScreenX;
	public short screenY;
	public short layoutY;
	public short layoutHeight;

	/** Type of the element (0=simple, 6=sprite). */
	public final byte type;

	/** True if the element can receive focus. */
	public boolean selectable = true;

	/** True if the element should be highlighted. */
	public boolean highlighted;

	/** What choosing the element stands for: a language index, or 1 yes / 0 no. */
	public byte choiceValue;

	/** Selected index inside indexed lists. */
	public short index;

	/** Position offset from top-left. */
	public short top = 1;
	public short left = 0;

	/** Optional label index drawn above the element (-1 if none). */
	public short captionIndex;

	/** Raw content object (String, String[], Image, Sprite, arrays...). */
	public final Object content;

	/** Lookup indices into labels for static text or index lists. */
	public int[] indices;

	/** Reference to the parent menu panel. */
	public MenuPanel host;

	/** Font id the element's text is drawn and measured with now. */
	public byte currentFont;

	/**
	 * Font ids of the element when not focused and when focused: MenuPanel switches currentFont
	 * between them as the focus moves. Actual font resolution is handled by {@link TextRenderer}.
	 */
	public byte normalFont;
	public byte focusedFont;

	/**
	 * Creates an element referencing an array of indices into labels.
	 */
	public UiElement(int type, int[] indices, Object content)
	{
		this.type = (byte) type;
		this.indices = indices;
		this.content = content;
		this.captionIndex = -1;
		this.initFont(type);
	}

	/**
	 * Creates an element referencing a single index into labels.
	 */
	public UiElement(int type, int index, Object content)
	{
		this.type = (byte) type;
		// A negative index leaves indices null, so only content is drawn and measured.
		if (index >= 0)
		{
			this.indices = new int[1];
			this.indices[0] = index;
		}

		this.content = content;
		this.captionIndex = -1;
		this.initFont(type);
		// Only this constructor copies the starting font into normalFont and focusedFont; the
		// others leave both at 0.
		this.normalFont = this.currentFont;
		this.focusedFont = this.currentFont;
	}

	/**
	 * Creates a simple label-only element.
	 */
	public UiElement(int type, int index)
	{
		this.type = (byte) type;
		if (index >= 0)
		{
			this.indices = new int[1];
			this.indices[0] = index;
		}

		this.content = null;
		this.captionIndex = -1;
		this.initFont(type);
	}

	/**
	 * Creates an element displaying two static lines (e.g., key and value) in a row width wide; the
	 * width is kept in index.
	 */
	public UiElement(int type, String line1, String line2, int width)
	{
		// initFont is not called here, so currentFont stays 0.
		this.type = (byte) type;

		String[] lines = new String[2];
		lines[0] = line1;
		lines[1] = line2;
		this.content = lines;

		this.indices = null;
		// index doubles as the row width; paint draws the value right-aligned at left + index.
		this.index = (short) width;
		this.captionIndex = -1;
	}

	/**
	 * Determines the current font depending on element type.
	 */
	private final void initFont(int type)
	{
		// Types 0 and 8 use font 0; every other type uses font 6.
		switch (type)
		{
			case 0: // UI_TYPE_INDEXED 
			case 8: // UI_TYPE_VERTICAL_LIST
				this.currentFont = 0;
				return;

			case 6: // UI_TYPE_SPRITE
				this.currentFont = 6;
				return;

			default:
				this.currentFont = 6;
				return;
		}
	}

	/**
	 * Renders the element on the given graphics context.
	 */
	public final void paint(Graphics g, int anchor)
	{
		int captionHeight = 0;

		if (this.captionIndex != -1)
		{
			// label above the element is drawn with font 1
			captionHeight = TextRenderer.getFontHeight(1) - 1;

			TextRenderer.drawText(1, labels[this.captionIndex], this.left, this.top, anchor);

			// The content is drawn one caption height lower, and every return path translates back
			// by the same amount.
			g.translate(0, captionHeight);
		}

		if (this.content != null)
		{
			switch (type)
			{
				case 0: // UI_TYPE_INDEXED 
					if (this.content instanceof String)
					{
						// index is ignored for plain string content
						TextRenderer.drawText(this.currentFont, (String) content, this.left, this.top, anchor);
					}
					else if (this.content instanceof String[])
					{
						// use index to pick one of the static strings
						String[] texts = (String[]) this.content;
						// index picks which of the strings is shown.
						TextRenderer.drawText(this.currentFont, texts[index], this.left, this.top, anchor);
					}
					else if (this.content instanceof UiElement)
					{
						// nested element
						((UiElement) this.content).paint(g, anchor);
					}
					else if (this.content instanceof Image)
					{
						GMIDlet.drawImage(((Image) this.content), this.left, this.top, anchor);
					}
					else
					{
						// assume UiElement[] and use index
						((UiElement[]) content)[index].paint(g, anchor);
					}
					break;

				case 1: // UI_TYPE_STATIC
					TextRenderer.drawText(this.currentFont, (String) this.content, this.left, this.top, anchor);
					break;

				case 4: // UI_TYPE_IMAGE
				{
					// content can be:
					// - byte[] { imgIndex, anchor }
					// - byte[] { imgIndex, columns, rows, col, row }
					if (this.content instanceof byte[])
					{
						byte[] range = (byte[]) this.content;

						if (range.length == 2)
						{
							// range[1] is the anchor used for the whole image.
							GMIDlet.drawImageAt(range[0], this.left, this.top, range[1]);
						}
						else
						{
							GMIDlet.drawImageRegion(range[0], this.left, this.top, range[1], range[2], range[3], range[4]);
						}
					}
					break;
				}

				case 6: // UI_TYPE_SPRITE
				{
					// content is a Sprite instance
					Sprite sprite = ((Sprite) content);

					// host must be set for sprite elements; the sprite advances only while the
					// host asks for a refresh.
					if (this.host.needsRefresh)
					{
						sprite.update();
					}

					int cx = g.getTranslateX();
					int cy = g.getTranslateY();
					// The translation is removed so the sprite is placed at absolute coordinates,
					// and it is restored afterwards.
					g.translate(-cx, -cy);
					sprite.paintAt(cx + this.left, cy + this.top - sprite.getTop());

					g.translate(cx, cy);
					break;
				}

				case 7: // UI_TYPE_FORMATTED_TEXT
				{
					// content is { key, value }, index is column offset from left
					String[] parts = (String[]) this.content;

					// draw key at (left, top)
					TextRenderer.drawText(this.currentFont, parts[0], this.left, this.top, Graphics.TOP | Graphics.LEFT);

					int rowOffset = 0;

					// If key + value width are too large, wrap value to next line
					if (TextRenderer.textWidth(this.currentFont, parts[0]) + TextRenderer.textWidth(this.currentFont, parts[1]) > this.index)
					{
						// The value moves down one line when key and value together are wider than
						// the row width in index. For example, widths 40 + 50 against a width of
						// 80 wrap it.
						rowOffset = TextRenderer.getFontHeight(this.currentFont);
					}

					// draw value at (left + index, top + rowOffset)
					TextRenderer.drawText(this.currentFont, parts[1], this.left + this.index, this.top + rowOffset, Graphics.TOP | Graphics.RIGHT);
					break;
				}

				case 8: // UI_TYPE_VERTICAL_LIST
				{
					int y = this.top;
					// Lines are spaced one pixel less than the font height, matching getHeight.
					int lineHeight = TextRenderer.getFontHeight(this.currentFont) - 1;

					for (int i = 0; i < ((String[]) content).length; i++)
					{
						TextRenderer.drawText(this.currentFont, ((String[]) content)[i], this.left, y, anchor);
						y += lineHeight;
					}
					break;
				}

				case 9: // UI_TYPE_HORIZONTAL_LIST
				{
					UiElement[] elements = (UiElement[]) content;
					int oldCx = g.getTranslateX();

					for (int i = 0; i < elements.length; i++)
					{
						UiElement el = elements[i];
						el.paint(g, anchor);
						// Children are laid out left to right, each shifted by the width of the
						// one before it.
						g.translate(el.getWidth(), 0);
					}

					// Only the x translation is restored; the children leave y unchanged.
					g.translate(oldCx - g.getTranslateX(), 0);
					break;
				}

				case 10: // UI_TYPE_SEPARATOR
				{
					int[] line = (int[]) content; // {width, color}
					GMIDlet.graphics.setColor(line[1]);

					int startX = 0;

					if ((anchor & Graphics.RIGHT) != 0)
					{
						// The line is placed relative to the anchor point. For example, a width of
						// 100 runs from -100 to 0 for RIGHT and from -50 to 50 for HCENTER.
						startX = 0 - line[0];
					}
					else if ((anchor & Graphics.HCENTER) != 0)
					{
						startX = 0 - (line[0] >> 1);
					}

					GMIDlet.graphics.drawLine(startX, 0, startX + line[0], 0);
					break;
				}
			}

			// If nested, we skip indexed stuff below
			if (this.type == 0 && // UI_TYPE_INDEXED 
				(this.content instanceof UiElement || this.content instanceof UiElement[]))
			{
				// Nested content draws its own text, so the indices are not drawn as well, but the
				// caption shift is still undone.
				g.translate(0, -captionHeight);
				return;
			}
		}

		if (this.indices != null)
		{
			switch (this.type)
			{
				case 0:
				{
					// index picks among several indices only when it is in range; otherwise the
					// first label is shown.
					if (this.indices.length > 1 && (this.index < this.indices.length))
					{
						TextRenderer.drawText(this.currentFont, labels[indices[index]], this.left, this.top, anchor);
					}
					else
					{
						TextRenderer.drawText(this.currentFont, labels[indices[0]], this.left, this.top, anchor);
					}
					break;
				}

				case 1:
				{
					TextRenderer.drawText(this.currentFont, labels[indices[0]], this.left, this.top, anchor);
					break;
				}

				case 8:
				{
					int y = 0;
					int lineHeight = TextRenderer.getFontHeight(this.currentFont) - 1;
					int[] lines = this.indices;

					for (int i = 0; i < lines.length; i++)
					{
						TextRenderer.drawText(this.currentFont, labels[lines[i]], this.left, this.top + y, anchor);
						y += lineHeight;
					}
					break;
				}
			}
		}

		g.translate(0, -captionHeight);
	}

	/**
	 * Sets the user-selected sub-index for menu navigation.
	 */
	public final void setIndex(int index)
	{
		this.index = (short) index;
	}

	/**
	 * Returns true if this element can currently receive focus.
	 */
	public final boolean isFocusable()
	{
		// Types 0, 3, 8 and 9 can take focus, and only while selectable.
		if (this.selectable &&
			(type == 3 ||
				type == 0 || // UI_TYPE_INDEXED
				type == 8 || // UI_TYPE_VERTICAL_LIST
				type == 9))
		{
			return true;
		}
		return false;
	}

	/**
	 * Computes the height of this element (including the caption, sprites, etc.).
	 */
	public final int getHeight()
	{
		int extraHeight = 0;

		if (this.captionIndex != -1)
		{
			// The caption height is font 1's height less one pixel, the same amount paint shifts
			// by.
			extraHeight = TextRenderer.getFontHeight(1) - 1;
		}

		if (this.content != null)
		{
			switch (type)
			{
				case 0:
				case 1:
				{
					if (this.content instanceof UiElement)
					{
						return extraHeight + ((UiElement) content).getHeight();
					}
					else if (this.content instanceof UiElement[])
					{
						return extraHeight + ((UiElement[]) content)[this.index].getHeight();
					}
					else if (this.content instanceof Image)
					{
						return extraHeight + ((Image) this.content).getHeight();
					}

					// simple one-line text
					return extraHeight + TextRenderer.getFontHeight(this.currentFont);
				}

				case 4:
				{
					if (this.content instanceof byte[])
					{
						byte[] range = (byte[]) this.content;

						if (range.length == 2)
						{
							return extraHeight + GMIDlet.getImageHeight(range[0]);
						}

						// A tile is the image height divided by the row count in range[2].
						return extraHeight + (GMIDlet.getImageHeight(range[0]) / range[2]);
					}
					// other content falls through to the sprite case
				}

				case 6:
				{
					Sprite sprite;
					sprite = (Sprite) this.content;
					// Height is measured below the sprite's top offset, matching the offset used
					// when painting.
					return extraHeight + (sprite.getHeight() - sprite.getTop());
				}

				case 7:
				{
					// formatted text: key/value with possible wrap to next line
					int verticalOffset = extraHeight - 2;
					String[] parts = (String[]) this.content;

					if (TextRenderer.textWidth(this.currentFont, parts[0]) + TextRenderer.textWidth(this.currentFont, parts[1]) > this.index)
					{
						verticalOffset += TextRenderer.getFontHeight(this.currentFont);
					}
					// With no caption and font height 12 this gives 10, or 22 when the value
					// wraps.
					return verticalOffset + TextRenderer.getFontHeight(this.currentFont);
				}

				case 8:
				{
					// For example, three lines with font height 12 give 33 pixels.
					return extraHeight + (((String[]) this.content).length * (TextRenderer.getFontHeight(this.currentFont) - 1));
				}

				case 9:
				{
					// horizontal list: height = max height of any child
					int maxHeight = 0;
					UiElement[] elements = (UiElement[]) content;

					for (int i = 0; i < elements.length; i++)
					{
						int h = elements[i].getHeight();
						if (h > maxHeight)
						{
							maxHeight = h;
						}
					}
					return extraHeight + maxHeight;
				}

				case 10:
				{
					// The separator is always 1 pixel high and ignores any caption.
					return 1; // separator line has fixed height
				}
			}
		}

		if (this.indices != null)
		{
			switch (this.type)
			{
				case 0:
				case 1:
					return extraHeight + TextRenderer.getFontHeight(this.currentFont);

				case 8:
					return extraHeight + (this.indices.length * (TextRenderer.getFontHeight(this.currentFont) - 1));
			}
		}
		// With neither content nor a matching type, only the caption height remains.
		return extraHeight;
	}

	/**
	 * Computes the width of this element (text width, image width,
	 * maximum child width, etc.).
	 */
	public final int getWidth()
	{
		int baseWidth = 0;

		// Types not listed here, such as 6 and 7, measure 0 apart from the caption.
		switch (this.type)
		{
			case 0:
			case 1:
			{
				if (this.content != null)
				{
					if (this.content instanceof String)
					{
						// simple static string
						baseWidth = TextRenderer.textWidth(this.currentFont, (String) this.content);
					}
					else if (this.content instanceof String[])
					{
						// indexed string from static array
						baseWidth = TextRenderer.textWidth(this.currentFont, ((String[]) this.content)[index]);
					}
					else if (this.content instanceof UiElement)
					{
						// nested single element
						baseWidth = ((UiElement) content).getWidth();
					}
					else if (this.content instanceof UiElement[])
					{
						// nested array of elements, width of the current one
						baseWidth = ((UiElement[]) content)[index].getWidth();
					}
					else if (this.content instanceof Image)
					{
						baseWidth = ((Image) this.content).getWidth();
					}
				}
				else if (this.indices != null)
				{
					// label indexed from global labels[]
					if (this.indices.length > 1 && (this.index < this.indices.length))
					{
						baseWidth = TextRenderer.textWidth(this.currentFont, labels[this.indices[index]]);
					}
					else
					{
						baseWidth = TextRenderer.textWidth(this.currentFont, labels[this.indices[0]]);
					}
				}
				break;
			}

			case 4:
			{
				// content: { prefixString, byte[] imgDesc } or just byte[] imgDesc
				if (this.content == null)
				{
					break;
				}

				int prefixWidth = 0;
				byte[] range;

				if (this.content instanceof byte[])
				{
					// plain image descriptor
					range = (byte[]) this.content;
				}
				else
				{
					// { String label, byte[] imgDesc }
					prefixWidth = TextRenderer.textWidth(this.currentFont, (String) ((Object[]) this.content)[0]);
					// Content that is not a byte[] must be an Object[] holding a prefix String and
					// an image descriptor.
					range = (byte[]) ((Object[]) this.content)[1];
				}

				if (range.length == 2)
				{
					// full image width
					baseWidth = prefixWidth + GMIDlet.getImageWidth(range[0]);
				}
				else
				{
					// width of a single tile
					baseWidth = prefixWidth + (GMIDlet.getImageWidth(range[0]) / range[1]);
				}
				break;
			}

			case 8:
			{
				// vertical list: width = max width of all lines
				if (this.content == null)
				{
					break;
				}

				String[] lines = (String[]) this.content;

				for (int i = 0; i < lines.length; i++)
				{
					baseWidth = Math.max(baseWidth, TextRenderer.textWidth(this.currentFont, lines[i]));
				}
				break;
			}

			case 9:
			{
				// horizontal list: width = sum of children widths
				UiElement[] elements = (UiElement[]) content;
				int totalWidth = 0;

				for (int i = 0; i < elements.length; i++)
				{
					totalWidth += elements[i].getWidth();
				}
				baseWidth = totalWidth;
				break;
			}

			case 10:
			{
				// separator: explicit width stored as first element
				int[] line = (int[]) this.content;
				baseWidth = line[0];
				break;
			}
		}

		// The element is at least as wide as its caption.
		if (this.captionIndex != -1)
		{
			// width must account for the label above the element as well
			baseWidth = Math.max(baseWidth, TextRenderer.textWidth(1, labels[this.captionIndex]));
		}

		return baseWidth;
	}
}
