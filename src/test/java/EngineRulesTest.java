/*
 * Starts the game once for the whole class and checks single engine rules directly: line wrapping,
 * image item width, sprite finishing and looping, and codes typed on the mode panel.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the jobs rest on: text wrapping, item widths, sprite animation, typed codes. */
public class EngineRulesTest
{
	@BeforeClass
	public static void start()
	{
		GameDriver.start("game.jad");
		GameDriver.toMainMenu();
	}

	@Test
	public void wrapLinesKeepsTheWidthAndBreaksAtNewLines()
	{
		String text = "one two three four five six seven eight nine ten\nlast";
		String[] lines = MenuPanel.wrapLines(new Vector(), text, 60, 6);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++)
		{
			// A line may only exceed 60 pixels in font 6 when it holds a single word with no space
			// to break at.
			assertTrue(lines[i], TextRenderer.textWidth(6, lines[i]) <= 60 || lines[i].indexOf(' ') < 0);
			joined.append(i == 0 ? "" : " ").append(lines[i]);
		}
		assertEquals("last", lines[lines.length - 1]);
		// Rejoining with spaces gives back the text with the newline as a space, so wrapping drops
		// or adds no words.
		assertEquals(text.replace('\n', ' '), joined.toString());
	}

	@Test
	public void anImageItemIsAsWideAsItsImage()
	{
		Image ok = BaseScreen.loadImage("lpok");
		UiElement item = new MenuPanel(BaseScreen.screenWidth, BaseScreen.screenHeight, -1, -1).addImage(0, ok, 0);
		assertEquals(ok.getWidth(), item.getWidth());
	}

	@Test
	public void spritesFinishOrLoop()
	{
		// A copy of the shared sprite, so its frame and flags do not change the game's instance.
		Sprite plane = new Sprite(StageScreen.getSprite(19));
		int frames = plane.getFrameCount(2);
		plane.setSequence(2, false);
		// frames minus 1 updates reach the last frame without finishing; the next one sets
		// finished and, without loop, keeps the frame.
		for (int i = 1; i < frames; i++)
		{
			plane.update();
			assertFalse(plane.finished);
		}
		plane.update();
		assertTrue(plane.finished);
		assertEquals("stays on the last frame", frames - 1, plane.frame);
		// setSequence only sets loop when true; frames updates from frame 0 then wrap back to 0.
		plane.setSequence(2, true);
		for (int i = 0; i < frames; i++)
		{
			plane.update();
		}
		assertTrue(plane.finished);
		assertEquals("starts again", 0, plane.frame);
	}

	@Test
	public void aCodeNeedsItsDigitsTypedAfterHash()
	{
		MainMenu.careerLevel[2] = 0;
		GameDriver.choose("modeButton2");
		GameDriver.key('#');
		GameDriver.key('5');
		// DOWN between the typed digits cancels the code, so the following 9 changes nothing.
		GameDriver.key(GameDriver.DOWN);
		GameDriver.key('9');
		assertEquals("another key cancels the code", 0, MainMenu.careerLevel[2]);
		GameDriver.type("90");
		assertEquals("#9 waits for two more digits", 0, MainMenu.careerLevel[2]);
		GameDriver.key('3');
		assertEquals(2, MainMenu.careerLevel[2]);
		// A code past the last stage is clamped to countStages(2) minus 1.
		GameDriver.type("999");
		assertEquals("clamped to the last stage", MainMenu.countStages(2) - 1, MainMenu.careerLevel[2]);
		GameDriver.key(GameDriver.RIGHT_SOFT);
	}
}
