import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the jobs rest on: text wrapping, sprite animation and boxes, number formatting, typed codes. */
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
			assertTrue(lines[i], TextRenderer.textWidth(6, lines[i]) <= 60 || lines[i].indexOf(' ') < 0);
			joined.append(i == 0 ? "" : " ").append(lines[i]);
		}
		assertEquals("last", lines[lines.length - 1]);
		assertEquals(text.replace('\n', ' '), joined.toString());
	}

	@Test
	public void spritesFinishOrLoopAndMirrorTheirBoxes()
	{
		Sprite plane = new Sprite(StageScreen.getSprite(19));
		int frames = plane.getFrameCount(2);
		plane.setSequence(2, false);
		for (int i = 1; i < frames; i++)
		{
			plane.update();
			assertFalse(plane.finished);
		}
		plane.update();
		assertTrue(plane.finished);
		assertEquals("stays on the last frame", frames - 1, plane.frame);
		plane.setSequence(2, true);
		for (int i = 0; i < frames; i++)
		{
			plane.update();
		}
		assertTrue(plane.finished);
		assertEquals("starts again", 0, plane.frame);

		plane.setFrame(0, 0);
		int left = plane.getLeft();
		plane.direction = 3;
		assertEquals(-left, plane.getRight());
		Sprite other = new Sprite(plane);
		assertTrue(Sprite.collides(plane, 0, 0, other, plane.getWidth() - 1, 0));
		assertFalse(Sprite.collides(plane, 0, 0, other, plane.getWidth(), 0));
	}

	@Test
	public void numbersAreFormattedAndRandomRangesIncludeBothEnds()
	{
		char[] buffer = new char[8];
		int end = MathUtil.formatNumber(-305, 10, buffer, 1);
		assertEquals("-305", new String(buffer, 1, end - 1));
		assertEquals(1, MathUtil.formatNumber(0, 10, buffer, 0));
		assertEquals("1:05", MathUtil.formatTime(65999));
		boolean low = false, high = false;
		for (int i = 0; i < 500; i++)
		{
			int r = MathUtil.randomRange(3, 5);
			assertTrue(r >= 3 && r <= 5);
			low |= r == 3;
			high |= r == 5;
		}
		assertTrue(low && high);
		assertEquals(150, MathUtil.lerp(100, 200, 128));
	}

	@Test
	public void aCodeNeedsItsDigitsTypedAfterHash()
	{
		MainMenu.stageIndex[2] = 0;
		GameDriver.choose("slotButton2");
		GameDriver.key('#');
		GameDriver.key('5');
		GameDriver.key(GameDriver.DOWN);
		GameDriver.key('9');
		assertEquals("another key cancels the code", 0, MainMenu.stageIndex[2]);
		GameDriver.type("90");
		assertEquals("#9 waits for two more digits", 0, MainMenu.stageIndex[2]);
		GameDriver.key('3');
		assertEquals(2, MainMenu.stageIndex[2]);
		GameDriver.type("999");
		assertEquals("clamped to the last stage", MainMenu.countStages(2) - 1, MainMenu.stageIndex[2]);
		GameDriver.key(GameDriver.RIGHT_SOFT);
	}
}
