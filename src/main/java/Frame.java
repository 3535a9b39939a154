/*
 * Holds one part's values read by SpriteTemplate.load, plus the collision rectangles attached to
 * it in load order.
 */
import java.util.Vector;

public class Frame {
    public byte cellX;

    public byte cellY;

    public int hitPoints;

    public byte kind;

    public boolean drawnUnder;

    public byte animId;

    public byte animVariant;

    public Vector rects = new Vector();

    public final void addRect(Rect rect) {
        this.rects.addElement(rect);
    }
}
