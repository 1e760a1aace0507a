import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A panel of UI elements shown by the screen: a list of items (or several pages of them), a focus
 * that up/down move over the focusable items, and the elements of the two soft keys.
 */
public final class MenuPanel
{
	/** The items shown, UiElement each. */
	public Vector items = new Vector();

	/** Pages of items, switched with left/right; null for a single page. */
	public Vector[] pages;

	public int panelWidth;
	public int x;

	/** X of the items inside the panel, and the anchor they are drawn with. */
	public int contentX;
	public int anchor = Graphics.TOP | Graphics.LEFT;

	public int flags;
	public BaseScreen listener;

	/** Elements of the left and the right soft key. */
	public UiElement leftSoftKey;
	public UiElement rightSoftKey;

	public int itemGap = 2;
	public UiElement focused;
	public int selectedIndex = -1;

	/** Height of all items, and how far they are scrolled up. */
	public int contentHeight;
	public int scrollTop;

	public boolean circular = true;
	public boolean scrollable;
	public boolean needsRefresh;

	/**
	 * A panel width wide at x (-1: centred); it always spans the screen from the top, so height and y
	 * only name the caller's intent.
	 */
	public MenuPanel(int width, int height, int x, int y)
	{
		this.panelWidth = width;
		// With x -1 the panel is centred: screen 176 wide and panel 120 wide give x 28.
		this.x = x == -1 ? (BaseScreen.screenWidth - width) / 2 : x;
	}

	public final void add(UiElement element)
	{
		element.host = this;
		items.addElement(element);
	}

	/**
	 * Adds a text wrapped to the panel width, one element a line: mode 0 makes choosable lines,
	 * 2 plain ones.
	 *
	 * @return the element of the last line
	 */
	public final UiElement addText(int mode, String text, int font)
	{
		// A fresh vector, so the result holds only this text's lines; they wrap 8 pixels narrower
		// than the panel.
		String[] lines = wrapLines(new Vector(), text, panelWidth - 8, font);
		UiElement element = null;
		for (int i = 0; i < lines.length; i++)
		{
			// Any mode other than 0 gives the plain kind.
			element = new UiElement(mode == 0 ? 0 : 1, -1, lines[i]);
			// All three fonts alike, so focusing a line does not change its look.
			element.currentFont = (byte) font;
			element.normalFont = (byte) font;
			element.focusedFont = (byte) font;
			add(element);
		}
		return element;
	}

	public final UiElement addImage(int mode, Image image, int font)
	{
		UiElement element = new UiElement(mode == 0 ? 0 : 1, -1, image);
		element.selectable = mode == 0;
		add(element);
		return element;
	}

	/**
	 * Places the items under each other and keeps or sets the focus.
	 */
	public final void layout()
	{
		int top = 0;
		for (int i = 0; i < items.size(); i++)
		{
			UiElement element = (UiElement) items.elementAt(i);
			element.host = this;
			element.layoutY = (short) top;
			// The item's own top offset counts as part of its slot.
			element.layoutHeight = (short) (element.top + element.getHeight());
			// A gap follows every item, the last one too: two items 10 high get y 0 and 12, and
			// contentHeight 24.
			top += element.layoutHeight + itemGap;
		}
		contentHeight = top;
		selectedIndex = focused == null ? -1 : items.indexOf(focused);
		// A null focus is caught by the index test before isFocusable is called; a lost or
		// unfocusable focus moves to the first focusable item.
		if (selectedIndex < 0 || !focused.isFocusable())
		{
			// Starting at -1 in direction 1, the search begins at item 0.
			setFocus(step(-1, 1));
		}
	}

	/**
	 * Index of the next focusable item from index in direction dir, -1 if there is none.
	 */
	private int step(int index, int dir)
	{
		int count = items.size();
		// Each item is tried at most once; with no items the result is -1.
		for (int i = 1; i <= count; i++)
		{
			int next = index + dir * i;
			if (circular)
			{
				// Wraps around: 5 items, index 4 and dir 1 give 0.
				next = (next + count) % count;
			}
			else if (next < 0 || next >= count)
			{
				return -1;
			}
			if (((UiElement) items.elementAt(next)).isFocusable())
			{
				return next;
			}
		}
		return -1;
	}

	private void setFocus(int index)
	{
		UiElement old = focused;
		UiElement next = index < 0 ? null : (UiElement) items.elementAt(index);
		selectedIndex = index;
		if (old == next)
		{
			return;
		}
		if (old != null)
		{
			old.currentFont = old.normalFont;
		}
		if (next != null)
		{
			// The font held before focusing is saved as normal, so losing the focus restores it.
			next.normalFont = next.currentFont;
			next.currentFont = next.focusedFont;
		}
		focused = next;
		if (listener != null)
		{
			// Called only when the focus really changes.
			listener.onFocusMoved(this, old, next);
		}
	}

	/**
	 * Up (-1) or down (1): moves the focus, or scrolls a scrollable panel.
	 */
	public final void moveFocus(int dir, int viewHeight)
	{
		if (scrollable || focused == null)
		{
			// Scrolls 16 pixels a press within 0..contentHeight - viewHeight: content 300 and view
			// 200 allow 0 to 100, and shorter content never scrolls.
			int max = Math.max(0, contentHeight - viewHeight);
			scrollTop = Math.max(0, Math.min(max, scrollTop + dir * 16));
			return;
		}
		int next = step(selectedIndex, dir);
		// Without circular, the focus stays on the end item at either end.
		if (next >= 0)
		{
			setFocus(next);
		}
	}

	/**
	 * Left (-1) or right (1): turns the page, or cycles the index of the focused element.
	 *
	 * @return the element whose index changed, or null
	 */
	public final UiElement cycle(int dir)
	{
		if (pages != null)
		{
			// items must be one of the page vectors itself, or page() runs past the array.
			int next = page() + dir;
			if (circular)
			{
				next = (next + pages.length) % pages.length;
			}
			if (next >= 0 && next < pages.length)
			{
				items = pages[next];
				scrollTop = 0;
				// layout places the new page and moves the focus onto it.
				layout();
			}
			return null;
		}
		UiElement element = focused;
		int count = 0;
		if (element != null)
		{
			if (element.indices != null)
			{
				count = element.indices.length;
			}
			else if (element.content instanceof String[])
			{
				count = ((String[]) element.content).length;
			}
		}
		// Fewer than two choices leave the index alone.
		if (count < 2)
		{
			return null;
		}
		// Wraps: index 0, dir -1 and 3 choices give 2.
		element.setIndex((element.index + dir + count) % count);
		return element;
	}

	/** True while pages lie left / right of the shown one. */
	public final boolean hasPage(int dir)
	{
		if (pages == null)
		{
			return false;
		}
		int next = page() + dir;
		return circular ? pages.length > 1 : next >= 0 && next < pages.length;
	}

	private int page()
	{
		int page = 0;
		// Compares identity, not contents.
		while (pages[page] != items)
		{
			page++;
		}
		return page;
	}

	/**
	 * Splits text into lines no wider than width (a \n always breaks), appends them to lines.
	 *
	 * @return all lines of the vector
	 */
	public static final String[] wrapLines(Vector lines, String text, int width, int font)
	{
		int start = 0;
		// The <= makes empty text one empty line, and a trailing \n adds one more empty line.
		while (start <= text.length())
		{
			int end = text.indexOf('\n', start);
			if (end < 0)
			{
				end = text.length();
			}
			String line = "";
			int pos = start;
			while (pos < end)
			{
				int space = text.indexOf(' ', pos);
				// A space past the line break belongs to a later line.
				if (space < 0 || space > end)
				{
					space = end;
				}
				String word = text.substring(pos, space);
				String joined = line.length() == 0 ? word : line + " " + word;
				// A word only moves down when the line already holds one, so a word wider than
				// width stays whole on its own line.
				if (line.length() > 0 && TextRenderer.textWidth(font, joined) > width)
				{
					lines.addElement(line);
					joined = word;
				}
				line = joined;
				pos = space + 1;
			}
			lines.addElement(line);
			start = end + 1;
		}
		// Lines already in the vector come first.
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
