/*
 * Gives menu children a shared layout (owner, bounds, inner bounds) and do-nothing handlers that
 * subclasses override.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A child widget to be added to a Menu, such as a Slider.
 */
public class Widget {
    public int flags;

    public Menu owner;
    public Rect bounds, innerBounds;

    public void paint(final Graphics g) { }
    public boolean onKeyPress() { return false; }
    public boolean onPointer(final int x, final int y, final boolean released) { return false; }
    public void onScroll(final int dy) { }
    public void onStateChanged(final int state) { }

    public void onDeselect() { }
    public void onSelect() { }

    public void onActivate() { }

    public int getSoftKeyLabel() { return -1; }
    /**
     * Requires bounds to be set first.
     */
    public final int getHeight() { return bounds.height; }
    public final int getScreenWidth() { return SpriteStore.screenWidth; }

    public final void addFlags(final int mask) {
        flags |= mask;
    }
    /**
     * True only when every bit of mask is set, so a mask of 0 always returns true.
     */
    public final boolean hasFlags(final int mask) {
        return (flags & mask) == mask;
    }
}
