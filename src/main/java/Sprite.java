import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite. The definitions (frame boxes and sequences of every sprite id) are read from
 * the resource /sprites; the images of an id come from /s&lt;id&gt; and are loaded and freed in groups.
 */
public final class Sprite
{
	/** The shared instance of every sprite id. */
	public static Sprite[] sprites;

	/** Per id: frame boxes, 6 values each (source x, y, width, height, offset x, offset y). */
	private static short[][] boxes;

	/** Per id: the sequences, each a list of box indices. */
	private static short[][][] sequences;

	/** Per id: the loaded images, layer n at 2n, its mirrored copy at 2n+1. */
	private static Image[][] images;

	/** Per id: what the next commit must hold: -2 nothing, -1 all layers, n only layer n. */
	private static byte[] wanted;

	/** Per id: what is loaded now, same values as wanted. */
	private static byte[] loaded;

	/**
	 * Runs once, on first use of the class, and reads every id's definitions. Any read error
	 * becomes a RuntimeException, so class initialisation fails and no sprite is usable.
	 */
	static
	{
		try
		{
			DataInputStream in = new DataInputStream(Sprite.class.getResourceAsStream("/sprites"));
			int count = in.readShort();
			sprites = new Sprite[count];
			boxes = new short[count][];
			sequences = new short[count][][];
			images = new Image[count][];
			wanted = new byte[count];
			loaded = new byte[count];
			for (int id = 0; id < count; id++)
			{
				boxes[id] = MathUtil.readShortArray(in);
				sequences[id] = new short[in.readShort()][];
				for (int s = 0; s < sequences[id].length; s++)
				{
					sequences[id][s] = MathUtil.readShortArray(in);
				}
				// Both start at -2, so no images load until some id is asked for and commit runs.
				wanted[id] = -2;
				loaded[id] = -2;
				sprites[id] = new Sprite(id);
			}
			in.close();
		}
		catch (Exception e)
		{
			throw new RuntimeException("sprite definitions: " + e);
		}
	}

	private final int id;

	/** Current sequence and frame index in it. */
	public int sequence;
	public int frame;

	/** Image layer drawn. */
	public int variant;

	/** 1 = as drawn, 3 = mirrored, -1 = no facing. */
	public int direction = 1;

	/** The animation starts again after its last frame. */
	public boolean loop;

	public int mode;
	public boolean fixed;
	public int kind;
	public boolean active;
	public boolean visible = true;

	/** Set once the sequence has shown its last frame. */
	public boolean finished;

	private Sprite(int id)
	{
		this.id = id;
	}

	public Sprite(Sprite other)
	{
		this.id = other.id;
		this.sequence = other.sequence;
		this.frame = other.frame;
		this.variant = other.variant;
		this.direction = other.direction;
		this.loop = other.loop;
		this.mode = other.mode;
		this.fixed = other.fixed;
		this.kind = other.kind;
		this.active = other.active;
		this.visible = other.visible;
		this.finished = other.finished;
	}

	/** Unsigned count of a patch list; 0 means a short count follows. */
	public static final int decodeCount(byte b)
	{
		return b & 0xff;
	}

	/** Marks the images of a sprite id as needed. */
	public static final void loadGroup(int id)
	{
		wanted[id] = -1;
	}

	/** Marks the images of a sprite id as no longer needed. */
	public static final void unloadGroup(int id)
	{
		wanted[id] = -2;
	}

	/** Marks one layer of a sprite id as needed. */
	public static final void loadLayer(int id, int layer)
	{
		wanted[id] = (byte) layer;
	}

	/** Marks one layer of a sprite id as no longer needed. */
	public static final void unloadLayer(int id, int layer)
	{
		if (wanted[id] == layer)
		{
			wanted[id] = -2;
		}
	}

	/** Loads the needed images and frees the others now. */
	public static final void commit()
	{
		for (int id = 0; id < sprites.length; id++)
		{
			// Ids whose wish has not changed are skipped. A commit only costs image loading for
			// ids that changed.
			if (wanted[id] == loaded[id])
			{
				continue;
			}
			// The old images are dropped before the new ones load, so both sets are never held
			// together. Until the load succeeds, loaded stays -2.
			images[id] = null;
			loaded[id] = -2;
			if (wanted[id] == -2)
			{
				continue;
			}
			InputStream stream = Sprite.class.getResourceAsStream("/s" + id);
			// A missing resource leaves the id with no images, and paintAt draws nothing for it.
			// wanted still differs from loaded, so the next commit tries again.
			if (stream == null)
			{
				continue;
			}
			try
			{
				DataInputStream in = new DataInputStream(stream);
				// 16 slots hold 8 layers, each next to its mirrored copy.
				Image[] slots = new Image[16];
				byte[] flags = new byte[16];
				flags[0] = -1;
				GMIDlet.loadImageSequence(in, slots, flags, 0, wanted[id]);
				in.close();
				images[id] = slots;
				loaded[id] = wanted[id];
			}
			catch (Exception e)
			{
				throw new RuntimeException("sprite " + id + ": " + e);
			}
		}
		// Asks for the freed images to be collected before the caller goes on.
		System.gc();
	}

	/** Starts sequence seq at its first frame. */
	public final void setSequence(int seq, boolean loop)
	{
		this.sequence = seq;
		this.frame = 0;
		this.finished = false;
		// A false loop never clears an earlier true. Only the caller resets loop.
		if (loop)
		{
			this.loop = true;
		}
	}

	/** Shows one still frame. */
	public final void setFrame(int seq, int frame)
	{
		this.sequence = seq;
		this.frame = frame;
	}

	/** Advances the animation one step. */
	public final void update()
	{
		int count = getFrameCount(sequence);
		if (frame + 1 < count)
		{
			frame++;
			return;
		}
		// On the last frame, finished is set. Without loop the frame stays last; with loop it
		// wraps. With 4 frames: updates go 0→1→2→3, and the fourth sets finished and stays on 3 or
		// goes to 0.
		finished = true;
		if (loop)
		{
			frame = 0;
		}
	}

	public final int getFrameCount(int seq)
	{
		short[][] seqs = sequences[id];
		// An unknown sequence has 0 frames, so update marks it finished at once.
		return seq < seqs.length ? seqs[seq].length : 0;
	}

	public final Image getFrameImage(int layer)
	{
		Image[] slots = images[id];
		// Null until commit has loaded the id. The even slot is the unmirrored image.
		return slots == null ? null : slots[layer * 2];
	}

	/** Offset of the current frame's box value v (0 x, 1 y, 2 width, 3 height, 4 left, 5 top). */
	private int box(int v)
	{
		short[][] seqs = sequences[id];
		if (sequence >= seqs.length || seqs[sequence].length == 0)
		{
			return 0;
		}
		short[] frames = seqs[sequence];
		// frame is clamped to the last frame. Box 3, value 2 reads boxes[id][20].
		return boxes[id][frames[Math.min(frame, frames.length - 1)] * 6 + v];
	}

	public final int getWidth()
	{
		return box(2);
	}

	public final int getHeight()
	{
		return box(3);
	}

	public final int getLeft()
	{
		// Mirroring reflects the box around the anchor. Offset 4 and width 10 give left -14 and
		// right -4.
		return direction == 3 ? -box(4) - box(2) : box(4);
	}

	public final int getTop()
	{
		return box(5);
	}

	public final int getRight()
	{
		return getLeft() + box(2);
	}

	public final int getBottom()
	{
		return box(5) + box(3);
	}

	/** Draws the current frame at x, y. */
	public final void paintAt(int x, int y)
	{
		Image[] slots = images[id];
		int w = box(2);
		int h = box(3);
		if (slots == null || !visible || w <= 0 || h <= 0)
		{
			return;
		}
		// The mirrored copy is used only if slot 1 holds one; otherwise the plain image is drawn.
		int mirrored = direction == 3 && slots[1] != null ? 1 : 0;
		Image image = slots[variant * 2 + mirrored];
		// If the wanted layer is not loaded, the first loaded slot of the same parity is drawn.
		// With none, nothing is drawn.
		for (int i = mirrored; image == null; i += 2)
		{
			if (i >= slots.length)
			{
				return;
			}
			image = slots[i];
		}
		int sx = box(0);
		if (mirrored == 1)
		{
			// The source box is mirrored in the image too. Image width 64, x 10 and width 16 give
			// 38.
			sx = image.getWidth() - sx - w;
		}
		GMIDlet.graphics.drawRegion(image, sx, box(1), w, h, 0, x + getLeft(), y + box(5),
				Graphics.TOP | Graphics.LEFT);
	}

	/** True when the boxes of a drawn at ax, ay and b drawn at bx, by overlap. */
	public static final boolean collides(Sprite a, int ax, int ay, Sprite b, int bx, int by)
	{
		// Strict comparisons, so boxes that only touch at an edge do not collide.
		return ax + a.getLeft() < bx + b.getRight() && bx + b.getLeft() < ax + a.getRight()
				&& ay + a.getTop() < by + b.getBottom() && by + b.getTop() < ay + a.getBottom();
	}
}
