/**
 * A rectangle stored as its top-left corner and size; getRight and getBottom add the size, so x 10
 * with width 5 gives 15.
 */
public class Rect {
    public int x;

    public int y;

    public int width;

    public int height;

    public Rect() {
    }

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final int getRight() {
        return this.x + this.width;
    }

    public final int getBottom() {
        return this.y + this.height;
    }
}
