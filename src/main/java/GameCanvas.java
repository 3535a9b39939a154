/*
 * Full-screen canvas that hands painting to GameMidlet and every key and pointer event to
 * InputController, pauses the game when hidden and passes size changes to MathUtil.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas
{
  
  public GameCanvas() 
  {
    setFullScreenMode( true );
  }
  
  
  public final void paint( Graphics g )
  {
    GameMidlet.paintScreen( g );
  }
  
  
  public final void keyPressed( int keycode )
  {
    InputController.handleKey( keycode, true );
  }
  
  
  public final void keyReleased( int keycode )
  {
    InputController.handleKey( keycode, false );
  }
  
  
  public final void hideNotify()
  {
    GameMidlet.midlet.pauseApp();
  }
  
  /**
   * Nothing resumes here when the canvas is shown again after hideNotify has paused the game.
   */
  public final void showNotify()
  {
  }
  
  
  public final void sizeChanged( int w, int h )
  {
    MathUtil.setScreenSize( w, h );
  }
  
  public final void pointerReleased( int x, int y )
  {
    InputController.pointerReleased( x, y );
  }
  
  
  public final void pointerDragged( int x, int y )
  {
    InputController.pointerDragged( x, y );
  }
  
  
  public final void pointerPressed( int x, int y )
  {
    InputController.pointerPressed( x, y );
  }
}
