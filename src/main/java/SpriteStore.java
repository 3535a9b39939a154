/*
 * Holds all sprite frames as shared static tables loaded from resources. loadFrameTable fills
 * frameData with one 16-short record per frame. setState or setStatesByGroup writes the wanted
 * image slots into field 14. releaseUnusedImages then frees slots that are no longer flagged, and
 * loadImages decodes the missing ones from the image resource. drawFrame cuts one cell from a
 * frame's image, placed by the record's size, anchor and offset fields, while recolorPng can swap
 * palette colours before an image is decoded.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteStore {
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	// 16 shorts per frame entry
	public static short[] frameData = null;
	/**
	 * Six image slots per frame; loadImages fills only slot 0, and child frames copy their
	 * parent's slots.
	 */
	public static Image[][] frameImages = null;
	private static int[] lookup;
	public static int[][] palettes = null;
	
	public final static void setClipRect(Graphics gr, int x, int y, int w, int h) {
		gr.setClip(x, y, w, h);
	}
	
	public final static void resetClip(Graphics gr) {
		setClipRect(gr, 0, 0, screenWidth, screenHeight);
	}
	
	public final static int getLookup(int l) {
		return lookup[l];
	}
	
	public final static int getLookupCount() {
		return lookup.length;
	}
	
	/**
	 * Reads a count followed by that many ints; read errors leave lookup null or only partly
	 * filled.
	 */
	public final static void loadLookup() {
		int i;
		DataInputStream inp = null;
		try {
			inp = new DataInputStream(GameMidlet.midlet.getClass().getResourceAsStream("c"));
			lookup = new int[inp.readInt()];
			for (i = 0; i < lookup.length; i++) lookup[i] = inp.readInt();
			inp.close();
		} catch (Exception e) {
			// read errors are ignored
		}
		return;
	}
	
	/**
	 * The stream holds a count of palettes, and each palette is a length followed by that many
	 * ints.
	 */
	public final static void loadPalettes() {
		short i, count, j, length;
		DataInputStream palInp = null;
		try {
			palInp = new DataInputStream(GameMidlet.midlet.getClass().getResourceAsStream("pal"));
			count = palInp.readShort();
			palettes = new int[count][];
			for (i = 0; i < count; i++) {
				length = palInp.readShort();
				palettes[i] = new int[length];
				for (j = 0; j < length; j++) {
					palettes[i][j] = palInp.readInt();
				}
			}
			palInp.close();
		} catch (Exception e) {
			// read errors are ignored
		}
		return;
	}
	
	public final static int getFrameWidth(int si) {
		return (si >= 0) ? getFrameValue(si, 4) : 0;
	}
	
	public final static int getFrameHeight(int si) {
		return (si >= 0) ? getFrameValue(si, 5) : 0;
	}
	
	/**
	 * Field 0 holds the parent frame (-1 when absent), 1 and 2 hold the cell counts that divide
	 * the image, 3 the anchor flags, 4 and 5 the cell size, 6 and 7 the draw offset, 8 the group,
	 * 12 the slot mask and 14 the requested state bits; a negative index gives 0.
	 */
	public final static int getFrameValue(int si, int fvi) {
		return (si >= 0) ? frameData[si * 16 + fvi] : 0;
	}
	
	public final static void setFrameValue(int si, int fvi, int value) {
		// The value is cut to a short.
		frameData[si * 16 + fvi] = (short)value;
	}
	
	public final static int lowNibble(int a) {
		return a & 0xF;
	}
	
	public final static int highNibble(int a) {
		return (a >> 4) & 0xF;
	}
	
	/**
	 * Inverse of lowNibble and highNibble for values 0 to 15: packNibbles(3, 1) gives 0x13.
	 */
	public final static int packNibbles(int a, int b) {
		return a | (b << 4);
	}
	
	public final static int getHighByte(int a) {
		return (a >> 8) & 0xFF;
	}
	
	public final static void loadFrameTable() {
		int i, j;
		DataInputStream inp = null;
		try {
			inp = new DataInputStream(GameMidlet.midlet.getClass().getResourceAsStream("/gt"));
			frameImages = new Image[inp.readShort()][6];
			frameData = new short[frameImages.length * 16];
			for (i = 0, j = 0; i < frameImages.length; i++) {
				j = i * 16;
				frameData[j + 0] = inp.readShort();
				// A -1 parent marks an empty frame: the rest of its record stays zero and no more
				// bytes are read for it.
				if (frameData[j + 0] == -1) continue;
				frameData[j + 1] = (short)inp.readUnsignedByte();
				frameData[j + 2] = (short)inp.readUnsignedByte();
				frameData[j + 3] = (short)inp.readUnsignedByte();
				
				// Fields 4 and 5 are not in the stream; loadImages derives them from the decoded
				// image.
				frameData[j + 6] = inp.readShort();
				frameData[j + 7] = inp.readShort();
				frameData[j + 8] = (short)inp.readUnsignedByte();
				frameData[j + 9] = inp.readShort();
				frameData[j + 10] = (short)inp.readUnsignedByte();
				frameData[j + 11] = (short)inp.readUnsignedByte();
				frameData[j + 12] = inp.readShort();
				frameData[j + 13] = (short)inp.readUnsignedByte();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				inp.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return;
	}
	
	public final static void releaseUnusedImages() {
		int i, j;
		for (i = 0; i < frameImages.length; i++) {
			for (j = 0; j < 6; j++) {
				// Frees every slot whose bit in the state field is clear, so call it after the
				// states have been set.
				if ((getFrameValue(i, 14) & (1 << j)) == 0) frameImages[i][j] = null;
			}
		}
	}
	
	public final static boolean hasImages(int si, int states) {
		int i = 0, rgn = 0, k = 0;
		// Bit 0 of states asks for slot 0; each set bit in field 12 is given the next slot. For
		// example, mask 0b101 maps its two bits to slots 1 and 2, which are checked against state
		// bits 1 and 2.
		if ((states & 0x1) > 0 && frameImages[si][0] == null) return false;
		
		if ((rgn = getFrameValue(si, 12)) > 0) {
			for (i = 0; i < 16; i++) {
				if ((rgn & (1 << i)) > 0) {
					k++;
					if ((states & (1 << k)) > 0 && frameImages[si][k] == null) return false;
				}
			}
		}
		return true;
	}
	
	public final static void resetStates() {
		int i;
		for (i = frameImages.length; --i >= 0;) {
			setState(i, 0);
		}
	}
	
	public final static void setStatesByGroup(int groupIndex, int states) {
		int i;
		for (i = frameImages.length; --i >= 0;) { 
			if (getFrameValue(i, 8) == groupIndex) setState(i, states);
		}
	}
	
	public final static void setState(int si, int states) {
		int p = 0;
		setFrameValue(si, 14, states);
		// The parent collects the OR of its children's states, so the images they share stay
		// requested.
		if ((p = getFrameValue(si, 0)) != si && p >= 0) {
			setFrameValue(p, 14, getFrameValue(p, 14) | states);
		}
	}
	
	public final static void loadImages(int progressTo) {
		int i = 0, k = 0, p = 0, w = 0, h = 0, start = ActionThread.progress, states = 0, ref = (-1), len = 0;
		Image img = null;
		DataInputStream imgInp = null;
		byte[] frameBytes;
		
		try {
			imgInp = new DataInputStream(frameImages.getClass().getResourceAsStream("/i"));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		for (i = 0; i < frameImages.length; i++) {
			// Only frames that request states, still lack images and have a parent are loaded.
			if ((states = getFrameValue(i, 14)) >= 1 && !hasImages(i, states) && (p = getFrameValue(i, 0)) != -1) {
				try {
					img = null;
					if (i != p) {
						// frame shares the images of its parent
						for (k = 0; k < frameImages[p].length; k++) {
							// Copies whatever the parent's slots hold at that moment, along with
							// its cell size.
							frameImages[i][k] = frameImages[p][k];
							
							if (frameImages[p][k] != null) {
								w = getFrameValue(p, 4);
								h = getFrameValue(p, 5);
								
								setFrameValue(i, 4, w);
								setFrameValue(i, 5, h);
							}
						}
						continue;
					} else {
						// skip forward to this frame's image record
						while (ref < p) {
							ref = imgInp.readShort();
							len = imgInp.readInt();
							if (ref < p) {
								imgInp.skipBytes(len);
							}
						}
						if (ref == p) {
							frameBytes = new byte[len];
							imgInp.readFully(frameBytes, 0, len);
							
							// For frame 4, when the player's maxLevel is between 12 and 14, the
							// PNG bytes are recoloured with palette 0 before decoding.
							if (p == 4 && (GameLogic.oPlayer.maxLevel >= 12 && GameLogic.oPlayer.maxLevel <= 14)) frameBytes = recolorPng(frameBytes, 0);
							
							System.gc();
							if ((states & 0x1) > 0) {
								frameImages[i][0] = img = Image.createImage(frameBytes, 0, len);
								img.getWidth();
								img.getHeight();
								frameImages[i][0] = img;
								System.gc();
							}
						}
						if (img != null) {
							// The cell size is the image size divided by the cell counts: a 64x32
							// image with 4 columns and 2 rows gives 16x16 cells.
							setFrameValue(i, 4, img.getWidth() / getFrameValue(i, 1));
							setFrameValue(i, 5, img.getHeight() / getFrameValue(i, 2));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Scales progress linearly from its starting value to progressTo: with a start of 20,
			// a target of 60 and frame 50 of 100, it sets 40.
			ActionThread.setProgress(start + ((progressTo - start) * i) / frameImages.length);
		}
		
		try {
			imgInp.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}
	
	public final static void drawFrame(Graphics gr, int x, int y, int si) {
		drawFrame(gr, x, y, si, 0, 0);
	}
	
	public final static void drawFrame(Graphics gr, int x, int y, int si, int cr) {
		drawFrame(gr, x, y, si, 0, cr);
	}
	
	public final static void drawFrame(Graphics gr, int x, int y, int si, int states, int cr) {
		if (si == -1) return;
		int p = getFrameValue(si, 0);
		if (p == -1) return;
		// A missing state slot falls back to slot 0, and all size and anchor data comes from the
		// parent record.
		Image img = frameImages[p][states];
		if (img == null && states > 0) img = frameImages[p][0];
		if (img == null || cr == (-1)) return;
		
		int j = p * 16;
		int ca = frameData[j + 3];
		// cr packs the column in its low nibble, the row in its high nibble and the drawRegion
		// transform in its second byte; cr -1 draws nothing.
		int col = SpriteStore.lowNibble(cr);
		int row = SpriteStore.highNibble(cr);
		int transform = SpriteStore.getHighByte(cr);
		int sx = 0, sy = 0;
		
		// anchor flags shift the draw position
		if (ca != 0) {
			// Bit 1 moves the frame left by half its width, else bit 8 by the full width; with a
			// width of 24 and bit 1 set, x drops by 12. The height flags 2 and 0x20 work the same
			// way.
			if ((ca & 1) != 0) {
				x -= (frameData[j + 4] >> 1);
			} else if ((ca & 8) != 0) {
				x -= frameData[j + 4];
			}
			if ((ca & 2) != 0) {
				y -= (frameData[j + 5] >> 1);
			} else if ((ca & 0x20) != 0) {
				y -= frameData[j + 5];
			}
		}
		
		sx = frameData[j + 4] * col;
		sy = frameData[j + 5] * row;
		
		gr.drawRegion(img, sx, sy, frameData[j + 4], frameData[j + 5], transform, x + frameData[j + 6], y + frameData[j + 7], Graphics.TOP | Graphics.LEFT);
	}
	
	// Replaces colours in the PNG's PLTE chunk and rewrites the chunk CRC.
	public final static byte[] recolorPng(byte[] inp, int paletteIndex) {
		int i = 0, j = 0, len = 0, idx = 0, chunkStart = (-1), chunkEnd = 0, rgb = (-1), c = (-1);
		long crc = 0;
		int[] palette = null, crcTable = null;
		byte[] out = null;
		out = new byte[len = inp.length];
		System.arraycopy(inp, 0, out, 0, len);
		
		// Palette entry 0 is the mode: 0 leaves the colours alone, 1 holds pairs of colours to
		// find and their replacements, and 2 gives one replacement for each palette entry in
		// order.
		palette = palettes[paletteIndex];
		
		for (i = 0; i + 3 < len; i++) {
			if (inp[i + 0] == 'P' && inp[i + 1] == 'L' &&	 inp[i + 2] == 'T' && inp[i + 3] == 'E') {
				chunkStart = i;
				idx = 0;
				break;
			}
		}
		if (chunkStart != (-1)) {
			// chunk length precedes the type; chunkEnd is the last data byte
			chunkEnd = i + 3 + (((inp[i - 4] & 0xFF) << 24) | ((inp[i - 3] & 0xFF) << 16) | ((inp[i - 2] & 0xFF) << 8) | ((inp[i - 1] & 0xFF) << 0));
			
			for (i += 3; i < chunkEnd;) {
				c = (-1);
				// Each step reads one three-byte RGB entry, and i ends on its blue byte, which is
				// why the writes below use i - 2 to i.
				rgb = ((inp[++i] & 0xFF) << 16) | ((inp[++i] & 0xFF) << 8) | ((inp[++i] & 0xFF) << 0);
				
				switch (palette[0]) {
					case 0:
						break;
					case 1:
						for (j = 1; j < palette.length; j += 2) {
							if (rgb == palette[j]) {
								c = palette[j + 1];
								break;
							}
						}
						break;
					case 2:
						c = palette[idx + 1];
						break;
				}
				
				if (c != -1) {
					out[i - 2] = (byte)((c >> 16) & 0xFF);
					out[i - 1] = (byte)((c >> 8) & 0xFF);
					out[i - 0] = (byte)((c >> 0) & 0xFF);
				}
				idx++;
			}
			
			crcTable = new int[256];
			// Builds the reflected CRC-32 table that PNG uses.
			for (i = 0; i < 256; i++) {
				crc = i;
				for (j = 0; j < 8; j++) {
					if ((crc & 1) == 1) {
						crc = 0xEDB88320L ^ (crc >> 1);
					} else {
						crc = crc >> 1;
					}
				}
				crcTable[i] = (int) crc;
			}
			
			c = (-1);
			// PNG computes the CRC over the chunk type and data, from chunkStart to chunkEnd,
			// starting from all ones and inverted at the end.
			for (i = chunkStart; i <= chunkEnd; i++) {
				c = crcTable[(c ^ out[i]) & 0xFF] ^ (c >>> 8);
			}
			
			c = (int)(c ^ 0xFFFFFFFFL);
			// Overwrites the four CRC bytes that follow the data, in big-endian order.
			out[chunkEnd + 1] = (byte)((c >> 24) & 0xFF);
			out[chunkEnd + 2] = (byte)((c >> 16) & 0xFF);
			out[chunkEnd + 3] = (byte)((c >> 8) & 0xFF);
			out[chunkEnd + 4] = (byte)((c >> 0) & 0xFF);
		}
		
		return out;
	}
}
