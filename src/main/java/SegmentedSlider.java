/*
 * Shows a row of sprite frames as segments, each tied to a screen id, and lets key or pointer
 * input step the selection one segment left or right. Each change of selection pops the top
 * screen, pushes the screen id paired with the new segment, and calls markBusy. The constructor
 * sets the height from the tallest frame, and paint uses that height and the same pair layout to
 * draw the segments.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Slider widget that displays a set of sprite frames and allows the user to scroll between them.
 */
public final class SegmentedSlider extends Widget {
    private int selectedIndex;
    private int[] values;

    public SegmentedSlider(final Menu owner, final Rect bounds, final int[] data) {
        this.owner = owner;
        this.bounds = bounds;
        // The initial selection comes from data[1]; all entries from data[2] onward are copied
        // into values.
        selectedIndex = data[1];
        this.values = new int[data.length - 2];

        // Values are stored in pairs; the second of each pair is a frame whose height sizes the widget
        int r = 0, maxFrameHeight = 0, frameHeight;
        // values[r] with odd r is a frame id and the even entry before it is a screen id; odd i in
        // data lines up with odd r because r is always i - 2.
        for (int i = 2; i < data.length; ++i, ++r) {
            this.values[r] = data[i];
            if ((i & 1) == 1 && (frameHeight = SpriteStore.getFrameHeight(this.values[r])) > maxFrameHeight)
                maxFrameHeight = frameHeight;
        }

        // The widget is 3 pixels of padding above and below the tallest frame, which innerBounds
        // then insets again on every side.
        this.bounds.height = maxFrameHeight + 6;

        innerBounds = new Rect();
        innerBounds.x = this.bounds.x + 3;
        innerBounds.y = this.bounds.y + 3;
        innerBounds.width = this.bounds.width - 6;
        innerBounds.height = this.bounds.height - 6;

        addFlags(1);
    }

    @Override
    public final void paint(final Graphics g) {
        final int yy = bounds.y + owner.scrollDisplay;

        owner.setClip(g);
        GameLogic.paintBorderedBox(g, bounds.x, yy, bounds.width, bounds.height + 8, 3);

        // cnt is the number of pairs. For example, a width of 120 with 6 values gives 3 segments
        // 40 wide, whose frames are centred at x + 20, x + 60 and x + 100.
        final int cnt = values.length >> 1;
        final int w = bounds.width / cnt;
        int xx = bounds.x + (w >> 1);
        final int mid = yy + (bounds.height >> 1);

        int cx, cy, cw, j = 0;
        for (int i = 0; i < cnt; ++i, xx += w, j+= 2) {
            if (i == selectedIndex) {
                g.setClip(cx = bounds.x + (i * w), cy = yy, cw = w, bounds.height);
                g.setColor(0);
                g.fillRect(cx, cy, cw, bounds.height);

                // Draw a border around the selected segment, extending it less at the extremes
                if (i == cnt - 1)   { cx -= 8; cw += 8; }
                else if (i == 0)    { cw += 8; }
                else                { cx -= 8; cw += 16; }
                GameLogic.paintBorderedBox(g, cx, cy, cw, bounds.height + 8, 2);

                owner.setClip(g);
                // The selected frame uses variant 1 while this widget is the menu's selection and
                // 2 otherwise; other segments use 0.
                SpriteStore.drawFrame(g, xx, mid, values[j + 1], owner.getSelected() == this ? 1 : 2);
            } else {
                SpriteStore.drawFrame(g, xx, mid, values[j + 1], 0);
            }
        }
    }

    @Override
    public final boolean onKeyPress() {
        boolean handled = false;
        // Action 27 steps left and 28 steps right; either key counts as handled even at the end of
        // the row, where nothing changes.
        if (InputController.isActionActive(27)) {
            handled = true;
            if (selectedIndex > 0) {
                --selectedIndex;
                ScreenStack.popScreen();
                ScreenStack.pushScreen(values[selectedIndex << 1]);
                ScreenStack.markBusy();
            }
        }
        if (InputController.isActionActive(28)) {
            handled = true;
            if (selectedIndex < (values.length >> 1) - 1) {
                ++selectedIndex;
                ScreenStack.popScreen();
                ScreenStack.pushScreen(values[selectedIndex << 1]);
                ScreenStack.markBusy();
            }
        }

        return handled;
    }

    @Override
    public final boolean onPointer(final int x, final int y, final boolean released) {
        // Only a tap inside the first inner segment steps left; a tap anywhere else steps right,
        // and the event is always reported as handled.
        final int w = innerBounds.width / (values.length >> 1);
        if (x < innerBounds.x + w) {
            if (selectedIndex != 0) {
                --selectedIndex;
                ScreenStack.popScreen();
                ScreenStack.pushScreen(values[selectedIndex << 1]);
                ScreenStack.markBusy();
            }
        } else if (selectedIndex < (values.length >> 1) - 1) {
            ++selectedIndex;
            ScreenStack.popScreen();
            ScreenStack.pushScreen(values[selectedIndex << 1]);
            ScreenStack.markBusy();
        }

        return true;
    }
}
