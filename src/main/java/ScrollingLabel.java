/*
 * Holds a label's text as lines and paints them into a box of fixed width and height. The lines
 * are wrapped to the width when the multiline bit is set, and the height can be worked out from
 * them. Each draw call picks one of two flag sets by selection state and aligns every line. It
 * then shifts each line by a shared scroll offset, which advances on each call while kinetic
 * scrolling runs, so repeated draws animate a line too wide for the box. drawText clips to the box
 * and paints plain, shadowed or bordered text; resetScroll restarts the animation.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollingLabel {
    private static final int MULTILINE = 32;
    private static final int KINETIC_SCROLL = 16;
    /**
     * Flag set used by draw when the label is selected; altFlags is used otherwise.
     */
    private int flags;
    private int altFlags;
    private int width;
    public int height;
    /**
     * Pixels the text is shifted left; grows by 2 on each draw while scrolling and goes back to 0
     * when the loop wraps.
     */
    private int scrollOffset;
    /**
     * Stays 0 unless the kinetic bit is in either flag set, and while it is 0 draw never shifts or
     * advances the text.
     */
    private int scrollStep;
    private int fontIndex;
    private Vector lines;

    public ScrollingLabel(String text, int width, int height, int fontIndex, int flags, int altFlags) {
        this.width = width;
        this.height = height;
        this.flags = flags;
        this.altFlags = altFlags;
        this.fontIndex = fontIndex;
        this.scrollOffset = 0;
        if (this.hasFlag(KINETIC_SCROLL)) {
            this.scrollStep = -2;
        }
        if (text != null) {
            if (this.hasFlag(MULTILINE)) {
                this.lines = LocalizedText.wrapText(text, LocalizedText.fonts[fontIndex], width, null);
            } else {
                this.lines = new Vector(1);
                this.lines.addElement(text);
            }
            // A height of -1 means the height is worked out from the text, e.g. 3 lines with a 12
            // pixel font give 36.
            if (this.height == -1) {
                this.height = this.lines.size() * LocalizedText.getFontHeight(fontIndex);
            }
        }
    }

    public final void resetScroll() {
        this.scrollOffset = 0;
    }

    /**
     * Needs a label built with non-null text, since lines is read without a check.
     */
    public final void draw(Graphics g, int x, int y, int fontColor, int fontShadowColor, boolean selected) {
        int lineWidth;
        int fontHeight = LocalizedText.getFontHeight(this.fontIndex);
        Font font = LocalizedText.fonts[this.fontIndex];
        int x1 = x;
        int y1 = y;
        int w = this.width;
        int h = this.height;
        int textHeight = this.lines.size() * fontHeight;
        int auxFlags = selected ? this.flags : this.altFlags;
        // Bit 8 centres the block vertically, e.g. h 40 and textHeight 24 move it down by 8.
        if (this.hasMask(auxFlags, 8)) {
            y1 += (h - textHeight) / 2;
        }
        // Only the first line's width decides whether scrolling and the trailing copy are used.
        int textWidth = LocalizedText.getStringWidth((String)this.lines.elementAt(0), font);
        boolean hasAlignLeft = this.hasMask(auxFlags, 1);
        boolean hasAlignRight = this.hasMask(auxFlags, 2);
        boolean hasAlignCenter = this.hasMask(auxFlags, 4);
        boolean hasKinetic = this.hasMask(auxFlags, KINETIC_SCROLL);
        // without an alignment flag the position of the previous line is kept
        int x2 = 0;
        int step = this.scrollStep;
        boolean doLoop = false;
        // distance of the repeated copy drawn behind the text, -1 when there is none
        int dx = -1;
        if (hasKinetic) {
            // With textWidth 150 and w 100, scrollLength is 70; once the offset reaches 70, a
            // second copy is drawn 170 pixels to the right so the text appears to wrap around.
            int scrollLength = textWidth - w + 20;
            int offset = this.scrollOffset >= 0 ? this.scrollOffset : -this.scrollOffset;
            if (textWidth > w) {
                doLoop = true;
                if (offset >= scrollLength) {
                    dx = textWidth + 20;
                }
            }
        }
        g.setFont(font);
        y1 += LocalizedText.getFontSpacing(this.fontIndex);
        for (int i = 0; i < this.lines.size(); ++i) {
            lineWidth = LocalizedText.getStringWidth((String)this.lines.elementAt(i), font);
            if (hasAlignLeft) {
                x2 = x1 + 1;
            } else if (hasAlignRight) {
                x2 = x1 + (w - lineWidth);
            } else if (hasAlignCenter && (x2 = x1 + (w - lineWidth >> 1)) < x) {
                x2 = x;
            }
            if (step != 0) {
                x2 -= this.scrollOffset;
                // When the trailing copy has reached the left edge, the offset is reset so the
                // loop starts again at the first copy.
                if (lineWidth > w && x2 + dx <= x && dx != -1) {
                    this.scrollOffset = 0;
                }
            }
            this.drawText((String)this.lines.elementAt(i), x2 += LocalizedText.getFontLeading(this.fontIndex), y1 + i * fontHeight, x, y, fontColor, fontShadowColor, g, auxFlags);
            if (dx <= 0) continue;
            this.drawText((String)this.lines.elementAt(i), x2 + dx, y1 + i * fontHeight, x, y, fontColor, fontShadowColor, g, auxFlags);
        }
        if (doLoop && step != 0) {
            // step is -2, so this adds 2 pixels per frame, and only while the first line is wider
            // than the box.
            this.scrollOffset -= step;
        }
    }

    private final boolean hasFlag(int mask) {
        // Every bit of mask must be set in one of the two flag sets.
        if ((this.flags & mask) == mask || (this.altFlags & mask) == mask) {
            return true;
        }
        return false;
    }

    private final boolean hasMask(int flags, int mask) {
        if ((flags & mask) == mask) {
            return true;
        }
        return false;
    }

    private final void drawText(String msg, int x, int y, int clipX, int clipY, int fontColor, int fontShadowColor, Graphics g, int textflags) {
        int currentClipX = 0;
        int currentClipY = 0;
        int currentClipW = 0;
        int currentClipH = 0;
        int textcolor = fontColor;
        int textshadowcolor = fontShadowColor;
        int recover_x = clipX;
        int recover_y = clipY;
        int recover_w = this.width;
        int recover_h = this.height;
        boolean isBorder = this.hasMask(textflags, 128);
        boolean isShadow = this.hasMask(textflags, 512);
        boolean setclip = this.hasMask(textflags, 1024);
        boolean noclip = this.hasMask(textflags, 2048);
        // Bit 2048 turns clipping off. Bit 1024 narrows the current clip and puts it back
        // afterwards; otherwise the clip is replaced by the label box and left in place.
        if (!noclip) {
            if (setclip) {
                currentClipX = g.getClipX();
                currentClipY = g.getClipY();
                currentClipW = g.getClipWidth();
                currentClipH = g.getClipHeight();
                g.clipRect(recover_x, recover_y, recover_w, recover_h);
            } else {
                g.setClip(recover_x, recover_y, recover_w, recover_h);
            }
        }
        if (g.getClipHeight() > 0) {
            if (isShadow) {
                // The shadow is always black, whatever colour is passed in.
                textshadowcolor = 0;
            }
            if (isBorder) {
                g.setColor(textcolor);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so y is the top of the text.
                g.drawString(msg, x, y, 20);
            } else if (isShadow) {
                g.setColor(textshadowcolor);
                g.drawString(msg, x + 1, y + 1, 20);
                g.setColor(textcolor);
                g.drawString(msg, x, y, 20);
            } else {
                g.setColor(textcolor);
                g.drawString(msg, x, y, 20);
            }
        }
        if (setclip && !noclip) {
            g.setClip(currentClipX, currentClipY, currentClipW, currentClipH);
        }
    }
}
