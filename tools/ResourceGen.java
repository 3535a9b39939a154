/*
 * ResourceGen: generates the placeholder art and the data files the game reads from the jar root
 * (c, f, /gt, /i, EN.*.lng, dd, do, dm, mi and the splash pictures P L A G E).
 * Formats: those read by SpriteStore, LocalizedText, SpriteAnimation, Boss, Bullet, PlayerUnit,
 * Building, Level, ScriptRunner and MoreGames. The output is deterministic.
 * Run from the project root with JDK 17:  java tools/ResourceGen.java src/main/resources
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TreeMap;
import javax.imageio.ImageIO;

public class ResourceGen
{
	/**
	 * Output directory used by every save call. It stays null until main sets it, so the write
	 * methods only work once main has started.
	 */
	static Path out;

	public static void main(String[] args) throws Exception
	{
		out = Paths.get(args.length > 0 ? args[0] : "src/main/resources");
		Files.createDirectories(out);
		// Each writer builds its bytes in memory and saves whole files without reading another
		// writer's output, so the order only decides which files exist if a later writer throws.
		writeColours();
		writeFonts();
		writeStrings();
		writeFrames();
		writeAnimations();
		writeTemplates();
		writeLevels();
		writeMoreGames();
		writeSplashes();
	}

	// ---------------------------------------------------------------- binary helper
	static final class Bin
	{
		/**
		 * Every write goes through DataOutputStream, so multi-byte values are big-endian.
		 * DataOutputStream adds no buffer of its own, so size and data always see everything
		 * written so far.
		 */
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream d = new DataOutputStream(bytes);

		/**
		 * writeByte keeps only the low 8 bits, so -1 is stored as 0xFF and 300 wraps to 44. The
		 * varargs form lets one call write a whole record.
		 */
		Bin b(int... v) throws IOException { for (int x : v) d.writeByte(x); return this; }
		/**
		 * writeShort likewise keeps the low 16 bits, so -1 becomes 0xFFFF.
		 */
		Bin s(int... v) throws IOException { for (int x : v) d.writeShort(x); return this; }
		Bin i(int v) throws IOException { d.writeInt(v); return this; }
		/**
		 * Three bytes, high first: 0x012345 is written as 01 23 45, and any bits above 24 are
		 * dropped.
		 */
		Bin i24(int v) throws IOException { return b(v >> 16, v >> 8, v); }
		/**
		 * writeUTF prefixes a two-byte length and uses Java's modified UTF-8.
		 */
		Bin utf(String v) throws IOException { d.writeUTF(v); return this; }
		Bin raw(byte[] v) throws IOException { d.write(v); return this; }
		/** a block prefixed with its length as a short */
		Bin block(Bin inner) throws IOException { return s(inner.size()).raw(inner.data()); }
		int size() { return bytes.size(); }
		byte[] data() { return bytes.toByteArray(); }
	}

	/**
	 * Replaces any existing file of that name in out.
	 */
	static void save(String name, byte[] data) throws IOException
	{
		Files.write(out.resolve(name), data);
	}

	// ---------------------------------------------------------------- c: colour lookup
	static final int[] COLOURS = {
		0x000814, 0x40FF60, 0x40A0FF, 0xFF4030, 0xFFE040, 0xFFFFFF, 0x80C0FF, 0xFFFFFF, // 0-7
		0x14304E, 0x3D6E99, 0x1F4F80, 0x9CCBF0, 0x0B223A, 0x0C2036, 0x5A8FC0, 0xA8D0F0, // 8-15
		0x0E2740, 0x4B7DAA, 0x16324F, 0xFFFFFF, 0x000000, 0xFFD24A, 0x3A2A00, 0xE8F0F8, // 16-23
		0xD0E4F4, 0xFFFFFF, 0x2060A0, 0x103050, 0x000000, 0xFFD24A, 0x80C0FF, 0xFF8040, // 24-31
		0x40FF60, 0xFFE040, 0xFF4030, 0x9CCBF0, 0xFFFFFF, 0xFFE080, 0x9CCBF0, 0xFFFFFF, // 32-39
		0x7FE0FF, 0xFFFFFF, 0x5A8FC0, 0x14304E, 0x081A2E, 0x2E6A9A, 0xC0D8F0, 0x406080 }; // 40-47

	static void writeColours() throws IOException
	{
		// An int count, 48 here, followed by one int per colour in the form 0x00RRGGBB.
		Bin c = new Bin().i(COLOURS.length);
		for (int v : COLOURS) c.i(v);
		save("c", c.data());
	}

	// f: 0 small, 1 bold (titles), 2 small bold, 3 medium (menus, dialogs)
	static void writeFonts() throws IOException
	{
		// A short count followed by one short per font slot. The slots are read by index, so entry
		// k is the style listed k-th above.
		save("f", new Bin().s(4).s(0x0010, 0x0040, 0x0050, 0x0000).data());
	}

	// ---------------------------------------------------------------- strings
	static final int MC = 65536;
	/**
	 * Stored as MAIN strings 53 to 62 in this order. levelTitle indexes this array with a MAIN id
	 * minus 53.
	 */
	static final String[] AREAS = { "Home Waters", "North Atlantic", "Arctic Convoy", "Bay of Biscay", "Strait of Gibraltar",
			"Mediterranean", "Caribbean", "South Atlantic", "Indian Ocean", "Java Sea" }; // MAIN 53-62
	/**
	 * The area string id of each of missions 1 to 15. Mission 1 reads entry 0, which is 54, North
	 * Atlantic. Mission 10 reads 53 and wraps back to Home Waters.
	 */
	static final int[] MISSION_AREA = { 54, 55, 56, 57, 58, 59, 60, 61, 62, 53, 54, 55, 56, 57, 58 }; // level select order
	static final int TITLE_BASE = 41; // MC 41-57: level titles 0-16
	/**
	 * Ids in EN.MAIN_CAMPAIGN.lng. Level scripts write them as MC + id in three bytes, which keeps
	 * bit 16 set above the 16-bit id.
	 */
	static final int OBJ_SINK = 60, MSG_START = 61, MSG_WIN = 62, MSG_SUNK = 63, MSG_TIME = 64, MSG_PLANE = 65,
			MSG_SHIP = 66, MSG_FOOT = 67;

	static void writeStrings() throws IOException
	{
		// filled preloads every slot with "-", so unassigned ids still produce a valid entry. The
		// array index is the string id, so an entry must never move.
		String[] m = filled(154);
		m[0] = "Your submarine carries torpedoes, a deck gun, a flak gun and, later, a special weapon. Sink the targets named in your objectives.";
		m[1] = "Guns";
		m[2] = "Torpedoes run straight ahead from the bow. Fire them on the surface or at periscope depth, never when deep. The fire button shows the loaded tubes and a bar for the next reload.";
		m[3] = "Special weapon: once bought, the shockwave charge can be fired once per mission. It damages every ship close to your submarine.";
		m[4] = "Improvements can be raised three levels for 1 point each. Powers cost 3 points and become available later in the campaign.";
		m[5] = "Levels bought on the upgrade screen can be sold back until you continue to the next mission.";
		m[7] = "The deck gun works only on the surface. Hold Fire to aim at the nearest ship, then release it; the shells land after a short flight.";
		m[8] = "The flak gun shoots down aircraft. Switch to it with * or #, then aim and fire as with the deck gun.";
		m[9] = "Flak";
		m[10] = "Dive deep to escape aircraft: their bombs only reach the surface and periscope depth.";
		m[11] = "Watch your air and battery. Surface before they run out, or the boat is forced up.";
		m[13] = "Speed up";
		m[14] = "Slow down";
		m[15] = "Steer";
		m[16] = "Every ship you sink in a won mission earns one upgrade point.";
		m[17] = "Improvements: battery, repair crew, engines, warheads and sonar. Powers: snorkel, shockwave charge, silent running, air tanks and homing torpedoes.";
		m[20] = "Dive / Surface";
		m[23] = "Periscope depth";
		m[24] = "Torpedo";
		m[25] = "Deep Patrol";
		m[27] = "Campaign";
		m[28] = "Survival";
		m[29] = "Placeholder Games. All rights reserved.";
		m[30] = "Electric motors damaged!";
		m[31] = "Diesel engines damaged!";
		m[32] = "Fire on board!";
		m[33] = "Crew injured!";
		m[34] = "Periscope damaged!";
		m[35] = "Hull leaking!";
		m[36] = "Mission accomplished";
		m[37] = "Mission failed";
		m[40] = "Primary objectives";
		m[42] = "Secondary objectives";
		m[43] = "Campaign complete!";
		m[46] = "Next mission";
		// Area names come from AREAS, so the help strings and the level titles use the same text.
		for (int k = 0; k < AREAS.length; k++)
			m[53 + k] = AREAS[k];
		m[68] = "Test code";
		m[70] = "Enable sound?";
		m[72] = "Quit to the main menu? Mission progress will be lost.";
		m[75] = "Continue";
		m[76] = "Start a new campaign? Current progress will be lost.";
		m[77] = "Reset all records?";
		m[78] = "Main menu";
		m[79] = "Exit the game?";
		m[80] = "Help";
		m[81] = "Depth controls";
		m[85] = "Speed";
		m[86] = "Objectives";
		m[87] = "Depth";
		m[88] = "Controls";
		m[89] = "Weapons";
		m[90] = "How to play";
		m[91] = "Sonar";
		m[92] = "Upgrades";
		m[93] = "Diving";
		m[94] = "Tips";
		m[95] = "Air & battery";
		m[96] = "You command a submarine. Each mission gives you objectives, usually sinking enemy ships and submarines before the time runs out.";
		m[97] = "The sonar shows nearby ships as dots around your submarine. Contacts that stay in range are identified and change colour. Sonar reaches further on the surface than underwater; the sonar upgrade extends it.";
		m[98] = "Your submarine has three depths: surface, periscope depth and deep. Press 1 to dive one level and 3 to rise one level, or tap the depth dial. Guns only work on the surface, torpedoes on the surface and at periscope depth.";
		m[99] = "Underwater the crew uses up air and the electric motors drain the battery; the two gauges at the top right show them. Both refill on the surface. Without air the boat surfaces by itself, without battery it cannot move underwater.";
		m[100] = "Records";
		m[101] = "Mission";
		m[102] = "Debug code";
		m[103] = "Best score";
		m[104] = "About";
		m[105] = "Basic controls";
		m[106] = "Other";
		m[107] = "More games";
		m[108] = "Steer with the keys or by tapping the sea, set your speed and sink your targets with torpedoes and guns. A won mission earns upgrade points and opens the next one. Press 0 at any time to pause and read your objectives.";
		m[109] = "New game";
		m[110] = "No";
		m[114] = "Options";
		m[115] = "Music";
		m[116] = "Sound effects";
		m[117] = "Loading";
		m[118] = "Exit";
		m[119] = "Resume";
		m[120] = "Restart mission";
		m[121] = "Menu";
		m[123] = "Play";
		m[124] = "Vibration";
		m[125] = "Yes";
		m[126] = "Mission objectives";
		m[147] = "m";
		m[149] = "Pause";
		m[153] = "Placeholder Games";
		save("EN.MAIN.lng", lng(m));

		// 79 slots, so the training label at 78 is the last entry.
		String[] c = filled(79);
		c[12] = "Play the training mission first?";
		String[] improvements = { "Battery", "Repair crew", "Engines", "Warheads", "Sonar" };
		String[] powers = { "Snorkel", "Shockwave charge", "Silent running", "Air tanks", "Homing torpedoes" };
		// Improvements go to 13-17 and powers to 24-28, five each, in the order the help text
		// lists them.
		for (int k = 0; k < 5; k++)
		{
			c[13 + k] = improvements[k];
			c[24 + k] = powers[k];
		}
		c[35] = "Game modes";
		c[37] = "Campaign";
		c[39] = "Campaign: play the fifteen missions in order and upgrade your submarine between them; progress is saved after each mission. Survival: one battle to sink as many ships as you can.";
		c[40] = "The campaign starts with an optional training mission. Each won mission opens the next one and gives upgrade points. Finish all fifteen to unlock mission select.";
		// Titles for levels 0 to 16 fill ids 41 to 57, just below OBJ_SINK at 60.
		for (int k = 0; k < 17; k++)
			c[TITLE_BASE + k] = levelTitle(k);
		c[OBJ_SINK] = "Sink the enemy submarine";
		c[MSG_START] = "Enemy submarine ahead! Fire torpedoes with the left soft key or the bottom left button.";
		c[MSG_WIN] = "Target destroyed!";
		c[MSG_SUNK] = "Your submarine has been sunk.";
		c[MSG_TIME] = "Time is up!";
		c[MSG_PLANE] = "Enemy aircraft shot down!";
		c[MSG_SHIP] = "Enemy ship sunk!";
		c[MSG_FOOT] = "Sink the target before the clock at the top reaches zero.";
		c[78] = "Training";
		save("EN.MAIN_CAMPAIGN.lng", lng(c));

		// This table has no gaps, so the ids are simply the positions 0 to 14.
		String[] p = {
				"Resume",
				"Target",
				"Press 7 or 9, or tap the special weapon button on the right",
				"Press the left soft key, or tap the torpedo button at the bottom left",
				"Press any key to continue",
				"Press 1 to dive and 3 to surface, or tap the depth dial at the top left",
				"Press the right soft key, or tap the button at the bottom right",
				"Press 0, or tap the button at the bottom centre",
				"Hold 5 or Fire to aim at the nearest target and release to shoot; * or # (or the top left button) switches guns and flak",
				"Press 8 or Down, or drag a finger behind the boat",
				"Press 2 or Up, or drag a finger in front of the boat",
				"Tap an enemy ship or aircraft to aim at it",
				"They are listed on the pause screen",
				"Press 4 and 6 or Left and Right, or tap the sea where you want to go",
				"Dive once from the surface (1): torpedoes still fire; dive again (1) to go deep, safe from aircraft" };
		save("EN.POINTER.lng", lng(p));
	}

	/**
	 * Levels 0 and 16 have fixed names. Level 3 reads MISSION_AREA[2] = 56, then AREAS[3], giving
	 * "Mission 3: Bay of Biscay". Any level outside 0-16 throws ArrayIndexOutOfBoundsException.
	 */
	static String levelTitle(int level)
	{
		if (level == 0)
			return "Training mission";
		if (level == 16)
			return "Survival";
		return "Mission " + level + ": " + AREAS[MISSION_AREA[level - 1] - 53];
	}

	static String[] filled(int n)
	{
		String[] s = new String[n];
		java.util.Arrays.fill(s, "-");
		return s;
	}

	/**
	 * The header is a zero short, a zero byte, the string count as a short and a zero int. Each
	 * string then follows via writeUTF, in array order, so for MAIN the count short is 154.
	 */
	static byte[] lng(String[] strings) throws IOException
	{
		Bin b = new Bin().s(0).b(0).s(strings.length).i(0);
		for (String s : strings)
			b.utf(s);
		return b.data();
	}

	// ---------------------------------------------------------------- pictures
	static final class Pic
	{
		/**
		 * ARGB ints in row-major order at index x + y*w. A new Pic is all zero, which is fully
		 * transparent.
		 */
		final int w, h;
		final int[] px;

		Pic(int w, int h) { this.w = w; this.h = h; px = new int[w * h]; }
		/**
		 * fill makes the colour opaque, so a plain 0xRRGGBB background comes out solid.
		 */
		Pic(int w, int h, int rgb) { this(w, h); fill(0, 0, w, h, rgb); }

		Pic set(int x, int y, int argb)
		{
			// Writes outside the image are dropped, so every drawing method may run past the edges
			// safely.
			if (x >= 0 && y >= 0 && x < w && y < h)
				px[x + y * w] = argb;
			return this;
		}
		/**
		 * Reads outside the image return 0, transparent.
		 */
		int get(int x, int y) { return x >= 0 && y >= 0 && x < w && y < h ? px[x + y * w] : 0; }

		/**
		 * Each pixel goes through opaque: a colour whose alpha byte is zero becomes fully opaque,
		 * and any other alpha is kept.
		 */
		Pic fill(int x, int y, int fw, int fh, int rgb)
		{
			for (int j = y; j < y + fh; j++)
				for (int i = x; i < x + fw; i++)
					set(i, j, opaque(rgb));
			return this;
		}
		/**
		 * Sets pixels to zero alpha, cutting holes. The reset icon uses it to open its ring.
		 */
		Pic clear(int x, int y, int cw, int ch)
		{
			for (int j = y; j < y + ch; j++)
				for (int i = x; i < x + cw; i++)
					set(i, j, 0);
			return this;
		}
		/**
		 * A one-pixel frame whose outer edges are bw x bh. With a size of 1, the opposite sides
		 * overlap.
		 */
		Pic box(int x, int y, int bw, int bh, int rgb)
		{
			fill(x, y, bw, 1, rgb).fill(x, y + bh - 1, bw, 1, rgb);
			return fill(x, y, 1, bh, rgb).fill(x + bw - 1, y, 1, bh, rgb);
		}
		/**
		 * Tests each pixel centre (i+0.5, j+0.5). disc(8, 8, 5) on a 16 px image therefore covers
		 * the pixels whose centres lie within 5 of the point 8,8, which is symmetric about the
		 * image's middle.
		 */
		Pic disc(double cx, double cy, double r, int rgb)
		{
			for (int j = 0; j < h; j++)
				for (int i = 0; i < w; i++)
					if (sq(i + 0.5 - cx) + sq(j + 0.5 - cy) <= r * r)
						set(i, j, opaque(rgb));
			return this;
		}
		/**
		 * Keeps the pixels whose centre distance d satisfies r - t <= d <= r: a band t wide just
		 * inside radius r.
		 */
		Pic ring(double cx, double cy, double r, double t, int rgb)
		{
			for (int j = 0; j < h; j++)
				for (int i = 0; i < w; i++)
				{
					double d = StrictMath.sqrt(sq(i + 0.5 - cx) + sq(j + 0.5 - cy));
					if (d <= r && d >= r - t)
						set(i, j, opaque(rgb));
				}
			return this;
		}
		Pic line(int x0, int y0, int x1, int y1, int rgb)
		{
			// Integer Bresenham. e carries the error for both axes, with dy stored negative, so
			// lines in all eight directions are drawn. Both end points are included.
			int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0), sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1, e = dx + dy;
			while (true)
			{
				set(x0, y0, opaque(rgb));
				if (x0 == x1 && y0 == y1)
					return this;
				int e2 = 2 * e;
				if (e2 >= dy) { e += dy; x0 += sx; }
				if (e2 <= dx) { e += dx; y0 += sy; }
			}
		}
		/** filled triangle pointing up (dir 0) or down (dir 1), apex-to-base height h */
		Pic tri(int cx, int top, int half, int th, boolean down, int rgb)
		{
			// Row j is half*k/(th-1) wide on each side. tri(8, 1, 6, 8, true, c) spans 13 px on
			// its first row and 1 px on its last. Math.max keeps th = 1 from dividing by zero.
			for (int j = 0; j < th; j++)
			{
				int k = down ? th - 1 - j : j;
				int hw = half * k / Math.max(th - 1, 1);
				fill(cx - hw, top + j, 2 * hw + 1, 1, rgb);
			}
			return this;
		}
		/** text in the 5x7 pixel font */
		Pic text(int x, int y, String s, int scale, int rgb)
		{
			// Each glyph row is a 5-bit mask whose bit 4 is the leftmost column. A set bit becomes
			// a scale x scale square, and characters advance by 6*scale, leaving one column of
			// space between them.
			for (char ch : s.toCharArray())
			{
				int[] g = glyph(ch);
				for (int r = 0; r < 7; r++)
					for (int col = 0; col < 5; col++)
						if ((g[r] >> (4 - col) & 1) != 0)
							fill(x + col * scale, y + r * scale, scale, scale, rgb);
				x += 6 * scale;
			}
			return this;
		}
		Pic centredText(int y, String s, int scale, int rgb)
		{
			// The width is (6n-1)*scale because the last character has no trailing gap. "DEEP
			// PATROL" at scale 3 is 195 px, so on the 200 px title frame it starts at x = 2.
			return text((w - (6 * s.length() - 1) * scale) / 2, y, s, scale, rgb);
		}
		Pic blit(Pic p, int x, int y)
		{
			// Only source pixels with nonzero alpha are copied, so transparent areas keep what
			// lies below. Partial alpha is copied as is, not blended.
			for (int j = 0; j < p.h; j++)
				for (int i = 0; i < p.w; i++)
					if ((p.px[i + j * p.w] >>> 24) != 0)
						set(x + i, y + j, p.px[i + j * p.w]);
			return this;
		}
		/** darkens every opaque pixel that touches a transparent pixel or the edge: a 1-px darker border */
		Pic outline()
		{
			// Reads from a copy so that pixels darkened in this pass do not count as neighbours.
			// The border tests come first, so the neighbour reads stay inside the array.
			int[] copy = px.clone();
			for (int j = 0; j < h; j++)
				for (int i = 0; i < w; i++)
				{
					int c = copy[i + j * w];
					if ((c >>> 24) == 0)
						continue;
					boolean edge = i == 0 || j == 0 || i == w - 1 || j == h - 1 || (copy[i - 1 + j * w] >>> 24) == 0
							|| (copy[i + 1 + j * w] >>> 24) == 0 || (copy[i + (j - 1) * w] >>> 24) == 0 || (copy[i + (j + 1) * w] >>> 24) == 0;
					if (edge)
						px[i + j * w] = (c & 0xFF000000) | darker(c);
				}
			return this;
		}
		byte[] png() throws IOException
		{
			// TYPE_INT_ARGB keeps the alpha channel, so transparent pixels stay transparent in the
			// PNG.
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			img.setRGB(0, 0, w, h, px, 0, w);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ImageIO.write(img, "png", b);
			return b.toByteArray();
		}
	}

	/**
	 * Maps a point in cell coordinates, centred on 0 with y pointing down and the nose at negative
	 * y, to an ARGB colour. 0 means nothing is drawn there.
	 */
	interface Shape { int colour(double x, double y); }

	/** a size x size cell with the shape turned clockwise by deg (0 = nose up), outlined */
	static Pic rotated(int size, double deg, Shape s)
	{
		Pic p = new Pic(size, size);
		// Each pixel centre is turned back by deg before the shape is sampled, which turns the
		// drawing clockwise. At deg 90 the pixel at (10, 0) samples (0, -10), the nose, so the
		// nose points right.
		double a = StrictMath.toRadians(deg), cos = StrictMath.cos(a), sin = StrictMath.sin(a);
		for (int j = 0; j < size; j++)
			for (int i = 0; i < size; i++)
			{
				double x = i + 0.5 - size / 2.0, y = j + 0.5 - size / 2.0;
				int c = s.colour(x * cos + y * sin, -x * sin + y * cos);
				// Colours are stored without opaque, so a shape must return its own alpha.
				// Returning 0 leaves the pixel transparent.
				if (c != 0)
					p.px[i + j * size] = c;
			}
		return p.outline();
	}

	/** cells joined left to right (rows = 1) or top to bottom */
	static Pic strip(boolean vertical, Pic... cells)
	{
		// Every cell is taken to be the size of cells[0] and placed at k times its width or
		// height. Eight 32 px aircraft cells make a 32 x 256 column.
		Pic p = vertical ? new Pic(cells[0].w, cells[0].h * cells.length) : new Pic(cells[0].w * cells.length, cells[0].h);
		for (int k = 0; k < cells.length; k++)
			p.blit(cells[k], vertical ? 0 : k * cells[0].w, vertical ? k * cells[0].h : 0);
		return p;
	}

	static double sq(double v) { return v * v; }
	/**
	 * Adds full alpha only when the top byte is zero: 0x1B4A73 becomes 0xFF1B4A73, while
	 * 0xFF404850 passes unchanged.
	 */
	static int opaque(int rgb) { return (rgb >>> 24) == 0 ? 0xFF000000 | rgb : rgb; }
	/**
	 * Scales each channel to 55%, truncating, and drops alpha. 0x5A8FC0 gives 0x314E69.
	 */
	static int darker(int c) { return (((c >> 16 & 0xFF) * 55 / 100) << 16) | (((c >> 8 & 0xFF) * 55 / 100) << 8) | ((c & 0xFF) * 55 / 100); }
	/**
	 * A per-channel linear blend with pct percent of b, always opaque. mix(0x000000, 0xFFFFFF, 40)
	 * is 0xFF666666.
	 */
	static int mix(int a, int b, int pct)
	{
		int r = ((a >> 16 & 0xFF) * (100 - pct) + (b >> 16 & 0xFF) * pct) / 100;
		int g = ((a >> 8 & 0xFF) * (100 - pct) + (b >> 8 & 0xFF) * pct) / 100;
		return 0xFF000000 | r << 16 | g << 8 | ((a & 0xFF) * (100 - pct) + (b & 0xFF) * pct) / 100;
	}

	/**
	 * Glyph k in FONT belongs to character k here, so the two must change together.
	 */
	static final String FONT_CHARS = "0123456789:ACDEFGHIKLMNOPRSTY ";
	static final int[][] FONT = {
		{ 0x0E, 0x11, 0x13, 0x15, 0x19, 0x11, 0x0E }, { 0x04, 0x0C, 0x04, 0x04, 0x04, 0x04, 0x0E },
		{ 0x0E, 0x11, 0x01, 0x02, 0x04, 0x08, 0x1F }, { 0x1F, 0x02, 0x04, 0x02, 0x01, 0x11, 0x0E },
		{ 0x02, 0x06, 0x0A, 0x12, 0x1F, 0x02, 0x02 }, { 0x1F, 0x10, 0x1E, 0x01, 0x01, 0x11, 0x0E },
		{ 0x06, 0x08, 0x10, 0x1E, 0x11, 0x11, 0x0E }, { 0x1F, 0x01, 0x02, 0x04, 0x08, 0x08, 0x08 },
		{ 0x0E, 0x11, 0x11, 0x0E, 0x11, 0x11, 0x0E }, { 0x0E, 0x11, 0x11, 0x0F, 0x01, 0x02, 0x0C },
		{ 0x00, 0x0C, 0x0C, 0x00, 0x0C, 0x0C, 0x00 }, { 0x0E, 0x11, 0x11, 0x1F, 0x11, 0x11, 0x11 },
		{ 0x0E, 0x11, 0x10, 0x10, 0x10, 0x11, 0x0E }, { 0x1E, 0x11, 0x11, 0x11, 0x11, 0x11, 0x1E },
		{ 0x1F, 0x10, 0x10, 0x1E, 0x10, 0x10, 0x1F }, { 0x1F, 0x10, 0x10, 0x1E, 0x10, 0x10, 0x10 },
		{ 0x0E, 0x11, 0x10, 0x17, 0x11, 0x11, 0x0F }, { 0x11, 0x11, 0x11, 0x1F, 0x11, 0x11, 0x11 },
		{ 0x0E, 0x04, 0x04, 0x04, 0x04, 0x04, 0x0E }, { 0x11, 0x12, 0x14, 0x18, 0x14, 0x12, 0x11 },
		{ 0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x1F }, { 0x11, 0x1B, 0x15, 0x15, 0x11, 0x11, 0x11 },
		{ 0x11, 0x11, 0x19, 0x15, 0x13, 0x11, 0x11 }, { 0x0E, 0x11, 0x11, 0x11, 0x11, 0x11, 0x0E },
		{ 0x1E, 0x11, 0x11, 0x1E, 0x10, 0x10, 0x10 }, { 0x1E, 0x11, 0x11, 0x1E, 0x14, 0x12, 0x11 },
		{ 0x0F, 0x10, 0x10, 0x0E, 0x01, 0x01, 0x1E }, { 0x1F, 0x04, 0x04, 0x04, 0x04, 0x04, 0x04 },
		{ 0x11, 0x11, 0x0A, 0x04, 0x04, 0x04, 0x04 }, { 0, 0, 0, 0, 0, 0, 0 } };

	static int[] glyph(char ch)
	{
		// Lower-case letters and capitals not in the list, such as B, U or W, have no glyph and
		// throw, which stops the whole run.
		int k = FONT_CHARS.indexOf(ch);
		if (k < 0)
			throw new IllegalArgumentException("no glyph for " + ch);
		return FONT[k];
	}

	// ---------------------------------------------------------------- /gt and /i: frame table and images
	static final class FrameDef
	{
		/**
		 * One record of the frame table. dx and dy stay 0 for every frame made here, and dirs
		 * stays 1 except on the first frame of a 16-direction group.
		 */
		int parent, cols = 1, rows = 1, anchor, dx, dy, group, dirs = 1;
		Pic image;
	}

	/**
	 * Keyed by frame id. A second frame() call with the same id replaces the first.
	 */
	static final TreeMap<Integer, FrameDef> frames = new TreeMap<>();
	/**
	 * Ids 0 to 225 appear in the frame table, and ids without a FrameDef are written as -1.
	 */
	static final int FRAME_COUNT = 226;
	/**
	 * The directional sprites take consecutive ids: 48 each (3 depths x 16) for PLAYER_SUB and
	 * ENEMY_SUB, giving 10-57 and 58-105, and 16 for SHIP, giving 106-121.
	 */
	static final int SEA = 0, PLAYER_SUB = 10, ENEMY_SUB = 58, SHIP = 106, AIRCRAFT = 122, MINE = 123, CRATE = 124,
			BUOY = 125, TORPEDO = 126, EXPLOSION = 127, SHELL = 128, FLAK = 129, SPLASH = 130, MUZZLE = 131, BLAST = 132,
			HIDDEN = 166;
	static final int GAME = 5, UI = 7; // load groups
	/**
	 * Shared by the water tiles, the depth shading in sub and the splash pictures.
	 */
	static final int SEA_RGB = 0x1B4A73;

	static FrameDef frame(int id, Pic image, int cols, int rows, int anchor, int group)
	{
		// Rejects images that are not a whole number of cells, so all cells are the same size. The
		// 192 x 48 sea strip with 4 columns gives 48 px cells.
		if (image.w % cols != 0 || image.h % rows != 0)
			throw new IllegalStateException("frame " + id + ": cells do not divide the image");
		FrameDef f = new FrameDef();
		f.parent = id;
		f.image = image;
		f.cols = cols;
		f.rows = rows;
		f.anchor = anchor;
		f.group = group;
		frames.put(id, f);
		return f;
	}

	static void writeFrames() throws IOException
	{
		// sea tileset: four animation steps of one 48x48 water tile
		Pic[] sea = new Pic[4];
		for (int k = 0; k < 4; k++)
		{
			sea[k] = new Pic(48, 48, SEA_RGB);
			for (int n = 0; n < 6; n++)
			{
				// Each step moves the six wave marks 3 px right, wrapping at 44 so that a 5 px
				// mark stays inside the 48 px tile. Mark 0 sits at x 7, 10, 13 and 16 over the
				// four steps.
				int x = (7 + n * 17 + k * 3) % 44, y = 4 + n * 8;
				sea[k].fill(x, y, 5, 1, 0x2E6A9A).fill(x + 1, y + 1, 3, 1, 0x245C88);
			}
		}
		frame(SEA, strip(false, sea), 4, 1, 0, GAME);

		// Boss ships: 3 depth groups (surfaced, periscope, deep) of 16 directions
		directions(PLAYER_SUB, 40, 3, depth -> sub(0x6B8E7F, 0xB8C8B0, depth));
		directions(ENEMY_SUB, 40, 3, depth -> sub(0x8E5A4B, 0xC89070, depth));
		// The ship has one depth group, so its art ignores the depth argument.
		directions(SHIP, 48, 1, depth -> ship());

		Pic[] plane = new Pic[8];
		for (int k = 0; k < 8; k++)
			plane[k] = rotated(32, k * 45, ResourceGen::aircraft);
		frame(AIRCRAFT, strip(true, plane), 1, 8, 3, GAME);
		frame(MINE, new Pic(16, 16).disc(8, 8, 5, 0x505860).disc(8, 8, 2, 0xC04030).fill(7, 1, 2, 3, 0x505860)
				.fill(7, 12, 2, 3, 0x505860).fill(1, 7, 3, 2, 0x505860).fill(12, 7, 3, 2, 0x505860).outline(), 1, 1, 3, GAME);
		frame(CRATE, new Pic(16, 16).fill(3, 3, 10, 10, 0xB08040).line(3, 3, 12, 12, 0x6A4A20).line(12, 3, 3, 12, 0x6A4A20).outline(), 1, 1, 3, GAME);
		frame(BUOY, new Pic(16, 16).disc(8, 8, 6, 0xE04030).disc(8, 8, 3, 0xF0F0F0).outline(), 1, 1, 3, GAME);
		Pic[] torpedo = new Pic[16];
		for (int k = 0; k < 16; k++)
			torpedo[k] = rotated(12, k * 22.5, (x, y) -> sq(x / 1.6) + sq(y / 5.2) <= 1 ? (y < -3 ? 0xFF404850 : 0xFFD8DCE0) : 0);
		frame(TORPEDO, strip(true, torpedo), 1, 16, 3, GAME);
		// Each burst is four cells side by side, hence 4 columns.
		frame(EXPLOSION, burst(32, 0xFFF0A0, 0xFF9020, 0xC03010), 4, 1, 3, GAME);
		frame(SHELL, burst(24, 0xFFFFFF, 0xC8E0F0, 0x6890B0), 4, 1, 3, GAME);
		frame(FLAK, burst(24, 0xFFFFC0, 0x909090, 0x505050), 4, 1, 3, GAME);
		frame(SPLASH, burst(24, 0xF0F8FF, 0x9CC8E8, 0x3C78A8), 4, 1, 3, GAME);
		frame(MUZZLE, strip(false, new Pic(12, 12).disc(6, 6, 4, 0xFFF080).outline(), new Pic(12, 12).disc(6, 6, 2.5, 0xFFA040).outline()), 2, 1, 3, GAME);
		frame(BLAST, burst(40, 0xFFFFFF, 0x80D0FF, 0x2060A0), 4, 1, 3, GAME);
		// A 4 x 4 fully transparent frame. The plane-calling and special-weapon building kinds use
		// it as their sprite.
		frame(HIDDEN, new Pic(4, 4), 1, 1, 3, GAME);

		// HUD (in game, group 5)
		frame(178, new Pic(240, 30, 0x10263C).fill(0, 0, 240, 1, 0x5A8FC0), 1, 1, 0, GAME);
		frame(179, new Pic(240, 24, 0x000000), 1, 1, 0, GAME);
		frame(181, button(28, 28).fill(7, 8, 14, 2, 0xFFFFFF).fill(7, 13, 14, 2, 0xFFFFFF).fill(7, 18, 14, 2, 0xFFFFFF), 1, 1, 0, GAME);
		// The gun and flak pictures share frame 183 as two 40 px cells. Flak is marked by an extra
		// disc at the top.
		Pic gun = button(40, 40).disc(20, 24, 7, 0xC8D4E0).fill(19, 6, 3, 14, 0xC8D4E0);
		Pic flak = button(40, 40);
		for (int k = 0; k < 4; k++)
			flak.line(8 + k * 8, 32, 12 + k * 6, 8, 0xFFE080);
		frame(183, strip(false, gun, flak.disc(20, 10, 4, 0xFFA040)), 2, 1, 0, GAME);
		frame(184, new Pic(92, 34, 0x14304E).box(0, 0, 92, 34, 0x5A8FC0).text(6, 6, "DAMAGE", 1, 0x9CCBF0).fill(30, 20, 58, 10, 0x0B223A), 1, 1, 3, GAME);
		frame(189, new Pic(64, 12).box(0, 0, 64, 12, 0x9CCBF0).box(1, 1, 62, 10, 0x2E5070), 1, 1, 0, GAME);
		frame(196, strip(false, crosshair(0xFFE040), crosshair(0x60E0FF)), 2, 1, 3, GAME);
		frame(197, button(36, 36).fill(16, 8, 4, 20, 0xE0E4E8).tri(18, 4, 2, 4, false, 0xE0E4E8).fill(13, 26, 10, 2, 0xE0E4E8), 1, 1, 0, GAME);
		frame(199, new Pic(8, 8, 0xE03020).outline(), 1, 1, 0, GAME);
		frame(200, new Pic(8, 8, 0xFF9020).line(1, 1, 6, 6, 0x600000).line(6, 1, 1, 6, 0x600000).outline(), 1, 1, 0, GAME);
		frame(202, strip(false, marker(0xFFE040), marker(0xFF4030), marker(0xFF9020), marker(0x40FF60)), 4, 1, 0x21, GAME);
		Pic[] digits = new Pic[11];
		for (int k = 0; k < 11; k++)
			digits[k] = new Pic(10, 14).text(0, 0, String.valueOf("0123456789:".charAt(k)), 2, 0xFFFFFF).outline();
		frame(203, strip(false, digits), 11, 1, 0, GAME);
		frame(205, button(48, 18).fill(19, 4, 3, 10, 0xFFFFFF).fill(26, 4, 3, 10, 0xFFFFFF), 1, 1, 0x21, GAME);
		frame(206, button(36, 36).ring(18, 18, 13, 2, 0x80D0FF).ring(18, 18, 8, 2, 0x80D0FF).disc(18, 18, 3, 0xFFFFFF), 1, 1, 0, GAME);

		// menus and dialogs (group 7, kept for the whole run)
		Pic ok = new Pic(24, 20).line(5, 10, 10, 15, 0x60FF60).line(5, 11, 10, 16, 0x60FF60).line(10, 15, 19, 4, 0x60FF60).line(10, 16, 19, 5, 0x60FF60).outline();
		Pic no = new Pic(24, 20).line(6, 4, 17, 15, 0xFF6050).line(7, 4, 18, 15, 0xFF6050).line(17, 4, 6, 15, 0xFF6050).line(18, 4, 7, 15, 0xFF6050).outline();
		Pic back = new Pic(24, 20).fill(9, 8, 11, 4, 0xFFFFFF);
		for (int k = 0; k < 7; k++)
			back.fill(3 + k, 10 - k, 1, 2 * k + 1, 0xFFFFFF); // arrow head pointing left
		// A ring with its upper-right part cleared and a downward triangle at the gap.
		Pic reset = new Pic(24, 20).ring(12, 10, 8, 3, 0xFFE080).clear(12, 0, 8, 8).tri(13, 1, 3, 4, true, 0xFFE080);
		// back and reset are outlined only here, after all their drawing, since outline darkens
		// only the border that exists at that moment.
		frame(207, strip(false, ok, no, back.outline(), reset.outline()), 4, 1, 0x21, UI);
		frame(208, strip(false, new Pic(14, 14, 0x0B223A).box(0, 0, 14, 14, 0x9CCBF0),
				new Pic(14, 14, 0x0B223A).box(0, 0, 14, 14, 0x9CCBF0).fill(3, 3, 8, 8, 0xFFD24A)), 2, 1, 2, UI);
		frame(209, strip(false, new Pic(16, 10).tri(8, 1, 6, 8, true, 0xFFFFFF).outline(), new Pic(16, 10).tri(8, 1, 6, 8, false, 0xFFFFFF).outline()), 2, 1, 0, UI);
		frame(210, sonarCorner(false), 1, 1, 0x20, UI);
		frame(211, sonarCorner(true), 1, 1, 8, UI);
		// Each row is a frame id followed by COLOURS indices. corners reads entry 1 as the fill
		// and entries from 2 on as rings, outermost first.
		int[][] themes = { { 212, 10, 11, 12 }, { 213, 8, 9 }, { 214, 15 }, { 215, 13, 14 }, { 216, 16, 17 } };
		for (int[] t : themes)
			frame(t[0], corners(t), 2, 2, 0, UI);
		Pic open = new Pic(12, 12).ring(6, 6, 5, 2, 0xFFFFFF);
		Pic failed = new Pic(12, 12).line(2, 2, 9, 9, 0xFF5040).line(3, 2, 10, 9, 0xFF5040).line(9, 2, 2, 9, 0xFF5040).line(10, 2, 3, 9, 0xFF5040);
		Pic done = new Pic(12, 12).line(1, 6, 4, 9, 0x60FF60).line(1, 7, 4, 10, 0x60FF60).line(4, 9, 10, 2, 0x60FF60).line(4, 10, 10, 3, 0x60FF60);
		frame(217, strip(false, open.outline(), failed.outline(), done.outline()), 3, 1, 0, UI);
		frame(220, strip(false, tab(0x14304E, true), tab(0x3D8AD0, true), tab(0x1F4F80, true)), 3, 1, 3, UI);
		frame(221, strip(false, tab(0x0B223A, false), tab(0x7FE0FF, false), tab(0x1F4F80, false).disc(36, 9, 4, 0xFFD24A)), 3, 1, 3, UI);
		frame(222, strip(false, icon(0), icon(1), icon(2), icon(3), icon(4)), 5, 1, 0, UI);
		frame(223, strip(false, icon(5), icon(6), icon(7), icon(8), icon(9)), 5, 1, 0, UI);
		frame(225, new Pic(200, 32).centredText(5, "DEEP PATROL", 3, 0x9CCBF0).outline(), 1, 1, 1, UI);

		// Each record is a short parent, the bytes cols, rows and anchor, the shorts dx and dy,
		// the byte group, a zero short, a zero byte, the dirs byte, a zero short and a zero byte.
		// A missing id is a lone -1 short, so records vary in length and must be read in order.
		Bin gt = new Bin().s(FRAME_COUNT);
		Bin images = new Bin();
		for (int id = 0; id < FRAME_COUNT; id++)
		{
			FrameDef f = frames.get(id);
			if (f == null)
			{
				gt.s(-1);
				continue;
			}
			gt.s(f.parent).b(f.cols, f.rows, f.anchor).s(f.dx, f.dy).b(f.group).s(0).b(0, f.dirs).s(0).b(0);
			if (f.image != null)
			{
				byte[] png = f.image.png();
				// Each entry is an id short, a length int and the PNG bytes, in ascending id order
				// from the loop.
				images.s(id).i(png.length).raw(png);
			}
		}
		save("gt", gt.data());
		save("i", images.data());
	}

	interface DepthArt { Shape at(int depth); }

	/** groups of 16 direction frames from base on; group g is drawn at depth row 2 - g */
	static void directions(int base, int size, int groups, DepthArt art)
	{
		// Frame base + g*16 + k is heading k*22.5 degrees in depth group g. Player group 1 at
		// heading 90 degrees (k = 4) is id 10 + 16 + 4 = 30.
		for (int g = 0; g < groups; g++)
			for (int k = 0; k < 16; k++)
			{
				FrameDef f = frame(base + g * 16 + k, rotated(size, k * 22.5, art.at(g)), 1, 1, 3, GAME);
				if (k == 0)
					f.dirs = 16;
			}
	}

	static Shape sub(int hull, int tower, int depth)
	{
		int sea = 0xFF000000 | SEA_RGB;
		// Depth 0 is solid. Depth 1 blends the hull 35% and the tower 20% toward the sea, and
		// depth 2 blends both 65%.
		int h = depth == 0 ? opaque(hull) : mix(hull, sea, depth == 1 ? 35 : 65);
		int t = depth == 0 ? opaque(tower) : mix(tower, sea, depth == 1 ? 20 : 65);
		return (x, y) -> {
			// The tower is tested before the hull so that it draws over it. At depth 2 it is
			// skipped altogether.
			if (depth < 2 && sq(x / 2.6) + sq((y + 3) / 5.5) <= 1)
				return t;
			if (depth == 1 && hull(x, y))
				return (((int) StrictMath.floor(y)) & 2) == 0 ? h : mix(h, sea, 40);
			return hull(x, y) ? h : 0;
		};
	}

	/** submarine hull: pointed bow (up), blunt stern */
	static boolean hull(double x, double y)
	{
		// Ahead of centre the y term is squared, an ellipse. Behind it is raised to the fourth
		// power, which keeps the width near 4.5 further aft and squares off the stern.
		return sq(x / 4.5) + (y < 0 ? sq(y / 17) : sq(sq(y / 17))) <= 1;
	}

	static Shape ship()
	{
		return (x, y) -> {
			if (y < -22 || y > 22)
				return 0;
			// The half width grows from 0 at the bow (y = -22) to 6 at y = -10, stays 6 to y = 18,
			// then closes along a quarter ellipse to 0 at y = 22.
			double half = y < -10 ? 6 * (y + 22) / 12 : y > 18 ? 6 * StrictMath.sqrt(1 - sq((y - 18) / 4.0)) : 6;
			if (Math.abs(x) > half)
				return 0;
			// The two dark circles of radius 2 are tested before the light deck block, so they win
			// wherever they fall.
			if (sq(x) + sq(y + 13) <= 4 || sq(x) + sq(y - 12) <= 4)
				return 0xFF404850;
			if (Math.abs(x) <= 3.5 && y >= -6 && y <= 5)
				return 0xFFE8E8E0;
			return 0xFF8A949E;
		};
	}

	static int aircraft(double x, double y)
	{
		// The fuselage ellipse is tested first. The wings have a 13 px half span at y = -1 that
		// narrows with distance from that row, and the tail reaches 5 px either side at y = 9.
		if (sq(x / 2.2) + sq(y / 12) <= 1)
			return 0xFF6E7850;
		if (Math.abs(y + 1) <= 2.5 && Math.abs(x) <= 13 - Math.abs(y + 1))
			return 0xFF8A9668;
		if (Math.abs(y - 9) <= 1.5 && Math.abs(x) <= 5)
			return 0xFF8A9668;
		return 0;
	}

	/** 4 animation columns: a growing, fading burst */
	static Pic burst(int size, int core, int mid, int rim)
	{
		Pic[] cells = new Pic[4];
		double c = size / 2.0;
		for (int k = 0; k < 4; k++)
		{
			// The radius is 0.2, 0.3, 0.4 and 0.5 of size across the cells. The first three cells
			// are nested discs whose core shrinks (0.45, 0.35, 0.25 of r). The last cell is a 3 px
			// ring blended 60% toward grey.
			double r = size * (0.2 + 0.1 * k);
			Pic p = new Pic(size, size);
			if (k < 3)
				p.disc(c, c, r, rim).disc(c, c, r * 0.7, mid).disc(c, c, r * (0.45 - 0.1 * k), core);
			else
				p.ring(c, c, r, 3, mix(rim, 0x808080, 60));
			cells[k] = p.outline();
		}
		return strip(false, cells);
	}

	static Pic button(int w, int h)
	{
		// A blue face with a lighter frame one pixel in. outline then darkens the outermost
		// pixels.
		return new Pic(w, h, 0x1F4F80).box(1, 1, w - 2, h - 2, 0x5A8FC0).outline();
	}

	static Pic crosshair(int rgb)
	{
		return new Pic(16, 16).ring(8, 8, 7, 1.5, rgb).fill(7, 0, 2, 5, rgb).fill(7, 11, 2, 5, rgb).fill(0, 7, 5, 2, rgb).fill(11, 7, 5, 2, rgb).outline();
	}

	static Pic marker(int rgb)
	{
		// A downward triangle 9 rows tall and 11 px at its widest.
		return new Pic(12, 12).tri(6, 2, 5, 9, true, rgb).outline();
	}

	static Pic tab(int fill, boolean arrow)
	{
		Pic p = new Pic(72, 18, fill).box(0, 0, 72, 18, 0x9CCBF0);
		if (arrow)
			p.tri(36, 4, 5, 6, false, 0xFFFFFF).fill(34, 10, 5, 5, 0xFFFFFF);
		return p;
	}

	/** the corner frame of a box theme: 2x2 cells of 4x4 px, rounded, in the theme's fill and line colours */
	static Pic corners(int[] theme)
	{
		// For theme {212, 10, 11, 12}, the outermost ring takes COLOURS[11], the next COLOURS[12]
		// and anything deeper the fill COLOURS[10]. A one-colour theme such as {214, 15} is solid.
		int fill = COLOURS[theme[1]];
		Pic p = new Pic(8, 8);
		for (int cy = 0; cy < 2; cy++)
			for (int cx = 0; cx < 2; cx++)
				for (int j = 0; j < 4; j++)
					for (int i = 0; i < 4; i++)
					{
						// Every quadrant measures from the picture's centre (4, 4), so together
						// they form one disc of radius 4 split into four cells. Pixels beyond it
						// stay transparent.
						double dx = cx == 0 ? 4 - (i + 0.5) : i + 0.5, dy = cy == 0 ? 4 - (j + 0.5) : j + 0.5;
						double d = 4 - StrictMath.sqrt(sq(dx) + sq(dy)); // distance inside the rounded edge
						if (d < 0)
							continue;
						int ring = (int) d;
						int c = ring + 2 < theme.length ? COLOURS[theme[ring + 2]] : fill;
						p.set(cx * 4 + i, cy * 4 + j, opaque(c));
					}
		return p;
	}

	static Pic sonarCorner(boolean topRight)
	{
		Pic p = new Pic(48, 48);
		double cx = topRight ? 48 : 0, cy = topRight ? 0 : 48;
		// Rings of radius 16, 31 and 46 around the top-right corner, or around the bottom-left one
		// when topRight is false, then a single sweep line from that corner.
		for (int r = 16; r <= 46; r += 15)
			p.ring(cx, cy, r, 2, 0x2E6A9A);
		return p.line((int) cx, (int) cy, topRight ? 14 : 33, topRight ? 33 : 14, 0x40A0C0);
	}

	/** DragWidget icons 0-9: battery, repair, engines, warheads, sonar, snorkel, shockwave, silent, air, homing */
	static Pic icon(int k)
	{
		Pic p = new Pic(20, 20, 0x0B223A).box(0, 0, 20, 20, 0x5A8FC0);
		int c = 0xFFE080;
		switch (k)
		{
		case 0: p.fill(5, 6, 10, 10, c).fill(8, 4, 4, 2, c).fill(9, 8, 2, 6, 0x0B223A).fill(7, 10, 6, 2, 0x0B223A); break;
		case 1: p.fill(4, 9, 12, 3, c).fill(9, 4, 3, 12, c); break;
		case 2: p.disc(10, 10, 3, c).fill(9, 3, 3, 5, c).fill(9, 12, 3, 5, c).fill(3, 9, 5, 3, c).fill(12, 9, 5, 3, c); break;
		case 3: p.fill(8, 6, 4, 11, c).tri(10, 2, 2, 4, false, 0xFF6040); break;
		case 4: p.ring(10, 10, 8, 1.5, c).ring(10, 10, 5, 1.5, c).disc(10, 10, 2, c); break;
		case 5: p.fill(9, 3, 3, 14, c).fill(9, 3, 7, 3, c); break;
		case 6: p.ring(10, 10, 8, 2, 0x80D0FF).ring(10, 10, 4, 2, 0x80D0FF); break;
		case 7: p.line(3, 10, 7, 7, c).line(7, 7, 12, 12, c).line(12, 12, 16, 9, c).line(3, 3, 16, 16, 0xFF6040); break;
		case 8: p.disc(7, 11, 4, c).disc(13, 11, 4, c).fill(6, 3, 8, 3, c); break;
		// Covers 9 and any other k.
		default: p.ring(10, 10, 7, 1.5, 0xFF6040).fill(9, 2, 2, 16, c).fill(2, 9, 16, 2, c); break;
		}
		return p;
	}

	// ---------------------------------------------------------------- dd: animations
	// 0/1: player surface<->periscope / periscope<->deep, 2/3: the same for the enemy submarine
	static void writeAnimations() throws IOException
	{
		// Each pair holds the heading-0 frames of two neighbouring depth groups.
		int[][] anims = { { PLAYER_SUB, PLAYER_SUB + 16 }, { PLAYER_SUB + 16, PLAYER_SUB + 32 }, { ENEMY_SUB, ENEMY_SUB + 16 },
				{ ENEMY_SUB + 16, ENEMY_SUB + 32 } };
		Bin d = new Bin().s(anims.length);
		for (int[] a : anims)
		{
			d.b(1).s(300).b(a.length).b(1); // forwards, 300 ms a cell, one sprite per cell, no offsets
			for (int sprite : a)
				d.s(sprite).b(0, 0);
		}
		// The whole table is wrapped in one length-prefixed block.
		save("dd", new Bin().block(d).data());
	}

	// ---------------------------------------------------------------- do: templates
	static final int K_TORPEDO = 0, K_SHELL = 1, K_FLAK = 2, K_BOMB = 3, K_CALL_PLANE = 4, K_SPLASH = 11, K_WAKE = 12,
			K_EXPLOSION = 13, K_BLAST = 14, K_MUZZLE = 19, K_SHOCKWAVE = 25, K_SPECIAL = 26, BUILDING_KINDS = 27;
	static final int PLAYER_HP = 100, ENEMY_HP = 120, SHIP_HP = 150, PLANE_HP = 30, TORPEDO_DAMAGE = 50;

	/** Boss / Bullet weapon record (16 bytes): offsets, baseAngle, arc, layerOffset, cooldown, spread, range, section, group, building kind, sound+1 */
	static void weapon(Bin b, int ox, int oy, int arc, int cooldown, int spread, int range, int group, int kind) throws IOException
	{
		// baseAngle and layerOffset are written as 0, the section byte as -1 (0xFF) and the sound
		// byte as 0. That makes 2 + 4 + 1 + 2 + 1 + 2 + 4 = 16 bytes.
		b.b(ox, oy).s(0, arc).b(0).s(cooldown).b(spread).s(range).b(-1, group, kind, 0);
	}

	/** section (8 bytes): no picture of its own, hp hit points */
	static void section(Bin b, int hp) throws IOException
	{
		// 2 + 2 + 4 = 8 bytes. The fields after the hit points are written as 0, 0, -1, -1.
		b.b(0, 0).s(hp).b(0, 0, -1, -1);
	}

	static Bin bossHeader(int sprite, int head, int body, int level, int score, int kind, int surfaceKnots, int deepKnots,
			int turnMs, int tubes, int tubeReload) throws IOException
	{
		// The shared prefix: sprite, head, body, a zero byte, level, score, kind, surface speed, a
		// zero short, deep speed, a zero short, turn time, tube count and tube reload. Callers
		// append sonar, battery, air and the variable parts.
		return new Bin().s(sprite).b(head, body, 0).s(level, score).b(kind, surfaceKnots).s(0).b(deepKnots).s(0).s(turnMs)
				.b(tubes, tubeReload);
	}

	static void writeTemplates() throws IOException
	{
		// Boss templates: 0 the player's submarine, 1 the enemy submarine
		Bin player = bossHeader(PLAYER_SUB, 0, 1, 10, 0, 0, 16, 8, 75, 4, 5)
				.s(120, 84) // sonar range on the surface / under water (1/12 tile)
				.s(1000, 1000, 8, 25) // battery: max, step ms, drain, recharge
				.s(1000, 1000, 8, 40); // air: max, step ms, drain, refill
		// Three weapon records follow with groups 0, 1 and 2: torpedo, deck gun and flak. The
		// torpedo's arc is 0, against 360 for both guns.
		player.b(3);
		weapon(player, 0, -20, 0, 1500, 0, 120, 0, K_TORPEDO);
		weapon(player, 0, -6, 360, 900, 2, 72, 1, K_SHELL);
		weapon(player, 0, 0, 360, 500, 3, 84, 2, K_FLAK);
		player.b(1);
		section(player, PLAYER_HP);
		player.b(1).b(-3, -11).s(6, 22).b(0); // zone: 9 x 33 px
		player.b(1).b(0, 12).s(1500).b(K_WAKE, 2); // wake while moving on the surface
		// The enemy has zero tubes and writes zero for its sonar ranges and its battery and air
		// drain.
		Bin enemy = bossHeader(ENEMY_SUB, 2, 3, 10, 100, 1, 12, 6, 150, 0, 1).s(0, 0).s(1000, 1000, 0, 0).s(1000, 1000, 0, 0);
		// No weapons and one section.
		enemy.b(0).b(1);
		section(enemy, ENEMY_HP);
		// After its zone the enemy writes an event count of 0, where the player has one wake
		// event.
		enemy.b(1).b(-4, -11).s(8, 22).b(0).b(0);
		// A count of 2 and then the records back to back, so the template ids follow their order:
		// player 0, enemy 1.
		Bin boss = new Bin().s(2).raw(player.data()).raw(enemy.data());

		// Bullet template 0: a surface ship (Boss record layout) that calls an aircraft every 30 s
		Bin ship = bossHeader(SHIP, 2, 3, 20, 150, 1, 10, 0, 150, 0, 1).s(0, 0).s(1000, 1000, 0, 0).s(1000, 1000, 0, 0);
		ship.b(0).b(1);
		section(ship, SHIP_HP);
		ship.b(1).b(-5, -15).s(10, 30).b(0);
		ship.b(1).b(0, 0).s(30000).b(K_CALL_PLANE, 1);
		// A single Bullet template, the ship, wrapped with a count of 1.
		Bin bullet = new Bin().s(1).raw(ship.data());

		// PlayerUnit templates: 0, 3, 4 mines, 1 supply crate, 2 buoy, 5 the aircraft
		Bin units = new Bin().s(6);
		for (int t = 0; t < 6; t++)
		{
			// spec is the sprite, the byte after three zeros, a short and the section's hit
			// points. Only t == 5 gets the header byte 60 and the two bomb weapons.
			int[] spec = t == 1 ? new int[] { CRATE, 4, 0, 10 } : t == 2 ? new int[] { BUOY, 2, 5, 20 }
					: t == 5 ? new int[] { AIRCRAFT, 5, 5, PLANE_HP } : new int[] { MINE, 6, 25, 10 };
			units.s(spec[0]).b(0, 0, 0).b(spec[1]).s(spec[2]).b(0).b(t == 5 ? 60 : 0);
			if (t == 5)
			{
				units.b(2); // two bombs dropped over the submarine's tile (15-byte records, no sound byte)
				units.b(0, -6).s(0, 0).b(0).s(0).b(0).s(0).b(-1, 0, K_BOMB);
				units.b(0, 6).s(0, 0).b(0).s(0).b(0).s(0).b(-1, 0, K_BOMB);
			}
			else
				units.b(0);
			units.b(1);
			section(units, spec[3]);
			// The collision box is 16 x 16 for the aircraft and 10 x 10 for the others, centred.
			int half = t == 5 ? 8 : 5;
			units.b(1).b(-half, -half).s(2 * half, 2 * half).b(0);
			// No events.
			units.b(0);
		}

		// One record for each building kind 0-26. Kinds without a case get an empty record with
		// sprite -1, so every kind keeps its position.
		Bin buildings = new Bin().s(BUILDING_KINDS);
		for (int k = 0; k < BUILDING_KINDS; k++)
		{
			switch (k)
			{
			// The torpedo has 50 damage, a 7000 ms life, speed 50, mode 2 and a 2 x 4 collision
			// rect.
			case K_TORPEDO: building(buildings, TORPEDO, TORPEDO_DAMAGE, 7000, 0, 50, 2, 2, 4); break;
			case K_SHELL: building(buildings, SHELL, 8, -1, 100, 0, 0, 12, 12); break;
			case K_FLAK: building(buildings, FLAK, 10, -1, 100, 0, 0, 16, 16); break;
			case K_BOMB: building(buildings, BLAST, 20, -1, 120, 0, 0, 20, 20); break;
			case K_CALL_PLANE: building(buildings, HIDDEN, 0, 20000, 0, 0, 8, 0, 0); break;
			case K_SPLASH:
			// Wake and splash share the splash sprite and differ only in frame time: 150 against
			// 120 ms.
			case K_WAKE: building(buildings, SPLASH, 0, -1, k == K_WAKE ? 150 : 120, 0, 0, 0, 0); break;
			case K_EXPLOSION:
			case K_BLAST: building(buildings, EXPLOSION, 0, -1, 120, 0, 0, 0, 0); break;
			case K_MUZZLE: building(buildings, MUZZLE, 0, -1, 100, 0, 0, 0, 0); break;
			case K_SHOCKWAVE: building(buildings, BLAST, 40, -1, 120, 0, 0, 24, 24); break;
			case K_SPECIAL:
				// invisible launcher: two rings of eight shockwave blasts 100 px around the submarine
				buildings.s(HIDDEN).b(0).s(0, 1200, 0, 0).b(0).b(0).b(8);
				for (int d = 0; d < 8; d++)
				{
					double a = StrictMath.toRadians(d * 45);
					// Offsets are 67 units at 45 degree steps, starting north. d = 1 gives (47,
					// -47) and d = 2 gives (67, 0); 67 at the 1.5 px scale of building() is about
					// 100 px. Each offset fires K_SHOCKWAVE at 700 ms.
					buildings.b((int) StrictMath.round(67 * StrictMath.sin(a)), (int) StrictMath.round(-67 * StrictMath.cos(a)))
							.s(700).b(K_SHOCKWAVE, 1);
				}
				break;
			// The empty record keeps the kind's slot.
			default: buildings.s(-1).b(0).s(0, 0, 0, 0).b(0).b(0).b(0); break;
			}
		}
		// The four tables in the order Boss, Bullet, PlayerUnit, Building, each as a
		// length-prefixed block.
		Bin all = new Bin().block(boss).block(bullet).block(units).block(buildings);
		save("do", all.data());
	}

	/** Building kind: one centred collision rect of w x h bytes (x1.5 px) when w > 0, no events */
	static void building(Bin b, int sprite, int damage, int lifeMs, int frameMs, int knots, int mode, int w, int h) throws IOException
	{
		// For the torpedo, w = 2 and h = 4 are written as offsets -1, -2 and size 2, 4.
		b.s(sprite).b(0).s(damage, lifeMs, frameMs, knots).b(mode);
		if (w > 0)
			b.b(1).b(-w / 2, -h / 2).s(w, h);
		else
			b.b(0);
		b.b(0);
	}

	// ---------------------------------------------------------------- dm: levels
	static final int MAP_W = 9, MAP_H = 15, START_X = 4, START_Y = 12;

	static void writeLevels() throws IOException
	{
		// A zero short, then 17 level blocks with ids 0 (training) to 16 (survival). All share one
		// layout and differ only in their title.
		Bin dm = new Bin().s(0).s(17);
		for (int level = 0; level < 17; level++)
			dm.block(level(level));
		save("dm", dm.data());
	}

	static Bin level(int id) throws IOException
	{
		Bin b = new Bin().s(MAP_W, MAP_H).b(2);
		b.b(0, 0); // sea, raw: tiles 0-3 are the animated water groups
		for (int y = 0; y < MAP_H; y++)
			for (int x = 0; x < MAP_W; x++)
				b.b((x + 2 * y) % 4);
		b.b(3, 1); // collision layer (type 3, never drawn), packed: all water
		// Runs of up to 128 cells, each written as -n. The 135 cells become -128 and -7.
		for (int left = MAP_W * MAP_H; left > 0; left -= Math.min(left, 128))
			b.b(-Math.min(left, 128));

		// objects: 0 = parked aircraft, 1 = surface ship, 2 = enemy submarine; 3 = the player
		b.s(1).b(5, 7, 14).s(270).b(0, 0, 1, 60); // drawn on layer 60, over the ships, as a called aircraft
		// Bullet template 0 at tile (1, 5), heading 90.
		b.b(1).b(0, 1, 5).s(90).b(12, 12, 2, 0, 0, 1, 0);
		// From START_X 4 and START_Y 12 this is tile (4, 9).
		b.b(1).b(1, START_X, START_Y - 3).s(180).b(12, 12, 1, 0, 0, 1, 0); // 3 tiles ahead of the player

		// triggers: type, params, script
		b.b(6);
		b.b(2, 1, 1); // enemy submarine (Boss template 1) sunk -> win
		b.b(11, 2); // player sunk -> lose
		b.b(15, 0).s(36).b(3); // timer 0 at 36 (about 90 s of play) -> lose
		b.b(15, 0).s(3).b(4); // clear the opening message
		b.b(14, 5, 5); // aircraft shot down
		b.b(1, 0, 6); // surface ship sunk

		// Level 0 gets MC + 41 and level 16 gets MC + 57. Only the low 16 bits are written below.
		int title = MC + TITLE_BASE + id;
		// Script 0 is the start script named below, and scripts 1 to 6 are the trigger targets.
		// Scripts 1 to 3 differ only in their first bytes, their message and the value after
		// opcode 49: 1 for the win, 0 for both losses.
		Bin[] scripts = {
				new Bin().b(17, 3, START_X, START_Y).s(0) // place the player, heading north
						.b(35, 0).i24(MC + OBJ_SINK).b(1).b(39).i24(MC + MSG_FOOT)
						.b(15, 0).s(36) // show the countdown of timer 0
						.b(1, 2) // title card, wipe
						.b(27).i24(MC + MSG_START).b(0),
				new Bin().b(76, 1, 76, 2, 40, 0, 27).i24(MC + MSG_WIN).b(0, 56).s(3000).b(49, 1),
				new Bin().b(76, 0, 76, 2, 41, 0, 27).i24(MC + MSG_SUNK).b(0, 56).s(3000).b(49, 0),
				new Bin().b(76, 0, 76, 1, 41, 0, 27).i24(MC + MSG_TIME).b(0, 56).s(3000).b(49, 0),
				new Bin().b(28),
				new Bin().b(27).i24(MC + MSG_PLANE).b(0, 56).s(2000).b(28),
				new Bin().b(27).i24(MC + MSG_SHIP).b(0, 56).s(2000).b(28) };
		// A script count byte, then each script as a length-prefixed block.
		b.b(scripts.length);
		for (Bin s : scripts)
			b.block(s);
		b.b(1).s(title & 0xFFFF).b(1).s(title & 0xFFFF); // name, title card
		b.s(0, -1, -1, -1, -1).b(0).s(-1).b(0); // start script 0, no fail/win/lose/exit/menu scripts
		b.b(1); // one objective slot
		b.b(0); // no cells
		return b;
	}

	// ---------------------------------------------------------------- mi, splashes
	static void writeMoreGames() throws IOException
	{
		// Key=value lines.
		String[] lines = {
				"moregames.game.1.name=Deep Patrol II",
				"moregames.game.1.desc=The sequel: command a wolf pack of three submarines across the Pacific.",
				"moregames.game.1.link=http://example.com/games/deep-patrol-2",
				"moregames.game.2.name=Harbour Defender",
				"moregames.game.2.desc=Guard the harbour with coastal guns and minefields against waves of raiders.",
				"moregames.game.2.link=http://example.com/games/harbour-defender",
				"moregames.color.game.bg=0C2036",
				"moregames.color.game.desc=FFFFFF",
				"moregames.text.visit=Visit",
				"moregames.text.back=Back",
				"moregames.device.platformrequest=true" };
		StringBuilder s = new StringBuilder();
		// Lines end in CRLF and are encoded as UTF-8.
		for (String l : lines)
			s.append(l).append("\r\n");
		save("mi", s.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Five full-screen 240 x 320 pictures saved under one-letter names. L and G share seaPicture's
	 * sea and submarine.
	 */
	static void writeSplashes() throws IOException
	{
		Pic p = new Pic(240, 320, 0x000000).disc(120, 130, 60, 0xF0F0F0).disc(120, 130, 40, 0x202020)
				.centredText(220, "PLACEHOLDER", 2, 0xFFFFFF).centredText(244, "GAMES", 2, 0xFFFFFF);
		save("P", p.png());
		Pic l = seaPicture(0x0A2440).centredText(60, "DEEP PATROL", 3, 0x9CCBF0);
		save("L", l.png());
		// A sea disc split by a black cross, with the ship turned 90 degrees so its nose points
		// right.
		Pic a = new Pic(240, 320, 0x000000).disc(120, 160, 100, SEA_RGB).ring(120, 160, 100, 4, 0x404040)
				.fill(20, 159, 200, 2, 0x000000).fill(119, 60, 2, 200, 0x000000).blit(rotated(48, 90, ship()), 140, 136);
		save("A", a.png());
		Pic g = seaPicture(0x0C2036).centredText(120, "DEEP", 5, 0xFFFFFF).centredText(170, "PATROL", 5, 0xFFFFFF);
		save("G", g.png());
		Pic e = new Pic(240, 320, 0x0C2036).centredText(130, "THANKS FOR", 2, 0xFFFFFF).centredText(160, "PLAYING", 2, 0xFFD24A)
				.blit(rotated(40, 90, sub(0x6B8E7F, 0xB8C8B0, 0)), 100, 200);
		save("E", e.png());
	}

	static Pic seaPicture(int sky)
	{
		// Sky fills the top 200 rows and sea the bottom 120. Twelve wave marks sit at x = 53k mod
		// 220, one every 9 rows. The submarine is turned to face right.
		Pic p = new Pic(240, 320, sky).fill(0, 200, 240, 120, SEA_RGB);
		for (int k = 0; k < 12; k++)
			p.fill((k * 53) % 220, 210 + k * 9, 18, 1, 0x2E6A9A);
		return p.blit(rotated(40, 90, sub(0x6B8E7F, 0xB8C8B0, 0)), 100, 190);
	}
}
