/*
 * Draws a menu row that toggles one game option: an icon showing the option state and a scrolling
 * text label, both placed inside an inner area 12 pixels below the widget bounds. The constructor
 * replaces negative sizes with defaults and sizes the text to fit beside the icon. paint draws the
 * frame and picks colours by selection, and onActivate flips the option.
 */
import javax.microedition.lcdui.Graphics;

public final class Label extends Widget {
    private int optionIndex;
    private ScrollingLabel label;

    /**
     * data[1] is the text id and data[2] is the option index.
     */
    public Label(Menu menu, Rect bounds, int[] data) {
        this.optionIndex = data[2];
        this.owner = menu;
        this.bounds = bounds;

        if (this.bounds.width < 0) {
            this.bounds.width = getScreenWidth();
        }

        if (this.bounds.height < 0) {
            this.bounds.height = this.getDefaultHeight();
        }

        int iconSpace = SpriteStore.getFrameWidth(208) + 7;
        // The text gets the width minus icon room on both sides and 14 more; a 240 wide row with a
        // 20 wide icon leaves 240 - 54 - 14 = 172.
        int labelWidth = this.bounds.width - 2 * iconSpace - 14;
        int labelHeight = this.bounds.height - 18;
        this.label =
                new ScrollingLabel(
                        LocalizedText.getString(data[1]),
                        labelWidth,
                        labelHeight,
                        3,
                        1052,
                        1052);
        this.addFlags(1);
        this.innerBounds = new Rect();
        this.innerBounds.x = this.bounds.x + 0;
        this.innerBounds.y = this.bounds.y + 12;
        this.innerBounds.width = this.bounds.width - 0;
        this.innerBounds.height = this.bounds.height - 12;
    }

    public final int getDefaultHeight() {
        // Tall enough for the taller of the text and the icon, plus 3 above, 3 below and the 12
        // pixel top offset used by innerBounds.
        return Math.max(
                        LocalizedText.getFontHeight(3), SpriteStore.getFrameHeight(208))
                + 3
                + 3
                + 12
                + 0;
    }

    public final void paint(Graphics graphics) {
        // The owner's scroll offset moves the whole row; the icon is centred vertically, and the
        // text starts 3 below the inner top.
        int y = this.innerBounds.y + this.owner.scrollDisplay;
        this.owner.setClip(graphics);
        boolean optionOn = GameMidlet.isOptionOn(this.optionIndex);
        boolean selected = this.owner.getSelected() == this;
        GameLogic.paintFrame(graphics, this.innerBounds, y, selected ? 1 : 0);
        y += this.innerBounds.height >> 1;
        int x = this.innerBounds.x + 7;
        SpriteStore.drawFrame(graphics, x, y, 208, optionOn ? 1 : 0);

        x = x + SpriteStore.getFrameWidth(208) + 7;
        y = y - (this.innerBounds.height >> 1) + 3;
        if (selected) {
            this.label.draw(
                    graphics,
                    x,
                    y,
                    SpriteStore.getLookup(21),
                    SpriteStore.getLookup(22),
                    true);
        } else {
            this.label.draw(
                    graphics,
                    x,
                    y,
                    SpriteStore.getLookup(19),
                    SpriteStore.getLookup(20),
                    false);
        }
    }

    public final void onActivate() {
        // Inverts the stored option, and paint reads it back on the next frame to switch the icon
        // variant.
        boolean enabled = !GameMidlet.isOptionOn(this.optionIndex);
        GameMidlet.setOptionOn(this.optionIndex, enabled ? 1 : 0);
    }
}
