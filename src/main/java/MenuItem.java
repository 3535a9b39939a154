/*
 * A menu row that shows a localized, scrolling label inside a frame and passes its action id to
 * ScreenStack.handleCommand when activated. The owning Menu supplies the scroll offset, the clip
 * and the current selection. paint checks the selection on every frame, and while the row is
 * selected its text colour pulses by stepping pulseLevel. onDeselect resets the pulse and the
 * label scroll.
 */
import javax.microedition.lcdui.Graphics;

public class MenuItem extends Widget {

    public int actionId;
    public int pulseLevel;
    public int pulseStep;
    public ScrollingLabel label;

    public MenuItem(Menu owner, Rect bounds, int[] data) {
        // data[2] is the action id sent to handleCommand and data[1] is the text id passed to
        // LocalizedText.
        actionId = data[2];
        this.owner = owner;
        this.bounds = bounds;
        // A negative width or height means the row takes the full screen width or the default
        // height.
        if (this.bounds.width < 0) {
            this.bounds.width = getScreenWidth();
        }
        if (this.bounds.height < 0) {
            this.bounds.height = getDefaultHeight();
        }
        // The label is 14 narrower, matching the 7-pixel text inset in paint, and 18 shorter than
        // the row.
        int labelWidth = this.bounds.width - 14;
        int labelHeight = this.bounds.height - 18;
        label = new ScrollingLabel(LocalizedText.getString(data[1]), labelWidth, labelHeight, 3, 1052, 1052);
        addFlags(1);
        innerBounds = new Rect();
        innerBounds.x = this.bounds.x + 0;
        // The frame starts 12 below the row's top, so it is 12 shorter than the row. With a font
        // height of 14 the default row is 32 high and the frame 20.
        innerBounds.y = this.bounds.y + 12;
        innerBounds.width = this.bounds.width - 0;
        innerBounds.height = this.bounds.height - 12;
        pulseLevel = 0;
        pulseStep = 4;
    }

    public final int getDefaultHeight() {
        // Font height plus 3 above and 3 below the text, plus the 12-pixel gap above the frame.
        return LocalizedText.getFontHeight(3) + 3 + 3 + 12 + 0;
    }

    public final void paint(Graphics graphics) {
        // The owner's scrollDisplay shifts the row vertically as the menu scrolls.
        int baseY = innerBounds.y + owner.scrollDisplay;
        owner.setClip(graphics);
        boolean selected = owner.getSelected() == this;
        GameLogic.paintFrame(graphics, innerBounds, baseY, selected ? 1 : 0);
        int textX = innerBounds.x + 7;
        int textY = baseY + 3;
        if (selected) {
            // The colour blends lookups 19 and 21 by pulseLevel (0 to 100), and then the pulse
            // advances one step on every paint of the selected row.
            int pulse = MathUtil.interpolate(SpriteStore.getLookup(19), SpriteStore.getLookup(21),
                    pulseLevel);
            updatePulse();
            label.draw(graphics, textX, textY, pulse, SpriteStore.getLookup(22), true);
        } else {
            label.draw(graphics, textX, textY, SpriteStore.getLookup(19), SpriteStore.getLookup(20), false);
        }
    }

    public void onActivate() {
        ScreenStack.handleCommand(actionId);
    }

    public final void onDeselect() {
        pulseLevel = 0;
        pulseStep = 4;
        label.resetScroll();
    }

    public final int getSoftKeyLabel() {
        return 0;
    }

    /**
     * Bounces pulseLevel between 0 and 100 in steps of 4, flipping direction at each end. From 100
     * it goes to 104, which is clamped to 100 with the step turned to -4, so each end value shows
     * for two frames.
     */
    public final void updatePulse() {
        pulseLevel += pulseStep;
        if (pulseLevel < 0) {
            pulseLevel = 0;
            pulseStep *= -1;
        } else if (pulseLevel > 100) {
            pulseLevel = 100;
            pulseStep *= -1;
        }
    }
}
