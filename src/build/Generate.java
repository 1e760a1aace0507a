/*
 * Compiles a folder of text sources into binary game resources and writes them to an output
 * folder. main lists the source folder in file-name order and turns each texts_CODE.txt into a
 * string table. It then builds one levels stream from levels.txt and items.txt, and compiles the
 * collected sprites*.txt files into sprite tables, PNG images and MIDI files. Every generator
 * hands its bytes to put, which stores them in the shared sorted map out and rejects a repeated
 * name. The static file and line fields follow the parser so that fail can prefix messages with a
 * position. Nothing is written until every source has been parsed.
 */
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Build-time resource generator (Java 17, JDK only): turns the text sources of the resource folder into the
 * binary classpath resources of the game: texts_CODE.txt -> lang_CODE, levels.txt + items.txt -> levels,
 * sprites*.txt -> sprites, s&lt;id&gt;, ui, bg&lt;n&gt;, named PNGs and m&lt;n&gt; MIDI files.
 * Usage: java src/build/Generate.java SOURCE_DIR OUTPUT_DIR
 */
public class Generate
{
	/** An image block of a sprites file (sprite, ui, bg or png); px holds palette indices, pal[0] is transparent. */
	static class Img
	{
		/**
		 * kind is the block keyword (sprite, ui, bg or png) and name is the token after it, which
		 * only png blocks use as the resource name.
		 */
		String kind, name;
		/**
		 * line remembers the header line, so that finish can report errors there after later lines
		 * have moved the shared line counter; layers ranges 1..8.
		 */
		int id, w, h, line, layers = 1;
		boolean mirror;
		int[] px;
		/**
		 * Slot 0 holds -1, which no six-digit hex colour can equal, so colour never reuses it;
		 * drawn colours start at index 1 and index 0 stays the transparent one.
		 */
		List<Integer> pal = new ArrayList<>(List.of(-1));
		/**
		 * Each box holds six shorts in the order SRCX SRCY W H DX DY; each seq holds box indices
		 * into boxes.
		 */
		List<short[]> boxes = new ArrayList<>(), seqs = new ArrayList<>();
	}

	/**
	 * The order here is both the write order of the lang_ streams and the list of names allowed in
	 * [section] headers.
	 */
	static final String[] SECTIONS = {"strings", "labelNames", "modeTexts", "labels", "unitIntros", "itemIntros", "scriptIntros"};

	/** Level records in output order, fields name:type: I int, B ubyte, b byte, S ushort, s short, A short array,
	 * P short array of 9 points (x y), E enemy table (7 bytes each), D decorations (byte frame, short x, short y). */
	static final String[][] RECORDS = {
		{"bg", "key:I top:B bottom:B"},
		{"frame", "shape:A boxes:P"},
		{"unit", "type:B skip1:b skip2:b rank:b group:b speed:b range:b cost:b size:b kind:b sprite:s frames:A flags:b"
			+ " power:S armor:B attack:B defense:B health:B category:b"},
		{"item", "type:B frames:A boxes:A x:S y:S price:B value:B weight:B duration:B reach:B speed:B hitBoxes:A"
			+ " damage:B time:S delay:S slot:B sound:B level:B step:B icon:B groupId:B cooldown:B timer:B limit:B kindFlags:b"},
		{"script", "op:B arg0:b arg1:b arg2:b arg3:b arg4:b arg5:b arg6:b arg7:b arg8:b arg9:b arg10:b arg11:b arg12:b"
			+ " enemies:E decorations:D"},
	};

	/** Built-in 3x5 font, 5 rows per character, each row an octal digit (4 = left, 2 = middle, 1 = right pixel). */
	static final String FONT_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ/%:+- ";
	/**
	 * Glyph g takes the five digits at g*5..g*5+4, so this string needs five digits for each
	 * character of FONT_CHARS, in the same order.
	 */
	static final String FONT = "75557262277174771717557117471774757711227575775717"
		+ "25755656563444365556746477464434553557557222711152556554444777555655552555265644255636565534216"
		+ "72222555575555255577552555522271247112445124502020027200070000000";

	/**
	 * Used both as the MIDI time division and as the length of each note, so every NOTE lasts
	 * exactly one quarter note.
	 */
	static final int TICKS = 96;
	/**
	 * A TreeMap, so resources are written in name order and the count printed at the end is the
	 * number of distinct names.
	 */
	static final Map<String, byte[]> out = new TreeMap<>();
	static String file = "?";
	static int line;

	public static void main(String[] args) throws IOException
	{
		// Arguments are read only when exactly two are given, so a wrong count reaches the usage
		// message below instead of an index error.
		Path src = Paths.get(args.length == 2 ? args[0] : ""), dst = Paths.get(args.length == 2 ? args[1] : "");
		try
		{
			if (args.length != 2) throw new IllegalArgumentException("usage: java src/build/Generate.java SOURCE_DIR OUTPUT_DIR");
			if (!Files.isDirectory(src)) throw new IllegalArgumentException(src + ": source directory not found");
			List<Path> sprites = new ArrayList<>();
			try (Stream<Path> s = Files.list(src))
			{
				// Sorting by name fixes the processing order, so errors appear in the same order
				// on every run and sprite files are read in name order.
				for (Path p : s.sorted(Comparator.comparing(p -> p.getFileName().toString())).collect(Collectors.toList()))
				{
					String n = p.getFileName().toString();
					// The substring strips "texts_" and ".txt": texts_en.txt gives the code "en"
					// and the resource lang_en.
					if (n.matches("texts_.+\\.txt")) texts(p, n.substring(6, n.length() - 4));
					if (n.matches("sprites.*\\.txt")) sprites.add(p);
				}
			}
			// Called even when both files are absent; levels then only prints warnings and
			// produces no resource.
			levels(src.resolve("levels.txt"), src.resolve("items.txt"));
			if (!sprites.isEmpty()) sprites(sprites);
		}
		catch (IllegalArgumentException e)
		{
			System.err.println("Generate: error: " + e.getMessage());
			System.exit(1);
		}
		// Reached only when parsing succeeded, because every failure above exits first, so a
		// broken source never leaves partial output.
		Files.createDirectories(dst);
		for (Map.Entry<String, byte[]> e : out.entrySet()) Files.write(dst.resolve(e.getKey()), e.getValue());
		System.out.println("Generate: " + out.size() + " resources written to " + dst);
	}

	static IllegalArgumentException fail(String message)
	{
		// Returns instead of throwing, so callers write "throw fail(...)". A zero line omits the
		// number, giving "levels.txt: msg" rather than "levels.txt:12: msg".
		return new IllegalArgumentException(file + (line > 0 ? ":" + line : "") + ": " + message);
	}

	static void put(String name, byte[] data)
	{
		if (out.put(name, data) != null) throw fail("resource '" + name + "' is generated twice");
	}

	/** The lines of a source file by line number, without blank and comment lines (texts: '#' in column 0 only). */
	static Map<Integer, String> read(Path p, boolean texts) throws IOException
	{
		// Resets line to 0 so that a decoding error names the file without a line number.
		file = p.getFileName().toString();
		line = 0;
		Map<Integer, String> lines = new LinkedHashMap<>();
		try
		{
			// readAllLines throws a MalformedInputException, a CharacterCodingException, on bytes
			// that are not valid UTF-8.
			List<String> ls = Files.readAllLines(p, UTF_8);
			for (int i = 0; i < ls.size(); i++)
			{
				// A byte-order mark can only appear at the start of the file, so only the first
				// line is stripped of it.
				String l = i == 0 && ls.get(0).startsWith("\uFEFF") ? ls.get(0).substring(1) : ls.get(i);
				// Keys are 1-based line numbers, and the LinkedHashMap keeps file order, so
				// callers can set line before checking each entry.
				if (!l.isBlank() && !(texts ? l : l.trim()).startsWith("#")) lines.put(i + 1, l);
			}
			return lines;
		}
		catch (CharacterCodingException e)
		{
			throw fail("not valid UTF-8");
		}
	}

	static int num(String s, long min, long max, String what)
	{
		try
		{
			// Parsing as long lets a value like 3000000000 report "out of range" instead of "not a
			// number"; the int cast keeps the value because every caller's max fits an int.
			long v = Long.parseLong(s);
			if (v < min || v > max) throw fail(what + ": " + v + " is out of range " + min + ".." + max);
			return (int) v;
		}
		catch (NumberFormatException e)
		{
			throw fail(what + ": '" + s + "' is not a decimal number");
		}
	}

	// ---------------------------------------------------------------- texts: [section] headers and index=text lines

	static void texts(Path p, String code) throws IOException
	{
		Map<String, TreeMap<Integer, String>> sections = new HashMap<>();
		for (String s : SECTIONS) sections.put(s, new TreeMap<>());
		// cur stays null until the first header, which lets the entry check below detect text
		// before any [section].
		TreeMap<Integer, String> cur = null;
		for (Map.Entry<Integer, String> e : read(p, true).entrySet())
		{
			String l = e.getValue(), t = l.trim();
			// The index ends at the first '=', so later '=' characters and leading spaces belong
			// to the text.
			int eq = l.indexOf('=');
			line = e.getKey();
			if (t.startsWith("[") && t.endsWith("]"))
			{
				cur = sections.get(t.substring(1, t.length() - 1).trim());
				if (cur == null) throw fail("unknown section " + t + ", expected one of " + Arrays.toString(SECTIONS));
				continue;
			}
			if (eq < 0 || cur == null) throw fail(eq < 0 ? "expected 'index=text' or a [section] header" : "entry before any [section]");
			// The maximum index is 32766 so that the count lastKey + 1, at most 32767, fits the
			// short written below.
			int index = num(l.substring(0, eq).trim(), 0, 32766, "index");
			// The two characters backslash and n become a real newline; no other escape is
			// handled.
			if (cur.put(index, l.substring(eq + 1).replace("\\n", "\n")) != null) throw fail("index " + index + " is defined twice");
		}
		line = 0;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		for (String s : SECTIONS)
		{
			TreeMap<Integer, String> m = sections.get(s);
			// The count is the highest index plus one, and gaps become empty strings: indices 0
			// and 3 write count 4 with "a", "", "", "b". An empty section writes only the count 0.
			o.writeShort(m.isEmpty() ? 0 : m.lastKey() + 1);
			for (int i = 0; !m.isEmpty() && i <= m.lastKey(); i++) o.writeUTF(m.getOrDefault(i, ""));
		}
		put("lang_" + code, b.toByteArray());
	}

	// ---------------------------------------------------------------- levels: one record per line

	static void levels(Path... files) throws IOException
	{
		// One buffer per record kind, so the output groups records by kind in RECORDS order,
		// whatever order the lines come in.
		ByteArrayOutputStream[] records = new ByteArrayOutputStream[RECORDS.length];
		int[] counts = new int[RECORDS.length];
		for (int k = 0; k < RECORDS.length; k++) records[k] = new ByteArrayOutputStream();
		for (Path p : files) if (!Files.exists(p)) System.err.println("Generate: warning: " + p + " not found");
		List<Path> found = Stream.of(files).filter(Files::exists).collect(Collectors.toList());
		// Missing files were only warned about; with none present, no levels resource is produced.
		if (found.isEmpty()) return;
		for (Path p : found)
		{
			for (Map.Entry<Integer, String> e : read(p, false).entrySet())
			{
				line = e.getKey();
				List<Object> t = tokens(e.getValue());
				int k = 0;
				while (k < RECORDS.length && !RECORDS[k][0].equals(t.get(0))) k++;
				if (k == RECORDS.length) throw fail("unknown record '" + t.get(0) + "', expected bg, frame, unit, item or script");
				String[] fields = RECORDS[k][1].split(" ");
				// The field count must match exactly: the record name is t.get(0), and the fields
				// are t.get(1) onwards.
				if (t.size() - 1 != fields.length) throw fail(t.get(0) + " needs " + fields.length + " fields (" + RECORDS[k][1] + "), found " + (t.size() - 1));
				DataOutputStream o = new DataOutputStream(records[k]);
				// The last character of "name:T" is the type letter; the name is kept for messages
				// such as "unit speed".
				for (int f = 0; f < fields.length; f++) value(o, fields[f].charAt(fields[f].length() - 1), t.get(f + 1), t.get(0) + " " + fields[f]);
				counts[k]++;
			}
		}
		line = 0;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		for (int k = 0; k < RECORDS.length; k++)
		{
			// Output layout: for each kind in RECORDS order, a short count followed by that kind's
			// records back to back.
			o.writeShort(counts[k]);
			records[k].writeTo(o);
		}
		put("levels", b.toByteArray());
	}

	/** Splits a line into numbers (String) and arrays [...] (List of String); an array must close on its line. */
	static List<Object> tokens(String l)
	{
		List<Object> r = new ArrayList<>();
		List<String> array = null;
		// Padding the brackets with spaces makes "[1 2]" split into "[", "1", "2", "]"; "[]"
		// yields an empty list.
		for (String t : l.replace("[", " [ ").replace("]", " ] ").trim().split("\\s+"))
		{
			// A second '[' inside an array, or a ']' outside one, is rejected, so arrays cannot
			// nest.
			if (t.equals("[") && array != null || t.equals("]") && array == null) throw fail("unbalanced '" + t + "' (arrays cannot nest)");
			if (t.equals("[")) array = new ArrayList<>();
			else if (t.equals("]")) r.add(array);
			else if (array != null) array.add(t);
			else r.add(t);
			// The array is cleared only after it was added to r, closing it for the next token.
			if (t.equals("]")) array = null;
		}
		if (array != null) throw fail("'[' is not closed on this line (an array must fit on one line)");
		return r;
	}

	/** Writes a number or an array [...] as the field type of RECORDS requires. */
	static void value(DataOutputStream o, char type, Object token, String name) throws IOException
	{
		// Indices 0..4 are the scalar types, with ranges in min and max; 5..8 are the array types.
		// per is the number of values in one array element: 7 for E, 3 for D.
		int i = "IBbSsAPED".indexOf(type), per = type == 'E' ? 7 : type == 'D' ? 3 : 1;
		long[] min = {Integer.MIN_VALUE, 0, -128, 0, -32768}, max = {Integer.MAX_VALUE, 255, 127, 65535, 32767};
		// A scalar type needs a String token and an array type needs a List; any other pairing
		// fails.
		if (i > 4 != token instanceof List) throw fail(name + ": expected " + (i > 4 ? "an array [...]" : "a number") + ", found " + token);
		if (i <= 4)
		{
			int v = num((String) token, min[i], max[i], name);
			if (i == 0) o.writeInt(v);
			else if (i < 3) o.writeByte(v);
			else o.writeShort(v);
			return;
		}
		List<?> a = (List<?>) token;
		if (type == 'P' && a.size() != 18) throw fail(name + ": needs 18 values (9 points x y), found " + a.size());
		if (a.size() % per != 0 || a.size() / per > 32767) throw fail(name + ": " + a.size() + " values, need a multiple of " + per);
		// The prefix counts elements, not values: an E array of 14 values writes 2, and a P array
		// writes 9.
		o.writeShort(a.size() / per);
		// Every value is written again through the scalar path. E values are signed bytes; for D
		// the frame (j % 3 == 0) is a byte and x, y are shorts; A and P values are signed shorts.
		// D [1 10 -5] writes count 1, byte 1, short 10, short -5.
		for (int j = 0; j < a.size(); j++) value(o, type == 'E' || type == 'D' && j % 3 == 0 ? 'b' : 's', a.get(j), name + "[" + j + "]");
	}

	// ---------------------------------------------------------------- sprites, images and music: keyword blocks

	static void sprites(List<Path> files) throws IOException
	{
		// defs maps sprite ids to blocks and ui maps ui ids to PNG bytes; TreeMaps give ascending
		// ids for the tables written below.
		TreeMap<Integer, Img> defs = new TreeMap<>();
		TreeMap<Integer, byte[]> ui = new TreeMap<>();
		for (Path p : files)
		{
			// im is the open block; it closes at the next header or at the end of its file, so a
			// block never spans two files.
			Img im = null;
			for (Map.Entry<Integer, String> e : read(p, false).entrySet())
			{
				line = e.getKey();
				String[] t = e.getValue().trim().split("\\s+");
				String k = t[0];
				if (k.matches("sprite|ui|bg|png|midi"))
				{
					// The previous block is finished first. A midi line writes its file at once
					// and opens no block, so rect or box lines after it fail.
					finish(im, defs, ui);
					if (k.equals("midi")) midi(t);
					im = k.equals("midi") ? null : block(t);
				}
				else if (k.matches("rect|outline|text") && im != null && im.px != null) draw(im, t, e.getValue());
				else if (k.matches("box|seq") && im != null && im.kind.equals("sprite"))
				{
					if (k.equals("box")) im.boxes.add(box(im, t));
					else im.seqs.add(seq(t));
				}
				else throw fail(k.matches("rect|outline|text|box|seq") ? "'" + k + "' outside a block that allows it" : "unknown keyword '" + k + "'");
			}
			// Closes the last block of the file.
			finish(im, defs, ui);
		}
		line = 0;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		// Table layout: count = highest id + 1; per id, a short with the number of box values
		// (boxes * 6), those shorts, a short seq count, and each seq as a short length plus its
		// indices. Missing ids get an empty Img, so they write 0 and 0.
		o.writeShort(defs.isEmpty() ? 0 : defs.lastKey() + 1);
		for (int id = 0; !defs.isEmpty() && id <= defs.lastKey(); id++)
		{
			Img d = defs.getOrDefault(id, new Img());
			o.writeShort(d.boxes.size() * 6);
			for (short[] box : d.boxes) for (short v : box) o.writeShort(v);
			o.writeShort(d.seqs.size());
			for (short[] seq : d.seqs)
			{
				o.writeShort(seq.length);
				for (short v : seq) o.writeShort(v);
			}
		}
		put("sprites", b.toByteArray());
		// The same buffer is reused for the ui table; o wraps b, so its writes go into the reset
		// buffer.
		b.reset();
		o.writeShort(ui.isEmpty() ? 0 : ui.lastKey() + 1);
		for (int i = 0; !ui.isEmpty() && i <= ui.lastKey(); i++)
		{
			byte[] png = ui.getOrDefault(i, new byte[0]);
			// Each entry is a zero byte, a short length and the PNG; a missing id writes length 0
			// with no data.
			o.writeByte(0);
			o.writeShort(png.length);
			o.write(png);
		}
		// ui is written only when a ui block exists, whereas sprites is written whenever any
		// sprites file was given.
		if (!ui.isEmpty()) put("ui", b.toByteArray());
	}

	/** Header line of a sprite, ui, bg or png block. */
	static Img block(String[] t)
	{
		Img im = new Img();
		boolean sprite = t[0].equals("sprite"), png = t[0].equals("png");
		im.kind = t[0];
		im.line = line;
		// Only sprite headers accept options; every other kind needs exactly four tokens.
		if (t.length < 4 || !sprite && t.length > 4) throw fail("usage: " + t[0] + (png ? " NAME" : " ID") + " W H" + (sprite ? " [mirror] [layers=N]" : ""));
		if (png && !t[1].matches("[A-Za-z0-9_.-]+")) throw fail("bad resource name '" + t[1] + "'");
		im.name = t[1];
		// png blocks have no numeric id; ui ids range 0..255, and sprite and bg ids range
		// 0..32767.
		im.id = png ? 0 : num(t[1], 0, t[0].equals("ui") ? 255 : 32767, t[0] + " id");
		im.w = num(t[2], 0, 4096, "width");
		im.h = num(t[3], 0, 4096, "height");
		for (int i = 4; i < t.length; i++)
		{
			if (t[i].equals("mirror")) im.mirror = true;
			else if (t[i].startsWith("layers=")) im.layers = num(t[i].substring(7), 1, 8, "layers (GMIDlet keeps at most 8)");
			else throw fail("unknown sprite option '" + t[i] + "', expected mirror or layers=N");
		}
		// "sprite 5 0 0" passes and keeps px null (boxes and seqs only); "sprite 5 16 0" or
		// "sprite 5 0 0 mirror" fails, and any other kind needs both sizes positive.
		if (im.w > 0 && im.h > 0) im.px = new int[im.w * im.h];
		else if (!sprite || im.w + im.h != 0 || im.mirror || im.layers > 1)
		{
			throw fail("width and height must be positive" + (sprite ? " (or 0 0 without options: a sprite without image)" : ""));
		}
		return im;
	}

	/** End of a block: checks it and stores its resources. */
	static void finish(Img im, Map<Integer, Img> defs, Map<Integer, byte[]> ui) throws IOException
	{
		// line is saved and restored, so errors here name the block header while the loop goes on
		// with its own line.
		int at = line;
		if (im == null) return;
		line = im.line;
		if (im.kind.equals("sprite"))
		{
			// The largest box index used by any seq, or -1 without seqs, so a sprite with no seqs
			// always passes the check below.
			int used = im.seqs.stream().flatMapToInt(s -> IntStream.range(0, s.length).map(i -> s[i])).max().orElse(-1);
			if (used >= im.boxes.size()) throw fail("sprite " + im.id + ": a seq uses box " + used + ", only " + im.boxes.size() + " boxes defined");
			if (defs.put(im.id, im) != null) throw fail("sprite " + im.id + " is defined twice");
			// The s<id> stream exists only for sprites with an image; boxes and seqs always go
			// into the shared table.
			if (im.px != null) put("s" + im.id, spriteStream(im));
		}
		else if (im.kind.equals("ui") && ui.put(im.id, png(im, 0, 32767)) != null) throw fail("ui " + im.id + " is defined twice");
		else if (!im.kind.equals("ui")) put(im.kind.equals("bg") ? "bg" + im.id : im.name, png(im, 0, Integer.MAX_VALUE));
		line = at;
	}

	static short[] box(Img im, String[] t)
	{
		if (t.length != 7) throw fail("usage: box SRCX SRCY W H DX DY");
		short[] b = new short[6];
		// The source rectangle needs values of 0 or more; the offsets DX and DY may be negative.
		for (int i = 0; i < 6; i++) b[i] = (short) num(t[i + 1], i < 4 ? 0 : -32768, 32767, "box " + "SRCX SRCY W H DX DY".split(" ")[i]);
		// The box is checked against the image only when there is one. The sums are computed as
		// ints, so 10 + 8 > 16 fails a 16-wide image.
		if (im.px != null && (b[0] + b[2] > im.w || b[1] + b[3] > im.h)) throw fail("box region is outside the " + im.w + "x" + im.h + " image");
		return b;
	}

	/** seq B0 B1 ..., N*B stands for N times box B. */
	static short[] seq(String[] t)
	{
		List<Short> v = new ArrayList<>();
		for (int i = 1; i < t.length; i++)
		{
			// The limit -1 keeps empty parts, so "3*" splits into "3" and "" and fails as a
			// number.
			String[] r = t[i].split("\\*", -1);
			if (r.length > 2) throw fail("bad seq entry '" + t[i] + "', expected B or N*B");
			int n = r.length == 2 ? num(r[0], 1, 32767, "seq repeat count") : 1;
			short box = (short) num(r[r.length - 1], 0, 32767, "seq box index");
			// Stops adding once the list passes 32767, so a huge repeat count cannot build a huge
			// list before the check below rejects it. "2*0 1" gives 0 0 1.
			for (int j = 0; j < n && v.size() <= 32767; j++) v.add(box);
		}
		if (v.isEmpty() || v.size() > 32767) throw fail("a seq needs 1..32767 frames");
		short[] s = new short[v.size()];
		for (int i = 0; i < s.length; i++) s[i] = v.get(i);
		return s;
	}

	/** rect / outline X Y W H RRGGBB, text X Y RRGGBB STRING (built-in font, 1 px gap); clipped to the image. */
	static void draw(Img im, String[] t, String l)
	{
		boolean text = t[0].equals("text");
		// p splits into at most five parts, so the STRING of text keeps its inner spaces; t is
		// split on every space.
		String[] p = l.trim().split("\\s+", 5);
		if (text ? p.length < 5 : t.length != 6) throw fail("usage: " + (text ? "text X Y RRGGBB STRING" : t[0] + " X Y W H RRGGBB"));
		// The colour is registered before any glyph is drawn, so it takes a palette slot even for
		// text that lights no pixel.
		int x = num(t[1], -4096, 4096, "X"), y = num(t[2], -4096, 4096, "Y"), c = colour(im, t[text ? 3 : 5]);
		for (char ch : text ? p[4].toUpperCase(Locale.ROOT).toCharArray() : new char[0])
		{
			int g = FONT_CHARS.indexOf(ch);
			if (g < 0) throw fail("character '" + ch + "' is not in the built-in font (" + FONT_CHARS.trim() + " and space)");
			// r walks 3 columns by 5 rows. Row r / 3 picks the digit and column r % 3 picks bit 4,
			// 2 or 1. Subtraction binds before the shift, and the shift before &: digit 5 lights
			// the left and right pixels.
			for (int r = 0; r < 15; r++) if ((FONT.charAt(g * 5 + r / 3) - '0' >> 2 - r % 3 & 1) != 0) fill(im, x + r % 3, y + r / 3, 1, 1, c);
			// Advances 4 pixels: a glyph is 3 wide plus a 1-pixel gap.
			x += 4;
		}
		if (text) return;
		int w = num(t[3], 1, 4096, "W"), h = num(t[4], 1, 4096, "H");
		if (t[0].equals("rect")) fill(im, x, y, w, h, c);
		else for (int[] e : new int[][] {{x, y, w, 1}, {x, y + h - 1, w, 1}, {x, y, 1, h}, {x + w - 1, y, 1, h}}) fill(im, e[0], e[1], e[2], e[3], c);
	}

	/** Fills a rectangle, clipped to the image, with palette index c. */
	static void fill(Img im, int x, int y, int w, int h, int c)
	{
		// Clips by clamping the loop bounds, so a rectangle wholly off the image runs no
		// iterations.
		for (int j = Math.max(y, 0); j < Math.min(y + h, im.h); j++)
		{
			for (int i = Math.max(x, 0); i < Math.min(x + w, im.w); i++) im.px[j * im.w + i] = c;
		}
	}

	/** Palette index of an RRGGBB colour, added on first use. */
	static int colour(Img im, String s)
	{
		if (!s.matches("[0-9A-Fa-f]{6}")) throw fail("colour '" + s + "' is not RRGGBB hex");
		int c = Integer.parseInt(s, 16);
		// The palette holds 256 entries including the transparent slot, so one image can use 255
		// colours.
		if (!im.pal.contains(c) && im.pal.size() == 256) throw fail("more than 255 colours in one image");
		if (!im.pal.contains(c)) im.pal.add(c);
		return im.pal.indexOf(c);
	}

	/** Colour of layer k of n: the hue turns by k/n of a circle; greys are tinted first so that they change too. */
	static int recolour(int rgb, int k, int n)
	{
		// Layer 0 keeps the source colours, so the base PNG shows the image as drawn.
		if (k == 0) return rgb;
		int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255, max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
		// Converts to HSV. d is at least 1, so greys, where max equals min, avoid a division by
		// zero; h comes out in sextants, from -1 up to below 5.
		double v = max / 255.0, s = max == 0 ? 0 : (max - min) / (double) max, d = Math.max(max - min, 1);
		double h = max == r ? (g - b) / d : max == g ? 2 + (b - r) / d : 4 + (r - g) / d;
		// Low-saturation colours are brightened and given saturation 0.6, otherwise turning the
		// hue would leave greys unchanged.
		v = s < 0.25 ? 0.3 + 0.7 * v : v;
		s = s < 0.25 ? 0.6 : s;
		// The double modulo wraps negative values into [0, 1) before scaling to 0..6. Pure red
		// with k = 1, n = 2 gives h = 3, sextant 3, and (p, q, v) = (0, 1, 1), which is cyan
		// 0x00FFFF.
		h = ((h / 6 + (double) k / n) % 1 + 1) % 1 * 6;
		double f = h - (int) h, p = v * (1 - s), q = v * (1 - s * f), u = v * (1 - s * (1 - f));
		double[] c = new double[][] {{v, u, p}, {q, v, p}, {p, v, u}, {p, q, v}, {u, p, v}, {v, p, q}}[(int) h % 6];
		return (int) Math.round(c[0] * 255) << 16 | (int) Math.round(c[1] * 255) << 8 | (int) Math.round(c[2] * 255);
	}

	/** 8-bit indexed-colour PNG (PLTE, tRNS with index 0 transparent, IDAT) with the palette of the given layer. */
	static byte[] png(Img im, int layer, int maxLength) throws IOException
	{
		int n = im.pal.size();
		// raw has one extra byte per row for the PNG filter type, left 0, meaning no filter.
		byte[] plte = new byte[3 * n], trns = new byte[n], raw = new byte[(im.w + 1) * im.h], buf = new byte[8192];
		// tRNS index 0 stays 0, which makes it fully transparent; every other index is opaque.
		Arrays.fill(trns, 1, n, (byte) 255);
		// Starting at 3 leaves the RGB bytes of slot 0 at zero. i / 3 is the palette index, and i
		// % 3 picks the shift 16, 8 or 0 for red, green and blue.
		for (int i = 3; i < 3 * n; i++) plte[i] = (byte) (recolour(im.pal.get(i / 3), layer, im.layers) >> 16 - i % 3 * 8);
		// Pixel i lands at row i / w, column i % w, one byte past the row's filter byte: with w =
		// 4, i = 5 goes to raw[7].
		for (int i = 0; i < im.px.length; i++) raw[i / im.w * (im.w + 1) + 1 + i % im.w] = (byte) im.px[i];
		// Deflater produces a zlib stream, which is the format PNG requires in IDAT; the loop
		// drains it 8 KB at a time.
		Deflater z = new Deflater(9);
		z.setInput(raw);
		z.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream(), b = new ByteArrayOutputStream();
		while (!z.finished()) idat.write(buf, 0, z.deflate(buf));
		z.end();
		DataOutputStream o = new DataOutputStream(b);
		o.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
		// Width, height, bit depth 8 and colour type 3 (indexed); the three bytes left at zero
		// select the default compression and filter and no interlacing.
		chunk(o, "IHDR", ByteBuffer.allocate(13).putInt(im.w).putInt(im.h).put((byte) 8).put((byte) 3).array());
		chunk(o, "PLTE", plte);
		chunk(o, "tRNS", trns);
		chunk(o, "IDAT", idat.toByteArray());
		chunk(o, "IEND", new byte[0]);
		// Each caller passes its own limit, since the streams store PNG lengths as shorts.
		if (b.size() > maxLength) throw fail(im.kind + " " + im.name + ": the PNG has " + b.size() + " bytes, its stream allows " + maxLength);
		return b.toByteArray();
	}

	static void chunk(DataOutputStream o, String type, byte[] data) throws IOException
	{
		// The CRC covers the chunk type and data but not the length, as PNG defines.
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(US_ASCII));
		crc.update(data);
		o.writeInt(data.length);
		o.writeBytes(type);
		o.write(data);
		o.writeInt((int) crc.getValue());
	}

	/** The /s&lt;id&gt; stream: flags, layer-0 PNG, then a patch list per further layer; read back and checked. */
	static byte[] spriteStream(Img im) throws IOException
	{
		byte[] base = png(im, 0, 32767);
		byte[][] layers = new byte[im.layers][];
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		// Bit 2 marks a multi-layer stream and bit 4 marks a mirror.
		o.writeByte((im.layers > 1 ? 2 : 0) | (im.mirror ? 4 : 0));
		o.writeShort(base.length);
		o.write(base);
		if (im.layers > 1) o.writeShort(im.layers);
		for (int k = 1; k < im.layers; k++)
		{
			byte[] layer = layers[k] = png(im, k, 32767);
			// Layers differ only in colour values, so their PNGs have the same length and the
			// diffs fall in the PLTE bytes and its CRC.
			int[] diff = IntStream.range(0, Math.min(base.length, layer.length)).filter(i -> base[i] != layer[i]).toArray();
			// 1..255 patches take a count byte; 0 or more than 255 write byte 0 and then a short
			// count. So 12 diffs write byte 12, and 300 diffs write 0 then 300.
			o.writeByte(diff.length == 0 || diff.length > 255 ? 0 : diff.length);
			if (diff.length == 0 || diff.length > 255) o.writeShort(diff.length);
			for (int i : diff)
			{
				o.writeShort(i);
				o.writeByte(layer[i]);
			}
		}
		// read it back as GMIDlet.loadImageSequence does: every layer must come out byte for byte
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
		int flags = in.readByte();
		byte[] data = new byte[in.readShort()];
		in.readFully(data);
		for (int k = 1, count = (flags & 2) != 0 ? in.readShort() : 1; k < count; k++)
		{
			byte[] patched = data.clone();
			int c = in.readByte() & 0xff;
			// Decodes the count as written above, then applies each patch as a short offset and a
			// byte value.
			for (c = c == 0 ? in.readShort() : c; c > 0; c--) patched[in.readShort()] = in.readByte();
			if (!Arrays.equals(patched, layers[k])) throw new IllegalStateException("sprite " + im.id + ": patches do not rebuild layer " + k);
		}
		// All bytes must be consumed and layer 0 must match the PNG built at the start.
		if (in.available() != 0 || !Arrays.equals(data, base)) throw new IllegalStateException("sprite " + im.id + ": stream does not read back");
		return b.toByteArray();
	}

	/** midi N TEMPO NOTE...: format-0 MIDI file, one track, program 0, a quarter note per NOTE (0 = rest). */
	static void midi(String[] t)
	{
		if (t.length < 4) throw fail("usage: midi N TEMPO_BPM NOTE NOTE ...");
		// us is microseconds per quarter note: 120 BPM gives 500000. A tempo of at least 4 keeps
		// it under 2^24, which fits the three bytes of the tempo event.
		int n = num(t[1], 0, 32767, "midi number"), us = 60000000 / num(t[2], 4, 1000, "tempo"), rest = 0;
		ByteArrayOutputStream k = new ByteArrayOutputStream();
		// Delta 0, tempo meta event FF 51 03 with us, then delta 0 and a program change to program
		// 0 on channel 0.
		k.writeBytes(new byte[] {0, (byte) 0xFF, 0x51, 3, (byte) (us >> 16), (byte) (us >> 8), (byte) us, 0, (byte) 0xC0, 0});
		for (int i = 3; i < t.length; i++)
		{
			int note = num(t[i], 0, 127, "note");
			// A note-on at velocity 100, delayed by the pending rest, and its note-off TICKS
			// later. "60 0 0 62" plays 60 at delta 0, then 62 with delta 192. Pitch 0 itself
			// cannot be played.
			if (note != 0)
			{
				vlq(k, rest);
				k.writeBytes(new byte[] {(byte) 0x90, (byte) note, 100});
				vlq(k, TICKS);
				k.writeBytes(new byte[] {(byte) 0x80, (byte) note, 0});
			}
			rest = note == 0 ? rest + TICKS : 0;
		}
		// Trailing rests delay the end-of-track event, so the file keeps their length.
		vlq(k, rest);
		k.writeBytes(new byte[] {(byte) 0xFF, 0x2F, 0});
		// The 22 bytes are the 14-byte MThd chunk (length 6, format 0, one track, division TICKS)
		// plus the 8-byte MTrk header.
		ByteBuffer h = ByteBuffer.allocate(22 + k.size()).put("MThd".getBytes(US_ASCII)).putInt(6).putShort((short) 0).putShort((short) 1);
		put("m" + n, h.putShort((short) TICKS).put("MTrk".getBytes(US_ASCII)).putInt(k.size()).put(k.toByteArray()).array());
	}

	/** MIDI variable-length quantity. */
	static void vlq(ByteArrayOutputStream o, int v)
	{
		// Writes 7-bit groups from high to low with the continuation bit set, skipping leading
		// zero groups; this handles values up to 28 bits. 192 becomes 0x81 0x40.
		for (int shift = 21; shift > 0; shift -= 7) if (v >> shift != 0) o.write(0x80 | v >> shift & 0x7F);
		o.write(v & 0x7F);
	}
}
