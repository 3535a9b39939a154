/*
 * Drives the game through numbered states: setState does the one-time work on entering a state,
 * updateState advances the current state once per tick, handleInput reads actions, and paint draws
 * the result, all through the static fields below. Game objects are queued by addSprite and reach
 * the layer-sorted entity list, and the unit, weapon and obstacle lists, only when flushPending
 * runs from tickSprites or updateSprites. The camera keeps a fixed-point center that eases toward
 * a target, adds a random shake and is clamped to bounds taken from the loaded level, so oLevel
 * must be loaded before resetCamera or computeCameraBounds runs. Menus, timed messages, bordered
 * boxes and the two loading stages in runLoadStep are handled here as well.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameLogic {

	public static int				iSelectionCount			= 0;
	public static boolean			bDebugMode				= false;
	public static int				iGameMode				= 0;
	public static boolean			bSpritesLocked			= false;
	/**
	 * Loader handle that updateState polls: state 3 moves to state 4, and state 14 moves to state
	 * 17, only once this is null.
	 */
	public static ActionThread		oLoader;
	/**
	 * Input cooldown. Entering state 17 sets it to 500, and handleInput subtracts 75 per call in
	 * states 17 and 20, so 500 blocks the next 6 calls and input is read again on the 7th (500 -
	 * 7*75 = -25).
	 */
	public static int				iInputDelay				= 0;
	public static long				iLastUpdateTime			= 0L;
	/**
	 * Blink counter for the pause screen. paintPauseScreen lowers it by one per paint and redraws
	 * the bottom label in a second color on odd values.
	 */
	public static int				iShakeTimer				= 0;
	public static int				iMaxLoopIterations		= 10;
	public static boolean			bMenuActive				= false;
	/**
	 * Menu scrolling state for handleMenuScroll. The speed stays within -10..10 while a key is
	 * held, and the position stays between 0 and the panel's hidden height.
	 */
	public static int				iScrollSpeed			= 0;
	public static int				iScrollPos				= 0;
	public static TextPanel			oMenuPanel				= null;
	public static Rect				oMenuRect				= null;
	public static boolean			bFreezeInput			= false;
	public static Rect				oDialogRect				= null;
	public static TextPanel			oDialogPanel			= null;
	public static int				iTickCount				= 0;
	public static int				iCameraOverSampledX		= 0;
	public static boolean			bUseCameraRelative		= false;
	/**
	 * Every live object, kept in ascending layer order by flushPending. The three lists below hold
	 * a subset of these, grouped by kind, for the collision passes.
	 */
	public static Vector			oDynamicEntities		= null;
	public static Vector			oUnits					= null;
	public static Vector			oWeapons				= null;
	public static Vector			oObstacles				= null;
	/**
	 * New objects wait here until the next flushPending. initVectors replaces this starting vector
	 * with a larger one.
	 */
	public static Vector			oPendingSprites			= new Vector( 10, 5 );
	public static GameObject		oCameraTarget;
	/**
	 * Camera center in fixed-point units (MathUtil.pixelsToFixed/tilesToFixed), not pixels.
	 * getCameraX/getCameraY turn it into the top-left corner.
	 */
	public static int				iCameraCenterX;
	public static int				iCameraCenterY;
	/**
	 * Shake added to the center on the last updateCamera. It is stored so the next call can
	 * subtract it first, which stops shake from piling up in the real position.
	 */
	public static int				iShakeOffsetX;
	public static int				iShakeOffsetY;
	public static int				iShakeAmount;
	/**
	 * Limits for the camera center, filled by computeCameraBounds, that keep the screen inside the
	 * level.
	 */
	public static int				iCameraMinX;
	public static int				iCameraMaxX;
	public static int				iCameraMinY;
	public static int				iCameraMaxY;
	/**
	 * Clamped position the camera is moving toward. bTargetReached is set once the center lands on
	 * it exactly.
	 */
	public static int				iCurrentTarget_posX;
	public static int				iCurrentTarget_posY;
	public static boolean			bTargetReached;
	public static Level			oLevel							= null;
	public static Level2			oPlayer							= null;
	public static int				iMessageMode					= 0;
	public static int				iMessageStringId				= 0;
	/**
	 * Message countdown. paintMessage lowers it by 75 per paint and hides the message when it
	 * reaches zero. A value of 0 or less means the message stays until hideMessage.
	 */
	public static int				iMessageTimer					= -1;
	public static boolean			bMessageActive					= false;
	public static ScrollingLabel	oMessageTextPanel				= null;
	public static String			sMessageText					= null;
	/**
	 * Cache of border descriptions, one per theme 0 to 4, built on first use by getBorderParts.
	 */
	private static int[][]			iBorderParts					= new int[5][];

	/**
	 * Entry actions for a state id. Cases 2, 4, 6 and 8 share one pattern: reset the splash frame,
	 * set the 3000 timer, call GameMidlet.loadFile, and move to the next state when it returns
	 * false. updateState repeats the same load each time the timer runs out.
	 */
	public final static void setState( int iStateId )
	{
		switch ( iStateId )
		{
			case 1:
			{
				ScreenStack.initStack();
				GameMidlet.setState( 2 );
			}
			break;

			case 2:
			{
				GameMidlet.iSplashFrame = 0;
				GameMidlet.frameCount = 0;
				GameMidlet.iSplashTimer = 3000;

				if ( !GameMidlet.loadFile( "/P" ) ) GameMidlet.setState( 3 );
			}
			break;

			case 3:
			{
				GameMidlet.iSplashFrame = 0;
				GameMidlet.iSplashTimer = 3000;
				GameMidlet.loadFile( "/L" );

				new ActionThread( 0 );
			}
			break;

			case 4:
			{
				GameMidlet.iSplashFrame = 0;
				GameMidlet.iSplashTimer = 3000;

				if ( !GameMidlet.loadFile( "/A" ) ) GameMidlet.setState( 5 );
			}
			break;

			case 5:
			{
				GameMidlet.iSplashTimer = 0;
				ScreenStack.pushScreen( 5 );
				ScreenStack.markBusy();
			}
			break;

			case 6:
			{
				GameMidlet.iSplashFrame = 0;
				GameMidlet.iSplashTimer = 3000;

				// Besides the state change, a false result here also pushes screen 0 and marks the
				// stack busy, so paint and updateState defer to that screen.
				if ( !GameMidlet.loadFile( "/G" ) )
				{
					GameMidlet.setState( 7 );
					ScreenStack.pushScreen( 0 );
					ScreenStack.markBusy();
				}
			}
			break;

			case 7:
				GameMidlet.iSplashTimer = 0;
			break;

			case 8:
			{
				GameMidlet.iSplashFrame = 0;
				GameMidlet.iSplashTimer = 3000;

				if ( !GameMidlet.loadFile( "/E" ) ) GameMidlet.setState( 9 );
			}
			break;

			case 18:
			{
				Hud.transition( 1 );
				// Hud.transition runs before oLevel.init, in that order.
				oLevel.init();
			}
			break;

			case 17:
			{
				oLevel.handleSelect();

				// This delay makes handleInput ignore state 17 input for its first few calls, so a
				// key still held from before is not taken as a skip or menu action.
				iInputDelay = 500;
			}
			break;

			case 13:
			{
				// Tears down the running game before state 14 starts a new ActionThread(1). When a
				// reset is pending, record 2 is reloaded first and the flag is cleared, so it only
				// happens once.
				GameMidlet.stopMusic();
				System.gc();

				GameMidlet.paused = false;

				if ( GameMidlet.resetPending )
				{
					MathUtil.loadRecord( 2 );
					GameMidlet.resetPending = false;
				}

				GameMidlet.setState( 14 );
			}
			break;

			case 9:
			{ // destroy app
				GameMidlet.midlet.destroyApp( false );
			}
			break;

			case 14:
			{
				new ActionThread( 1 );
			}
			break;

			case 19: // check for level hint
			{
				// The ultimateHintShown flag limits the hint to once per player object, even when
				// state 19 is entered again.
				if ( oPlayer.ultimateReady && !oPlayer.ultimateHintShown )
				{
					showMessageText( new StringBuffer().append( LocalizedText.getString( 65561 ) ).append( ": \n" ).append( LocalizedText.getString( 131074 ) ).toString(), 0, 3500 );
					oPlayer.ultimateHintShown = true;
				}
			}
			break;
		}
	}

	/**
	 * Clears to black, then a paused game or a busy screen stack takes over the whole frame, and
	 * only otherwise is the current state drawn. The clip is reset here because earlier draws,
	 * such as the progress bar, narrow it.
	 */
	public final static void paint( Graphics oGfx )
	{
		// first clear the screen
		oGfx.setColor( 0x000000 );
		oGfx.setClip( 0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight );
		oGfx.fillRect( 0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight );

		// current scene being painted
		if ( GameMidlet.paused )
		{
			paintPauseScreen( oGfx );
			return;
		}
		else if ( ScreenStack.isBusy() )
		{
			ScreenStack.paintTop( oGfx );
			return;
		}
		switch ( GameMidlet.iState )
		{
			case 2:
			case 4:
			case 6:
			case 8:
			{
				oGfx.setClip( 0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight );
				oGfx.setColor( GameMidlet.iLoadAnimBgColor );
				oGfx.fillRect( 0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight );

				if ( null != GameMidlet.oLoadAnimImage )
					oGfx.drawImage( GameMidlet.oLoadAnimImage, SpriteStore.screenWidth >> 1, SpriteStore.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER );
			}
			break;
			case 3:
			{
				oGfx.setColor( GameMidlet.iLoadAnimBgColor );
				oGfx.fillRect( 0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight );

				try
				{
					int iX 	= SpriteStore.screenWidth >> 1;
					int iY	= SpriteStore.screenHeight >> 1;

					if ( null != GameMidlet.oLoadAnimImage )
						oGfx.drawImage( GameMidlet.oLoadAnimImage, iX, iY, Graphics.VCENTER | Graphics.HCENTER );

					iX = SpriteStore.screenWidth >> 1;
					// Progress bar: the outline is half the screen wide, centered, at 90% of the
					// height. The fill is inset 2 px and scaled by progress. For example, with a
					// width of 240 the bar starts at x 60, and at 50% the fill is (117*50)/100 =
					// 58 px.
					iY = ( SpriteStore.screenHeight * 90 ) / 100;

					// progress bar outline and fill
					oGfx.setColor( SpriteStore.getLookup( 40 ) );
					oGfx.drawRect( iX - ( ( SpriteStore.screenWidth >> 1 ) / 2 ), iY, SpriteStore.screenWidth >> 1, SpriteStore.screenHeight >> 4 );

					oGfx.fillRect( ( iX + 2 - ( ( SpriteStore.screenWidth >> 1 ) / 2 ) ), iY + 2, ( ( SpriteStore.screenWidth >> 1 ) - 3 ) * ActionThread.progress / 100, ( SpriteStore.screenHeight >> 4 ) - 3 );

					// The loading text sits one font height plus 4 px above the bar. Any exception
					// during this drawing is caught and ignored, so the frame still completes.
					iY = iY - ( LocalizedText.fonts[ 1 ].getHeight() + 4 );

					String sLoadingString = LocalizedText.getString( 117 );

					oGfx.setClip( 0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight );
					oGfx.setColor( SpriteStore.getLookup( 41 ) );
					oGfx.drawString( sLoadingString, SpriteStore.screenWidth / 2, iY, Graphics.TOP | Graphics.HCENTER );
				}
				catch ( Exception e )
				{}
			}
			break;

			case 17:
			case 18:
			case 20:
			{
				oLevel.paint( oGfx );
				Hud.paint( oGfx );

				if ( bMenuActive ) paintMenu( oGfx );
				paintMessage( oGfx, false );
			}
			break;

			case 19:
			{
				oLevel.paint( oGfx );
				Hud.paint( oGfx );

				if ( bMenuActive ) paintMenu( oGfx );
				paintMessage( oGfx, false );
			}
			break;

			case 12:
			case 14:
			{
				if ( null != oLoader )
				{
					int iX = 0, iY = 0;

					int p = ActionThread.progress;
					// Progress is capped at 100 so the filled width never exceeds the frame width.
					if ( p > 100 ) p = 100;

					switch ( oLoader.stage )
					{
						case 0:
						break;

						case 1:
						{
							oGfx.setClip( 0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight );
							oGfx.setColor( SpriteStore.getLookup( 13 ) );
							oGfx.fillRect( 0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight );

							int iFrameId = 221;
							int iFrameH = SpriteStore.getFrameHeight( iFrameId );
							int iFrameW = SpriteStore.getFrameWidth( iFrameId );
							int iFontH = LocalizedText.getFontHeight( 3 );

							iX = SpriteStore.screenWidth >> 1;
							// Centers vertically the block made of the frame, a 4 px gap and one
							// line of text.
							iY = ( SpriteStore.screenHeight - ( iFrameH + iFontH + 4 ) ) >> 1;

							// The bar is frame 221 drawn twice under two clips: variant 1 covers
							// the filled left part and variant 0 covers the rest. For example,
							// with a frame 100 px wide at 40%, the first 40 px come from variant 1
							// and the last 60 px from variant 0. Both clips are offset from (iX,
							// iY) by half the frame size.
							int iPrgW = ( iFrameW * p ) / 100;

							// filled part of the bar, then the empty rest
							oGfx.setClip( iX - ( iFrameW >> 1 ), iY - ( iFrameH >> 1 ), iPrgW, iFrameH );
							SpriteStore.drawFrame( oGfx, iX, iY, iFrameId, 1 );
							oGfx.setClip( iX + iPrgW - ( iFrameW >> 1 ), iY - ( iFrameH >> 1 ), iFrameW - iPrgW, iFrameH );
							SpriteStore.drawFrame( oGfx, iX, iY, iFrameId, 0 );

							iY = iY + ( iFrameH + 4 );

							oGfx.setClip( 0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight );
							oGfx.setColor( 0xBB9863 );
							oGfx.setFont( LocalizedText.fonts[ 3 ] );
							oGfx.drawString( LocalizedText.getString( 117 ), SpriteStore.screenWidth >> 1, iY, Graphics.TOP | Graphics.HCENTER );
						}
						break;
					}
				}
			}
			break;

			case 11:
			{
				if ( GameMidlet.oMoreGames != null ) GameMidlet.oMoreGames.paint( oGfx );
			}
			break;
		}
	}

	/**
	 * Advances the current state one tick. Nothing runs while paused or before GameMidlet.bResumed
	 * is set. States 17, 18 and 20 use the tick path (onTick, no collisions), while state 19 uses
	 * the full update path with layer moves, onUpdate and collision checks.
	 */
	public final static void updateState()
	{
		if ( GameMidlet.paused ) return;
		if ( !GameMidlet.bResumed ) return;

		switch ( GameMidlet.iState )
		{
			case 18:
			{
				if ( ScreenStack.isBusy() ) return;
				ScriptRunner.updateAll();

				oLevel.updateStateTick();
				tickSprites();

				Hud.update();

				updateCamera();

				// State 18 runs exactly one tick, then switches to 19 and lets the level create
				// its sprites. Those sprites enter the lists on the next flush.
				GameMidlet.setState( 19 );

				oLevel.createSprites();

				return;
			}

			case 17:
			case 20:
			{
				if ( ScreenStack.isBusy() ) return;
				ScriptRunner.updateAll();

				if ( null != oPlayer )
				{
					oLevel.updateStateTick();

					tickSprites();

					Hud.update();
					updateCamera();
				}
			}
			break;

			case 19:
			{
				if ( ScreenStack.isBusy() ) return;
				ScriptRunner.updateAll();

				if ( oLevel != null )
				{
					oLevel.update();
					updateSprites();

					Hud.update();
					updateCamera();
				}
			}
			break;

			case 14:
			{
				// Waits for the loader to finish. It then starts music 1, disables the player and
				// enters state 17.
				if ( oLoader == null ) // loaded
				{
					GameMidlet.playMusic( 1 );
					oPlayer.enabled = false;
					GameMidlet.setState( 17 );
				}
			}
			break;

			case 9:
			{
				GameMidlet.midlet.destroyApp( false );
			}
			break;

			case 11:
			{
				if ( GameMidlet.oMoreGames != null ) GameMidlet.oMoreGames.update();
			}
			break;

			case 3:
			{
				if ( oLoader == null ) GameMidlet.setState( 4 );
			}
			break;

			case 2:
			{
				// Splash countdown: 3000 less 75 per call reaches zero on the 40th call. The timer
				// is then reset and the same file is tried again, and the state advances only when
				// loadFile returns false.
				GameMidlet.iSplashTimer -= 75;
				if ( GameMidlet.iSplashTimer <= 0 )
				{
					GameMidlet.iSplashTimer = 3000;

					if ( !GameMidlet.loadFile( "/P" ) ) GameMidlet.setState( 3 );
				}
			}
			break;

			case 4:
			{
				GameMidlet.iSplashTimer -= 75;
				if ( GameMidlet.iSplashTimer <= 0 )
				{
					GameMidlet.iSplashTimer = 3000;

					if ( !GameMidlet.loadFile( "/A" ) ) GameMidlet.setState( 5 );
				}
			}
			break;

			case 6:
			{
				GameMidlet.iSplashTimer -= 75;
				if ( GameMidlet.iSplashTimer <= 0 )
				{
					GameMidlet.iSplashTimer = 3000;

					if ( !GameMidlet.loadFile( "/G" ) )
					{
						GameMidlet.setState( 7 );
						ScreenStack.pushScreen( 0 );
						ScreenStack.markBusy();
					}
				}
			}
			break;

			case 8:
			{
				GameMidlet.iSplashTimer -= 75;
				if ( GameMidlet.iSplashTimer <= 0 )
				{
					GameMidlet.iSplashTimer = 3000;

					if ( !GameMidlet.loadFile( "/E" ) ) GameMidlet.setState( 9 );
				}
			}
			break;
		}
	}

	/**
	 * Creates fresh, empty object lists. Any objects still queued or live are dropped, so this
	 * runs only while a game is being loaded (runLoadStep stage 1).
	 */
	public final static void initVectors()
	{
		oDynamicEntities = new Vector( 100, 20 );
		oPendingSprites = new Vector( 50, 5 ); // list of waiting objects
		oUnits = new Vector( 20, 20 );
		oWeapons = new Vector( 20, 20 );
		oObstacles = new Vector( 60, 20 );
	}

	/**
	 * Adds all pending objects to the sprites vector, sorted by layer. Each object being added gets its sub group updated.
	 */
	public final static void flushPending()
	{
		for ( int i = 0, len = oPendingSprites.size(); i < len; i++ )
		{
			// Measured again for each object, because the previous iteration may have grown the
			// list.
			int inLastSize = oDynamicEntities.size() - 1;
			GameObject oSprite;

			oSprite = (GameObject)( oPendingSprites.elementAt( i ) );

			oSprite.updateGridPosition(); // update its sub group

			// determine whether to add it to various special vectors
			if ( oSprite.isBlocked() )
			{
				if ( oSprite instanceof Bullet )
				{
					oWeapons.addElement( oSprite );
				}
				else
				{
					if ( oSprite instanceof Building )
					{
						oObstacles.addElement( oSprite );
					}
					else if ( oSprite instanceof PlayerUnit )
					{
						oUnits.addElement( oSprite );
					}
				}
			}

			// add in a sorted order
			if ( oDynamicEntities.size() != 0 )
			{
				int iLayer = oSprite.layer;

				for ( int x = inLastSize; x >= 0; x-- ) // search down to find insertion point
				{
					GameObject oOther = (GameObject)( oDynamicEntities.elementAt( x ) );

					if ( oOther.layer <= iLayer )
					{
						// we found an insertion point
						if ( x < inLastSize )
							oDynamicEntities.insertElementAt( oSprite, x + 1 );
						else
							oDynamicEntities.addElement( oSprite );
						break;
					} // end if
					else if ( x == 0 ) // its below us all
					{
						oDynamicEntities.insertElementAt( oSprite, 0 );
						break;
					}
				} // end for
			}
			else oDynamicEntities.addElement( oSprite ); // empty vector, just add
		} // end for

		oPendingSprites.removeAllElements(); // remove all from the pending vector
	} // end flushPending

	/**
	 	 Add a new object to the game. It is queued and added to the sprites on the next flush.
	 */
	public final static void addSprite( GameObject anotherSprite )
	{
		// add the item to the pending vector
		oPendingSprites.addElement( anotherSprite );
	}

	/**
	 * Removes the object from the main list and from every kind list, whichever of them actually
	 * hold it.
	 */
	private final static void removeSprite( GameObject oSprite )
	{
		// take the item out of the main list and every kind list
		oDynamicEntities.removeElement( oSprite );
		oUnits.removeElement( oSprite );
		oWeapons.removeElement( oSprite );
		oObstacles.removeElement( oSprite );
	}

	/**
	 * Runs one full update tick. Objects with a pending layer are requeued and reinserted at that
	 * layer, objects that are no longer ready are dropped, active objects get onUpdate, and then
	 * the collision passes run over the kind lists.
	 */
	public final static void updateSprites()
	{
		// objects with a render priority set are moved to that layer
		for ( int i = 0, len = oDynamicEntities.size(); i < len; i++ )
		{
			GameObject oSprite = (GameObject)oDynamicEntities.elementAt( i );

			if ( oSprite.pendingLayer >= 0 )
			{
				// move to the new layer. We'll add it back later at the new layer.
				oSprite.layer = oSprite.pendingLayer;
				oSprite.pendingLayer = -1;
				removeSprite( oSprite );
				// Removal shifts the next object into slot i. Both len and i are adjusted so that
				// object is not skipped. The requeued object is not visited again here, because it
				// sits in the pending list until the flush below.
				addSprite( oSprite );
				len = oDynamicEntities.size();
				i--;
			}
		}

		flushPending(); // make sure all new items got into main list

		// delete things that are no longer ready
		for ( int i = 0, len = oDynamicEntities.size(); i < len; i++ )
		{
			GameObject oSprite = (GameObject)oDynamicEntities.elementAt( i );
			if ( !oSprite.ready )
			{
				removeSprite( oSprite );
				len = oDynamicEntities.size();
				// back up one item
				i--;
			}
			else
			{
				if ( oSprite.active ) oSprite.onUpdate();
			}
		}

		// collision checks for bullets
		int iUnitCount = oUnits.size();
		int iWeaponCount = oWeapons.size();
		int iObstacleCount = oObstacles.size();
		for ( int i = 0; i < iWeaponCount; i++ )
		{
			GameObject firstWeapon = (GameObject)oWeapons.elementAt( i );

			if ( firstWeapon.active )
			{
				for ( int x = i + 1; x < iWeaponCount; x++ )
				{
					GameObject secondWeapon = (GameObject)oWeapons.elementAt( x );
					if ( secondWeapon.active )
						MathUtil.checkCollision( firstWeapon, secondWeapon, true );
				}

				for ( int n = 0; n < iObstacleCount; n++ ) // collide with obstacles
				{
					GameObject oObstacle = (GameObject)oObstacles.elementAt( n );

					MathUtil.checkCollision( firstWeapon, oObstacle, true );
				}

				for ( int z = 0; z < iUnitCount; z++ ) // collide with units
				{
					PlayerUnit oUnit = (PlayerUnit)oUnits.elementAt( z );

					if ( oUnit.active && ( firstWeapon instanceof Boss || ( oUnit.template.kind != 6 && oUnit.template.kind == 5 ) ) )
						MathUtil.checkCollision( firstWeapon, oUnit, true );
				} // end for all units
			}
		}

		// units of type 5 or 0 collide with obstacles
		for ( int i = 0; i < iUnitCount; i++ )
		{
			GameObject actor = (GameObject)oUnits.elementAt( i );

			byte bUnitType = ( (PlayerUnit)actor ).template.kind;
			if ( actor.active && ( bUnitType == 5 || bUnitType == 0 ) )
			{
				for ( int j = 0; j < iObstacleCount; j++ )
				{
					GameObject oObstacle = (GameObject)oObstacles.elementAt( j );

					MathUtil.checkCollision( actor, oObstacle, true );
				} // end for
			}
		} // end for each unit
	} // end updateSprites

	/**
	 * Lighter tick used in states 17, 18 and 20. It flushes, drops objects that are not ready and
	 * calls onTick on active ones. There are no layer moves or collision checks.
	 */
	public final static void tickSprites()
	{
		flushPending();

		int i = 0;
		for ( int len = oDynamicEntities.size(); i < len; i++ )
		{
			GameObject oSprite = (GameObject)oDynamicEntities.elementAt( i );

			// remove elements that are no longer ready
			if ( !oSprite.ready )
			{
				removeSprite( oSprite );
				len = oDynamicEntities.size();
				// backup by one.. since we removed an item
				i--;
			}
			else
			{
				// only tick active objects
				if ( oSprite.active ) oSprite.onTick();
			}
		} // end for
	} // end tickSprites

	/**
	 * @param oGfx The Graphics object to draw at
	 */
	public final static void paintSprites( Graphics oGfx )
	{
		// paint each object
		for ( int i = 0, len = oDynamicEntities.size(); i < len; i++ )
		{
			// Paints in list order, so lower layers are drawn first and higher layers cover them.
			GameObject oSprite = (GameObject)oDynamicEntities.elementAt( i );

			// only paint active ones here
			if ( oSprite.active ) oSprite.render( oGfx );
		} // end for each sprite
	}

	/**
	 * Fills the screen, draws the menu behind the text when a level is playing in state 19, then
	 * draws a top and a bottom label. The labels are built anew on every paint.
	 */
	public static final void paintPauseScreen( Graphics oGfx )
	{
		SpriteStore.resetClip( oGfx );

		oGfx.setColor( SpriteStore.getLookup( 28 ) );
		oGfx.fillRect( 0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight );

		// text at the bottom
		String sBottomText = LocalizedText.getString( 131076 );

		if ( oLevel != null && GameMidlet.iState == 19 )
		{
			// draw the menu behind
			paintMenu( oGfx );
		}

		oGfx.setColor( SpriteStore.getLookup( 25 ) );

		ScrollingLabel oLabel = new ScrollingLabel( LocalizedText.getString( 149 ), SpriteStore.screenWidth, LocalizedText.getFontHeight( 1 ) + 2, Graphics.VCENTER | Graphics.HCENTER, 44, 44 );
		oLabel.draw( oGfx, 0, 0, SpriteStore.getLookup( 25 ), SpriteStore.getLookup( 25 ), false );

		ScrollingLabel oLabel2 = new ScrollingLabel( sBottomText, SpriteStore.screenWidth, LocalizedText.getFontHeight( 1 ) + 2, Graphics.VCENTER | Graphics.HCENTER, 44, 44 );
		oLabel2.draw( oGfx, 0, SpriteStore.screenHeight - ( LocalizedText.getFontHeight( 1 ) + 2 ), SpriteStore.getLookup( 25 ), SpriteStore.getLookup( 25 ), false );

		// blink the bottom label
		if ( iShakeTimer > 0 )
		{
			iShakeTimer--;
			if ( iShakeTimer % 2 == 1 )
			{
				oLabel2.draw( oGfx, 0, SpriteStore.screenHeight - ( LocalizedText.getFontHeight( 1 ) + 2 ), SpriteStore.getLookup( 29 ), SpriteStore.getLookup( 29 ), false );
			}
		}
	} // end paintPauseScreen


	/**
	 * Centers the camera on the middle of the level, drops any target and shake, and recomputes
	 * the bounds. oLevel must already be loaded, because its width and height are read here.
	 */
	public static final void resetCamera()
	{
		iCameraCenterX = ( MathUtil.tilesToFixed( oLevel.width ) ) >> 1;
		iCameraCenterY = ( MathUtil.tilesToFixed( oLevel.height ) ) >> 1;

		oCameraTarget = null;

		iShakeAmount = 0;
		iShakeOffsetX = 0;
		iShakeOffsetY = 0;

		computeCameraBounds();
	}

	/**
	 * Removes the previous shake, then moves the center toward the target. While the target has
	 * not been reached, each call covers 20% of the remaining distance.
	 */
	public static final void updateCamera()
	{
		// undo last shake offset
		iCameraCenterX -= iShakeOffsetX;
		iCameraCenterY -= iShakeOffsetY;

		if ( oCameraTarget != null )
		{
			updateTarget();

			if ( bTargetReached )
			{
				// target reached: follow it directly
				iCameraCenterX = iCurrentTarget_posX;
				iCameraCenterY = iCurrentTarget_posY;
			}
			else
			{
				int iDistX = iCurrentTarget_posX - iCameraCenterX;
				int iDistY = iCurrentTarget_posY - iCameraCenterY;

				// move 20% of the remaining distance, snap when close
				int iStepX = ( iDistX * 20 ) / 100;
				int iStepY = ( iDistY * 20 ) / 100;

				if ( Math.abs( iStepX ) <= MathUtil.pixelsToFixed( 1 ) )
					iCameraCenterX = iCurrentTarget_posX;
				else
					iCameraCenterX += iStepX;

				if ( Math.abs( iStepY ) <= MathUtil.pixelsToFixed( 1 ) )
					iCameraCenterY = iCurrentTarget_posY;
				else
					iCameraCenterY += iStepY;

				if ( iCameraCenterX == iCurrentTarget_posX && iCameraCenterY == iCurrentTarget_posY )
				{
					bTargetReached = true;
					ScriptRunner.acknowledgeWait( 5, null ); // notify script
				}
			} // end else
		}

		// evaluate shake animation
		iShakeOffsetX = 0;
		iShakeOffsetY = 0;
		if ( iShakeAmount > 0 )
		{
			// The new shake is a random offset of up to iShakeAmount pixels per axis. It is
			// recorded so the next call can subtract it, then the center is clamped.
			iShakeOffsetX = MathUtil.pixelsToFixed( MathUtil.random( -iShakeAmount, iShakeAmount ) );
			iShakeOffsetY = MathUtil.pixelsToFixed( MathUtil.random( -iShakeAmount, iShakeAmount ) );

			iCameraCenterX += iShakeOffsetX;
			iCameraCenterY += iShakeOffsetY;
		}

		// set it within boundaries
		iCameraCenterX = MathUtil.clamp( iCameraCenterX, iCameraMinX, iCameraMaxX );
		iCameraCenterY = MathUtil.clamp( iCameraCenterY, iCameraMinY, iCameraMaxY );
	}

	/**
	 * Sets the object to follow. With bInstantMove the center jumps to the clamped target position
	 * and it counts as reached at once. Otherwise updateCamera eases toward it.
	 */
	public static final void setCameraTarget( GameObject oNewTarget, boolean bInstantMove )
	{
		oCameraTarget = oNewTarget;
		bTargetReached = false;

		if ( bInstantMove )
		{
			updateTarget();
			iCameraCenterX = iCurrentTarget_posX;
			iCameraCenterY = iCurrentTarget_posY;
			bTargetReached = true;
		}
	}

	/**
	 * The center is kept at least half a screen from each edge of the level. For example, a 176 px
	 * wide screen gives a minimum X of 88 px in fixed units, and a maximum X of the level width
	 * less 88 px.
	 */
	public static final void computeCameraBounds()
	{
		int iTotalW = MathUtil.tilesToFixed( oLevel.width );
		int iTotalH = MathUtil.tilesToFixed( oLevel.height );

		iCameraMinX = MathUtil.pixelsToFixed( SpriteStore.screenWidth >> 1 );
		iCameraMaxX = iTotalW - MathUtil.pixelsToFixed( SpriteStore.screenWidth >> 1 );

		iCameraMinY = MathUtil.pixelsToFixed( SpriteStore.screenHeight >> 1 );
		iCameraMaxY = iTotalH - MathUtil.pixelsToFixed( SpriteStore.screenHeight >> 1 );
	}

	public final static int getCameraX()
	{
		return iCameraCenterX - MathUtil.pixelsToFixed( SpriteStore.screenWidth >> 1 );
	}

	public final static int getCameraY()
	{
		return iCameraCenterY - MathUtil.pixelsToFixed( SpriteStore.screenHeight >> 1 );
	}

	/**
	 * Clamps the target into the camera bounds. Because the center is itself clamped, an unclamped
	 * target beyond the bounds could never be matched exactly and bTargetReached would never be
	 * set. With no target, the current center is used.
	 */
	final private static void updateTarget()
	{
		if ( oCameraTarget != null )
		{
			iCurrentTarget_posX = MathUtil.clamp( oCameraTarget.positionX, iCameraMinX, iCameraMaxX );
			iCurrentTarget_posY = MathUtil.clamp( oCameraTarget.positionY, iCameraMinY, iCameraMaxY );
		}
		else
		{
			iCurrentTarget_posX = iCameraCenterX;
			iCurrentTarget_posY = iCameraCenterY;
		}
	}

	// reads the definitions and the requested level
	public static final void loadLevel( int iLevelId )
	{
		// Two resources are read in order: "dd" goes to SpriteAnimation, then "dm" provides the
		// level data. Any exception is printed and swallowed, leaving oLevel as it was, and the
		// finally block closes whichever stream was opened last.
		DataInputStream oStream = null;
		try
		{
			oStream = new DataInputStream( GameMidlet.midlet.getClass().getResourceAsStream( "dd" ) );
			SpriteAnimation.load( oStream );
			oStream.close();

			oStream = new DataInputStream( GameMidlet.midlet.getClass().getResourceAsStream( "dm" ) );
			readLevel( oStream, iLevelId );

			ActionThread.setProgress( 20 );
			ActionThread.setProgress( 25 );
			ActionThread.setProgress( 35 );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				oStream.close();
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}
	}

	// walks the size-prefixed level blocks and builds the requested one
	public static final void readLevel( DataInputStream oStream, int iLevelId ) throws IOException
	{
		// Layout: a leading short that is ignored, a short block count, then for each block a
		// short size followed by that many bytes. Blocks before and after the requested one are
		// skipped. The Level constructor must consume exactly its block, or the next size read is
		// misaligned. An id at or past the count leaves oLevel unchanged.
		oStream.readShort();
		short iCount = oStream.readShort();
		for ( int i = 0; i < iCount; i++ )
		{
			short iSize = oStream.readShort();
			if ( i == iLevelId )
				oLevel = new Level( oStream, iLevelId );
			else
				oStream.skipBytes( iSize );
		}
	}

	/**
	 * Action 23 in states 17, 19 and 20 clears the screen stack and opens screen 4 before anything
	 * else is handled. In state 19 input goes to the menu when one is open, otherwise to the
	 * player. States 17 and 20 honor iInputDelay first.
	 */
	public final static void handleInput()
	{
		switch ( GameMidlet.iState )
		{
			case 19:
			{
				if ( InputController.isActionActive( 23 ) )
				{
					ScreenStack.clearStack();
					ScreenStack.pushScreen( 4 );
					ScreenStack.markBusy();
					return;
				}

				if ( bMenuActive ) // handle menu entry
				{
					handleMenuScroll();
				}
				else
				{
					oPlayer.handleInput();
				}
			}
			break;

			case 17:
			{
				if ( InputController.isActionActive( 23 ) )
				{
					ScreenStack.clearStack();
					ScreenStack.pushScreen( 4 );
					ScreenStack.markBusy();
					return;
				}

				iInputDelay -= 75;
				if ( iInputDelay <= 0 )
				{
					// When the level reports holding, action 24 or 22 calls oLevel.skip. In state
					// 17 this check runs before the menu is handled, so one press can both skip
					// and close the menu.
					if ( oLevel != null && oLevel.holding )
					{
						if ( InputController.isActionActive( 24 ) || InputController.isActionActive( 22 ) )
						{
							oLevel.skip();
						} // end if
					} // end skippable check

					if ( bMenuActive ) // handle menu entry
					{
						if ( InputController.isActionActive( 24 ) )
						{
							exitMenu();
						}
						else
						{
							handleMenuScroll();
						}
					} // menu active
				} // end delay check
			}
			break;

			case 20:
			{
				if ( InputController.isActionActive( 23 ) )
				{
					ScreenStack.clearStack();
					ScreenStack.pushScreen( 4 );
					ScreenStack.markBusy();
					return;
				}

				iInputDelay -= 75;
				if ( iInputDelay <= 0 && bMenuActive )
				{
					if ( InputController.isActionActive( 24 ) )
					{
						exitMenu();
					}
					else
					{
						handleMenuScroll();
					}
				}
			}
			break;
		} // end switch
	}

	/**
	 * Builds a new menu that is inset 10 px on each side and fits between one text line at the top
	 * and one at the bottom. The panel is 30 px narrower and 22 px shorter than the rect, which
	 * matches the 15/11 px offset paintMenu uses.
	 */
	public static final void openMenu()
	{
		bMenuActive = true;
		int iX = 10;
		int iY = LocalizedText.getFontHeight( 1 ) + 2;
		int iW = SpriteStore.screenWidth - 20;
		int iH = SpriteStore.screenHeight - ( LocalizedText.getFontHeight( 1 ) + 2 ) - ( LocalizedText.getFontHeight( 1 ) + 2 );

		oMenuRect = new Rect( iX, iY, iW, iH );
		oMenuPanel = new TextPanel( oMenuRect.width - 30, oMenuRect.height - 22, 0, 209 );

		iScrollSpeed = 0;
		iScrollPos = 0;
	}

	/*
	 	 Updates the list area to show the appropriate amount of stuff.
	 */
	public final static void updateListScroll()
	{
		// Adds 11 px of padding above and below the visible text. The rect only ever shrinks, and
		// it stays centered on its old middle. For example, a height of 200 with a desired height
		// of 120 becomes 120, and y moves down by 40.
		oMenuPanel.clampVisibleHeight();

		int iListHeight = oMenuPanel.getVisibleHeight();
		int iDesired = iListHeight + 11 + 11;
		int iCurrent = oMenuRect.height;

		if ( iDesired < iCurrent ) // is smaller now, shrink it
		{
			oMenuRect.height = iDesired;

			// keep it centered
			oMenuRect.y += ( iCurrent - iDesired ) >> 1;
		}
	}

	/**
	 * Opens a new menu, which replaces any existing panel, and shows one string in preset style 0.
	 */
	public static final void showMenuText( int iStringId )
	{
		// start up the menu
		openMenu();

		// add this entry
		oMenuPanel.addItem( LocalizedText.getString( iStringId ), TextPanel.presetStyle( 0 ) );
	}

	/**
	 * Items are dropped without error if no menu has been opened.
	 */
	public static final void addListItem( Object oItem, int iStyle )
	{
		if ( oMenuPanel != null ) // add only if set up
		{
			oMenuPanel.addItem( oItem, TextPanel.presetStyle( iStyle ) );
		}
	}

	public static final void addListItemWithIcon( Object oItem, int[] oIcon )
	{
		if ( oMenuPanel != null ) // add only if set up
		{
			oMenuPanel.addItem( oItem, oIcon );
		}
	}

	/**
	 * Closing the menu frees the level, releases any script waiting on event 7, and clears key and
	 * group states, so input held when the menu closes starts fresh.
	 */
	public static final void exitMenu()
	{
		bMenuActive = false;
		oLevel.busy = false;

		ScriptRunner.acknowledgeWait( 7, null ); // dismiss waiting script

		InputController.resetKeys();
		InputController.clearGroupStates();
	}

	public static final void paintMenu( Graphics oGfx )
	{
		// The outer frame uses theme 1. The inner theme 4 box is inset by the theme 1 corner size
		// on every side. Frame 207 at the bottom-left is drawn only when not paused.
		paintFrame( oGfx, oMenuRect, oMenuRect.y, 1 );

		int iCornerId = getBorderParts( 1 )[ 0 ]; // 0 is the corner frame id

		int iCornerW = SpriteStore.getFrameWidth( iCornerId );
		int iCornerH = SpriteStore.getFrameHeight( iCornerId );

		// inner box inside the frame
		paintBorderedBox( oGfx, oMenuRect.x + iCornerW, oMenuRect.y + iCornerH, oMenuRect.width - ( iCornerW << 1 ), oMenuRect.height - ( iCornerH << 1 ), 4 );
		oMenuPanel.paint( oGfx, oMenuRect.x + 15, oMenuRect.y + 11, Graphics.TOP | Graphics.LEFT );

		if ( !GameMidlet.paused )
		{
			SpriteStore.drawFrame( oGfx, 0 + ( SpriteStore.getFrameWidth( 207 ) >> 1 ), SpriteStore.screenHeight, 207, 0 );
		}
	}

	/**
	 * Scrolls the menu list with damped speed.
	 */
	public final static void handleMenuScroll()
	{
		// The exit check does not return early: the rest of this call still adjusts scrolling
		// after exitMenu.
		if ( InputController.isActionActive( 29 ) || InputController.isActionActive( 24 ) ) exitMenu();

		boolean bInput = false;

		// Action 19 speeds up and action 18 slows down. With both held the speed is unchanged but
		// still counts as input. Without input the speed decays by 1 toward zero. For example,
		// holding for 3 calls moves the position by 1+2+3 = 6, and releasing then adds 2+1, for a
		// total of 9.
		if ( InputController.isActionActive( 19 ) )
		{
			iScrollSpeed++;
			bInput = true;
		}

		if ( InputController.isActionActive( 18 ) )
		{
			iScrollSpeed--;
			bInput = true;
		}

		// dampen when no input
		if ( !bInput )
		{
			if ( iScrollSpeed > 0 )
			{
				iScrollSpeed--;
			}
			else if ( iScrollSpeed < 0 )
			{
				iScrollSpeed++;
			}
		}
		else
		{
			iScrollSpeed = MathUtil.clamp( iScrollSpeed, -10, 10 );
		}

		if ( iScrollSpeed != 0 )
		{
			iScrollPos += iScrollSpeed;
			iScrollPos = MathUtil.clamp( iScrollPos, 0, oMenuPanel.getHiddenHeight() );

			oMenuPanel.setScrollOffset( 0, iScrollPos );
		}
	}

	/**
	 * A string id of -1 keeps the previous label and only updates mode and timer. The label is 30
	 * px narrower than the screen, so drawing it at x 15 leaves equal margins.
	 */
	public static final void showMessageById( int iStringId, int iMode, int inDuration )
	{
		iMessageMode = iMode;
		iMessageStringId = iStringId;
		iMessageTimer = inDuration;

		if ( iMessageStringId != -1 )
			oMessageTextPanel = new ScrollingLabel( LocalizedText.getString( iMessageStringId ), SpriteStore.screenWidth - 30, -1, Graphics.VCENTER | Graphics.HCENTER, 164, 164 );

		bMessageActive = true;
	}

	public static final void showMessageText( String sText, int iMode, int inDuration )
	{
		iMessageMode = iMode;
		iMessageStringId = -1;
		iMessageTimer = inDuration;
		oMessageTextPanel = new ScrollingLabel( sText, SpriteStore.screenWidth - 30, -1, Graphics.VCENTER | Graphics.HCENTER, 164, 164 );

		bMessageActive = true;
	}

	public static final void hideMessage()
	{
		oMessageTextPanel = null;
		bMessageActive = false;
	}

	/**
	 * Mode 0 uses color lookup 36 and places the message around the upper quarter of the screen.
	 * Other modes use lookup 37 and center it. For example, a 320 px high screen and a 40 px
	 * message give y = 80 - 20 = 60 in mode 0. Y is never above 15. The timer runs per paint, so a
	 * 3500 duration hides the message on the 47th paint.
	 */
	public static final void paintMessage( Graphics oGfx, boolean bScreenCoords )
	{
		if ( null != oMessageTextPanel )
		{
			int iFGColor = SpriteStore.getLookup( 37 );
			if ( iMessageMode == 0 )
				iFGColor = SpriteStore.getLookup( 36 );

			int iY = 0;
			int iMsgH = oMessageTextPanel.height;

			if ( iMessageMode == 0 )
				iY = ( SpriteStore.screenHeight >> 2 ) - ( iMsgH >> 1 ); // around the upper quarter
			else
				iY = ( SpriteStore.screenHeight - iMsgH ) >> 1; // centered

			if ( iY < 15 ) iY = 15;

			oMessageTextPanel.draw( oGfx, 15, iY, iFGColor, SpriteStore.getLookup( 28 ), false );

			if ( iMessageTimer > 0 )
			{
				iMessageTimer -= 75;
				if ( iMessageTimer <= 0 ) hideMessage();
			}
		}
	} // end paintMessage

	// load all the other stuff
	public static final void runLoadStep( int iStageToLoad )
	{
		// Runs one load stage. Any exception is printed and swallowed, so later steps of that
		// stage are skipped without notice. The load flag is cleared first.
		try
		{
			GameMidlet.bLoadRequested = false;

			switch ( iStageToLoad )
			{
				case 0:
				{
					GameMidlet.startTime = System.currentTimeMillis();

					LocalizedText.setSectionEnabled( 0, true );
					LocalizedText.setSectionEnabled( 1, true );
					LocalizedText.setSectionEnabled( 2, true );
					LocalizedText.initialize();

					ActionThread.setProgress( 5 );

					GameMidlet.oMoreGames = new MoreGames( GameMidlet.midlet );
					ActionThread.setProgress( 10 );
					GameMidlet.setup();
					SpriteStore.loadPalettes();
					SpriteStore.loadFrameTable();
					SpriteStore.loadLookup();
					SpriteStore.setStatesByGroup( 7, 1 );
					SpriteStore.setStatesByGroup( 8, 1 );
					SpriteStore.setStatesByGroup( 9, 1 );
					SpriteStore.setStatesByGroup( 6, 1 );
					ActionThread.setProgress( 45 );
					SpriteStore.loadImages( 75 );
					ActionThread.setProgress( 100 );

					try
					{
						Thread.sleep( 500 );
					}
					catch ( Exception e )
					{}

					// wait until a total of 3 secs has passed
					long iNewTime = GameMidlet.startTime + 3000;

					iNewTime -= System.currentTimeMillis();
					if ( iNewTime > 0 )
					{
						try
						{
							Thread.sleep( iNewTime );
						}
						catch ( Exception e )
						{}
					}
					else
					{
						GameMidlet.iSplashTimer = 0;
					}
				}
				break;

				case 1:
				{
					SpriteStore.setStatesByGroup( 5, 1 );
					SpriteStore.setStatesByGroup( 1, 0 );
					SpriteStore.setStatesByGroup( 2, 0 );
					SpriteStore.setStatesByGroup( 3, 0 );
					SpriteStore.setStatesByGroup( 6, 0 );
					SpriteStore.releaseUnusedImages();

					bSpritesLocked = false;
					Bullet.pool = new Bullet[ 10 ];

					initVectors();

					// clear menu
					hideMessage( );
					bMenuActive = false;

					// A new game starts at GameMidlet.iStartLevel. When a player object already
					// exists and the mode is not 2, its maxLevel is used instead.
					int startLevelId = GameMidlet.iStartLevel;

					// use prev value
					if ( oPlayer != null && iGameMode != 2 ) startLevelId = oPlayer.maxLevel;

					Level.loadResources();
					// The order matters: the level must be loaded before Level2.resetState, and
					// resetCamera reads oLevel's size. The player object is passed in so
					// resetState can reuse it.
					loadLevel( startLevelId );
					ActionThread.setProgress( 35 );

					// reuse the level object
					oPlayer = Level2.resetState( oPlayer );

					Hud.reset();

					SpriteStore.loadImages( 70 );

					resetCamera();

					oPlayer.init();

					ActionThread.setProgress( 85 );

					Hud.hide();
					InputController.resetKeys();
					InputController.clearGroupStates();

					ActionThread.setProgress( 100 );

					try
					{
						Thread.sleep( 500 );
					}
					catch ( Exception e )
					{}

					GameMidlet.stopMusic();
				}
				break;
			} // end switch

		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	} // end runLoadStep

	/**
	 	 Handles keys 9 to 11; returns true when the key was consumed.
	 */
	public static final boolean handleKey( int iKeyId )
	{
		switch ( iKeyId )
		{
			case 9:
			case 10:
			case 11:
			{
				int iCurScreen = 0;
				if ( ScreenStack.isBusy() && ( ( iCurScreen = ScreenStack.getCurrentId() ) == 29 || iCurScreen == 30 || iCurScreen == 31 ) )
				{
					GameMidlet.playMusic( 0 );
					return true;
				}

				if ( !oPlayer.enabled )
					GameMidlet.playMusic( 1 );
				else
					GameMidlet.playMusic( 6 );
				return true;
			}
		} // end switch
		return false;
	}

	// draw a frame box
	public static final void paintFrame( Graphics oGfx, Rect oRect, int iY, int iThemeId )
	{
		paintBorderedBox( oGfx, oRect.x, iY, oRect.width, oRect.height, iThemeId );
	}

	/**
	 * The main color fills a cross of two rectangles, leaving the four corners to the corner
	 * frame. Each further color draws a border line inset one pixel deeper than the last. A color
	 * equal to the main color draws nothing but still advances the inset. For example, theme 1
	 * draws lines at insets 0 and 1.
	 */
	public static final void paintBorderedBox( Graphics oGfx, int x, int y, int w, int h, int iThemeId )
	{
		int[] oFrameComps = getBorderParts( iThemeId );

		int iCornerId = oFrameComps[ 0 ]; // 0 is the corner frame id

		int iMainColor = oFrameComps[ 1 ];

		int iCornerW = SpriteStore.getFrameWidth( iCornerId );
		int iCornerH = SpriteStore.getFrameHeight( iCornerId );
		int iRightX = x + w - iCornerW;
		int iBottomY = y + h - iCornerH;

		oGfx.setColor( iMainColor ); // fill in the edges
		oGfx.fillRect( x, y + iCornerH, w, h - ( iCornerH << 1 ) ); // west to east
		oGfx.fillRect( x + iCornerW, y, w - ( 2 * iCornerW ), h ); // north to south

		// paint the border lines, one per remaining color
		int iColorIndex = 1;
		for ( int i = 2; i < oFrameComps.length; i++ ) // skip the corner id and main color
		{
			int iCurColor = oFrameComps[ i ];

			// For theme 4 the last color draws a grid instead, with vertical and horizontal lines
			// every 8 px inside the box.
			if ( i + 1 == oFrameComps.length && iThemeId == 4 )
			{
				oGfx.setColor( iCurColor );

				int iStartX = x + iCornerW;
				int iEndX = x + w - iCornerW;
				int iStartY = y + iColorIndex - 1;
				int iEndY = y + h - iColorIndex;

				for ( int iX = iStartX; iX < iEndX; iX += 8 ) // paint vertical grid lines
					oGfx.drawLine( iX, iStartY, iX, iEndY );

				iStartX = x + iColorIndex - 1;
				iEndX = x + w - iColorIndex;
				iStartY = y + iCornerH;
				iEndY = y + h - iCornerH;

				for ( int iY = iStartY; iY < iEndY; iY += 8 ) // paint horizontal grid lines
					oGfx.drawLine( iStartX, iY, iEndX, iY );
			}
			else if ( iCurColor != iMainColor )
			{
				oGfx.setColor( iCurColor );
				// paint the top side
				oGfx.drawLine( x + iCornerW, y + ( iColorIndex - 1 ), iRightX, y + ( iColorIndex - 1 ) );
				// paint the left side
				oGfx.drawLine( x + ( iColorIndex - 1 ), y + iCornerH, x + ( iColorIndex - 1 ), iBottomY );
				// paint the bottom side
				oGfx.drawLine( x + iCornerW, iBottomY + iCornerH - iColorIndex, iRightX, iBottomY + iCornerH - iColorIndex );
				// paint the right side
				oGfx.drawLine( iRightX + iCornerW - iColorIndex, y + iCornerH, iRightX + iCornerW - iColorIndex, iBottomY );
			}
			iColorIndex++;
		}

		// paint the corners
		SpriteStore.drawFrame( oGfx, x, y, iCornerId, 0 );
		SpriteStore.drawFrame( oGfx, iRightX, y, iCornerId, SpriteStore.packNibbles( 1, 0 ) );
		SpriteStore.drawFrame( oGfx, x, iBottomY, iCornerId, SpriteStore.packNibbles( 0, 1 ) );
		SpriteStore.drawFrame( oGfx, iRightX, iBottomY, iCornerId, SpriteStore.packNibbles( 1, 1 ) );
	}

	/**
	 * Builds and caches a theme's parts on first request: index 0 is the corner frame id, 1 is the
	 * main fill color, and 2 onward are line colors. Colors are read from SpriteStore once and
	 * then reused. Themes outside 0 to 4 are beyond the cache array.
	 */
	public static final int[] getBorderParts( int iTheme )
	{
		if ( iBorderParts[ iTheme ] == null ) // not set up -- setup
		{
			// 0  corner frame id
			// 1  main fill color
			// 2+ border line colors
			switch ( iTheme )
			{
				case 0:
					iBorderParts[ iTheme ] = new int[ 3 ];
					iBorderParts[ iTheme ][ 0 ] = 213; // frame id
					iBorderParts[ iTheme ][ 1 ] = SpriteStore.getLookup( 8 ); // main color
					iBorderParts[ iTheme ][ 2 ] = SpriteStore.getLookup( 9 );
				break;

				case 1:
					iBorderParts[ iTheme ] = new int[ 4 ];
					iBorderParts[ iTheme ][ 0 ] = 212; // frame id
					iBorderParts[ iTheme ][ 1 ] = SpriteStore.getLookup( 10 ); // main color
					iBorderParts[ iTheme ][ 2 ] = SpriteStore.getLookup( 11 );
					iBorderParts[ iTheme ][ 3 ] = SpriteStore.getLookup( 12 );
				break;

				case 2:
					iBorderParts[ iTheme ] = new int[ 3 ];
					iBorderParts[ iTheme ][ 0 ] = 215; // frame id
					iBorderParts[ iTheme ][ 1 ] = SpriteStore.getLookup( 13 ); // main color
					iBorderParts[ iTheme ][ 2 ] = SpriteStore.getLookup( 14 );
				break;

				case 3:
					iBorderParts[ iTheme ] = new int[ 2 ];
					iBorderParts[ iTheme ][ 0 ] = 214; // frame id
					iBorderParts[ iTheme ][ 1 ] = SpriteStore.getLookup( 15 ); // main color
				break;

				case 4:
					iBorderParts[ iTheme ] = new int[ 4 ];
					iBorderParts[ iTheme ][ 0 ] = 216; // frame id
					iBorderParts[ iTheme ][ 1 ] = SpriteStore.getLookup( 16 ); // main color
					iBorderParts[ iTheme ][ 2 ] = SpriteStore.getLookup( 17 );
					iBorderParts[ iTheme ][ 3 ] = SpriteStore.getLookup( 18 );
				break;
			} // end switch
		} // end not yet setup

		return iBorderParts[ iTheme ];
	}
} // end class
