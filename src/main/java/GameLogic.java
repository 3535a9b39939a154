import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameLogic {

	public static int				iSelectionCount			= 0;
	public static boolean			bDebugMode				= false;
	public static int				iGameMode				= 0;
	public static boolean			bShowingStats			= false;
	public static ActionThread		oInstance;
	public static int				iInputDelay				= 0;
	public static long				iLastUpdateTime			= 0L;
	public static int				iShakeTimer				= 0;
	public static int				iMaxLoopIterations		= 10;
	public static boolean			bMenuActive				= false;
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
	public static Vector			oDynamicEntities		= null;
	public static Vector			oUnits					= null;
	public static Vector			oWeapons				= null;
	public static Vector			oObstacles				= null;
	public static Vector			oPendingSprites			= new Vector( 10, 5 );
	public static GameObject		oCameraTarget;
	public static int				iViewOffset;
	public static int				iViewShiftX;
	public static int				iViewBoundsLeft;
	public static int				iViewBoundsRight;
	public static int				iViewVelocityX;
	public static int				iViewBoundsTop;
	public static int				iViewBoundsBottom;
	public static int				iCameraAnimTimer;
	public static int				iCameraAnimSpeed;
	public static int				iCurrentTarget_posX;
	public static int				iCurrentTarget_posY;
	public static boolean			bValidationFlag;
	public static Level			oHero							= null;
	public static Level2			oLevel							= null;
	public static int				iMessageMode					= 0;
	public static int				iMessageStringId				= 0;
	public static int				iMessageTimer					= -1;
	public static boolean			bMessageActive					= false;
	public static ScrollingLabel	oMessageTextPanel				= null;
	public static String			sMessageText					= null;
	private static int[][]			iInterpolationCoeffs			= new int[5][];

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
				GameMidlet.iAnimFrameDelta = 0;
				GameMidlet.frameCount = 0;
				GameMidlet.iAnimDurationScale = 3000;

				if ( !GameMidlet.loadFile( "/P" ) ) GameMidlet.setState( 3 );
			}
			break;

			case 3:
			{
				GameMidlet.iAnimFrameDelta = 0;
				GameMidlet.iAnimDurationScale = 3000;
				GameMidlet.loadFile( "/L" );

				new ActionThread( 0 );
			}
			break;

			case 4:
			{
				GameMidlet.iAnimFrameDelta = 0;
				GameMidlet.iAnimDurationScale = 3000;

				if ( !GameMidlet.loadFile( "/A" ) ) GameMidlet.setState( 5 );
			}
			break;

			case 5:
			{
				GameMidlet.iAnimDurationScale = 0;
				ScreenStack.pushScreen( 5 );
				ScreenStack.markBusy();
			}
			break;

			case 6:
			{
				GameMidlet.iAnimFrameDelta = 0;
				GameMidlet.iAnimDurationScale = 3000;

				if ( !GameMidlet.loadFile( "/G" ) )
				{
					GameMidlet.setState( 7 );
					ScreenStack.pushScreen( 0 );
					ScreenStack.markBusy();
				}
			}
			break;

			case 7:
				GameMidlet.iAnimDurationScale = 0;
			break;

			case 8:
			{
				GameMidlet.iAnimFrameDelta = 0;
				GameMidlet.iAnimDurationScale = 3000;

				if ( !GameMidlet.loadFile( "/E" ) ) GameMidlet.setState( 9 );
			}
			break;

			case 18:
			{
				Hud.transition( 1 );
				oHero.init();
			}
			break;

			case 17:
			{
				oHero.handleSelect();

				iInputDelay = 500;
			}
			break;

			case 13:
			{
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
				if ( oLevel.ultimateReady && !oLevel.dirty )
				{
					showMessageText( new StringBuffer().append( LocalizedText.getString( 65561 ) ).append( ": \n" ).append( LocalizedText.getString( 131074 ) ).toString(), 0, 3500 );
					oLevel.dirty = true;
				}
			}
			break;
		}
	}

	public final static void paint( Graphics oGfx )
	{
		// first clear the screen
		oGfx.setColor( 0x000000 );
		oGfx.setClip( 0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight );
		oGfx.fillRect( 0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight );

		// current scene being painted
		if ( GameMidlet.paused )
		{
			paintLoading( oGfx );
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
					int iglobal_x 	= SpriteStore.screenWidth >> 1;
					int iglobal_y	= SpriteStore.screenHeight >> 1;

					int imane_process = 0;

					if ( null != GameMidlet.oLoadAnimImage )
						oGfx.drawImage( GameMidlet.oLoadAnimImage, iglobal_x, iglobal_y, Graphics.VCENTER | Graphics.HCENTER );

					iglobal_x = SpriteStore.screenWidth >> 1;
					iglobal_y = ( SpriteStore.screenHeight * 90 ) / 100;

					// progress bar outline and fill
					oGfx.setColor( SpriteStore.getLookup( 40 ) );
					oGfx.drawRect( iglobal_x - ( ( SpriteStore.screenWidth >> 1 ) / 2 ), iglobal_y, SpriteStore.screenWidth >> 1, SpriteStore.screenHeight >> 4 );

					oGfx.fillRect( ( iglobal_x + 2 - ( ( SpriteStore.screenWidth >> 1 ) / 2 ) ), iglobal_y + 2, ( ( SpriteStore.screenWidth >> 1 ) - 3 ) * ActionThread.delayMs / 100, ( SpriteStore.screenHeight >> 4 ) - 3 );

					iglobal_y = iglobal_y - ( LocalizedText.fonts[ 1 ].getHeight() + 4 );

					String sLoadingString = LocalizedText.getString( 117 );

					oGfx.setClip( 0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight );
					oGfx.setColor( SpriteStore.getLookup( 41 ) );
					oGfx.drawString( sLoadingString, SpriteStore.screenWidth / 2, iglobal_y, Graphics.TOP | Graphics.HCENTER );
				}
				catch ( Exception e )
				{}
			}
			break;

			case 17:
			case 18:
			case 20:
			{
				oHero.paint( oGfx );
				Hud.paint( oGfx );

				if ( bMenuActive ) paintMenu( oGfx );
				paintMessage( oGfx, false );
			}
			break;

			case 19:
			{
				oHero.paint( oGfx );
				Hud.paint( oGfx );

				if ( bMenuActive ) paintMenu( oGfx );
				paintMessage( oGfx, false );
			}
			break;

			case 12:
			case 14:
			{
				if ( null != oInstance )
				{
					int iglobal_x = 0, imane_process = 0;

					int p = ActionThread.delayMs;
					if ( p > 100 ) p = 100;

					switch ( oInstance.stage )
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

							iglobal_x = SpriteStore.screenWidth >> 1;
							imane_process = ( SpriteStore.screenHeight - ( iFrameH + iFontH + 4 ) ) >> 1;

							int iPrgW = ( iFrameW * p ) / 100;

							// filled part of the bar, then the empty rest
							oGfx.setClip( iglobal_x - ( iFrameW >> 1 ), imane_process - ( iFrameH >> 1 ), iPrgW, iFrameH );
							SpriteStore.drawFrame( oGfx, iglobal_x, imane_process, iFrameId, 1 );
							oGfx.setClip( iglobal_x + iPrgW - ( iFrameW >> 1 ), imane_process - ( iFrameH >> 1 ), iFrameW - iPrgW, iFrameH );
							SpriteStore.drawFrame( oGfx, iglobal_x, imane_process, iFrameId, 0 );

							imane_process = imane_process + ( iFrameH + 4 );

							oGfx.setClip( 0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight );
							oGfx.setColor( 0xBB9863 );
							oGfx.setFont( LocalizedText.fonts[ 3 ] );
							oGfx.drawString( LocalizedText.getString( 117 ), SpriteStore.screenWidth >> 1, imane_process, Graphics.TOP | Graphics.HCENTER );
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

				oHero.updateStateTick();
				tickSprites();

				Hud.update();

				updateCamera();

				GameMidlet.setState( 19 );

				oHero.updateSprites();

				return;
			}

			case 17:
			case 20:
			{
				if ( ScreenStack.isBusy() ) return;
				ScriptRunner.updateAll();

				if ( null != oLevel )
				{
					oHero.updateStateTick();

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

				if ( oHero != null )
				{
					oHero.update();
					updateSprites();

					Hud.update();
					updateCamera();
				}
			}
			break;

			case 14:
			{
				if ( oInstance == null ) // loaded
				{
					GameMidlet.setMode( 1 );
					oLevel.enabled = false;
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
				if ( oInstance == null ) GameMidlet.setState( 4 );
			}
			break;

			case 2:
			{
				GameMidlet.iAnimDurationScale -= 75;
				if ( GameMidlet.iAnimDurationScale <= 0 )
				{
					GameMidlet.iAnimDurationScale = 3000;

					if ( !GameMidlet.loadFile( "/P" ) ) GameMidlet.setState( 3 );
				}
			}
			break;

			case 4:
			{
				GameMidlet.iAnimDurationScale -= 75;
				if ( GameMidlet.iAnimDurationScale <= 0 )
				{
					GameMidlet.iAnimDurationScale = 3000;

					if ( !GameMidlet.loadFile( "/A" ) ) GameMidlet.setState( 5 );
				}
			}
			break;

			case 6:
			{
				GameMidlet.iAnimDurationScale -= 75;
				if ( GameMidlet.iAnimDurationScale <= 0 )
				{
					GameMidlet.iAnimDurationScale = 3000;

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
				GameMidlet.iAnimDurationScale -= 75;
				if ( GameMidlet.iAnimDurationScale <= 0 )
				{
					GameMidlet.iAnimDurationScale = 3000;

					if ( !GameMidlet.loadFile( "/E" ) ) GameMidlet.setState( 9 );
				}
			}
			break;
		}
	}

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
			int inLastSize = oDynamicEntities.size() - 1;
			GameObject oTerrain;

			oTerrain = (GameObject)( oPendingSprites.elementAt( i ) );

			oTerrain.updateGridPosition(); // update its sub group

			// determine whether to add it to various special vectors
			if ( oTerrain.isBlocked() )
			{
				if ( oTerrain instanceof Bullet )
				{
					oWeapons.addElement( oTerrain );
				}
				else
				{
					if ( oTerrain instanceof Building )
					{
						oObstacles.addElement( oTerrain );
					}
					else if ( oTerrain instanceof PlayerUnit )
					{
						oUnits.addElement( oTerrain );
					}
				}
			}

			// add in a sorted order
			int inInsertAt = 0;
			if ( oDynamicEntities.size() != 0 )
			{
				int lobjectLayer = oTerrain.layer;

				for ( int x = inLastSize; x >= 0; x-- ) // search down to find insertion point
				{
					GameObject layerOfOtherObj = (GameObject)( oDynamicEntities.elementAt( x ) );

					if ( layerOfOtherObj.layer <= lobjectLayer )
					{
						// we found an insertion point
						inInsertAt = x;

						if ( x < inLastSize )
							oDynamicEntities.insertElementAt( oTerrain, inInsertAt + 1 );
						else
							oDynamicEntities.addElement( oTerrain );
						break;
					} // end if
					else if ( x == 0 ) // its below us all
					{
						oDynamicEntities.insertElementAt( oTerrain, 0 );
						break;
					}
				} // end for
			}
			else oDynamicEntities.addElement( oTerrain ); // empty vector, just add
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

	public final static void updateSprites()
	{
		// objects with a render priority set are moved to that layer
		for ( int i = 0, len = oDynamicEntities.size(); i < len; i++ )
		{
			GameObject oTerrain = (GameObject)oDynamicEntities.elementAt( i );

			if ( oTerrain.lane >= 0 )
			{
				// move to the new layer. We'll add it back later at the new layer.
				oTerrain.layer = oTerrain.lane;
				oTerrain.lane = -1;
				oDynamicEntities.removeElement( oTerrain );
				oUnits.removeElement( oTerrain );
				oWeapons.removeElement( oTerrain );

				GameObject oTmp = oTerrain;

				oObstacles.removeElement( oTmp );
				addSprite( oTerrain );
				len = oDynamicEntities.size();
				i--;
			}
		}

		flushPending(); // make sure all new items got into main list

		// delete things that are no longer ready
		for ( int i = 0, len = oDynamicEntities.size(); i < len; i++ )
		{
			GameObject oTerrain = (GameObject)oDynamicEntities.elementAt( i );
			if ( !oTerrain.ready )
			{
				oDynamicEntities.removeElement( oTerrain );
				oUnits.removeElement( oTerrain );
				oWeapons.removeElement( oTerrain );

				GameObject oTmp = oTerrain;

				oObstacles.removeElement( oTmp );
				len = oDynamicEntities.size();
				// back up one item
				i--;
			}
			else
			{
				if ( oTerrain.active ) oTerrain.onDestroy();
			}
		}

		// collision checks for bullets
		int len2 = oUnits.size();
		int inPIID = oWeapons.size();
		int len = oObstacles.size();
		for ( int i = 0; i < inPIID; i++ )
		{
			GameObject firstWeapon = (GameObject)oWeapons.elementAt( i );

			if ( firstWeapon.active )
			{
				for ( int x = i + 1; x < inPIID; x++ )
				{
					GameObject secondWeapon = (GameObject)oWeapons.elementAt( x );
					if ( secondWeapon.active )
						MathUtil.checkCollision( firstWeapon, secondWeapon, true );
				}

				for ( int n = 0; n < len; n++ ) // collide with obstacles
				{
					GameObject orObstacle = (GameObject)oObstacles.elementAt( n );

					MathUtil.checkCollision( firstWeapon, orObstacle, true );
				}

				for ( int z = 0; z < len2; z++ ) // collide with units
				{
					PlayerUnit oUnit = (PlayerUnit)oUnits.elementAt( z );

					if ( oUnit.active && ( firstWeapon instanceof Boss || ( oUnit.template.kind != 6 && oUnit.template.kind == 5 ) ) )
						MathUtil.checkCollision( firstWeapon, oUnit, true );
				} // end for all units
			}
		}

		// units of type 5 or 0 collide with obstacles
		for ( int i = 0; i < len2; i++ )
		{
			GameObject actor = (GameObject)oUnits.elementAt( i );

			byte bUnitType = ( (PlayerUnit)actor ).template.kind;
			if ( actor.active && ( bUnitType == 5 || bUnitType == 0 ) )
			{
				for ( int j = 0; j < len; j++ )
				{
					GameObject oTerrain = (GameObject)oObstacles.elementAt( j );

					MathUtil.checkCollision( actor, oTerrain, true );
				} // end for
			}
		} // end for each unit
	} // end updateSprites

	public final static void tickSprites()
	{
		flushPending();

		int i = 0;
		for ( int len = oDynamicEntities.size(); i < len; i++ )
		{
			GameObject oTerrain = (GameObject)oDynamicEntities.elementAt( i );

			// remove elements that are no longer ready
			if ( !oTerrain.ready )
			{
				oDynamicEntities.removeElement( oTerrain );
				oUnits.removeElement( oTerrain );
				oWeapons.removeElement( oTerrain );
				oObstacles.removeElement( oTerrain );
				len = oDynamicEntities.size();
				// backup by one.. since we removed an item
				i--;
			}
			else
			{
				// only tick active objects
				if ( oTerrain.active ) oTerrain.onTick();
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
			GameObject oTerrain = (GameObject)oDynamicEntities.elementAt( i );

			// only paint active ones here
			boolean isActive = oTerrain.active;
			if ( isActive ) oTerrain.render( oGfx );
		} // end for each sprite
	}

	public static final void paintLoading( Graphics oGfx )
	{
		SpriteStore.resetClip( oGfx );

		oGfx.setColor( SpriteStore.getLookup( 28 ) );
		oGfx.fillRect( 0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight );

		// text at the bottom
		String sString = LocalizedText.getString( 131076 );

		if ( oHero != null && GameMidlet.iState == 19 )
		{
			// draw the menu behind
			paintMenu( oGfx );
		}

		oGfx.setColor( SpriteStore.getLookup( 25 ) );

		ScrollingLabel oLabel = new ScrollingLabel( LocalizedText.getString( 149 ), SpriteStore.screenWidth, LocalizedText.getFontHeight( 1 ) + 2, Graphics.VCENTER | Graphics.HCENTER, 44, 44 );
		oLabel.draw( oGfx, 0, 0, SpriteStore.getLookup( 25 ), SpriteStore.getLookup( 25 ), false );

		ScrollingLabel oLabel2 = new ScrollingLabel( sString, SpriteStore.screenWidth, LocalizedText.getFontHeight( 1 ) + 2, Graphics.VCENTER | Graphics.HCENTER, 44, 44 );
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
	} // end paintLoading


	public static final void resetCamera()
	{
		iViewOffset = ( MathUtil.tilesToFixed( oHero.width ) ) >> 1;
		iViewShiftX = ( MathUtil.tilesToFixed( oHero.height ) ) >> 1;

		oCameraTarget = null;

		iViewVelocityX = 0;
		iViewBoundsLeft = 0;
		iViewBoundsRight = 0;

		computeCameraBounds();
	}

	public static final void updateCamera()
	{
		// undo last shake offset
		iViewOffset -= iViewBoundsLeft;
		iViewShiftX -= iViewBoundsRight;

		if ( oCameraTarget != null )
		{
			updateTarget();

			if ( bValidationFlag )
			{
				// target reached: follow it directly
				iViewOffset = iCurrentTarget_posX;
				iViewShiftX = iCurrentTarget_posY;
			}
			else
			{
				int i = iCurrentTarget_posX - iViewOffset;
				int j = iCurrentTarget_posY - iViewShiftX;

				// move 20% of the remaining distance, snap when close
				int iStepX = ( i * 20 ) / 100;
				int iStepY = ( j * 20 ) / 100;

				if ( Math.abs( iStepX ) <= MathUtil.pixelsToFixed( 1 ) )
					iViewOffset = iCurrentTarget_posX;
				else
					iViewOffset += iStepX;

				if ( Math.abs( iStepY ) <= MathUtil.pixelsToFixed( 1 ) )
					iViewShiftX = iCurrentTarget_posY;
				else
					iViewShiftX += iStepY;

				if ( iViewOffset == iCurrentTarget_posX && iViewShiftX == iCurrentTarget_posY )
				{
					bValidationFlag = true;
					ScriptRunner.acknowledgeWait( 5, null ); // notify script
				}
			} // end else
		}

		// evaluate shake animation
		iViewBoundsLeft = 0;
		iViewBoundsRight = 0;
		if ( iViewVelocityX > 0 )
		{
			iViewBoundsLeft = MathUtil.pixelsToFixed( MathUtil.random( -iViewVelocityX, iViewVelocityX ) );
			iViewBoundsRight = MathUtil.pixelsToFixed( MathUtil.random( -iViewVelocityX, iViewVelocityX ) );

			iViewOffset += iViewBoundsLeft;
			iViewShiftX += iViewBoundsRight;
		}

		// set it within boundaries
		iViewOffset = MathUtil.clamp( iViewOffset, iViewBoundsTop, iViewBoundsBottom );
		iViewShiftX = MathUtil.clamp( iViewShiftX, iCameraAnimTimer, iCameraAnimSpeed );
	}

	public static final void setCameraTarget( GameObject oNewTarget, boolean bInstantMove )
	{
		oCameraTarget = oNewTarget;
		bValidationFlag = false;

		if ( bInstantMove )
		{
			updateTarget();
			iViewOffset = iCurrentTarget_posX;
			iViewShiftX = iCurrentTarget_posY;
			bValidationFlag = true;
		}
	}

	public static final void computeCameraBounds()
	{
		int iTotalW = MathUtil.tilesToFixed( oHero.width );
		int iTotalH = MathUtil.tilesToFixed( oHero.height );

		iViewBoundsTop = MathUtil.pixelsToFixed( SpriteStore.screenWidth >> 1 );
		iViewBoundsBottom = iTotalW - MathUtil.pixelsToFixed( SpriteStore.screenWidth >> 1 );

		iCameraAnimTimer = MathUtil.pixelsToFixed( SpriteStore.screenHeight >> 1 );
		iCameraAnimSpeed = iTotalH - MathUtil.pixelsToFixed( SpriteStore.screenHeight >> 1 );
	}

	public final static int getCameraX()
	{
		return iViewOffset - MathUtil.pixelsToFixed( SpriteStore.screenWidth >> 1 );
	}

	public final static int getCameraY()
	{
		return iViewShiftX - MathUtil.pixelsToFixed( SpriteStore.screenHeight >> 1 );
	}

	final private static void updateTarget()
	{
		if ( oCameraTarget != null )
		{
			iCurrentTarget_posX = MathUtil.clamp( oCameraTarget.positionX, iViewBoundsTop, iViewBoundsBottom );
			iCurrentTarget_posY = MathUtil.clamp( oCameraTarget.positionY, iCameraAnimTimer, iCameraAnimSpeed );
		}
		else
		{
			iCurrentTarget_posX = iViewOffset;
			iCurrentTarget_posY = iViewShiftX;
		}
	}

	// reads the definitions and the requested level
	public static final void loadLevel( int iLevelId )
	{
		DataInputStream oStream = null;
		try
		{
			oStream = new DataInputStream( GameMidlet.midlet.getClass().getResourceAsStream( "dd" ) );
			SpriteAnimation.load( oStream );
			oStream.close();

			oStream = new DataInputStream( GameMidlet.midlet.getClass().getResourceAsStream( "dm" ) );
			readLevel( oStream, iLevelId );

			ActionThread.setDelay( 20 );
			ActionThread.setDelay( 25 );
			ActionThread.setDelay( 35 );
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
		oStream.readShort();
		short iCount = oStream.readShort();
		for ( int i = 0; i < iCount; i++ )
		{
			short iSize = oStream.readShort();
			if ( i == iLevelId )
				oHero = new Level( oStream, iLevelId );
			else
				oStream.skipBytes( iSize );
		}
	}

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
					oLevel.handleInput();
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
					if ( oHero != null && oHero.holding )
					{
						if ( InputController.isActionActive( 24 ) || InputController.isActionActive( 22 ) )
						{
							oHero.skip();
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

	public static final void showMenuText( int iStringId )
	{
		// start up the menu
		openMenu();

		// add this entry
		oMenuPanel.addItem( LocalizedText.getString( iStringId ), TextPanel.presetStyle( 0 ) );
	}

	public static final void addListItem( Object oItem, int iFONT_KIND )
	{
		if ( oMenuPanel != null ) // add only if set up
		{
			oMenuPanel.addItem( oItem, TextPanel.presetStyle( iFONT_KIND ) );
		}
	}

	public static final void addListItemWithIcon( Object oItem, int[] oIcon )
	{
		if ( oMenuPanel != null ) // add only if set up
		{
			oMenuPanel.addItem( oItem, oIcon );
		}
	}

	public static final void exitMenu()
	{
		bMenuActive = false;
		oHero.busy = false;

		ScriptRunner.acknowledgeWait( 7, null ); // dismiss waiting script

		InputController.resetKeys();
		InputController.clearGroupStates();
	}

	public static final void paintMenu( Graphics oGfx )
	{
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
		if ( InputController.isActionActive( 29 ) || InputController.isActionActive( 24 ) ) exitMenu();

		boolean bInput = false;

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

	public static final void showMessageById( int iStringId, int iMode, int inDuration )
	{
		iMessageMode = iMode;
		iMessageStringId = iStringId;
		iMessageTimer = inDuration;

		if ( iMessageStringId != -1 )
			oMessageTextPanel = new ScrollingLabel( LocalizedText.getString( iMessageStringId ), SpriteStore.screenWidth - 30, -1, Graphics.VCENTER | Graphics.HCENTER, 164, 164 );

		bMessageActive = true;
	}

	public static final void showMessageText( String aInData, int iMode, int inDuration )
	{
		iMessageMode = iMode;
		iMessageStringId = -1;
		iMessageTimer = inDuration;
		oMessageTextPanel = new ScrollingLabel( aInData, SpriteStore.screenWidth - 30, -1, Graphics.VCENTER | Graphics.HCENTER, 164, 164 );

		bMessageActive = true;
	}

	public static final void hideMessage()
	{
		oMessageTextPanel = null;
		bMessageActive = false;
	}

	public static final void paintMessage( Graphics oGfx, boolean bScreenCoords )
	{
		if ( null != oMessageTextPanel )
		{
			int iFGColor = SpriteStore.getLookup( 37 );
			if ( iMessageMode == 0 )
				iFGColor = SpriteStore.getLookup( 36 );

			int iX = 0;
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

					ActionThread.setDelay( 5 );

					GameMidlet.oMoreGames = new MoreGames( GameMidlet.midlet );
					ActionThread.setDelay( 10 );
					GameMidlet.setup();
					SpriteStore.loadPalettes();
					SpriteStore.loadFrameTable();
					SpriteStore.loadLookup();
					SpriteStore.setStatesByGroup( 7, 1 );
					SpriteStore.setStatesByGroup( 8, 1 );
					SpriteStore.setStatesByGroup( 9, 1 );
					SpriteStore.setStatesByGroup( 6, 1 );
					ActionThread.setDelay( 45 );
					SpriteStore.loadImages( 75 );
					ActionThread.setDelay( 100 );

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
						GameMidlet.iAnimDurationScale = 0;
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

					bShowingStats = false;
					Bullet.pool = new Bullet[ 10 ];

					initVectors();

					// clear menu
					hideMessage( );
					bMenuActive = false;

					int startLevelId = GameMidlet.iStartLevel;

					// use prev value
					if ( oLevel != null && iGameMode != 2 ) startLevelId = oLevel.maxLevel;

					Level.loadResources();
					loadLevel( startLevelId );
					ActionThread.setDelay( 35 );

					// reuse the level object
					oLevel = Level2.resetState( oLevel );

					Hud.reset();

					SpriteStore.loadImages( 70 );

					resetCamera();

					oLevel.init();

					ActionThread.setDelay( 85 );

					Hud.hide();
					InputController.resetKeys();
					InputController.clearGroupStates();

					ActionThread.setDelay( 100 );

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
					GameMidlet.setMode( 0 );
					return true;
				}

				if ( !oLevel.enabled )
					GameMidlet.setMode( 1 );
				else
					GameMidlet.setMode( 6 );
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

	public static final void paintBorderedBox( Graphics oGfx, int x, int y, int w, int h, int iThemeId )
	{
		int[] oFrameComps = getBorderParts( iThemeId );

		int iCornerId = oFrameComps[ 0 ]; // 0 is the corner frame id

		int iMainColor = oFrameComps[ 1 ];

		int iCornerW = SpriteStore.getFrameWidth( iCornerId );
		int iCornerH = SpriteStore.getFrameHeight( iCornerId );
		int iORSide = x + w - iCornerW;
		int iEBSide = y + h - iCornerH;

		oGfx.setColor( iMainColor ); // fill in the edges
		oGfx.fillRect( x, y + iCornerH, w, h - ( iCornerH << 1 ) ); // west to east
		oGfx.fillRect( x + iCornerW, y, w - ( 2 * iCornerW ), h ); // north to south

		// paint the border lines, one per remaining color
		int iColorIndex = 1;
		for ( int i = 2; i < oFrameComps.length; i++ ) // skip the corner id and main color
		{
			int iCurColor = oFrameComps[ i ];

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
				oGfx.drawLine( x + iCornerW, y + ( iColorIndex - 1 ), iORSide, y + ( iColorIndex - 1 ) );
				// paint the left side
				oGfx.drawLine( x + ( iColorIndex - 1 ), y + iCornerH, x + ( iColorIndex - 1 ), iEBSide );
				// paint the bottom side
				oGfx.drawLine( x + iCornerW, iEBSide + iCornerH - iColorIndex, iORSide, iEBSide + iCornerH - iColorIndex );
				// paint the right side
				oGfx.drawLine( iORSide + iCornerW - iColorIndex, y + iCornerH, iORSide + iCornerW - iColorIndex, iEBSide );
			}
			iColorIndex++;
		}

		// paint the corners
		SpriteStore.drawFrame( oGfx, x, y, iCornerId, 0 );
		SpriteStore.drawFrame( oGfx, iORSide, y, iCornerId, SpriteStore.packNibbles( 1, 0 ) );
		SpriteStore.drawFrame( oGfx, x, iEBSide, iCornerId, SpriteStore.packNibbles( 0, 1 ) );
		SpriteStore.drawFrame( oGfx, iORSide, iEBSide, iCornerId, SpriteStore.packNibbles( 1, 1 ) );
	}

	public static final int[] getBorderParts( int iTheme )
	{
		if ( iInterpolationCoeffs[ iTheme ] == null ) // not set up -- setup
		{
			// 0  corner frame id
			// 1  main fill color
			// 2+ border line colors
			switch ( iTheme )
			{
				case 0:
					iInterpolationCoeffs[ iTheme ] = new int[ 3 ];
					iInterpolationCoeffs[ iTheme ][ 0 ] = 213; // frame id
					iInterpolationCoeffs[ iTheme ][ 1 ] = SpriteStore.getLookup( 8 ); // main color
					iInterpolationCoeffs[ iTheme ][ 2 ] = SpriteStore.getLookup( 9 );
				break;

				case 1:
					iInterpolationCoeffs[ iTheme ] = new int[ 4 ];
					iInterpolationCoeffs[ iTheme ][ 0 ] = 212; // frame id
					iInterpolationCoeffs[ iTheme ][ 1 ] = SpriteStore.getLookup( 10 ); // main color
					iInterpolationCoeffs[ iTheme ][ 2 ] = SpriteStore.getLookup( 11 );
					iInterpolationCoeffs[ iTheme ][ 3 ] = SpriteStore.getLookup( 12 );
				break;

				case 2:
					iInterpolationCoeffs[ iTheme ] = new int[ 3 ];
					iInterpolationCoeffs[ iTheme ][ 0 ] = 215; // frame id
					iInterpolationCoeffs[ iTheme ][ 1 ] = SpriteStore.getLookup( 13 ); // main color
					iInterpolationCoeffs[ iTheme ][ 2 ] = SpriteStore.getLookup( 14 );
				break;

				case 3:
					iInterpolationCoeffs[ iTheme ] = new int[ 2 ];
					iInterpolationCoeffs[ iTheme ][ 0 ] = 214; // frame id
					iInterpolationCoeffs[ iTheme ][ 1 ] = SpriteStore.getLookup( 15 ); // main color
				break;

				case 4:
					iInterpolationCoeffs[ iTheme ] = new int[ 4 ];
					iInterpolationCoeffs[ iTheme ][ 0 ] = 216; // frame id
					iInterpolationCoeffs[ iTheme ][ 1 ] = SpriteStore.getLookup( 16 ); // main color
					iInterpolationCoeffs[ iTheme ][ 2 ] = SpriteStore.getLookup( 17 );
					iInterpolationCoeffs[ iTheme ][ 3 ] = SpriteStore.getLookup( 18 );
				break;
			} // end switch
		} // end not yet setup

		return iInterpolationCoeffs[ iTheme ];
	}
} // end class
