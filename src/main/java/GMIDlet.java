import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GMIDlet extends MIDlet
{
	/**
	 * Key codes: [0] left soft key, [1] right soft key, [3] select, [11] the key that pauses a level,
	 * [12] the key that skips a banner.
	 */
	public static final byte[] keyCodes = new byte[15];

	/**
	 * Global singleton instance of the MIDlet.
	 */
	public static GMIDlet instance;

	/**
	 * Current graphics context for rendering operations.
	 */
	public static Graphics graphics;

	/**
	 * Display instance used for showing screens.
	 */
	public static Display display;

	/**
	 * Currently active screen.
	 */
	private static BaseScreen screen;

	/**
	 * Array of preloaded images used by the application.
	 */
	public static Image[] images;

	/**
	 * Flags associated with loaded images (frame counts, mirror marker).
	 */
	public static byte[] imageFlags;

	/**
	 * Internal option state bits.
	 */
	public static byte optionFlags = 0x27;

	// ------------------------------------------------------------------
	// MIDlet lifecycle
	// ------------------------------------------------------------------
	/**
	 * Starts the MIDlet by setting up the main menu screen.
	 *
	 * @throws MIDletStateChangeException
	 *             if the MIDlet state cannot be changed.
	 */
	public final void startApp() throws javax.microedition.midlet.MIDletStateChangeException
	{
		// instance is refreshed on every start, but the display and first screen are set up only
		// on the first call, so resuming after a pause keeps the current screen.
		instance = this;
		if (display == null)
		{
			display = Display.getDisplay(this);
			screen = new MainMenu();
			display.setCurrent(screen);
			screen.onStart();
		}
	}

	/**
	 * Called when the MIDlet is paused.
	 *
	 * Forwards the pause event to the active screen.
	 */
	public final void pauseApp()
	{
		if (screen != null)
		{
			screen.hideNotify();
		}
	}

	/**
	 * Cleans up resources when the MIDlet is destroyed.
	 *
	 * @param unconditional
	 *            if true, forces destruction regardless of state.
	 */
	public final void destroyApp(boolean unconditional)
	{
		screen.onDestroy();
	}

	/**
	 * Allocates internal image storage.
	 *
	 * @param count
	 *            number of image slots to allocate.
	 */
	public static final void allocateImages(int count)
	{
		GMIDlet.images = new Image[count];
		// There is one flag byte per image slot, with the same length as images.
		GMIDlet.imageFlags = new byte[GMIDlet.images.length];
	}

	/**
	 * Returns the width of the image at the specified slot.
	 *
	 * @param index
	 *            image slot index.
	 * @return width in pixels of the image.
	 */
	public static final int getImageWidth(int index)
	{
		return GMIDlet.images[index].getWidth();
	}

	/**
	 * Returns the height of the image at the specified slot.
	 *
	 * @param index
	 *            image slot index.
	 * @return height in pixels of the image.
	 */
	public static final int getImageHeight(int index)
	{
		return GMIDlet.images[index].getHeight();
	}

	/**
	 * Loads an image sequence (several frames or a single image) from the stream and
	 * stores individual frames in the provided image array.
	 *
	 * Format of stream and flags:
	 * <ul>
	 * <li>flags byte (bit1 = several frames, bit2 = a horizontally mirrored copy
	 * is created for each frame)</li>
	 * <li>short length followed by the base image data</li>
	 * <li>if several frames: short frame count, then for every further frame a
	 * patch list (count, then short offset and byte value per entry) applied to
	 * the base data</li>
	 * </ul>
	 *
	 * @param dataStream
	 *            input stream positioned at image data.
	 * @param images
	 *            target image array.
	 * @param flags
	 *            flags array storing frame counts and markers.
	 * @param firstFrameIndex
	 *            base index for storing frames.
	 * @param singleLayerIndex
	 *            index of the single frame to load (or a negative value for all).
	 * @throws IOException
	 *             if the stream cannot be read.
	 */
	public static final void loadImageSequence(DataInputStream dataStream, Image[] images, byte[] flags,
			int firstFrameIndex, int singleLayerIndex) throws IOException
	{
		int frameCount = 0;
		short markerFlags = 0;
		Image frameImage = null;

		// Read stream flags and the length of the base image data
		byte streamFlags = dataStream.readByte();
		short baseLayerLength = dataStream.readShort();
		boolean severalFrames = (streamFlags & 2) != 0;

		// A single image always loads frame 0
		if (!severalFrames)
		{
			// A sequence without several frames takes the single-frame path with frame 0, which
			// reads no patch list.
			singleLayerIndex = 0;
		}

		if (baseLayerLength == 0)
		{
			// Nothing else follows an empty image, and the slot's flag byte is left unchanged.
			return;
		}

		byte[] frameData = new byte[baseLayerLength];
		dataStream.readFully(frameData);

		// several frames: read the frame count; a single image has one frame
		if (severalFrames)
		{
			frameCount = dataStream.readShort();
		}
		else
		{
			frameCount++;
		}
		{
			if (singleLayerIndex < 0)
			{
				// load all frames
				int imageSlotIndex = firstFrameIndex;
				byte[] patchedData;

				patchedData = new byte[baseLayerLength];

				// Each frame is rebuilt from the base data, so patches apply to the base image,
				// not to the previous frame.
				for (int frameIndex = 0; frameIndex < frameCount; frameIndex++)
				{
					// Mark this loaded frame with bit (8 + frameIndex)
					markerFlags |= 1 << (8 + frameIndex);

					// Start every frame from the base data
					System.arraycopy(frameData, 0, patchedData, 0, frameData.length);

					// Frames after the first are stored as patches to the base data
					if (frameIndex > 0)
					{
						// A decoded count of 0 means the real patch count follows as a short.
						int modificationCount = Sprite.decodeCount(dataStream.readByte());
						if (modificationCount == 0)
						{
							modificationCount = dataStream.readShort();
						}

						for (int j = 0; j < modificationCount; j++)
						{
							// Each patch entry is a short offset into the image data followed by a
							// byte value, 3 bytes in all.
							patchedData[dataStream.readShort()] = dataStream.readByte();
						}
					}

					// Load into slots
					if (images[imageSlotIndex] == null)
					{
						// An occupied slot is kept as it is, but its patches were still read above
						// so the stream stays aligned for the next frame.
						frameImage = Image.createImage(patchedData, 0, patchedData.length);
						images[imageSlotIndex] = frameImage;
						try
						{
							Thread.sleep(50L);
						}
						catch (InterruptedException ex) {}
					}
					imageSlotIndex++;

					// Optional horizontally mirrored copy
					if ((streamFlags & 4) != 0 && images[imageSlotIndex] == null)
					{
						images[imageSlotIndex] = Image.createImage(frameImage, 0, 0, frameImage.getWidth(),
								frameImage.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
						try
						{
							Thread.sleep(50L);
						}
						catch (InterruptedException ex) {}
					}

					// Slots advance in pairs when mirrored, or when the first slot's flag byte is
					// -1, so frame k lands at firstFrameIndex + 2k. For example, first slot 10
					// with mirroring puts frames 0, 1 and 2 at 10, 12 and 14, and their mirrors at
					// 11, 13 and 15.
					if (((streamFlags & 4) != 0) || (flags[firstFrameIndex] == -1))
					{
						imageSlotIndex++;
					}
				}
			}
			else
			{
				// load only the requested frame and skip the patches of the others
				int frameIndex = 0;

				// Advance to the requested frame index
				if (singleLayerIndex > 0)
				{
					// Frame 0 has no patch list, so only the lists of frames 1 to singleLayerIndex
					// - 1 are skipped. For example, frame 3 skips the lists of frames 1 and 2.
					while (++frameIndex < singleLayerIndex)
					{
						int skip = Sprite.decodeCount(dataStream.readByte());
						if (skip == 0)
						{
							skip = dataStream.readShort();
						}
						dataStream.skipBytes(skip * 3); /* each entry: short offset + byte value */
					}

					// Now the stream is positioned at the chosen frame's patch list

					int modCount = Sprite.decodeCount(dataStream.readByte());
					if (modCount == 0)
					{
						modCount = dataStream.readShort();
					}

					for (int s = 0; s < modCount; s++)
					{
						// Only one frame is built here, so patches go straight into the base data.
						frameData[dataStream.readShort()] = dataStream.readByte();
					}

				}

				markerFlags |= 1 << (8 + singleLayerIndex);

				// Load into slots
				if (images[firstFrameIndex + singleLayerIndex * 2] == null)
				{
					// This path always uses a stride of 2 slots per frame, matching the paired
					// layout of the all-frames path.
					frameImage = Image.createImage(frameData, 0, frameData.length);
					try
					{
						Thread.sleep(50L);
					}
					catch (InterruptedException ex) {}

					images[firstFrameIndex + singleLayerIndex * 2] = frameImage;
					if ((streamFlags & 4) != 0)
					{
						// horizontally mirrored copy
						images[firstFrameIndex + singleLayerIndex * 2 + 1] = Image.createImage(frameImage, 0, 0,
								frameImage.getWidth(), frameImage.getHeight(),
								javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
						try
						{
							Thread.sleep(50L);
						}
						catch (InterruptedException ex) {}
					}
				}

				// Skip remaining frames
				while (++frameIndex < frameCount)
				{
					// The remaining patch lists are consumed so the stream ends after this
					// sequence.
					int skip = Sprite.decodeCount(dataStream.readByte());
					if (skip == 0)
					{
						skip = dataStream.readShort();
					}
					dataStream.skipBytes(skip * 3);
				}
			}
		}

		// Save updated flags (frame count + marker bits + optional mirror bit)
		flags[firstFrameIndex] = (byte) frameCount;
		flags[firstFrameIndex] |= markerFlags;

		// Bit 128 records that each frame slot is followed by a mirrored copy.
		if ((streamFlags & 4) != 0)
		{
			flags[firstFrameIndex] |= 128; // mark this slot as having mirrored frames
		}
	}

	/**
	 * Loads a single image from the stream into the specified slot.
	 *
	 * Format: byte flags, short dataLength followed by image bytes.
	 *
	 * @param stream
	 *            input stream.
	 * @param index
	 *            slot index to store image.
	 * @return loaded image or null.
	 * @throws IOException
	 *             if reading fails.
	 */
	public static final Image loadImage(DataInputStream stream, int index) throws IOException
	{
		Image img = null;
		if (index >= 0)
		{
			// The slot is cleared first, so an empty or failed load leaves it null.
			images[index] = null;
		}

		// The flags byte is read and not used here.
		stream.readByte();
		int length;
		// A length of 0 or less loads nothing and returns null.
		if ((length = stream.readShort()) > 0)
		{
			byte[] data = new byte[length];
			stream.readFully(data, 0, length);
			img = Image.createImage(data, 0, length);
			try
			{
				Thread.sleep(50L);
			}
			catch (InterruptedException ex) {}
			// A negative index loads the image without storing it in any slot.
			if (index >= 0)
			{
				images[index] = img;
			}
		}
		return img;
	}

	/**
	 * Draws an image directly.
	 *
	 * @param image
	 *            image to draw.
	 * @param x
	 *            x position.
	 * @param y
	 *            y position.
	 * @param anchor
	 *            anchor flags.
	 */
	public static final void drawImage(Image image, int x, int y, int anchor)
	{
		GMIDlet.graphics.drawImage(image, x, y, anchor);
	}

	/**
	 * Draws an image by slot index.
	 *
	 * @param index
	 *            image slot index.
	 * @param x
	 *            x position.
	 * @param y
	 *            y position.
	 * @param anchor
	 *            anchor flags.
	 */
	public static final void drawImageAt(int index, int x, int y, int anchor)
	{
		GMIDlet.graphics.drawImage(images[index], x, y, anchor);
	}

	/**
	 * Draws a rectangular region from an image slot.
	 *
	 * @param index
	 *            image slot.
	 * @param x
	 *            destination x.
	 * @param y
	 *            destination y.
	 * @param parts
	 *            number of horizontal parts.
	 * @param rows
	 *            number of vertical rows.
	 * @param col
	 *            column index.
	 * @param row
	 *            row index.
	 */
	public static final void drawImageRegion(int index, int x, int y, int parts, int rows, int col, int row)
	{
		Image img;
		// Cells split the image evenly. For example, a 64x32 image with 4 parts and 2 rows gives
		// 16x16 cells, and col 1, row 1 copies from (16, 16).
		int w = (img = GMIDlet.images[index]).getWidth() / parts;
		int h = img.getHeight() / rows;
		GMIDlet.graphics.drawRegion(img, col * w, row * h, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Sets the selected option bits. For selector 3 the value is stored as given,
	 * otherwise any non-zero value sets all selected bits.
	 *
	 * @param option
	 *            option selector.
	 * @param value
	 *            option value.
	 */
	public static final void setOption(int option, int value)
	{
		// Except for selector 3, any non-zero value becomes all ones so every selected bit is set.
		if (option != 3 && value != 0)
		{
			value = -1;
		}
		// Bits outside option keep their value. For example, from 0x27, setOption(3, 1) gives 0x25
		// and setOption(4, 0) gives 0x23.
		optionFlags = (byte) ((~option & GMIDlet.optionFlags) | (option & value));
	}

	/**
	 * Retrieves current state of a logical option.
	 *
	 * @param mask
	 *            combination of option bits (or 3 for the two-bit value).
	 * @return option value.
	 */
	public static final int getOptionState(int mask)
	{
		// Selector 3 returns the two-bit value itself, not a 0 or 1 answer.
		if (mask == 3)
		{
			return GMIDlet.optionFlags & 3;
		}
		if ((mask & GMIDlet.optionFlags) > 0)
		{
			return 1;
		}
		return 0;
	}

	/**
	 * Reads an array of UTF strings from the stream.
	 *
	 * @param stream
	 *            input stream.
	 * @return array of strings.
	 * @throws IOException
	 *             if reading fails.
	 */
	public static final String[] readStringArray(DataInputStream stream) throws IOException
	{
		short count;
		// A negative count makes the array allocation throw NegativeArraySizeException.
		String[] texts = new String[count = stream.readShort()];
		for (int i = 0; i < count; i++)
		{
			texts[i] = stream.readUTF();
		}
		return texts;
	}
}
