import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The one full-screen Canvas: shows the menu panels, runs the active stage each frame, routes the
 * keys and keeps the settings and the progress in RMS records.
 */
public abstract class BaseScreen extends Canvas implements Runnable
{
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Set once in onStart from the full-screen size.
	 */
	public static int midX;

	public static String[] strings;
	public static String[] labelNames;

	/** Raw code of the key held now, 0 for none. */
	public static int heldKey;

	/** Soft-key bar shown over the level banner, null for none. */
	public static Image overlayImage;

	/** Demo build: one stage per mode and a closing message after a level. */
	public static boolean demoMode;

	/** 1 = menus, 4 = a level runs, 5 = the level is paused. */
	public int state;

	/** 5 while the pause menu stands over a level. */
	public int displayMode;

	public StageScreen activeStage;
	public MenuPanel pauseMenu;
	public MenuPanel rootPanel;
	public MenuPanel splashPanel;

	public byte currentLanguage;
	public int languageCount;
	public String[] languageCodes;
	public String linkUrl;
	public String platformUrl;
	public String[] demoUrls;
	public String[] demoMessages;

	/**
	 * Null while a level runs; paint then draws the stage instead.
	 */
	private MenuPanel panel;
	private boolean languageSaved;
	private boolean running;
	private long splashTime;
	private int panelTop;
	private int typedCode;
	/**
	 * -1 when no code is being typed; '#' starts one at 0.
	 */
	private int typedDigits = -1;

	public abstract MenuPanel buildRootMenu();

	public abstract MenuPanel buildLanguagePanel();

	public abstract MenuPanel buildStartPanel();

	public abstract boolean onCodeTyped(int code, int digits);

	public abstract void onCommand(UiElement element, MenuPanel panel);

	public abstract void onFocusMoved(MenuPanel panel, UiElement old, UiElement next);

	public abstract int paintBackground(MenuPanel panel, boolean repaint);

	public abstract void onHide(MenuPanel panel);

	public abstract void readLevels(DataInputStream stream) throws Exception;

	public abstract void readProgress(DataInputStream stream) throws Exception;

	public abstract void writeProgress(DataOutputStream stream) throws Exception;

	public abstract StageScreen createStage();

	/**
	 * Sets the screen up, reads the program properties, settings, texts and levels, and shows the
	 * splash; the menus follow from the frame loop.
	 */
	public final void onStart()
	{
		// Full-screen mode is set before the size is read, so the sizes cover the whole display.
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		midX = screenWidth / 2;
		byte[] keys = GMIDlet.keyCodes;
		keys[0] = -6;
		keys[1] = -7;
		keys[3] = -5;
		keys[11] = -7;
		keys[12] = -6;
		try
		{
			// The ui table is loaded first, in the layout Generate writes: a short count, then one
			// entry per id.
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/ui"));
			GMIDlet.allocateImages(in.readShort());
			for (int i = 0; i < GMIDlet.images.length; i++)
			{
				GMIDlet.loadImage(in, i);
			}
			in.close();
			String languages = property("Languages");
			// The Languages property is a comma list and defaults to "en".
			languageCodes = split(languages == null ? "en" : languages);
			languageCount = languageCodes.length;
			linkUrl = property("Link-URL");
			platformUrl = property("Platform-URL");
			demoMode = "true".equals(property("Demo"));
			demoUrls = new String[languageCount];
			demoMessages = new String[languageCount];
			for (int i = 0; i < languageCount; i++)
			{
				demoUrls[i] = property("Demo-URL-" + languageCodes[i]);
				demoMessages[i] = property("Demo-Text-" + languageCodes[i]);
			}
			// This is false when no settings record exists, which makes leaveSplash offer the
			// language panel.
			languageSaved = readRecord("settings", false);
			if (currentLanguage < 0 || currentLanguage >= languageCount)
			{
				currentLanguage = 0;
			}
			// Texts are loaded after the settings so the saved language is used; an out-of-range
			// one falls back to 0.
			reloadTexts();
			in = new DataInputStream(getClass().getResourceAsStream("/levels"));
			readLevels(in);
			in.close();
		}
		catch (Exception e)
		{
			throw new RuntimeException("start: " + e);
		}
		splashPanel = new MenuPanel(screenWidth, screenHeight, 0, 0);
		splashTime = System.currentTimeMillis();
		setPanel(splashPanel);
		state = 1;
		running = true;
		// The frame loop starts only after the splash panel and state are set.
		new Thread(this).start();
	}

	private String property(String name)
	{
		String value = GMIDlet.instance.getAppProperty(name);
		// A blank property counts as absent.
		return value == null || value.trim().length() == 0 ? null : value.trim();
	}

	private static String[] split(String list)
	{
		Vector parts = new Vector();
		int start = 0;
		// The <= keeps a trailing empty entry: "en," gives "en" and "".
		while (start <= list.length())
		{
			int end = list.indexOf(',', start);
			if (end < 0)
			{
				end = list.length();
			}
			parts.addElement(list.substring(start, end).trim());
			start = end + 1;
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * The frame loop: advances the level clock and paints a frame about every 50 ms.
	 */
	public final void run()
	{
		long last = System.currentTimeMillis();
		while (running)
		{
			long now = System.currentTimeMillis();
			if (state == 4)
			{
				// The 200 ms cap means a stall advances the level at most 200 ms. Paused and menu
				// time is not counted.
				BaseCanvas.deltaTime = (int) Math.min(200, now - last);
				BaseCanvas.time += BaseCanvas.deltaTime;
			}
			// last moves every frame, so time spent outside a level is not charged on resume.
			last = now;
			repaint();
			serviceRepaints();
			try
			{
				// This aims at 50 ms per frame but sleeps at least 5 ms.
				Thread.sleep(Math.max(5, 50 - (System.currentTimeMillis() - now)));
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	protected final void paint(Graphics g)
	{
		// Static drawing helpers such as drawRegionAt draw through this Graphics.
		GMIDlet.graphics = g;
		g.setClip(0, 0, screenWidth, screenHeight);
		// This is checked on every frame and on any key. leaveSplash rechecks the panel under its
		// lock, so the splash is left once.
		if (panel != null && panel == splashPanel && System.currentTimeMillis() - splashTime > 1500)
		{
			leaveSplash();
		}
		if (state == 4 && panel == null)
		{
			StageScreen stage = activeStage;
			// The stage renders before it updates within each frame.
			stage.render();
			stage.update();
			return;
		}
		if (panel != null)
		{
			paintPanel(g, panel);
		}
	}

	private synchronized void leaveSplash()
	{
		if (panel != splashPanel)
		{
			return;
		}
		rootPanel = buildRootMenu();
		// The language panel appears only with several languages and no saved settings.
		setPanel(languageCount > 1 && !languageSaved ? buildLanguagePanel() : buildStartPanel());
	}

	private void paintPanel(Graphics g, MenuPanel p)
	{
		int top = paintBackground(p, true);
		panelTop = top;
		int view = viewHeight(top);
		UiElement focus = p.focused;
		// Non-scrollable panels move scrollTop so the focused element is fully in view; scrollable
		// ones keep their own scrollTop.
		if (focus != null && !p.scrollable)
		{
			if (focus.layoutY < p.scrollTop)
			{
				p.scrollTop = focus.layoutY;
			}
			else if (focus.layoutY + focus.layoutHeight > p.scrollTop + view)
			{
				p.scrollTop = focus.layoutY + focus.layoutHeight - view;
			}
		}
		int x = p.x + p.contentX;
		for (int i = 0; i < p.items.size(); i++)
		{
			UiElement e = (UiElement) p.items.elementAt(i);
			int y = top + e.layoutY - p.scrollTop;
			// Screen positions are stored even for elements skipped below.
			e.screenY = (short) y;
			int width = e.getWidth();
			// With HCENTER the element starts half its width left of its x.
			int start = x + e.left - ((p.anchor & Graphics.HCENTER) != 0 ? width / 2 : 0);
			e.twiceScreenX = (short) (2 * start);
			if (y + e.layoutHeight <= top || y >= top + view)
			{
				continue;
			}
			g.setClip(0, top, screenWidth, view);
			g.translate(x, y);
			e.paint(g, p.anchor);
			// translate is relative, so subtracting the current translation returns to 0, 0.
			g.translate(-g.getTranslateX(), -g.getTranslateY());
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		paintForeground(p);
		if (p != splashPanel)
		{
			MainMenu.drawScrollArrows(p, p.scrollTop + view < p.contentHeight, p.scrollTop > 0, p.hasPage(-1),
					p.hasPage(1));
		}
	}

	private int viewHeight(int top)
	{
		// The view ends above the soft-key text line with a 2-pixel margin.
		return screenHeight - top - TextRenderer.getFontHeight(1) - 2;
	}

	/**
	 * Draws the labels of the soft keys.
	 */
	public void paintForeground(MenuPanel p)
	{
		int y = screenHeight - 1;
		drawSoftKey(p.leftSoftKey, 0, y, Graphics.BOTTOM | Graphics.LEFT);
		drawSoftKey(p.rightSoftKey, screenWidth, y, Graphics.BOTTOM | Graphics.RIGHT);
	}

	private static void drawSoftKey(UiElement e, int x, int y, int anchor)
	{
		if (e == null)
		{
			return;
		}
		if (e.content instanceof Image)
		{
			GMIDlet.drawImage((Image) e.content, x, y, anchor);
		}
		else if (e.indices != null)
		{
			TextRenderer.drawText(1, e.labels[e.indices[0]], x, y, anchor);
		}
	}

	public void onShow(MenuPanel p)
	{
		repaint();
	}

	/**
	 * Shows a panel instead of the one shown now; it is laid out again, as panels share elements.
	 */
	public final void setPanel(MenuPanel p)
	{
		if (panel != null && panel != p)
		{
			onHide(panel);
		}
		panel = p;
		p.layout();
		onShow(p);
	}

	protected final void keyPressed(int key)
	{
		heldKey = key;
		if (key == '#')
		{
			typedCode = 0;
			typedDigits = 0;
			return;
		}
		if (typedDigits >= 0 && key >= '0' && key <= '9')
		{
			// Each digit takes 8 bits: "#45" gives 0x0405. A code ends after 2 digits, or after 3
			// when the first digit is 9.
			typedCode = typedCode << 8 | key - '0';
			typedDigits++;
			if (typedDigits == 3 || typedDigits == 2 && typedCode >> 8 != 9)
			{
				int digits = typedDigits;
				typedDigits = -1;
				onCodeTyped(typedCode, digits);
			}
			return;
		}
		// Any other key cancels a code being typed.
		typedDigits = -1;
		int action = gameAction(key);
		if (state == 4 && panel == null)
		{
			// The pause key is handled here and never reaches the stage.
			if (key == GMIDlet.keyCodes[11])
			{
				pause();
				return;
			}
			BaseCanvas.lastKey = key;
			BaseCanvas.action = action;
			if (action != 0)
			{
				BaseCanvas.keyDown |= 1 << action;
			}
			activeStage.onKey(key);
			return;
		}
		MenuPanel p = panel;
		if (p == null)
		{
			return;
		}
		// Any key leaves the splash.
		if (p == splashPanel)
		{
			leaveSplash();
			return;
		}
		if (key == GMIDlet.keyCodes[0])
		{
			UiElement e = p.leftSoftKey;
			activate(e != null && e.type == 4 ? p.focused : e, p);
		}
		else if (key == GMIDlet.keyCodes[1])
		{
			activate(p.rightSoftKey, p);
		}
		else if (key == GMIDlet.keyCodes[3] || action == 1)
		{
			activate(p.focused, p);
		}
		else if (action == 4 || action == 5)
		{
			// Uses the view height of the last painted panel.
			p.moveFocus(action == 4 ? -1 : 1, viewHeight(panelTop));
		}
		else if (action == 2 || action == 3)
		{
			UiElement changed = p.cycle(action == 2 ? -1 : 1);
			if (changed != null)
			{
				onCommand(changed, p);
			}
		}
		repaint();
	}

	protected final void keyReleased(int key)
	{
		heldKey = 0;
		int action = gameAction(key);
		if (action != 0)
		{
			BaseCanvas.keyDown &= ~(1 << action);
		}
	}

	/** The game's action of a key: 1 fire, 2 left, 3 right, 4 up, 5 down, else 0. */
	private int gameAction(int key)
	{
		int action = 0;
		try
		{
			// getGameAction throws IllegalArgumentException for an invalid key code; such keys map
			// to 0.
			action = getGameAction(key);
		}
		catch (IllegalArgumentException e)
		{
		}
		switch (action)
		{
			case FIRE:
				return 1;
			case LEFT:
				return 2;
			case RIGHT:
				return 3;
			case UP:
				return 4;
			case DOWN:
				return 5;
		}
		return 0;
	}

	/**
	 * A soft key or select on an element: the element goes to onCommand, then a panel it holds is
	 * opened unless the command has shown another panel or started a level.
	 */
	private void activate(UiElement e, MenuPanel p)
	{
		if (e == null)
		{
			return;
		}
		onCommand(e, p);
		// The panel is opened only if onCommand neither showed another panel nor started a level.
		if (panel == p && state != 4 && e.content instanceof MenuPanel)
		{
			setPanel((MenuPanel) e.content);
		}
	}

	private void pause()
	{
		state = 5;
		displayMode = 5;
		// Held actions are cleared so none remain set on resume.
		BaseCanvas.keyDown = 0;
		setPanel(pauseMenu);
	}

	/** The program is hidden: a running level pauses. */
	public void hideNotify()
	{
		if (state == 4 && panel == null)
		{
			pause();
		}
	}

	/** Closes the pause menu and resumes the level. */
	public final void resume()
	{
		if (panel != null)
		{
			onHide(panel);
		}
		// A null panel with state 4 makes paint run the stage again.
		panel = null;
		state = 4;
		displayMode = 0;
	}

	/** Creates the stage of the selected mode and runs it. */
	public final void startStage()
	{
		if (activeStage != null)
		{
			activeStage.exit();
		}
		if (panel != null)
		{
			onHide(panel);
		}
		StageScreen stage = createStage();
		// Input from the menus is cleared so it does not reach the new stage.
		BaseCanvas.levelResult = 0;
		BaseCanvas.action = 0;
		BaseCanvas.keyDown = 0;
		BaseCanvas.lastKey = 0;
		heldKey = 0;
		panel = null;
		activeStage = stage;
		stage.reset();
		stage.enter();
		displayMode = 0;
		// state is set last, after the stage has been reset and entered.
		state = 4;
	}

	/** The level has ended (BaseCanvas.levelResult tells how): back to the menus. */
	public void onLevelDone()
	{
		if (activeStage != null)
		{
			activeStage.exit();
			activeStage = null;
		}
		state = 1;
		displayMode = 0;
		SoundManager.play(0);
	}

	/** Leaves the program. */
	public final void quit()
	{
		onDestroy();
	}

	public final void onDestroy()
	{
		// This ends the frame loop; settings and progress are saved before the program is
		// destroyed.
		running = false;
		saveSettings();
		saveProgress();
		SoundManager.setLevel(0);
		GMIDlet.instance.notifyDestroyed();
	}

	/**
	 * The panel asking whether the sound is on: yes on the left soft key, no on the right one, both
	 * go on to next.
	 */
	public final MenuPanel buildSoundPanel(MenuPanel next, int textIndex)
	{
		MenuPanel p = new MenuPanel(screenWidth - 8, screenHeight, -1, -1);
		p.flags |= 0x2000;
		p.anchor = Graphics.TOP | Graphics.HCENTER;
		p.contentX = p.panelWidth / 2;
		p.addText(2, strings[textIndex], 6);
		p.leftSoftKey = new UiElement(3, 11, next);
		// choiceValue 1 stands for yes and 0 for no.
		p.leftSoftKey.choiceValue = 1;
		p.rightSoftKey = new UiElement(3, 12, next);
		p.rightSoftKey.choiceValue = 0;
		p.listener = this;
		p.layout();
		return p;
	}

	/** The About text. */
	public final MenuPanel buildAboutText(UiElement leftSoftKey, UiElement rightSoftKey)
	{
		return textPanel(strings[0], leftSoftKey, rightSoftKey);
	}

	/** The Help text. */
	public final MenuPanel buildHelpText(UiElement leftSoftKey, UiElement rightSoftKey)
	{
		return textPanel(strings[1], leftSoftKey, rightSoftKey);
	}

	private MenuPanel textPanel(String text, UiElement leftSoftKey, UiElement rightSoftKey)
	{
		MenuPanel p = new MenuPanel(screenWidth - 4, screenHeight, -1, -1);
		p.flags = 1;
		p.contentX = 4;
		p.itemGap = 0;
		p.addText(2, text, 6);
		p.scrollable = true;
		p.leftSoftKey = leftSoftKey;
		p.rightSoftKey = rightSoftKey;
		p.listener = this;
		p.layout();
		return p;
	}

	/** Reads the progress record. */
	public final void loadProgress()
	{
		readRecord("progress", true);
	}

	public final String[] loadStringArray(String[] old, DataInputStream stream) throws Exception
	{
		String[] texts = GMIDlet.readStringArray(stream);
		// An old array that is large enough is reused so holders of it see the new texts. Entries
		// past the new length keep their old texts.
		if (old == null || old.length < texts.length)
		{
			return texts;
		}
		System.arraycopy(texts, 0, old, 0, texts.length);
		return old;
	}

	/** Writes the settings record. */
	public final void saveSettings()
	{
		writeRecord("settings", false);
	}

	/** Loads the texts of the current language. */
	public final void reloadTexts()
	{
		try
		{
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(
					"/lang_" + languageCodes[currentLanguage]));
			loadStrings(in);
			in.close();
		}
		catch (Exception e)
		{
			throw new RuntimeException("texts: " + e);
		}
	}

	/** Lays the panels out again after the texts changed. */
	public final void layoutPanels()
	{
		if (rootPanel != null)
		{
			rootPanel.layout();
		}
		if (pauseMenu != null)
		{
			pauseMenu.layout();
		}
		if (panel != null)
		{
			panel.layout();
		}
	}

	/** Writes the progress record. */
	public final void saveProgress()
	{
		writeRecord("progress", true);
	}

	public final void setOverlay(boolean show, boolean now)
	{
		overlayImage = show ? GMIDlet.images[2] : null;
		if (now)
		{
			repaint();
		}
	}

	public void readState(DataInputStream stream) throws Exception
	{
		// Settings record: one option byte, then one language byte. writeState must write the same
		// layout.
		GMIDlet.optionFlags = stream.readByte();
		currentLanguage = stream.readByte();
	}

	public void writeState(DataOutputStream stream) throws Exception
	{
		stream.writeByte(GMIDlet.optionFlags);
		stream.writeByte(currentLanguage);
	}

	public void loadStrings(DataInputStream stream) throws Exception
	{
		// Only the first two sections, strings and labelNames, are read.
		strings = loadStringArray(strings, stream);
		labelNames = loadStringArray(labelNames, stream);
	}

	private boolean readRecord(String name, boolean progress)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data;
			try
			{
				data = store.getRecord(1);
			}
			finally
			{
				// The store is closed before the data is parsed.
				store.closeRecordStore();
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			if (progress)
			{
				readProgress(in);
			}
			else
			{
				readState(in);
			}
			return true;
		}
		catch (Exception e)
		{
			// Any failure, such as a missing store or record or short data, leaves the current
			// values and returns false.
			return false;
		}
	}

	private void writeRecord(String name, boolean progress)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			if (progress)
			{
				writeProgress(out);
			}
			else
			{
				writeState(out);
			}
			// The data is built before the store is opened, so a failing writer leaves the stored
			// record unchanged.
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(name, true);
			try
			{
				// The first save adds the record; later saves overwrite record 1.
				if (store.getNumRecords() == 0)
				{
					store.addRecord(data, 0, data.length);
				}
				else
				{
					store.setRecord(1, data, 0, data.length);
				}
			}
			finally
			{
				store.closeRecordStore();
			}
		}
		catch (Exception e)
		{
			// the game goes on without saving
		}
	}

	/** Draws img repeated over the rectangle x, y, w, h. */
	public static final void drawTiled(int x, int y, int w, int h, Image img)
	{
		// Tiling starts at x, y, which is also the clip origin.
		drawRegionAt(x, y, x, y, w, h, img, 0, 0, img.getWidth(), img.getHeight());
	}

	/** Draws the region sx, sy, sw, sh of img at dx, dy. */
	public static final void drawRegion(Graphics g, Image img, int sx, int sy, int sw, int sh, int dx, int dy)
	{
		if (sw > 0 && sh > 0)
		{
			g.drawRegion(img, sx, sy, sw, sh, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Fills the rectangle x, y, w, h (clipped from clipX, clipY) with the region sx, sy, sw, sh of
	 * img repeated.
	 */
	public static final void drawRegionAt(int clipX, int clipY, int x, int y, int w, int h, Image img, int sx,
			int sy, int sw, int sh)
	{
		if (sw <= 0 || sh <= 0)
		{
			return;
		}
		Graphics g = GMIDlet.graphics;
		// The tiles past w and h are clipped; the full-screen clip is restored afterwards.
		g.setClip(clipX, clipY, w, h);
		for (int ty = y; ty < y + h; ty += sh)
		{
			for (int tx = x; tx < x + w; tx += sw)
			{
				drawRegion(g, img, sx, sy, sw, sh, tx, ty);
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/** Loads an image resource, null when it is absent. */
	public static final Image loadImage(String name)
	{
		try
		{
			// A leading slash is added so the name is absolute in the jar.
			return Image.createImage(name.charAt(0) == '/' ? name : "/" + name);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
