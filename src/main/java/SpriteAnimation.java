/*
 * Loads a shared table of frame animations from a data stream and plays one of them per instance,
 * stepping through cells on a tick countdown and drawing the current cell through SpriteStore.
 * load must run before create, reset, tick or render, because those index the static frameData and
 * frameCells arrays that it fills; once the table exists, a later load call skips its block
 * instead of reading it again. Each instance keeps only its animation id, cell position, countdown
 * and direction, so many instances share one loaded table. tick moves cellPos, and render and
 * renderScaled read the cell pair at cellPos.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SpriteAnimation {
    /**
     * Three ints per animation: [0] the signed step direction byte, [1] the animation's own index,
     * [2] the countdown value reloaded each time a new cell is shown.
     */
    private static int[] frameData;
    /**
     * Per animation, two ints per cell: the first packs the transform nibbles with the sprite
     * index (negative for an empty cell), the second packs the x and y draw offsets.
     */
    private static int[][] frameCells;
    /**
     * animId * 3, the start of this animation's triple in frameData.
     */
    private int baseIndex;
    private int animId;
    /**
     * Index of the current cell's first int in frameCells[animId]; it moves in steps of 2 and
     * stays between 0 and length - 2 while playing.
     */
    public int cellPos;
    /**
     * Countdown to the next cell; tick subtracts 75 per call.
     */
    private int ticks;
    /**
     * Sign picks the step: negative walks cells backwards, positive forwards, zero holds the
     * current cell.
     */
    private int direction;
    /**
     * Bit 1 makes the animation stop on its end cell instead of restarting; reset clears it.
     */
    private int flags;
    private int palette;

    public static final void load(final DataInputStream dataInputStream) throws IOException {
        // Byte length of the block, used only to skip it when the table is already loaded.
        final short blockSize = dataInputStream.readShort();
        if (SpriteAnimation.frameData == null) {
            final short count = dataInputStream.readShort();
            SpriteAnimation.frameData = new int[count * 3];
            SpriteAnimation.frameCells = new int[count][];
            // One animation per pass; i steps by 3, so entry is the animation index.
            for (int i = 0; i < SpriteAnimation.frameData.length; i += 3) {
                final int entry = i / 3;
                SpriteAnimation.frameData[i + 0] = dataInputStream.readByte();
                SpriteAnimation.frameData[i + 1] = entry;
                SpriteAnimation.frameData[i + 2] = dataInputStream.readShort();
                final byte cellCount = dataInputStream.readByte();
                SpriteAnimation.frameCells[entry] = new int[cellCount * 2];
                final byte options = dataInputStream.readByte();
                // Bit 0 of options means each cell reads its own sprite; otherwise one sprite read
                // here serves every cell. Bit 1 means each cell also has x and y offset bytes.
                final boolean perCellSprite = (options & 0x1) == 0x1;
                final boolean hasOffsets = (options & 0x2) == 0x2;
                short sharedSprite = -1;
                if (!perCellSprite) {
                    sharedSprite = dataInputStream.readShort();
                }
                for (int length = cellCount * 2, j = 0; j < length; j += 2) {
                    short sprite = sharedSprite;
                    if (perCellSprite) {
                        sprite = dataInputStream.readShort();
                    }
                    final byte low = dataInputStream.readByte();
                    final byte high = dataInputStream.readByte();
                    int offsetX = 0;
                    int offsetY = 0;
                    if (hasOffsets) {
                        // Offsets are scaled by 150 / 100 with truncation toward zero, so 10
                        // becomes 15 and -3 becomes -4.
                        offsetX = dataInputStream.readByte() * 150 / 100;
                        offsetY = dataInputStream.readByte() * 150 / 100;
                    }
                    // low and high are combined by SpriteStore.packNibbles and stored beside the
                    // sprite; render passes that value on as the transform.
                    SpriteAnimation.frameCells[entry][j] = MathUtil.pack(SpriteStore.packNibbles(low, high), sprite);
                    SpriteAnimation.frameCells[entry][j + 1] = MathUtil.pack(offsetX, offsetY);
                }
            }
        }
        else {
            dataInputStream.skip(blockSize);
        }
    }

    /**
     * For every non-empty cell of the animation, ORs 1 << bit into the sprite's value 14 and
     * writes the result as the state of the sprite and of the sprites after it, as many as its
     * value 11. A negative anim does nothing.
     */
    public static final void markFrame(final int anim, final int bit) {
        if (anim >= 0) {
            for (int i = 0; i < SpriteAnimation.frameCells[anim].length; i += 2) {
                final short sprite;
                if ((sprite = MathUtil.unpackSecond(SpriteAnimation.frameCells[anim][i])) >= 0) {
                    final int frameValue = SpriteStore.getFrameValue(sprite, 14);
                    final int state = frameValue | 1 << bit;
                    final int frameCount = SpriteStore.getFrameValue(sprite, 11);
                    for (int j = 0; j < frameCount; ++j) {
                        SpriteStore.setState(sprite + j, state);
                    }
                }
            }
        }
    }

    /**
     * Returns null for a negative id; otherwise a new instance positioned by reset.
     */
    public static final SpriteAnimation create(final int animId) {
        if (animId < 0) {
            return null;
        }
        final SpriteAnimation spriteAnimation;
        (spriteAnimation = new SpriteAnimation()).animId = animId;
        spriteAnimation.baseIndex = animId * 3;
        spriteAnimation.palette = 0;
        spriteAnimation.reset();
        return spriteAnimation;
    }

    private SpriteAnimation() {}

    public final void reset() {
        // A backwards animation starts on its last cell; a forwards or still one starts on its
        // first.
        if (SpriteAnimation.frameData[this.baseIndex + 0] < 0) {
            this.cellPos = SpriteAnimation.frameCells[this.animId].length - 2;
        }
        else {
            this.cellPos = 0;
        }
        this.ticks = SpriteAnimation.frameData[this.baseIndex + 2];
        this.direction = SpriteAnimation.frameData[this.baseIndex + 0];
        this.flags = 0;
    }

    public final boolean tick() {
        // With a stored countdown of 200, the counter goes 125, 50, -25, so the cell changes on
        // the third call; the counter is then reloaded to 200 and the overshoot is not carried
        // over.
        this.ticks -= 75;
        if (this.ticks <= 0) {
            this.ticks = SpriteAnimation.frameData[this.baseIndex + 2];
            if (this.direction < 0) {
                this.cellPos -= 2;
                if (this.cellPos < 0) {
                    // Running off either end: with flag bit 1 the position steps back onto the end
                    // cell, direction becomes 0 and the countdown is set to Integer.MAX_VALUE so
                    // the cell holds, and false is returned. Without the flag, reset restarts the
                    // animation and true reports the restart.
                    if (this.hasFlag(1)) {
                        this.cellPos += 2;
                        this.direction = 0;
                        this.ticks = Integer.MAX_VALUE;
                        return false;
                    }
                    this.reset();
                    return true;
                }
            }
            else if (this.direction > 0) {
                this.cellPos += 2;
                if (this.cellPos >= SpriteAnimation.frameCells[this.animId].length) {
                    if (this.hasFlag(1)) {
                        this.cellPos -= 2;
                        this.direction = 0;
                        this.ticks = Integer.MAX_VALUE;
                        return false;
                    }
                    this.reset();
                    return true;
                }
            }
        }
        return false;
    }

    public final void render(final Graphics graphics, final int x, final int y) {
        final short sprite;
        // A negative sprite marks an empty cell, which draws nothing; the second int of the pair
        // gives the offset added to x and y.
        if ((sprite = MathUtil.unpackSecond(SpriteAnimation.frameCells[this.animId][this.cellPos])) >= 0) {
            final short transform = MathUtil.unpackFirst(SpriteAnimation.frameCells[this.animId][this.cellPos]);
            final int drawX = x + MathUtil.unpackFirst(SpriteAnimation.frameCells[this.animId][this.cellPos + 1]);
            final int drawY = y + MathUtil.unpackSecond(SpriteAnimation.frameCells[this.animId][this.cellPos + 1]);
            SpriteStore.drawFrame(graphics, drawX, drawY, sprite, this.palette, transform);
        }
    }

    // a negative override keeps the nibble stored in the cell
    public final void renderScaled(final Graphics graphics, final int x, final int y, final int lowOverride, final int highOverride) {
        final short sprite;
        if ((sprite = MathUtil.unpackSecond(SpriteAnimation.frameCells[this.animId][this.cellPos])) >= 0) {
            final short transform = MathUtil.unpackFirst(SpriteAnimation.frameCells[this.animId][this.cellPos]);
            int lowNibble = SpriteStore.lowNibble(transform);
            int highNibble = SpriteStore.highNibble(transform);
            if (lowOverride >= 0) {
                lowNibble = lowOverride;
            }
            if (highOverride >= 0) {
                highNibble = highOverride;
            }
            final int packed = SpriteStore.packNibbles(lowNibble, highNibble);
            final int drawX = x + MathUtil.unpackFirst(SpriteAnimation.frameCells[this.animId][this.cellPos + 1]);
            final int drawY = y + MathUtil.unpackSecond(SpriteAnimation.frameCells[this.animId][this.cellPos + 1]);
            // A sprite with more than one frame by value 11 takes the high nibble as a frame step
            // added to the sprite index and gets only the low nibble as transform; for sprite 40
            // with high nibble 3 it draws sprite 43. Otherwise both nibbles are repacked and
            // passed together.
            if (SpriteStore.getFrameValue(sprite, 11) > 1) {
                SpriteStore.drawFrame(graphics, drawX, drawY, sprite + highNibble, this.palette, SpriteStore.packNibbles(lowNibble, 0));
            }
            else {
                SpriteStore.drawFrame(graphics, drawX, drawY, sprite, this.palette, packed);
            }
        }
    }

    public final int getFirstSprite() {
        // Sprite of the first cell, which is negative when that cell is empty.
        return MathUtil.unpackSecond(SpriteAnimation.frameCells[this.animId][0]);
    }

    /**
     * Moves to the cell the new direction starts from, but leaves the countdown and flags
     * unchanged.
     */
    public final void setDirection(final int direction) {
        this.direction = direction;
        if (this.direction < 0) {
            this.cellPos = SpriteAnimation.frameCells[this.animId].length - 2;
        }
        else {
            this.cellPos = 0;
        }
    }

    private final boolean hasFlag(final int mask) {
        // True only when every bit of mask is set.
        return (this.flags & mask) == mask;
    }
}
