/*
 * Unit tests of MathUtil's pure helpers: unit conversions, clockwise angles, a rectangle against a
 * quad, packing two signed values into one int, random ranges and colour blending, all without a
 * running MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MathUtilTest
{
	@Test
	public void unitsAreFortyEightPixelTilesOf4096()
	{
		// Five tiles converted to fixed units and back to pixels give 240, so a tile is 48 pixels.
		assertEquals(48 * 5, MathUtil.fixedToPixels(MathUtil.tilesToFixed(5)));
		assertEquals(3, MathUtil.fixedToTile(MathUtil.pixelsToFixed(3 * 48 + 47)));
		// Fixed value -1 falls in tile -1, so the conversion floors rather than truncating toward
		// zero, which would give 0.
		assertEquals(-1, MathUtil.fixedToTile(-1));
	}

	@Test
	public void anglesRunClockwiseFromNorth()
	{
		// Rotating the up vector (0, -1000) by 90 gives (1000, 0), so angles grow clockwise with y
		// pointing down.
		assertArrayEquals(new int[] { 1000, 0 }, MathUtil.rotate(0, -1000, 90));
		assertArrayEquals(new int[] { 0, 1000 }, MathUtil.rotate(0, -1000, 180));
		assertEquals(0, MathUtil.angleTo(0, -5000, 0, -10));
		assertEquals(90, MathUtil.angleTo(0, -5000, 10, 0));
		assertEquals(225, MathUtil.angleTo(0, -5000, -10, 10));
		assertEquals(350, MathUtil.wrap(-10, 0, 360));
		assertEquals(10, MathUtil.wrap(370, 0, 360));
	}

	@Test
	public void rectangleAgainstRotatedQuad()
	{
		// a diamond whose corners reach into the box only by its bounding box: separated
		assertFalse(MathUtil.overlaps(0, 0, 10, 10, 15, 8, 22, 15, 8, 15, 15, 22));
		// The quad's corner (9, 5) lies inside the 0..10 box, so they overlap.
		assertTrue(MathUtil.overlaps(0, 0, 10, 10, 9, 5, 14, 10, 4, 10, 9, 15));
		// far apart, and fully inside
		assertFalse(MathUtil.overlaps(0, 0, 10, 10, 20, 20, 30, 20, 20, 30, 30, 30));
		assertTrue(MathUtil.overlaps(0, 0, 10, 10, 2, 2, 4, 2, 2, 4, 4, 4));
	}

	@Test
	public void packingKeepsSignsAndRandomStaysInRange()
	{
		int v = MathUtil.pack(-3, 7);
		assertEquals(-3, MathUtil.unpackFirst(v));
		assertEquals(7, MathUtil.unpackSecond(v));
		// pack(5, 1) gives 0x10005, with the first value in the low 16 bits and the second above
		// them.
		assertEquals(0x10005, MathUtil.pack(5, 1));
		for (int i = 0; i < 200; i++)
		{
			int r = MathUtil.random(-2, 2);
			assertTrue(r >= -2 && r <= 2);
			assertTrue(MathUtil.randomUpTo(3) < 3);
		}
		assertEquals(4, MathUtil.random(4, 0));
		// At 50 each channel is averaged: 0x10 and 0x30 give 0x20.
		assertEquals(0x202020, MathUtil.interpolate(0x102030, 0x302010, 50));
		assertEquals(0xFF0000, MathUtil.interpolate(0x00FF00, 0xFF0000, 100));
	}
}
