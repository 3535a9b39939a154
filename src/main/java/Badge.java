/*
 * Draws one localized string inside a frame as a menu row. The constructor turns a negative width
 * into the screen width and a negative height into a font-based height, then sizes a scrolling
 * label to fit inside the frame. paint offsets everything by the owning menu's animated scroll
 * value.
 */
import javax.microedition.lcdui.Graphics;

public final class Badge extends Widget
{  
  public ScrollingLabel label;

  
  public Badge( Menu parent, Rect rect, int[] data )
  {
    owner = parent;
    bounds = rect;
    
    if( bounds.width < 0 )
    {
      bounds.width = getScreenWidth();
    }
    
    if( bounds.height < 0 )
    {
      bounds.height = preferredHeight();
    }
    
    // The label gets 18 pixels less width and 11 less height than the row, e.g. a 176-wide row
    // gives a 158-wide label.
    int w = bounds.width - ( 8 + 10 );
    int h = bounds.height - 11;
    
    
    label = new ScrollingLabel( LocalizedText.getString( data[ 1 ] ), w, h, 1 , 0x041c, 0x041c );
    
    innerBounds = new Rect();
    innerBounds.x = bounds.x + 0;
    innerBounds.y = bounds.y + 0;
    innerBounds.width = bounds.width - 0;
    innerBounds.height = bounds.height - 5;
  }
  
  public final int preferredHeight()
  {
    return LocalizedText.getFontHeight( 1 ) + 11;
  }
  
  
  
  public final void paint( Graphics g )
  {
    // Adding the menu's scrollDisplay moves the row with the list as it scrolls.
    int y = innerBounds.y + owner.scrollDisplay;
    owner.setClip( g );
    GameLogic.paintFrame( g, innerBounds, y, 2 );
    
    int x = innerBounds.x + 9;
    
    label.draw( g, x, y + 3, SpriteStore.getLookup( 25 ), SpriteStore.getLookup( 28 ), false );
  }
}
