/*
 * Lays out and draws a scrolling panel of text lines and vertical gaps, keeping its geometry in
 * one layout int array and each item's style in a Vector parallel to the items. addItem either
 * wraps a string to the panel width as several lines or, in single-line mode, keeps it whole, and
 * it grows the recorded content width and height. paint then advances the scroll offsets and draws
 * the visible items inside a temporary clip, adding scroll arrows in the vertical layout.
 * presetStyle and newStyle build the style arrays that addItem expects, and reflow rebuilds the
 * same content into a panel of another size. addItem, paint and the two scroll setters lock the
 * slots array while they use the layout and both vectors.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPanel {
    // [0] layout, [1] items, [2] per-item styles
    private Object[] slots;
    /**
     * Each preset call allocates a fresh array and also stores it in its field, so the field holds
     * the last array built for that preset while arrays returned earlier stay separate.
     */
    private static int[] styleTitle;
    private static int[] styleBody;
    private static int[] styleLink;
    private static int[] styleCaption;
    private static int[] styleWrapped;
    /**
     * Remaining paint calls before horizontal scrolling starts; pauseY does the same for vertical
     * scrolling.
     */
    private int pauseX;
    private int pauseY;

    /**
     * Style ints: [0] alignment bits, [1] and [2] the width and line height that addItem fills in,
     * [3] font index, [4] the effect for drawText, [5] and [6] its two colors. An unknown preset
     * gives null, and presets 3 and 4 both store into styleCaption.
     */
    public static final int[] presetStyle(final int preset) {
        switch (preset) {
            case 0: {
                (TextPanel.styleTitle = new int[7])[0] = 1;
                TextPanel.styleTitle[4] = 0;
                TextPanel.styleTitle[3] = 3;
                TextPanel.styleTitle[5] = SpriteStore.getLookup(7);
                TextPanel.styleTitle[6] = SpriteStore.getLookup(28);
                return TextPanel.styleTitle;
            }
            case 1: {
                (TextPanel.styleBody = new int[7])[0] = 1;
                TextPanel.styleBody[4] = 1;
                TextPanel.styleBody[3] = 1;
                TextPanel.styleBody[5] = SpriteStore.getLookup(24);
                TextPanel.styleBody[6] = SpriteStore.getLookup(28);
                return TextPanel.styleBody;
            }
            case 2: {
                (TextPanel.styleLink = new int[7])[0] = 20;
                TextPanel.styleLink[4] = 0;
                TextPanel.styleLink[3] = 3;
                TextPanel.styleLink[5] = SpriteStore.getLookup(23);
                TextPanel.styleLink[6] = SpriteStore.getLookup(23);
                return TextPanel.styleLink;
            }
            case 3: {
                (TextPanel.styleCaption = new int[7])[0] = 1;
                TextPanel.styleCaption[4] = 1;
                TextPanel.styleCaption[3] = 1;
                TextPanel.styleCaption[5] = SpriteStore.getLookup(15);
                TextPanel.styleCaption[6] = SpriteStore.getLookup(28);
                return TextPanel.styleCaption;
            }
            case 4: {
                (TextPanel.styleCaption = new int[7])[0] = 1;
                TextPanel.styleCaption[4] = 0;
                TextPanel.styleCaption[3] = 1;
                TextPanel.styleCaption[5] = SpriteStore.getLookup(25);
                TextPanel.styleCaption[6] = SpriteStore.getLookup(28);
                return TextPanel.styleCaption;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Ten-int style: the seven preset ints plus [7] the icon sprite (-1 for none), [8] the icon's
     * vertical offset that addItem computes, and [9] the icon frame to draw.
     */
    public static final int[] newStyle(final int icon, final int iconFrame) {
        (TextPanel.styleWrapped = new int[10])[0] = 20;
        TextPanel.styleWrapped[4] = 0;
        TextPanel.styleWrapped[3] = 3;
        TextPanel.styleWrapped[5] = SpriteStore.getLookup(7);
        TextPanel.styleWrapped[6] = SpriteStore.getLookup(28);
        TextPanel.styleWrapped[7] = icon;
        TextPanel.styleWrapped[9] = iconFrame;
        TextPanel.styleWrapped[8] = 0;
        return TextPanel.styleWrapped;
    }

    /**
     * Layout ints: [0] flags, [1] arrow sprite, [2] width, [3] visible height, [4] and [5] scroll
     * x and y, [6] and [7] their per-paint steps, [8] and [9] the content width and height, which
     * start at 0.
     */
    public TextPanel(final int width, final int height, final int flags, final int arrowSprite) {
        final int[] layout = new int[10];
        layout[0] = flags;
        layout[2] = width;
        layout[3] = height;
        layout[1] = arrowSprite;
        this.slots = new Object[3];
        final Vector items = new Vector<Object>();
        final Vector styles = new Vector<Object>();
        this.slots[0] = layout;
        this.slots[1] = items;
        this.slots[2] = styles;
        this.setPauseDelays(0, 0);
    }

    /**
     * Writes into the passed style array: [1] and [2], and [8] for icon styles, so a style shared
     * by several fragments ends up holding the last fragment's values. Fragments that are neither
     * String nor Integer are ignored.
     */
    public final void addItem(final Object fragment, int[] style) {
        synchronized (this.slots) {
            final int[] layout = (int[])this.slots[0];
            final Vector items = (Vector)this.slots[1];
            final Vector styles = (Vector)this.slots[2];
            if (fragment instanceof String) {
                final int fontHeight = LocalizedText.getFontHeight(style[3]);
                if ((layout[0] & 0x1) == 0x1) {
                    // Vertical bars are dropped from the stored text but still counted in the measured width
                    String stripped = null;
                    if (((String) fragment).indexOf('|') > -1) {
                        final StringBuffer sb = new StringBuffer();
                        final char[] chars = ((String) fragment).toCharArray();
                        for (int i = 0; i < chars.length; ++i) {
                            if (chars[i] != '|') {
                                sb.append(chars[i]);
                            }
                        }
                        stripped = sb.toString();
                    }
                    items.addElement((stripped != null) ? stripped : fragment);
                    styles.addElement(style);
                    final int stringWidth = LocalizedText.getStringWidth((String)fragment, LocalizedText.fonts[style[3]]);
                    style[1] = stringWidth;
                    style[2] = fontHeight;
                    // Flag bits 0x1 and 0x4 together place items side by side, adding widths and
                    // keeping the tallest height; items 30 and 50 wide and 12 high give 80 by 12,
                    // while stacking them gives 50 by 24.
                    if ((layout[0] & 0x5) == 0x5) {
                        layout[8] += stringWidth;
                        layout[9] = Math.max(layout[9], fontHeight);
                    }
                    else {
                        layout[8] = Math.max(layout[8], stringWidth);
                        layout[9] += fontHeight;
                    }
                }
                else {
                    // Half the arrow sprite's width is kept free at the right, so wrapped lines
                    // leave room for the scroll arrows.
                    final int arrowHalf = SpriteStore.getFrameWidth(layout[1]) >> 1;
                    int[] lineWidths = null;
                    // With a 20-pixel icon and a 12-pixel font, 20 / 12 + 1 = 2 lines get the
                    // reduced width, which also leaves a 5-pixel gap after the icon.
                    if (style.length == 10 && style[7] != -1) {
                        // lines beside the icon are narrowed by the icon width
                        lineWidths = new int[SpriteStore.getFrameHeight(style[7]) / LocalizedText.getFontHeight(style[3]) + 1];
                        for (int i = 0; i < lineWidths.length; ++i) {
                            lineWidths[i] = layout[2] - arrowHalf - SpriteStore.getFrameWidth(style[7]) - 5;
                        }
                    }
                    final Vector lines = LocalizedText.wrapText((String)fragment, LocalizedText.fonts[style[3]], layout[2] - arrowHalf, lineWidths);
                    if (style.length == 10 && style[7] != -1) {
                        // style[8] centers the icon over the lines it spans: (2 * 12 - 20) >> 1 =
                        // 2 in that example, and for a single line (12 - 20) >> 1 = -4, which
                        // raises the icon above the line's top.
                        if (lines.size() > 1) {
                            style[8] = (SpriteStore.getFrameHeight(style[7]) / LocalizedText.getFontHeight(style[3]) + 1) * LocalizedText.getFontHeight(style[3]) - SpriteStore.getFrameHeight(style[7]) >> 1;
                        }
                        else {
                            style[8] = LocalizedText.getFontHeight(style[3]) - SpriteStore.getFrameHeight(style[7]) >> 1;
                        }
                    }
                    // Wrapped lines record the full panel width, not their measured width, so
                    // wrapping by itself sets the content width to the panel width.
                    final int lineWidth = layout[2];
                    style[1] = lineWidth;
                    style[2] = fontHeight;
                    for (int i = 0; i < lines.size(); ++i) {
                        items.addElement(lines.elementAt(i));
                        styles.addElement(style);
                        layout[9] += fontHeight;
                        // The caller's array, which holds the icon, goes with the first line;
                        // every later line shares one copy whose [7] is -1, so this check then
                        // stops copying.
                        if (style.length == 10 && style[7] != -1) {
                            // only the first line carries the icon
                            final int[] copy = new int[style.length];
                            System.arraycopy(style, 0, copy, 0, style.length);
                            copy[7] = -1;
                            style = copy;
                        }
                    }
                    layout[8] = Math.max(layout[8], lineWidth);
                }
            }
            else if (fragment instanceof Integer) {
                // An Integer is a vertical gap: its style has width 0 and height equal to the gap,
                // so it adds only to the content height.
                final int spacing = (Integer)fragment;
                items.addElement(fragment);
                styles.addElement(new int[] { 0, 0, spacing });
                layout[9] += spacing;
            }
        }
    }

    public final void paint(final Graphics graphics, int x, int y, final int anchor) {
        synchronized (this.slots) {
            final int[] layout;
            // Nothing is drawn until content has been measured in both directions.
            if ((layout = (int[])this.slots[0])[8] == 0 || layout[9] == 0) {
                return;
            }
            final Vector items = (Vector)this.slots[1];
            final Vector styles = (Vector)this.slots[2];
            // anchor uses the Graphics bits: HCENTER (1) or RIGHT (8) shifts x by half or all of
            // the width, and VCENTER (2) or BOTTOM (32) shifts y by half or all of the visible
            // height.
            if (anchor != 0) {
                if ((anchor & 0x1) == 0x1) {
                    x -= layout[2] / 2;
                }
                else if ((anchor & 0x8) == 0x8) {
                    x -= layout[2];
                }
                if ((anchor & 0x2) == 0x2) {
                    y -= layout[3] / 2;
                }
                else if ((anchor & 0x20) == 0x20) {
                    y -= layout[3];
                }
            }
            // Scrolling moves once per paint call while the game is not paused, after pauseX or
            // pauseY calls have gone by; content both wider and taller than the panel scrolls only
            // horizontally.
            if (!GameMidlet.paused) {
                if (layout[8] > layout[2]) {
                    if (this.pauseX > 0) {
                        --this.pauseX;
                    }
                    else {
                        layout[4] += layout[6];
                    }
                }
                else if (layout[9] > layout[3]) {
                    if (this.pauseY > 0) {
                        --this.pauseY;
                    }
                    else {
                        layout[5] += layout[7];
                    }
                }
                // Flag 0x2 wraps both offsets into the content size, so with content width 100 an
                // offset of 105 becomes 5 and -3 becomes 97.
                if ((layout[0] & 0x2) == 0x2) {
                    layout[4] %= layout[8];
                    layout[5] %= layout[9];
                    if (layout[4] < 0) {
                        layout[4] += layout[8];
                    }
                    if (layout[5] < 0) {
                        layout[5] += layout[9];
                    }
                }
                else if ((layout[0] & 0x1) == 0x1) {
                    if (layout[4] > layout[8]) {
                        layout[4] = -layout[8];
                    }
                }
                else {
                    layout[4] = MathUtil.clamp(layout[4], 0, layout[8] - layout[2]);
                    layout[5] = MathUtil.clamp(layout[5], 0, layout[9] - layout[3]);
                }
            }
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipHeight = graphics.getClipHeight();
            final int clipWidth = graphics.getClipWidth();
            // Only the left edge and the width are cut to the current clip; the visible height
            // stays the panel height.
            final int left = Math.max(clipX, x);
            int top = y;
            final int visibleWidth = Math.min(clipX - x + clipWidth, layout[2]);
            final int visibleHeight = layout[3];
            if (visibleWidth <= 0 || visibleHeight <= 0) {
                return;
            }
            // Flags 0x2 and 0x8 together center content shorter than the panel vertically; taller
            // content keeps its top at y.
            if ((layout[0] & 0xA) == 0xA) {
                final int centeredTop = top + (visibleHeight - layout[9]) / 2;
                if (centeredTop > y) {
                    top = centeredTop;
                }
            }
            // The clip is narrowed to the panel while items are drawn and restored before the
            // arrows, so the arrows are drawn with the caller's clip.
            graphics.setClip(Math.max(clipX, x), Math.max(clipY, y), Math.min(clipX - x + clipWidth, layout[2]), Math.min(clipY - y + clipHeight, layout[3]));
            // A zero horizontal step selects the vertical layout, where items stack and advance by
            // their height; any other step draws them in one row, advancing by their width.
            if (layout[6] == 0) {
                final int scrollY = layout[5];
                final int bottom = scrollY + layout[3];
                int offset = -scrollY;
                final int arrowHalf = SpriteStore.getFrameWidth(layout[1]) >> 1;
                final int arrowHeight = SpriteStore.getFrameHeight(layout[1]);
                int iconItem = -1;
                int iconLines = 0;
                int iconSprite = -1;
                for (int i = 0; i < items.size(); ++i) {
                    final Object item = items.elementAt(i);
                    final int[] style = (int[])styles.elementAt(i);
                    // An icon style starts a run of lines indented beside the icon; iconLines
                    // counts the text lines left in that run.
                    if (style.length == 10 && style[7] != -1) {
                        iconLines = SpriteStore.getFrameHeight(style[7]) / LocalizedText.getFontHeight(style[3]) + 1;
                        iconItem = i;
                        iconSprite = style[7];
                    }
                    // Items wholly above the view are skipped but still count down iconLines, so
                    // the indent stays on the lines next to the icon.
                    if (offset + style[2] < 0) {
                        offset += style[2];
                        if (iconLines > 0 && item instanceof String) {
                            --iconLines;
                        }
                    }
                    else {
                        final int lineY = offset + top;
                        if (item instanceof String) {
                            int textX;
                            int textAnchor;
                            switch (style[0] & 0xD) {
                                case 1: {
                                    // While either scroll arrow shows, centered text is centered
                                    // in the width minus half an arrow, and right-aligned text
                                    // ends that much earlier.
                                    if (layout[5] > 0 || layout[3] < layout[9] - layout[5]) {
                                        textX = left + (visibleWidth - arrowHalf) / 2;
                                    }
                                    else {
                                        textX = left + visibleWidth / 2;
                                    }
                                    textAnchor = 17;
                                    break;
                                }
                                case 8: {
                                    if (layout[5] > 0 || layout[3] < layout[9] - layout[5]) {
                                        textX = left + (visibleWidth - arrowHalf);
                                    }
                                    else {
                                        textX = left + visibleWidth;
                                    }
                                    textAnchor = 24;
                                    break;
                                }
                                default: {
                                    textX = left;
                                    textAnchor = 20;
                                    break;
                                }
                            }
                            if (iconLines > 0) {
                                // The icon is drawn only beside its own item, moved down by
                                // style[8], while every line of the run shifts right by the icon
                                // width plus 5.
                                if (i == iconItem) {
                                    SpriteStore.drawFrame(graphics, textX, lineY + style[8], style[7], style[9]);
                                }
                                textX += SpriteStore.getFrameWidth(iconSprite) + 5;
                                --iconLines;
                            }
                            drawText(graphics, textX, lineY, (String)item, style[3], textAnchor, style[4], style[5], style[6]);
                        }
                        offset += style[2];
                        // Drawing stops after the first item that ends below bottom.
                        if (offset <= bottom) {
                            continue;
                        }
                        break;
                    }
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                // Frame 1 sits one arrow height above frame 0; it shows when the view is scrolled
                // down, and frame 0 shows when content remains below.
                if (layout[5] > 0) {
                    SpriteStore.drawFrame(graphics, left + visibleWidth - arrowHalf, top + visibleHeight - (arrowHeight >> 1) - arrowHeight, layout[1], 1);
                }
                if (layout[3] < layout[9] - layout[5]) {
                    SpriteStore.drawFrame(graphics, left + visibleWidth - arrowHalf, top + visibleHeight - (arrowHeight >> 1), layout[1], 0);
                }
            }
            else {
                final int scrollX = layout[4];
                final int right = scrollX + layout[2];
                int offset = -scrollX;
                for (int i = 0; i < items.size(); ++i) {
                    final Object item = items.elementAt(i);
                    final int[] style = (int[])styles.elementAt(i);
                    if (offset + style[1] < 0) {
                        offset += style[1];
                    }
                    else {
                        int textAnchor = 0;
                        int textX = 0;
                        int lineY = top;
                        if (item instanceof String) {
                            switch (style[0] & 0xD) {
                                case 1: {
                                    textX = left + visibleWidth / 2;
                                    textAnchor = 17;
                                    break;
                                }
                                case 8: {
                                    textX = left + visibleWidth;
                                    textAnchor = 24;
                                    break;
                                }
                                default: {
                                    textX = left;
                                    textAnchor = 20;
                                    break;
                                }
                            }
                            // When the row is wider than the panel, every string is left-anchored
                            // at its scrolled offset, overriding its alignment.
                            if (layout[2] < layout[8]) {
                                textX = left + offset;
                                textAnchor = 20;
                            }
                            drawText(graphics, textX, lineY, (String)item, style[3], textAnchor, style[4], style[5], style[6]);
                        }
                        offset += style[1];
                        if (offset <= right) {
                            continue;
                        }
                        break;
                    }
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    /**
     * Amounts added to the scroll offsets on each unpaused paint; a non-zero stepX also switches
     * paint to the row layout.
     */
    public final void setScrollStep(final int stepX, final int stepY) {
        synchronized (this.slots) {
            final int[] layout = (int[])this.slots[0];
            layout[6] = stepX;
            layout[7] = stepY;
        }
    }

    public final void setScrollOffset(final int offsetX, final int offsetY) {
        synchronized (this.slots) {
            final int[] layout = (int[])this.slots[0];
            layout[4] = offsetX;
            layout[5] = offsetY;
        }
    }

    /**
     * Counts of paint calls to wait before scrolling begins; set without taking the slots lock.
     */
    public final void setPauseDelays(final int pauseX, final int pauseY) {
        this.pauseX = pauseX;
        this.pauseY = pauseY;
    }

    /**
     * Resolves the vertical and horizontal anchor bits itself, moving x and y to the text's
     * top-left corner, and always draws with TOP | LEFT (20); other vertical anchors such as TOP
     * leave y unchanged. A null string draws nothing.
     */
    public static final void drawText(final Graphics graphics, int x, int y, final String str, final int fontIndex, final int anchor, final int effect, final int color, final int altColor) {
        if (str == null) {
            return;
        }
        // Per-font leading and spacing shift the text before it is anchored.
        x += LocalizedText.getFontLeading(fontIndex);
        y += LocalizedText.getFontSpacing(fontIndex);
        switch (anchor & 0xF2) {
            case 2: {
                y -= LocalizedText.getFontHeight(fontIndex) >> 1;
                break;
            }
            case 32: {
                y -= LocalizedText.getFontHeight(fontIndex);
                break;
            }
        }
        final Font font = LocalizedText.fonts[fontIndex];
        graphics.setFont(font);
        switch (anchor & 0xD) {
            case 1: {
                x -= font.stringWidth(str) >> 1;
                break;
            }
            case 8: {
                x -= font.stringWidth(str);
                break;
            }
        }
        // Effect 1 draws the text in altColor one pixel down and right, then in color on top;
        // effect 2 swaps the two colors; any other effect draws once in color.
        switch (effect) {
            case 1: {
                graphics.setColor(altColor);
                graphics.drawString(str, x + 1, y + 1, 20);
                graphics.setColor(color);
                graphics.drawString(str, x, y, 20);
                break;
            }
            case 2: {
                graphics.setColor(color);
                graphics.drawString(str, x + 1, y + 1, 20);
                graphics.setColor(altColor);
                graphics.drawString(str, x, y, 20);
                break;
            }
            default: {
                graphics.setColor(color);
                graphics.drawString(str, x, y, 20);
                break;
            }
        }
    }

    /**
     * Shrinks the visible height to the content height and never grows it, so a short panel
     * reserves no empty rows; runs without the slots lock.
     */
    public final void clampVisibleHeight() {
        final int[] layout;
        if ((layout = (int[])this.slots[0])[3] > layout[9]) {
            layout[3] = layout[9];
        }
    }

    public final int getVisibleHeight() {
        return ((int[])this.slots[0])[3];
    }

    public final int getWidth() {
        return ((int[])this.slots[0])[2];
    }

    /**
     * Content height minus visible height; negative when the content is shorter than the panel.
     */
    public final int getHiddenHeight() {
        final int[] layout;
        return (layout = (int[])this.slots[0])[9] - layout[3];
    }

    /**
     * The style of the first item, or null when the panel has no items.
     */
    public final int[] getFirstStyle() {
        final Vector styles;
        if ((styles = (Vector)this.slots[2]) != null && styles.size() > 0) {
            return (int[])styles.elementAt(0);
        }
        return null;
    }

    /**
     * Builds a panel of the new size with the same flags and arrow sprite, joining each run of
     * string items, trimmed and each followed by a space, into one fragment that addItem wraps
     * again. Items "Hello", "world", 4, "End" give "Hello world ", the gap 4, then "End ". Each
     * run keeps its first line's style; the arrays are shared, so addItem also rewrites their size
     * entries in this panel.
     */
    public final TextPanel reflow(final int width, final int height) {
        final int[] layout = (int[])this.slots[0];
        final Vector items = (Vector)this.slots[1];
        final Vector styles = (Vector)this.slots[2];
        final TextPanel textPanel = new TextPanel(width, height, layout[0], layout[1]);
        int[] lastTextStyle = null;
        String text = "";
        for (int i = 0; i < items.size(); ++i) {
            final Object element = items.elementAt(i);
            final int[] style = (int[])styles.elementAt(i);
            if (element instanceof String) {
                if (text.length() == 0) {
                    lastTextStyle = style;
                }
                final String trim = ((String)element).trim();
                text = text + trim + " ";
                // A run that reaches the last item has no later gap to flush it, so it is added
                // here.
                if (i == items.size() - 1) {
                    textPanel.addItem(text, lastTextStyle);
                }
            }
            else {
                if (!(element instanceof Integer)) {
                    continue;
                }
                if (text.length() > 0 && lastTextStyle != null) {
                    textPanel.addItem(text, lastTextStyle);
                    text = "";
                }
                textPanel.addItem(element, style);
            }
        }
        return textPanel;
    }
}
