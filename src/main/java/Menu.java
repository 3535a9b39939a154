/*
 * Builds a vertical list of widgets from rows of integer data and handles its selection,
 * scrolling, painting and input. build reads each row's first value as a type and stacks widgets
 * downward by height. It also records soft-key label and action pairs and selects the first widget
 * with flag 1. Keys and taps move selected among flag-1 widgets, while showSelected and scrollBy
 * set scrollOffset, which paint eases scrollDisplay toward. Soft-key actions go to
 * ScreenStack.handleCommand, and command 5 is the right default when there is history.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Menu
{  
  private Vector items;
  /**
   * Index into items of the current widget, or -1 when no widget has flag 1; only flag-1 widgets
   * become selected.
   */
  public int selected;
  public int kind;
  
  
  /**
   * Scroll value actually drawn; paint moves it toward scrollOffset and widgets add it to their y.
   */
  public int scrollDisplay;
  
  /**
   * Target scroll, zero or negative: 0 shows the top and more negative values move the content up.
   */
  private int scrollOffset;
  
  /**
   * Sum of widget heights; a background screen adds nothing to it.
   */
  private int contentHeight;
  
  /**
   * List area as x, y, width, height in pixels.
   */
  public int [] bounds;
  
  /**
   * Soft-key command ids and icon frames, where -1 means unset and the defaults apply.
   */
  private int leftAction;
  
  private int leftLabel;
  
  private int rightAction;
  
  private int rightLabel;
  
  
  public int textScroll;
  
  /**
   * Changed by scrollBy only while textPanel is set and kept within -10 to 10.
   */
  int scrollSpeed;
  public TextPanel textPanel;
  public Rect scrollArea;
 
  
  public static final Menu build( int[][] data, int kind )
  {
    Menu menu = new Menu();
    
    Vector items = new Vector();
    
    menu.selected = -1;
    menu.contentHeight = 0;
    menu.kind = kind;
    menu.bounds = new int[ 4 ];
    // Margins are 10 pixels, and the bottom leaves room for sprite 207, except for kinds 29 and
    // 30; e.g. a 240-high screen with a 20-high frame gives a height of 210.
    menu.bounds[ 0 ] = 10;
    menu.bounds[ 1 ] = 10;
    menu.bounds[ 2 ] = SpriteStore.screenWidth - menu.bounds[ 0 ] - 10;
    menu.bounds[ 3 ] = SpriteStore.screenHeight - ( SpriteStore.getFrameHeight( 207 ) + 10 );
    
    
    if ( menu.kind == 29 || menu.kind == 30 )
    {
      menu.bounds[ 3 ] = SpriteStore.screenHeight - 10;
    }
    
    menu.leftAction   = -1;
    menu.leftLabel   = -1;
    menu.rightAction  = -1;
    menu.rightLabel    = -1;
    
    
    int index = 0;
    
    // only the first dialog entry of a menu is kept
    boolean firstDialog = true;
    
    for ( int i = 0; i < data.length; i ++ ) 
    {
      
      Widget widget = null;
      int type = data[ i ][ 0 ];
      
      // Each widget starts where the earlier ones end; the height of -1 lets the widget choose, as
      // Badge does with its preferred height.
      Rect bounds = new Rect( menu.bounds[ 0 ], menu.bounds[ 1 ] + menu.contentHeight, menu.bounds[ 2 ], -1 );
      
      switch ( type )
      {
        case 110:
          widget = new SegmentedSlider( menu, bounds, data[ i ] );
          break;
          
          
        case 102:
          widget = new Label( menu, bounds, data[ i ] );
          break;
          
          
        case 101:
          widget = new MenuItem( menu, bounds, data[ i ] );
          break;
          
          
        case 105:
          widget = new PulseMenuItem( menu, bounds, data[ i ] );
          break;
          
          
        // A DialogScreen is built for every dialog row, but later ones are dropped, and
        // firstDialog tells the constructor whether it is the kept one.
        case 103:
          widget = new DialogScreen( menu, bounds, firstDialog, data[ i ] );
          if ( !firstDialog )
            widget = null;
          firstDialog = false;
          break;
          
          
        case 104:
            widget = new DialogScreen( menu, bounds, firstDialog, ScreenStack.getDialogText( data[ i ][ 1 ] ) );
            if ( !firstDialog )
              widget = null;
            firstDialog = false;
          break;
          
          
        case 100:
          widget = new MoreGamesScreen( menu, bounds, data[ i ] );
          break;
          
          
        case 109:          
          widget = new DragWidget( menu, bounds, data[ i ] );
          break;
          
          
        case 50:
          widget = new Badge( menu, bounds, data[ i ] );
          break;
          
          
        // A background screen shifts the list area down and shrinks it by its height; the
        // subtraction cancels the later addition, so later widgets start below it while
        // contentHeight is unchanged.
        case 203:
          widget = new BackgroundScreen( menu, data[ i ] );
          final int h = widget.getHeight();
          menu.bounds[ 1 ] += h;
          menu.bounds[ 3 ] -= h;
          menu.contentHeight -= h;
          break;
          
          
        // Types 3 and 2 create no widget and only set the left and right soft-key label and
        // command.
        case 3:
          menu.leftLabel = data[ i ][ 1 ];
          menu.leftAction = data[ i ][ 2 ];
          break;
          
          
        case 2:
          menu.rightLabel = data[ i ][ 1 ];
          menu.rightAction = data[ i ][ 2 ];
          break;
      }
      
      if ( widget != null )
      {
        menu.contentHeight += widget.getHeight();
        items.addElement( widget );
        
        // index counts only added widgets, so it matches positions in items.
        if ( menu.selected == -1 && widget.hasFlags( 1 ) )
        {
          menu.selected = index;
        }
        
        index ++;
      }
    }
    
    menu.scrollDisplay = 0;
    menu.items = items;
    
    return menu;
  }
  
  
  public final Widget getSelected()
  {
    // Returns null while nothing is selected.
    if ( selected >= 0 )
    {
      return ( Widget )items.elementAt( selected );
    }
    
    return null;
  }
  
  
  
  public final void setClip( Graphics g )
  {
    g.setClip( bounds[ 0 ], bounds[ 1 ], bounds[ 2 ], bounds[ 3 ] );
  }
  
  
  public final void paint( Graphics g )
  {
    // ease the displayed scroll position towards the target
    if ( scrollOffset != scrollDisplay )
    {
      // Each paint covers 20 percent of the gap, at least 1 pixel; e.g. a gap of -50 moves 10,
      // then 8, and so on.
      int delta = Math.abs( ( scrollOffset - scrollDisplay ) * 20 / 100 );
      
      if ( scrollOffset > scrollDisplay )
      {
        scrollDisplay += Math.max( 1, delta );
      }
      else
      {
        scrollDisplay -= Math.max( 1, delta );
      }
    }
    
    
    final int size = items.size();
    
    for ( int i = 0; i < size; i ++) 
    {
      final Widget w = ( Widget )items.elementAt( i );
      // Widgets with flag 4 are not painted.
      if ( w.hasFlags( 4 ) )
        continue;
      w.paint( g );
    }
    
    paintOverlays( g );
  }
  
  
  public final boolean handleInput()
  {
    // The selected widget sees input first; actions 31, 29 and 30 run only when it returns false,
    // and more than one of them can run in one call.
    boolean result = false;
    
    final Widget w = getSelected();
    if ( w != null )
    {
      result = w.onKeyPress();
    }
    
    if ( !result )
    {
      if ( InputController.isActionActive( 31 ) )
      {
        runLeftAction();
        result = true;
      }
      
      if ( InputController.isActionActive( 29 ) )
      {
        activateSelected();
        result = true;
      }
      
      
      if ( InputController.isActionActive( 30 ) )
      {
        runRightAction();
        result = true;
      }
    }
      
    return result;
  }
  
  
  private final void paintOverlays( Graphics g )
  {
    // The left icon falls back to the selected widget's own label, and the right icon falls back
    // to frame 2 when there is history, which matches command 5 in runRightAction.
    int iconL = leftLabel;
    int iconR = rightLabel;
    
    if ( iconL == -1 && selected >= 0 )
    {
      iconL = getSelected().getSoftKeyLabel();
    }
    
    if ( iconR == -1 )
    {
      if ( ScreenStack.hasHistory() )
        iconR = 2;
    }
    
    // The clip is reset to the whole screen so icons outside the list area show.
    g.setClip( 0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight );
    
    if ( iconL >= 0 )
      SpriteStore.drawFrame( g, SpriteStore.getFrameWidth( 0xcf ) >> 1,
        SpriteStore.screenHeight, 0xcf, iconL );
    
    
    if ( iconR >= 0 )
      SpriteStore.drawFrame( g, SpriteStore.screenWidth - ( SpriteStore.getFrameWidth( 0xcf ) >> 1 ),
        SpriteStore.screenHeight, 0xcf, iconR );
    
    
    // The selection is moved and restored only to test whether a move would go forward or back
    // without wrapping; a wrap, such as last to first, shows no arrow.
    if ( kind != 29 && kind != 30 && selected >= 0 )
    {
      // probe neighbours to decide which scroll arrows to show
      final int oldSelected = selected;
      
      selectNext();
      if ( selected > oldSelected )
      {
        SpriteStore.drawFrame( g, ( SpriteStore.screenWidth >> 1 ) - SpriteStore.getFrameWidth( 0xd1 ),
          SpriteStore.screenHeight - SpriteStore.getFrameHeight( 0xd1 ), 0xd1, 0 );
      }
      
      selected = oldSelected;
      
      
      selectPrevious();
      if ( selected < oldSelected )
      {
        SpriteStore.drawFrame( g, ( SpriteStore.screenWidth >> 1 ),
          SpriteStore.screenHeight - SpriteStore.getFrameHeight( 0xd1 ), 0xd1, 1 );
      }
      
      selected = oldSelected;
    }
  }
  
  private final void selectNext()
  {
    // Wraps past the end and recurses over widgets without flag 1; callers have selected >= 0, so
    // the current flag-1 widget ends the recursion.
    final int size = items.size();
    selected ++;
    
    if ( selected >= size )
    {
      selected = 0;
    }
    
    if ( !( ( Widget )items.elementAt( selected ) ).hasFlags( 1 ) )
    {
      selectNext();
    }
  }
  
  
  private final void selectPrevious()
  {
    // Mirror of selectNext, wrapping from 0 to the last index.
    final int size = items.size();
    selected --;
    if ( selected < 0 )
    {
      selected = size - 1;
    }
    
    if ( !( ( Widget )items.elementAt( selected ) ).hasFlags( 1 ) )
    {
      selectPrevious();
    }
  }
  
  
  public final void moveNext()
  {
    // A move that wraps back to the same widget fires no deselect or select callbacks and no
    // scrolling.
    if ( selected >= 0 )
    {
      final int old = selected;
      selectNext();
      if ( old != selected )
      {
        ( ( Widget )items.elementAt( old ) ).onDeselect();
        ( ( Widget )items.elementAt( selected ) ).onSelect();
        showSelected();
      }
    }
  }
  
  public final void movePrevious()
  {
    if ( selected >= 0 )
    {
      final int old = selected;
      selectPrevious();
      if ( old != selected )
      {
        ( ( Widget )items.elementAt( old ) ).onDeselect();
        ( ( Widget )items.elementAt( selected ) ).onSelect();
        showSelected();
      }
    }
  }
  
  // keys move the selection: scroll so that the selected row stays in view
  private final void showSelected()
  {
    // bottom is how far the row's bottom lies above the area's bottom. If the row fits, the offset
    // goes to 0; otherwise it is capped at bottom and floored so the row's top stays visible. E.g.
    // area 10 to 210 with a row from 200 to 240 gives bottom -30 and an offset of -30.
    final Rect r = getSelected().bounds;
    final int bottom = bounds[ 1 ] + bounds[ 3 ] - r.getBottom();
    scrollOffset = bottom >= 0 ? 0 : Math.max( bounds[ 1 ] - r.y, Math.min( bottom, scrollOffset ) );
  }
  
  public final void selectAt( int x, int y )
  {
    // rows scrolled out of the list area are hidden: no taps on them
    if ( y < bounds[ 1 ] || y > bounds[ 1 ] + bounds[ 3 ] )
      return;
    // innerBounds are unscrolled positions, so the tap moves into content coordinates; e.g.
    // scrollDisplay -30 turns y 100 into 130.
    y -= scrollDisplay;
    final int size = items.size();
    
    for ( int i = 0; i < size; i++ )
    {
      Widget w = ( Widget )items.elementAt( i );
      if ( w.hasFlags( 1 ) )
      {
        Rect r = w.innerBounds; 
        if ( ( x >= r.x
          && y >= r.y
          && x <= r.getRight()
          && y <= r.getBottom() ) )
        {
          if ( i != selected )
          {
            ( ( Widget )items.elementAt( selected ) ).onDeselect();
            selected = i;
            ( ( Widget )items.elementAt( selected ) ).onSelect();
          }
          // A press only selects, except that sliders and drag widgets also receive the point with
          // false.
          if (w instanceof SegmentedSlider || w instanceof DragWidget) {
			w.onPointer(x, y, false);
		} 
          
          return;
        }
      }
    }
  }
  
  
  public final void releaseAt( int x, int y )
  {
    // The bottom corners, each as wide as frame 0xcf plus 20 and as tall as it plus 10, act as
    // soft keys.
    final int tapWidth = SpriteStore.getFrameWidth( 0xcf ) + 20;
    final int tapHeight = SpriteStore.getFrameHeight( 0xcf ) + 10;
    
    if ( x > 0 && x < tapWidth && y > SpriteStore.screenHeight - tapHeight && y < SpriteStore.screenHeight )
    {
      Widget w = getSelected();
      if (w instanceof DragWidget) {
    	// A selected DragWidget gets key code -6 as a press instead of the left action.
    	InputController.handleKey( -6, true );
      }
      else {
    	runLeftAction();
      }
      
      return;
    }
    
    if ( x > SpriteStore.screenWidth - tapWidth && x < SpriteStore.screenWidth
      && y > SpriteStore.screenHeight - tapHeight && y < SpriteStore.screenHeight )
    {
      runRightAction();
      return;
    }
    
    // rows scrolled out of the list area are hidden: no taps on them
    if ( y < bounds[ 1 ] || y > bounds[ 1 ] + bounds[ 3 ] )
      return;
    y -= scrollDisplay;
    final int size = items.size();
    
    for ( int i = 0; i < size; i++ )
    {
      Widget w = ( Widget )items.elementAt( i );
      if ( w.hasFlags( 1 ) )
      {
        Rect r = w.innerBounds; 
        if ( ( x >= r.x
          && y >= r.y
          && x <= r.getRight()
          && y <= r.getBottom() ) )
        {
          if ( i != selected )
          {
            ( ( Widget )items.elementAt( selected ) ).onDeselect();
            selected = i;
            ( ( Widget )items.elementAt( selected ) ).onSelect();
          }
    	  // Sliders act on press, so a release only selects them.
    	  if ( w instanceof SegmentedSlider ) {
    		return;
    	  }
    	  if ( w instanceof DragWidget ) {
    		w.onPointer(x, y, true);
    	  }
    	  else {
    		activateSelected();
    	  }
          return;
        }
      }
    }
  }
  
  
  public final void scrollBy( int dy )
  {
    // Kinds 29 and 30 never scroll the list and instead pass dy to a selected DragWidget.
    if ( kind != 29 && kind != 30 )
    {
      // The offset moves only when content is taller than the area and is kept between
      // -(contentHeight - height) and 0; e.g. 300 of content in 200 gives a range of -100 to 0.
      if ( contentHeight > bounds[ 3 ] )
      {
        scrollOffset += dy;
        
        if ( scrollOffset > 0 )
        {
          scrollOffset = 0;
        }
        
        
        final int max = -( contentHeight  - bounds[ 3 ] );
        if ( scrollOffset < max )
        {
          scrollOffset = max;
        }
      }
      
      if ( textPanel != null )
      {
        scrollSpeed -= dy;
        scrollSpeed = MathUtil.clamp( scrollSpeed, -10, 10 );
        
      }
      return;
    }
    
    final Widget w = getSelected();
    if ( w instanceof DragWidget )
    {
      w.onScroll( dy );
    }
  }
  
  
  public final void activateSelected()
  {
    if ( selected >= 0 )
    {
      ( ( Widget )items.elementAt( selected ) ).onActivate();
    }
  }
  
  public final void runLeftAction()
  {
    // Without a left command, the left soft key activates the selected widget.
    if ( leftAction >= 0 )
    {
      ScreenStack.handleCommand( leftAction );
    }
    else
    {
      activateSelected();
    }
  }
  
  public final void runRightAction()
  {
    // Without a right command or history, the right soft key does nothing.
    if ( rightAction >= 0 )
    {
      ScreenStack.handleCommand( rightAction );
    }
    else
    {
      if ( ScreenStack.hasHistory() )
      {
        ScreenStack.handleCommand( 5 );
      }
    }
  }
  
  
}
