import javax.microedition.lcdui.Graphics;

public final class BackgroundScreen extends Widget
{
    private int value = 0;
    private int labelY = 0;
    
    public BackgroundScreen(Menu owner, int[] args)
    {
        this.value = args[1];
        this.bounds = new Rect(0, 0, 0, 0);
        
        if (this.value >= 0)
        {
            this.labelY = 34;
            this.bounds.height = labelY + SpriteStore.getFrameHeight(this.value);
        }
    }
    
    public final void paint(Graphics g)
    {
        g.setClip(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
        
        g.setColor(SpriteStore.getLookup(44));
        g.fillRect(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
        
        SpriteStore.drawFrame(g, SpriteStore.screenWidth, 0, 211);
        SpriteStore.drawFrame(g, 0, SpriteStore.screenHeight, 210);
        
        if (this.value >= 0)
        {
            SpriteStore.drawFrame(g, SpriteStore.screenWidth >> 1, this.labelY, this.value);
        }
    }
}
