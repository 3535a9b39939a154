/*
 * Paints a full-screen backdrop: it fills the screen with lookup colour 44, draws frames 211 and
 * 210 at the top-right and bottom-left corners, and, if one is set, draws a frame centred
 * horizontally 34 pixels down. That optional frame's height sets the widget's bounds.
 */
import javax.microedition.lcdui.Graphics;

public final class BackgroundScreen extends Widget
{
    private int frameId = 0;
    private int frameY = 0;
    
    public BackgroundScreen(Menu owner, int[] args)
    {
        this.frameId = args[1];
        // Bounds stay zero-size when args[1] is negative, so no height is reserved.
        this.bounds = new Rect(0, 0, 0, 0);
        
        if (this.frameId >= 0)
        {
            this.frameY = 34;
            this.bounds.height = frameY + SpriteStore.getFrameHeight(this.frameId);
        }
    }
    
    public final void paint(Graphics g)
    {
        g.setClip(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
        
        g.setColor(SpriteStore.getLookup(44));
        g.fillRect(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
        
        SpriteStore.drawFrame(g, SpriteStore.screenWidth, 0, 211);
        SpriteStore.drawFrame(g, 0, SpriteStore.screenHeight, 210);
        
        if (this.frameId >= 0)
        {
            SpriteStore.drawFrame(g, SpriteStore.screenWidth >> 1, this.frameY, this.frameId);
        }
    }
}
