/*
 * Shows scrollable text inside a bordered box. The first dialog for a Menu builds the shared
 * TextPanel and scroll rectangle on the owner. Later dialogs only append a spacer and their text,
 * so several dialogs stack into one panel. paint recomputes the box height from the owner's bounds
 * on every call, and onKeyPress turns held scroll actions into an accelerating, decaying offset
 * stored on the owner.
 */
import javax.microedition.lcdui.Graphics;

public final class DialogScreen extends Widget
{
    public DialogScreen(Menu owner, Rect area, boolean first, int[] args)
    {
        String text = LocalizedText.getString(args[1]);
        
        setup(owner, area, first, text);
    }
    
    public DialogScreen(Menu owner, Rect area, boolean first, String text)
    {
        setup(owner, area, first, text);
    }
    
    private final void setup(Menu owner, Rect area, boolean first, String text)
    {
        // Later calls reuse the panel built here, so a call with first set must come before any
        // without it.
        if (first)
        {
            this.owner = owner;
            this.bounds = area;
            
            // A negative width or height means fill: the screen width, or the owner's area below
            // this dialog's top.
            if (this.bounds.width < 0) this.bounds.width = this.getScreenWidth();
            if (this.bounds.height < 0) this.bounds.height = this.getDefaultHeight();
            
            // Text is inset 15 pixels left and right and 11 top and bottom, the same offsets paint
            // uses; a 240x200 box gives a 210x178 text area.
            int textWidth = this.bounds.width - (15 << 1);
            int textHeight = this.bounds.height - (11 << 1);
            
            this.owner.textPanel = new TextPanel(textWidth, textHeight, 0, -1);
            
            this.innerBounds = new Rect();
            this.innerBounds.x = this.bounds.x + 0;
            this.innerBounds.y = this.bounds.y + 0;
            this.innerBounds.width = this.bounds.width - 0;
            this.innerBounds.height = this.bounds.height - 0;
            
            // The scroll area shrinks on every side by the width of the first border piece.
            int inset = SpriteStore.getFrameWidth(GameLogic.getBorderParts(1)[0]);
            
            this.owner.scrollArea = new Rect();
            this.owner.scrollArea.x = this.innerBounds.x + inset;
            this.owner.scrollArea.y = this.innerBounds.y + inset;
            this.owner.scrollArea.width = this.innerBounds.width - (inset << 1);
            this.owner.scrollArea.height = this.innerBounds.height - (inset << 1);
            
            this.owner.textScroll = 0;
            this.addFlags(1);
        }
        else
        {
            // An Integer item holding the font-3 line height separates each appended text from the
            // previous entry.
            owner.textPanel.addItem(new Integer(LocalizedText.getFontHeight(3)), null);
        }
        
        owner.textPanel.addItem(text, TextPanel.presetStyle(2));
    }


    public final int getDefaultHeight()
    {
        // Height runs from this dialog's top to the owner's bottom: with owner bounds[1] 20 and
        // bounds[3] 300 and a dialog y of 50, the result is 270.
        return this.owner.bounds[3] - (this.bounds.y - this.owner.bounds[1]);
    }


    public final void paint(Graphics g)
    {
        int currentY = this.innerBounds.y;
        
        int[] menuBounds = this.owner.bounds;
        
        int inset = SpriteStore.getFrameWidth(GameLogic.getBorderParts(1)[0]);
        int bottom = menuBounds[3];
        // Recomputed on every paint, so the box follows changes to the owner's bounds or this
        // dialog's y.
        int height = bottom - (currentY - menuBounds[1]);
        this.innerBounds.height = height;
        this.owner.scrollArea.height = this.innerBounds.height - (inset << 1);
        
        GameLogic.paintFrame(g, this.innerBounds, currentY, 1);
        
        GameLogic.paintFrame(g, this.owner.scrollArea, currentY + inset, 4);
        
        int x, y;
        x = this.innerBounds.x + 15;
        y = currentY + this.owner.scrollDisplay + 11;
        this.owner.textPanel.paint(g, x, y, 20);
        
        g.setClip(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
        
        // Frame 209 variant 1 shows once scrolled away from the top; variant 0, left of centre,
        // shows while hidden text remains below.
        if (this.owner.textScroll > 0)
        {
            SpriteStore.drawFrame(g, SpriteStore.screenWidth >> 1, SpriteStore.screenHeight - SpriteStore.getFrameHeight(209),
                                  209, 1);
        }
        if (this.owner.textScroll < this.owner.textPanel.getHiddenHeight())
        {
            SpriteStore.drawFrame(g, (SpriteStore.screenWidth >> 1) - SpriteStore.getFrameWidth(209),
                                  SpriteStore.screenHeight - SpriteStore.getFrameHeight(209), 209, 0);
        }
        
    }
    

    public final boolean onKeyPress()
    {
        boolean handled = false;
        if (InputController.isActionActive(14))
        {
            this.owner.scrollSpeed++;
            handled = true;
        }
        if (InputController.isActionActive(13))
        {
            this.owner.scrollSpeed--;
            handled = true;
        }
        
        // With no key held, speed moves one step toward zero per call, so scrolling coasts:
        // holding 14 for three calls gives speeds 1, 2, 3 and offsets 1, 3, 6, and releasing adds
        // 2 then 1, stopping at 9.
        if (!handled)
        {
            if (this.owner.scrollSpeed > 0)
            {
                this.owner.scrollSpeed--;
            }
            else if (this.owner.scrollSpeed < 0)
            {
                this.owner.scrollSpeed++;
            }
        }
        else
        {
            this.owner.scrollSpeed = MathUtil.clamp(this.owner.scrollSpeed, -10, 10);
        }


        if (this.owner.scrollSpeed != 0)
        {
            this.owner.textScroll += this.owner.scrollSpeed;
            // The offset stays between 0 and the panel's hidden height, so text never scrolls past
            // either end.
            this.owner.textScroll = MathUtil.clamp(this.owner.textScroll, 0, this.owner.textPanel.getHiddenHeight());
            this.owner.textPanel.setScrollOffset(0, this.owner.textScroll);
        }
        
        return handled;
    }
}
