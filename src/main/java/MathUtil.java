/*
 * Gathers the shared helpers: fixed-point tile and pixel conversions, degree trigonometry from a
 * quarter-wave sine table, vector helpers, rectangle-against-rotated-rectangle collision, 16-bit
 * packing, random numbers, and persistence. All persistence goes through one record store in which
 * openStore guarantees records 1 to 3 exist. Record 2 holds the campaign player and record 3 holds
 * stageNumber, bestScore and the campaign-finished flag. The save and load pairs for each record
 * must keep the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class MathUtil
{

	public static final int[] vecA = new int[2];

	public static final int[] vecB = new int[2];

	public static final int[] vecC = new int[2];

	/**
	 * These are the in-memory copies of record 3.
	 */
	public static int stageNumber, bestScore;

	private static int counter;

	private static boolean unlocked;

	private static final Random rng = new Random();

	private static final String STORE_NAME = "SubRecords";

	// sin(0..90 degrees) * 255
	private static final short[] SIN_TABLE;

	static
	{
		SIN_TABLE = new short[] {
				0, 4, 9, 13, 18, 22, 27, 31, 35, 40, 44, 49, 53, 57, 62, 66,
				70, 75, 79, 83, 87, 91, 96, 100, 104, 108, 112, 116, 120, 124, 127, 131,
				135, 139, 143, 146, 150, 153, 157, 160, 164, 167, 171, 174, 177, 180, 183, 186,
				190, 192, 195, 198, 201, 204, 206, 209, 211, 214, 216, 219, 221, 223, 225, 227,
				229, 231, 233, 235, 236, 238, 240, 241, 243, 244, 245, 246, 247, 248, 249, 250,
				251, 252, 253, 253, 254, 254, 254, 255, 255, 255, 255 };
	}

	private MathUtil()
	{
	}

	// 1 tile = 48 px = 4096 world units

	public static final int tilesToFixed(int t)
	{
		return t << 12;
	}

	public static final int fixedToTile(int f)
	{
		// The arithmetic shift floors, so -1 gives tile -1 rather than 0.
		return f >> 12;
	}

	public static final int pixelsToFixed(int p)
	{
		// Example: 12 px gives 1024. Division truncates, so 1 px gives 85, and 85 converts back to
		// 0 px.
		return (p << 12) / 48;
	}

	public static final int fixedToPixels(int f)
	{
		return (f * 48) >> 12;
	}

	// angles: degrees, 0 = north, clockwise; sin and cos are scaled to 255

	public static final int sin(int deg)
	{
		// Each quadrant is folded onto the 0 to 90 table: 120 reads entry 60, and 200 reads entry
		// 20 negated.
		int d = wrap(deg, 0, 360);
		if (d <= 90)
			return SIN_TABLE[d];
		if (d <= 180)
			return SIN_TABLE[180 - d];
		if (d <= 270)
			return -SIN_TABLE[d - 180];
		return -SIN_TABLE[360 - d];
	}

	public static final int cos(int deg)
	{
		return sin(deg + 90);
	}

	public static final int[] rotate(int x, int y, int deg)
	{
		long c = cos(deg);
		long s = sin(deg);
		int[] result = new int[2];
		result[0] = (int) ((x * c - y * s) / 255);
		result[1] = (int) ((x * s + y * c) / 255);
		return result;
	}

	public static final int angleTo(int x1, int y1, int x2, int y2)
	{
		// Gives the clockwise turn from the first vector's bearing to the second's, wrapped into 0
		// to 359.
		return wrap(bearing(x2, y2) - bearing(x1, y1), 0, 360);
	}

	// bearing of (x, y) from north (0, -1), clockwise, found in the sine table
	private static final int bearing(int x, int y)
	{
		long ax = Math.abs(x);
		long ay = Math.abs(y);
		if (ax == 0 && ay == 0)
			return 0;
		// a = angle from the vertical axis, tan(a) = ax / ay
		int a = 0;
		// Finds the first angle whose table tangent reaches ax / ay, comparing cross-products in
		// long instead of dividing. The next test steps back one degree when that is closer.
		while (a < 90 && SIN_TABLE[a] * ay < SIN_TABLE[90 - a] * ax)
			a++;
		if (a > 0 && SIN_TABLE[a] * ay - SIN_TABLE[90 - a] * ax > SIN_TABLE[90 - a + 1] * ax - SIN_TABLE[a - 1] * ay)
			a--;
		// A vector straight down, (0, 5), leaves a at 0 and takes the second branch, giving 180.
		if (x >= 0)
			return (y <= 0) ? a : 180 - a;
		return (y > 0) ? 180 + a : wrap(360 - a, 0, 360);
	}

	public static final int wrap(int v, int min, int max)
	{
		int range = max - min;
		if (range <= 0)
			return min;
		// Java's % keeps the sign of v, so the range is added back: wrap(-30, 0, 360) gives 330.
		int r = (v - min) % range;
		if (r < 0)
			r += range;
		return min + r;
	}

	public static final int frameForAngle(int angle, int spriteId)
	{
		int n = directionCount(spriteId);
		if (n <= 1)
			return 0;
		// Adding 180 rounds to the nearest direction. With 8 directions, 20 gives frame 0, 30
		// gives frame 1, and 350 wraps from 8 to 0.
		return ((wrap(angle, 0, 360) * n + 180) / 360) % n;
	}

	public static final int headingAngle(int angle, int spriteId)
	{
		int n = directionCount(spriteId);
		if (n <= 1)
			return angle;
		return frameForAngle(angle, spriteId) * 360 / n;
	}

	// directions drawn by a sprite: separate frames (col 11) or sheet rows (col 2)
	private static final int directionCount(int spriteId)
	{
		int n = SpriteStore.getFrameValue(spriteId, 11);
		if (n > 1)
			return n;
		return SpriteStore.getFrameValue(spriteId, 2);
	}

	// vectors

	public static final int length(int[] v)
	{
		double x = v[0];
		double y = v[1];
		// The square root is taken in double and truncated.
		return (int) Math.sqrt(x * x + y * y);
	}

	public static final void scale(int[] v, int len, int[] out)
	{
		int l = length(v);
		int x = 0;
		int y = 0;
		if (l != 0)
		{
			// A zero vector scales to (0, 0). Example: (3, 4) scaled to 10 gives (6, 8).
			x = (int) ((long) v[0] * len / l);
			y = (int) ((long) v[1] * len / l);
		}
		out[0] = x;
		out[1] = y;
	}

	public static final void subtract(int[] a, int[] b, int[] out)
	{
		out[0] = a[0] - b[0];
		out[1] = a[1] - b[1];
	}

	// collision

	// axis-aligned rect (l,t)-(r,b) against the quad of corners TL, TR, BL, BR (separating axes)
	public static final boolean overlaps(int l, int t, int r, int b, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
	{
		// The bounding-box test covers the rectangle's own two axes, so the loop only needs the
		// quad's four edge normals.
		if (Math.max(Math.max(x1, x2), Math.max(x3, x4)) < l || Math.min(Math.min(x1, x2), Math.min(x3, x4)) > r
				|| Math.max(Math.max(y1, y2), Math.max(y3, y4)) < t || Math.min(Math.min(y1, y2), Math.min(y3, y4)) > b)
			return false;
		// Corners arrive as TL, TR, BL, BR. The 1, 2, 4, 3 order walks them around the perimeter
		// so that consecutive entries form edges.
		int[] px = { x1, x2, x4, x3 };
		int[] py = { y1, y2, y4, y3 };
		int[] rx = { l, r, r, l };
		int[] ry = { t, t, b, b };
		for (int e = 0; e < 4; e++)
		{
			int next = (e + 1) & 3;
			long nx = -(long) (py[next] - py[e]);
			long ny = px[next] - px[e];
			long quadMin = Long.MAX_VALUE, quadMax = Long.MIN_VALUE;
			long rectMin = Long.MAX_VALUE, rectMax = Long.MIN_VALUE;
			for (int k = 0; k < 4; k++)
			{
				long q = nx * px[k] + ny * py[k];
				if (q < quadMin)
					quadMin = q;
				if (q > quadMax)
					quadMax = q;
				long p = nx * rx[k] + ny * ry[k];
				if (p < rectMin)
					rectMin = p;
				if (p > rectMax)
					rectMax = p;
			}
			if (quadMax < rectMin || rectMax < quadMin)
				return false;
		}
		return true;
	}

	// rects are (centre, half size) in px*1000 in the object's own frame; tested in a's frame
	public static final boolean checkCollision(GameObject a, GameObject b, boolean notify)
	{
		// Both objects must treat each other as enemies before any test runs.
		if (!a.isEnemy(b) || !b.isEnemy(a))
			return false;
		Frame[] fa = a.getBounds();
		Frame[] fb = b.getBounds();
		if (fa == null || fb == null)
			return false;
		// b's centre is taken into a's frame in px * 1000. b's rectangles are rotated by the
		// heading difference. Rect x and y are the centre, and width and height are half-extents.
		int[] offset = rotate((fixedToPixels(b.positionX) - fixedToPixels(a.positionX)) * 1000,
				(fixedToPixels(b.positionY) - fixedToPixels(a.positionY)) * 1000, -a.heading);
		int relative = b.heading - a.heading;
		for (int i = 0; i < fa.length; i++)
		{
			Vector rectsA = fa[i].rects;
			for (int ri = 0; ri < rectsA.size(); ri++)
			{
				Rect ra = (Rect) rectsA.elementAt(ri);
				int l = ra.x - ra.width;
				int t = ra.y - ra.height;
				int r = ra.x + ra.width;
				int bottom = ra.y + ra.height;
				for (int j = 0; j < fb.length; j++)
				{
					Vector rectsB = fb[j].rects;
					for (int rj = 0; rj < rectsB.size(); rj++)
					{
						Rect rb = (Rect) rectsB.elementAt(rj);
						int[] c1 = rotate(rb.x - rb.width, rb.y - rb.height, relative);
						int[] c2 = rotate(rb.x + rb.width, rb.y - rb.height, relative);
						int[] c3 = rotate(rb.x - rb.width, rb.y + rb.height, relative);
						int[] c4 = rotate(rb.x + rb.width, rb.y + rb.height, relative);
						if (overlaps(l, t, r, bottom, offset[0] + c1[0], offset[1] + c1[1], offset[0] + c2[0], offset[1] + c2[1],
								offset[0] + c3[0], offset[1] + c3[1], offset[0] + c4[0], offset[1] + c4[1]))
						{
							// The first overlapping pair returns, so each side gets at most one
							// onHit with its own section index.
							if (notify)
							{
								a.onHit(i, b);
								b.onHit(j, a);
							}
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	// packing

	public static final int pack(int first, int second)
	{
		// pack(-1, 2) gives 0x0002FFFF. Both unpack calls sign-extend, returning -1 and 2.
		return (second << 16) | (first & 0xFFFF);
	}

	public static final short unpackFirst(int v)
	{
		return (short) v;
	}

	public static final short unpackSecond(int v)
	{
		return (short) (v >> 16);
	}

	// random and misc

	public static final int random(int min, int max)
	{
		if (max <= min)
			return min;
		// Both ends are included, so random(2, 4) returns 2, 3 or 4.
		return min + rng.nextInt(max - min + 1);
	}

	public static final int randomUpTo(int n)
	{
		if (n <= 0)
			return 0;
		return rng.nextInt(n);
	}

	public static final int clamp(int v, int min, int max)
	{
		return v < min ? min : v > max ? max : v;
	}

	public static final int interpolate(int rgbA, int rgbB, int t)
	{
		int result = 0;
		for (int shift = 0; shift <= 16; shift += 8)
		{
			int ca = (rgbA >> shift) & 0xFF;
			int cb = (rgbB >> shift) & 0xFF;
			// Blends the blue, green and red bytes by t percent and drops alpha. Blending 0 and
			// 255 at t 50 gives 127.
			result |= ((ca + (cb - ca) * t / 100) & 0xFF) << shift;
		}
		return result;
	}

	public static final void setScreenSize(int w, int h)
	{
		SpriteStore.screenWidth = w;
		SpriteStore.screenHeight = h;
	}

	// records: one store, record 1 = options (GameMidlet), 2 = campaign save, 3 = records

	private static final RecordStore openStore() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
		try
		{
			// Empty records are padded until ids 1 to 3 exist, so setRecord on those ids has a
			// target.
			while (store.getNextRecordID() <= 3)
				store.addRecord(new byte[0], 0, 0);
		}
		catch (Exception e)
		{
			closeStore(store);
			throw e;
		}
		return store;
	}

	private static final void closeStore(RecordStore store)
	{
		if (store != null)
		{
			try
			{
				store.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
	}

	public static final byte[] readRecord(int id)
	{
		RecordStore store = null;
		byte[] data = null;
		try
		{
			store = openStore();
			data = store.getRecord(id);
		}
		catch (Exception e)
		{
			data = null;
		}
		closeStore(store);
		// A read failure and an empty record both return null.
		if (data == null || data.length == 0)
			return null;
		return data;
	}

	public static final void writeRecord(int id, byte[] data)
	{
		// A null write stores an empty record, which readRecord then reports as absent.
		// deleteCampaignSave relies on this.
		if (data == null)
			data = new byte[0];
		RecordStore store = null;
		try
		{
			store = openStore();
			store.setRecord(id, data, 0, data.length);
		}
		catch (Exception e)
		{
		}
		closeStore(store);
	}

	public static final void saveRecord(int id)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			if (id == 2)
			{
				Level2 level = GameLogic.oPlayer;
				if (level == null)
					return;
				// Record 2 holds five ints followed by ten upgrade-level bytes, 30 bytes in all.
				// loadRecord reads them in the same order.
				out.writeInt(level.maxLevel);
				out.writeInt(level.campaignScore);
				out.writeInt(level.previousScore);
				out.writeInt(level.totalScore);
				out.writeInt(level.points);
				out.write(level.upgradeLevels, 0, 10);
			}
			else if (id == 3)
			{
				// Record 3 holds two ints and a boolean.
				out.writeInt(stageNumber);
				out.writeInt(bestScore);
				out.writeBoolean(GameMidlet.campaignFinished);
			}
			else
				return;
			out.flush();
			writeRecord(id, bytes.toByteArray());
		}
		catch (IOException e)
		{
		}
	}

	public static final void loadRecord(int id)
	{
		byte[] data = readRecord(id);
		if (data == null)
			return;
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			if (id == 2)
			{
				Level2 level = Level2.newInstance();
				level.maxLevel = in.readInt();
				level.campaignScore = in.readInt();
				level.previousScore = in.readInt();
				level.totalScore = in.readInt();
				level.points = in.readInt();
				in.readFully(level.upgradeLevels, 0, 10);
				// The loaded levels are copied into savedLevels, so the upgrade screen shows them
				// as owned.
				System.arraycopy(level.upgradeLevels, 0, level.savedLevels, 0, 10);
				// survival keeps the campaign's sub but scores its own run from 0
				if (GameLogic.iGameMode == 2)
					level.campaignScore = level.previousScore = 0;
				// A record that is too short throws before this line, leaving the previous player
				// in place.
				GameLogic.oPlayer = level;
			}
			else if (id == 3)
			{
				// Values are read into locals first, so a short record leaves stageNumber and
				// bestScore unchanged.
				int stage = in.readInt();
				int best = in.readInt();
				boolean unlockedLevels = in.readBoolean();
				stageNumber = stage;
				bestScore = best;
				GameMidlet.campaignFinished = unlockedLevels;
			}
		}
		catch (IOException e)
		{
		}
	}

	public static final void saveProgress()
	{
		if (GameLogic.iGameMode != 2)
		{
			// In the campaign, stageNumber only ever grows.
			if (GameLogic.oPlayer.maxLevel > stageNumber)
				stageNumber = GameLogic.oPlayer.maxLevel;
			saveRecord(3);
		}
		else
			saveBestScore();
	}

	// survival result: the run's score ends up in campaignScore (Level.endMission, ScreenStack cmd 4)
	public static final void saveBestScore()
	{
		if (GameLogic.oPlayer.campaignScore > bestScore)
			bestScore = GameLogic.oPlayer.campaignScore;
		saveRecord(3);
	}

	public static final void finishCampaign()
	{
		// Finishing fixes the stage at 15, clears the campaign save and stores record 3.
		stageNumber = 15;
		GameMidlet.campaignFinished = true;
		writeRecord(2, null);
		saveRecord(3);
	}

	public static final void deleteCampaignSave()
	{
		writeRecord(2, null);
	}

	public static final void resetRecords()
	{
		// campaignFinished is kept, and saved with its current value.
		stageNumber = 0;
		bestScore = 0;
		saveRecord(3);
	}

	public static final void setCounter(int v)
	{
		counter = v;
	}

	public static final boolean isEnabled()
	{
		return unlocked;
	}
}
