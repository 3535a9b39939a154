import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Building extends GameObject
{  
  private static Building.LevelData[] levels = null;
  
  private LevelData data;
  
  
  private int kind;
  public GameObject owner;
  
  
  private int health;
  
  
  private int frameTimer;
  private int frame;
  
  public int cooldown;
  public int mode;
  
  private boolean oneShot;
  
  
  public static final void load( DataInputStream in ) throws IOException
  {
    short size = in.readShort();
    
    if ( levels == null )
    {
      levels = new Building.LevelData[ in.readShort() ];
      for( short i = 0; i < levels.length; i ++ )
      {
        levels[i] = new Building.LevelData();
        levels[i].read( in );
      }
    }
    else
      in.skipBytes( size );
  }
  
  public static final LevelData getData( int id )
  {
    return levels[ id ];
  }
  
  public static final Building create( int x, int y, int depth, int kind, int frame, int variant )
  {
    return create( x, y, depth, kind, frame, variant, null );
  }
  
  
  public static final Building create( int x, int y, int depth, int kind, int frame, int variant, GameObject owner )
  {
    Building cre = new Building();
    
    cre.init( x, y, depth, kind, frame, variant , owner );
    GameLogic.addSprite( cre );
    
    return cre;
  }
  
  
  public final void init( int x, int y, int depth, int kind, int frame, int variant, GameObject owner )
  {
    super.init( kind );
    data = getData( kind );
    
    this.kind = kind;
    this.owner = owner;
    
    positionX = x;
    positionY = y;
    layer = depth;
    
    this.setSpeed( data.speed );
    health = data.health;
    // negative health means unlimited, -2 additionally loops the animation
    if ( health < 0 )
    {
      if ( health == -2 )
        oneShot = true;
      health = Integer.MAX_VALUE;
    }
    facing = MathUtil.wrap( frame, 0, 360 ) ;
    heading = facing;
    moveMode = 0;
    
    frameTimer = data.frameDelay;
    this.frame = 0;
    
    cooldown = 0;
    mode = data.mode;
    
    hitTimers = new int[ data.events.length ];
    effects = new Building[ data.events.length ];
  }
  
  public static final void markUnlocked( int kind )
  {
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
    onDestroy();
  }
  
  
  public final void onDestroy()
  {
    if ( cooldown > 0 )
    {
      cooldown -= 75;
      return;
    }
    
    if ( data.spriteIndex == -1 || SpriteStore.getFrameValue( data.spriteIndex, 0 ) == -1 )
    {
      spawnEffects( false );
      return;
    }
    else
    {
      if ( !isVisibleInView( data.spriteIndex ) )
        spawnEffects( false );
    }
    
    if ( SpriteStore.getFrameValue( data.spriteIndex, 1 ) > 1 )
    {
      frameTimer -= 75;
      if ( frameTimer <= 0 )
      {
        frame ++;
        frameTimer = data.frameDelay;
        
        if ( frame >= SpriteStore.getFrameValue( data.spriteIndex, 1 ) )
        {
          if ( oneShot )
            frame = 0;
          else
            frame --;
          
          if ( ( flags & 4 ) == 4 || oneShot )
          {
          }
          else
            health = 0;
        }
      }
    }
    
    if ( mode == 5 )
    {
      if ( findFreeTile( 40, true ) >= 0 )
        spawnEffects( true );
    }
    
    if ( !locked )
    {
      health -= 75;
    }
    
    if ( health <= 0 )
    {
      this.spawnEffects( false );
    }
    else
    {
      if ( !locked )
      {
        if ( owner == GameLogic.oLevel && moveMode == 0 && GameLogic.oLevel.hasPower( 9 ) )
        {
          GameObject enemy = null;
          int dist = 0;
          int mdist = Integer.MAX_VALUE;
          
          final int team = GameLogic.oLevel.getTeam();

          final int size = GameLogic.oWeapons.size();
          
          
          // pick a nearby hostile target roughly straight ahead
          GameObject powerup;
          for( int i = 0; i < size; i++ )
          {
            powerup = ( GameObject ) GameLogic.oWeapons.elementAt( i );
            if ( powerup.active &&
              powerup.getTeam() != team &&
              ( dist = GameObject.directionTo( this, powerup ) ) < 36 &&
              dist < mdist )
            {
              final int angle = MathUtil.angleTo( 0, -5000, powerup.positionX - this.positionX, powerup.positionY - this.positionY );
              if ( angle < 35 || angle > 325 )
              {
                enemy = powerup;
                mdist = dist;
              }
            }
          }
          
          if ( enemy != null )
            this.attachTo( enemy, this.speed );
        }
        
        retireIfDone();
      }
      
      
      triggerEvents( data.events );
    }
  }
  
  
  
  public final void render( Graphics g )
  {
    if ( cooldown > 0 )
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
      SpriteStore.drawFrame( g, gridX, gridY, data.spriteIndex, data.variant, SpriteStore.packNibbles( frame, MathUtil.frameForAngle( heading, data.spriteIndex ) ) );
      GameLogic.iTickCount ++;
    }
  }
  
  
  private final void retireIfDone() 
  {
    if ( super.advance( speed ) )
    {
      moveMode = 0;
      leader = null;
      ScriptRunner.acknowledgeWait( 0x68, this );
    }
  }
  
  
  public final void spawnEffects( boolean spawn2 )
  {
    Building cre;
    
    if ( kind == 26 )
    {
      GameLogic.oLevel.ultimateUsed = false;
    }
    
    switch ( mode )
    {
      case 6:
        if ( owner.active )
        {
          cre = Building.create( positionX, positionY, layer, kind, 0, 0, owner );
        }
      break;
      
    
      case 7:
        if ( owner.active )
        {
          cre = Building.create( positionX, positionY, layer, kind, 0, 0, owner );
          owner.active = false;
        }
      break;
      
      
      case 8: { PlayerUnit.spawnHero(); break; }
      
      
      case 3:
      case 2:
      {
        int type = 11;
        int snd = 21;
        int y = 0;
        
        if ( spawn2 )
        {
          type = 13;
          snd = 18;
          y = 5;
        }
        
        Building.create( positionX, positionY, layer + y, type, 0, 0 );
        GameMidlet.playSound( snd );
        break;
      }
      
      
      case 4:
      {
        Building.create( positionX, positionY, layer, 14, 0, 0 );
        break;
      }
      
      
      case 5:
      {
        if ( spawn2 )
        {
          Building.create( positionX, positionY, layer - 1, 14, 0, 0 );
          GameMidlet.playSound( 20 );
          speed *= 3;
          retireIfDone();
          
          Building ex = Building.create( positionX, positionY, 59, 13, 0, 0 );
          ex.cooldown = MathUtil.random( 500, 750 );
        };
        break;
      }
      
      
      case 9:
      {
        if ( spawn2 )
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
  
  public final void onHit( int damage, GameObject source )
  {
    if ( ( ( mode == 2 ) || ( mode == 3 ) || ( mode == 9 ) ) && ( owner != null && owner != GameLogic.oLevel && source.getTeam() == owner.getTeam() ) )
      mode = -1;
    
    spawnEffects( true );
  }
    
  public final int getSpriteIndex() 
  {
    return data.spriteIndex;
  }
  
  public final boolean isDead() 
  {
    return data.dead;
  }
  
  
  public final int getTeam()
  {
    if ( owner != null )
      return owner.getTeam();
    return 1;
  }
  
  public final boolean isEnemy( GameObject target ) 
  {
    final int row = target.getRow();
    final int row2 = getRow();
    if ( mode == 5 && owner != null && owner != GameLogic.oLevel && target.getTeam() == owner.getTeam() )
      return false;
    
    if ( kind == 25 || kind == 25 )
    {
    }
    else
    {
      if ( row == 2 || row == 1 )
      {
        if ( row2 < 1 || row2 > 2 )
          return false;
      }
      else if ( row != row2 )
      {
        return false;
      }
    }
    
    if ( target instanceof Building )
      return false;
    
    if ( active && cooldown <= 0 )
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
    this.speed = convertUnits( speed ) * 100;
  }
  
  public final int getLevel()
  {
    if ( owner instanceof Level2 )
    {
      return ( ( Level2 ) owner ).getUpgradeValue( data.level );
    }
    
    return data.level;
  }
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  static final class LevelData 
  {
    
    public short spriteIndex;
    public byte variant;
    public short level;
    public short health; 
    public short frameDelay;
    public short speed; 
    public byte mode;    
    public boolean dead;    
    public Frame[] frames;    
    public int[][] events;
    
    public final void read( DataInputStream in ) throws IOException 
    {
      spriteIndex = in.readShort();
      variant = in.readByte();
      level = in.readShort();
      health = in.readShort();
      frameDelay = in.readShort();
      speed = in.readShort();
      mode = in.readByte();
      
      byte rectCount = in.readByte();
      
      dead = rectCount > 0;
      
      if ( rectCount > 0 ) 
      {
        final int scale = 150;      
        frames = new Frame[1];
        
        frames[0] = new Frame();
        
        for ( int k = 0; k < rectCount; k++ )
        {
          int x1 = ( ( in.readByte() * 1000 * scale ) / 100 );
          int y1 = ( ( in.readByte() * 1000 * scale ) / 100 );
          
          int x2 = ( ( in.readShort() * 1000 * scale ) / 100 ) >> 1;
          int y2 = ( ( in.readShort() * 1000 * scale ) / 100 ) >> 1;
          
          Rect rect = new Rect( x1 + x2, y1 + y2, x2, y2 ); 
          frames[0].addRect( rect );
        }
      }
      
      byte ec = in.readByte();
      
      events = new int[ ec ][ 5 ];
      
      for ( int i = 0; i < ec; i++ )
      {
        events[ i ][ 0 ] = ( MathUtil.pixelsToFixed( in.readByte() ) * 150 ) / 100;
        events[ i ][ 1 ] = ( MathUtil.pixelsToFixed( in.readByte() ) * 150 ) / 100;
        events[ i ][ 2 ] = in.readShort();
        events[ i ][ 3 ] = in.readByte();
        events[ i ][ 4 ] = in.readByte();
      }
    }
  }
}
