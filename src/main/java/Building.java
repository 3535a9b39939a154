/*
 * Spawns and runs short-lived animated sprite objects whose behaviour comes from a per-kind table
 * that load reads once. create builds an object from a table entry through init and registers it
 * with GameLogic. On each update the object counts down its delay, advances its animation, ages by
 * 75 and runs the entry's events. When its time runs out, it leaves the view or it is hit,
 * spawnEffects creates follow-up objects chosen by mode and clears ready. isEnemy and getTeam
 * decide what it may hit, and the team comes from the owner when one is set.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Building extends GameObject
{  
  /**
   * Shared per-kind parameter table indexed by kind; the first load fills it and later loads keep
   * it.
   */
  private static Building.LevelData[] kindData = null;
  
  private LevelData data;
  
  
  private int kind;
  public GameObject owner;
  
  
  /**
   * Remaining life, reduced by 75 per unlocked update; negative table values become
   * Integer.MAX_VALUE in init.
   */
  private int lifetime;
  
  
  /**
   * Countdown to the next animation frame, reloaded from data.frameDelay each time a frame
   * advances.
   */
  private int frameTimer;
  private int frame;
  
  /**
   * While positive, onUpdate only subtracts 75 and render draws nothing; e.g. a delay of 600 holds
   * the object for 8 updates.
   */
  public int delay;
  /**
   * Effect behaviour copied from the table; onHit may set it to -1, which matches no case in
   * spawnEffects.
   */
  public int mode;
  
  /**
   * Looping objects wrap the frame counter and are not killed when the animation ends.
   */
  private boolean looping;
  
  
  public static final void load( DataInputStream in ) throws IOException
  {
    // The leading short is the block size in bytes and is used only to skip the block once the
    // table exists; otherwise the next short is the entry count and each entry is parsed in turn.
    short size = in.readShort();
    
    if ( kindData == null )
    {
      kindData = new Building.LevelData[ in.readShort() ];
      for( short i = 0; i < kindData.length; i ++ )
      {
        kindData[i] = new Building.LevelData();
        kindData[i].read( in );
      }
    }
    else
      in.skipBytes( size );
  }
  
  public static final LevelData getData( int id )
  {
    // load must have run first, and id must be a valid index into the table.
    return kindData[ id ];
  }
  
  public static final Building create( int x, int y, int depth, int kind, int angle, int variant )
  {
    return create( x, y, depth, kind, angle, variant, null );
  }
  
  
  public static final Building create( int x, int y, int depth, int kind, int angle, int variant, GameObject owner )
  {
    // owner drives team and hit checks; the overload without an owner passes null, so getTeam
    // falls back to team 1.
    Building building = new Building();
    
    building.init( x, y, depth, kind, angle, variant , owner );
    GameLogic.addSprite( building );
    
    return building;
  }
  
  
  public final void init( int x, int y, int depth, int kind, int angle, int variant, GameObject owner )
  {
    // kind indexes both the base initialisation and the shared table, so the table must already be
    // loaded.
    super.init( kind );
    data = getData( kind );
    
    this.kind = kind;
    this.owner = owner;
    
    positionX = x;
    positionY = y;
    layer = depth;
    
    this.setSpeed( data.speed );
    lifetime = data.lifetime;
    // negative lifetime means unlimited, -2 additionally loops the animation
    if ( lifetime < 0 )
    {
      if ( lifetime == -2 )
        looping = true;
      lifetime = Integer.MAX_VALUE;
    }
    // The angle passes through MathUtil.wrap with bounds 0 and 360 and becomes both facing and
    // heading.
    facing = MathUtil.wrap( angle, 0, 360 ) ;
    heading = facing;
    moveMode = 0;
    
    frameTimer = data.frameDelay;
    this.frame = 0;
    
    delay = 0;
    mode = data.mode;
    
    // Hit timers and effect slots are sized to the entry's event count, so an entry with no events
    // gets empty arrays.
    hitTimers = new int[ data.events.length ];
    effects = new Building[ data.events.length ];
  }
  
  public static final void markImages( int kind )
  {
    // Negative kinds are ignored; otherwise the bit for the entry's variant is ORed into value 14
    // of its sprite, e.g. variant 3 adds 8, so kinds that share a sprite accumulate bits.
    if ( kind >= 0 )
    {
      Building.LevelData level = Building.getData( kind );
      
      int state = SpriteStore.getFrameValue( level.spriteIndex, 14 );
      
      state |= ( 1 << level.variant );
    
      SpriteStore.setState( level.spriteIndex, state );
    }
  }
  
  
  
  public final void onTick()
  {
    onUpdate();
  }
  
  
  public final void onUpdate()
  {
    // Each call stands for one 75-unit step, and a delayed object does nothing else until the
    // delay drops to zero or below.
    if ( delay > 0 )
    {
      delay -= 75;
      return;
    }
    
    // A kind with no sprite, or with a sprite whose frame data is -1, ends at once without moving
    // or aging.
    if ( data.spriteIndex == -1 || SpriteStore.getFrameValue( data.spriteIndex, 0 ) == -1 )
    {
      spawnEffects( false );
      return;
    }
    else
    {
      // Leaving the view also fires the effects, but the rest of this update still runs.
      if ( !isVisibleInView( data.spriteIndex ) )
        spawnEffects( false );
    }
    
    // Only sprites with more than one frame animate; past the last frame a looping object restarts
    // at 0 and any other stays on the last frame.
    if ( SpriteStore.getFrameValue( data.spriteIndex, 1 ) > 1 )
    {
      frameTimer -= 75;
      if ( frameTimer <= 0 )
      {
        frame ++;
        frameTimer = data.frameDelay;
        
        if ( frame >= SpriteStore.getFrameValue( data.spriteIndex, 1 ) )
        {
          if ( looping )
            frame = 0;
          else
            frame --;
          
          // Running out of frames sets lifetime to 0 unless flag 4 is set or the object loops.
          if ( ( flags & 4 ) == 4 || looping )
          {
          }
          else
            lifetime = 0;
        }
      }
    }
    
    if ( mode == 5 )
    {
      // Mode 5 looks for a blocking tile with arguments 40 and true and fires its impact effects
      // when one is found.
      if ( findBlockingTile( 40, true ) >= 0 )
        spawnEffects( true );
    }
    
    // Locked objects neither age nor move, though their events still run below.
    if ( !locked )
    {
      lifetime -= 75;
    }
    
    if ( lifetime <= 0 )
    {
      this.spawnEffects( false );
    }
    else
    {
      if ( !locked )
      {
        // Homing applies only to player-owned objects in move mode 0 while the player has power 9:
        // among active objects in oWeapons on another team, it takes the nearest one closer than
        // 36 whose angle from the reference vector (0, -5000) is below 35 or above 325, a 70-wide
        // window around zero.
        if ( owner == GameLogic.oPlayer && moveMode == 0 && GameLogic.oPlayer.hasPower( 9 ) )
        {
          GameObject enemy = null;
          int dist = 0;
          int mdist = Integer.MAX_VALUE;
          
          final int team = GameLogic.oPlayer.getTeam();

          final int size = GameLogic.oWeapons.size();
          
          
          // pick a nearby hostile target roughly straight ahead
          GameObject candidate;
          for( int i = 0; i < size; i++ )
          {
            candidate = ( GameObject ) GameLogic.oWeapons.elementAt( i );
            if ( candidate.active &&
              candidate.getTeam() != team &&
              ( dist = GameObject.distanceTo( this, candidate ) ) < 36 &&
              dist < mdist )
            {
              final int angle = MathUtil.angleTo( 0, -5000, candidate.positionX - this.positionX, candidate.positionY - this.positionY );
              if ( angle < 35 || angle > 325 )
              {
                enemy = candidate;
                mdist = dist;
              }
            }
          }
          
          if ( enemy != null )
            this.attachTo( enemy, this.speed );
        }
        
        applyMovement();
      }
      
      
      triggerEvents( data.events );
    }
  }
  
  
  
  /**
   * Delayed objects, sprites with frame data -1 and sprite 166 are not drawn; the grid position is
   * refreshed first, except while delayed.
   */
  public final void render( Graphics g )
  {
    if ( delay > 0 )
    {
      return;
    }
    
    updateGridPosition();
    if ( SpriteStore.getFrameValue( data.spriteIndex, 0 ) == -1 )
      return;
    
    if ( data.spriteIndex == 166 )
      return;
    
    if ( isOnScreen( data.spriteIndex ) )
    {
      // The animation frame and the angle-based frame are packed into one value for drawFrame, and
      // each drawn object increments GameLogic.iTickCount.
      SpriteStore.drawFrame( g, gridX, gridY, data.spriteIndex, data.variant, SpriteStore.packNibbles( frame, MathUtil.frameForAngle( heading, data.spriteIndex ) ) );
      GameLogic.iTickCount ++;
    }
  }
  
  
  private final void applyMovement() 
  {
    // When advance reports true, movement is cleared, the leader is dropped and
    // ScriptRunner.acknowledgeWait is called with 0x68 and this object.
    if ( super.advance( speed ) )
    {
      moveMode = 0;
      leader = null;
      ScriptRunner.acknowledgeWait( 0x68, this );
    }
  }
  
  
  public final void spawnEffects( boolean impact )
  {
    // impact is true for hits and tile collisions and false for expiry, leaving view or missing
    // sprite data. Kind 26 also clears the player's ultimateUsed flag.
    if ( kind == 26 )
    {
      GameLogic.oPlayer.ultimateUsed = false;
    }
    
    switch ( mode )
    {
      // Modes 6 and 7 re-create the same kind at this spot while the owner is active, and mode 7
      // also deactivates the owner.
      case 6:
        if ( owner.active )
        {
          Building.create( positionX, positionY, layer, kind, 0, 0, owner );
        }
      break;
      
    
      case 7:
        if ( owner.active )
        {
          Building.create( positionX, positionY, layer, kind, 0, 0, owner );
          owner.active = false;
        }
      break;
      
      
      case 8: { PlayerUnit.spawnHero(); break; }
      
      
      // Modes 2 and 3 spawn kind 11 with sound 21 on expiry, or kind 13 with sound 18 five layers
      // higher on impact.
      case 3:
      case 2:
      {
        int type = 11;
        int snd = 21;
        int layerOffset = 0;
        
        if ( impact )
        {
          type = 13;
          snd = 18;
          layerOffset = 5;
        }
        
        Building.create( positionX, positionY, layer + layerOffset, type, 0, 0 );
        GameMidlet.playSound( snd );
        break;
      }
      
      
      case 4:
      {
        Building.create( positionX, positionY, layer, 14, 0, 0 );
        break;
      }
      
      
      // On impact mode 5 spawns kind 14 one layer below, plays sound 20 and makes a final move at
      // triple speed. It also spawns kind 13 on layer 59, hidden for a random 500 to 750, which is
      // about 7 to 10 updates.
      case 5:
      {
        if ( impact )
        {
          Building.create( positionX, positionY, layer - 1, 14, 0, 0 );
          GameMidlet.playSound( 20 );
          speed *= 3;
          applyMovement();
          
          Building ex = Building.create( positionX, positionY, 59, 13, 0, 0 );
          ex.delay = MathUtil.random( 500, 750 );
        };
        break;
      }
      
      
      // Mode 9 spawns kind 12 on layer 45 with sound 18 on impact; otherwise it spawns kinds 25
      // and 11 on layers 20 and 40 with sound 21.
      case 9:
      {
        if ( impact )
        {
          Building.create( positionX, positionY, 45, 12, 0, 0 );
          GameMidlet.playSound( 18 );
        }
        else
        {
          Building.create( positionX, positionY, 20, 25, 0, 0 );
          Building.create( positionX, positionY, 40, 11, 0, 0 );
          GameMidlet.playSound( 21 );
        }
        
        break;
      }
    }
    
    // ready is cleared for every mode, including values that match no case, such as -1.
    ready = false;
  }
  
  
  public final Frame[] getBounds() 
  {
    return data.frames;
  }
  
  
  public final GameObject getOwner()
  {
    return this.owner;
  }
  
  public final void onHit( int slot, GameObject source )
  {
    // A hit from a source on the owner's own team, when the owner is not the player, switches
    // modes 2, 3 and 9 to -1, so no follow-up objects spawn but the object still ends.
    if ( ( ( mode == 2 ) || ( mode == 3 ) || ( mode == 9 ) ) && ( owner != null && owner != GameLogic.oPlayer && source.getTeam() == owner.getTeam() ) )
      mode = -1;
    
    spawnEffects( true );
  }
    
  public final int getSpriteIndex() 
  {
    return data.spriteIndex;
  }
  
  public final boolean isCollidable() 
  {
    return data.collidable;
  }
  
  
  public final int getTeam()
  {
    // Ownerless objects count as team 1.
    if ( owner != null )
      return owner.getTeam();
    return 1;
  }
  
  public final boolean isEnemy( GameObject target ) 
  {
    // For mode 5, objects owned by someone other than the player ignore targets on their owner's
    // team. Kind 25 skips the row test; for other kinds rows 1 and 2 accept each other while any
    // other row must match exactly, e.g. own row 2 can hit row 1, own row 3 only row 3. After
    // that, other Buildings, an inactive or delayed self, the owner and objects with the same
    // non-null owner are rejected.
    final int targetRow = target.getRow();
    final int ownRow = getRow();
    if ( mode == 5 && owner != null && owner != GameLogic.oPlayer && target.getTeam() == owner.getTeam() )
      return false;
    
    if ( kind == 25 || kind == 25 )
    {
    }
    else
    {
      if ( targetRow == 2 || targetRow == 1 )
      {
        if ( ownRow < 1 || ownRow > 2 )
          return false;
      }
      else if ( targetRow != ownRow )
      {
        return false;
      }
    }
    
    if ( target instanceof Building )
      return false;
    
    if ( active && delay <= 0 )
    {
    }
    else
      return false;
    
    if ( target == owner )
      return false;
    
    if ( target.getOwner() == owner && target.getOwner() != null )
      return false;
    
    return true;
  }
  
  
  public final void setSpeed( int speed )
  {
    // Stores convertUnits(speed) times 100, e.g. a converted value of 3 becomes 300.
    this.speed = convertUnits( speed ) * 100;
  }
  
  public final int getDamage()
  {
    // Level2 owners scale the table damage through getUpgradeValue; other owners use it unchanged.
    if ( owner instanceof Level2 )
    {
      return ( ( Level2 ) owner ).getUpgradeValue( data.damage );
    }
    
    return data.damage;
  }
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  /**
   * One table entry, parsed field by field in the order read uses.
   */
  static final class LevelData 
  {
    
    public short spriteIndex;
    public byte variant;
    public short damage;
    public short lifetime; 
    public short frameDelay;
    public short speed; 
    public byte mode;    
    public boolean collidable;    
    public Frame[] frames;    
    public int[][] events;
    
    public final void read( DataInputStream in ) throws IOException 
    {
      spriteIndex = in.readShort();
      variant = in.readByte();
      damage = in.readShort();
      lifetime = in.readShort();
      frameDelay = in.readShort();
      speed = in.readShort();
      mode = in.readByte();
      
      byte rectCount = in.readByte();
      
      // The rectangle count doubles as the collidable flag, and every rectangle goes into one
      // Frame.
      collidable = rectCount > 0;
      
      if ( rectCount > 0 ) 
      {
        final int scale = 150;      
        frames = new Frame[1];
        
        frames[0] = new Frame();
        
        for ( int k = 0; k < rectCount; k++ )
        {
          // Offsets are scaled by 1000 and then by 150 percent, and sizes are also halved; e.g.
          // offset byte 2 and size short 10 give 3000 and 7500, so the Rect gets 10500 and 7500.
          int x1 = ( ( in.readByte() * 1000 * scale ) / 100 );
          int y1 = ( ( in.readByte() * 1000 * scale ) / 100 );
          
          int x2 = ( ( in.readShort() * 1000 * scale ) / 100 ) >> 1;
          int y2 = ( ( in.readShort() * 1000 * scale ) / 100 ) >> 1;
          
          Rect rect = new Rect( x1 + x2, y1 + y2, x2, y2 ); 
          frames[0].addRect( rect );
        }
      }
      
      byte eventCount = in.readByte();
      
      // Each event row holds two scaled offsets, a short and two bytes; an event count of 0 gives
      // an empty array.
      events = new int[ eventCount ][ 5 ];
      
      for ( int i = 0; i < eventCount; i++ )
      {
        // Event offsets use the same 150 percent scale as the rectangles.
        events[ i ][ 0 ] = ( MathUtil.pixelsToFixed( in.readByte() ) * 150 ) / 100;
        events[ i ][ 1 ] = ( MathUtil.pixelsToFixed( in.readByte() ) * 150 ) / 100;
        events[ i ][ 2 ] = in.readShort();
        events[ i ][ 3 ] = in.readByte();
        events[ i ][ 4 ] = in.readByte();
      }
    }
  }
}
