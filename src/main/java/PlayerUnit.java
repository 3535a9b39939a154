/*
 * Builds units from shared templates read from a data stream. loadTemplates fills a static
 * template table once; loadAll then reads placement records, and create places each unit at a tile
 * centre and registers it with GameLogic. Each unit owns arrays parallel to its template: effect
 * instances, per-part effect players that hold hit points, and per-zone hit timers. onUpdate eases
 * speed toward the target set by setSpeed, moves the unit and fires zone events; onHit and onMove
 * turn collisions into part damage, defeat and zone activation.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PlayerUnit extends GameObject
{
    public UnitTemplate template;
    /**
     * Tile this unit heads for; onUpdate sets both to -1 on arrival.
     */
    public int tileX, tileY;
    public EffectPlayer[] effectPlayers;
    public EffectInstance[] effectInstances;
    
    /**
     * Null until loadTemplates runs; init and setupTemplate index it, so templates must be loaded
     * before any unit is built.
     */
    private static UnitTemplate[] templates = null;
    
    public static final void loadTemplates(DataInputStream data) throws IOException
    {
        int size;
        
        // Byte length of the whole template block, read first so a repeat load can skip it.
        size = data.readShort();
        
        if (PlayerUnit.templates == null)
        {
            PlayerUnit.templates = new UnitTemplate[size = data.readShort()];
            
            for (int i = 0; i < size; i++)
            {
                // Each entry is an anonymous UnitTemplate whose load reads its fields in stream
                // order; every read, the discarded bytes included, must match the data layout.
                PlayerUnit.templates[i] = new UnitTemplate()
                {

                    public final void load(DataInputStream data) throws IOException
                    {
                        int size;
                        
                        this.spriteIndex = data.readShort();
                        data.readByte();
                        data.readByte();
                        data.readByte();
                        this.kind = data.readByte();
                        this.damage = data.readShort();
                        data.readByte();
                        this.speed = data.readByte();
                        
                        this.effects = new EffectTemplate[size = data.readByte()];
                        
                        for (int i = 0; i < size; i++)
                        {
                            this.effects[i] = new EffectTemplate();
                            this.effects[i].offsetX = (MathUtil.pixelsToFixed(data.readByte()) * 150) / 100;
                            this.effects[i].offsetY = (MathUtil.pixelsToFixed(data.readByte()) * 150) / 100;
                            this.effects[i].baseAngle = data.readShort();
                            this.effects[i].arc = data.readShort();
                            this.effects[i].layerOffset = data.readByte();
                            this.effects[i].cooldown = data.readShort();
                            this.effects[i].spread = data.readByte();
                            this.effects[i].range = data.readShort();
                            this.effects[i].section = data.readByte(); /* index of the section this effect is attached to */
                            this.effects[i].group = data.readByte();
                            this.effects[i].buildingKind = data.readByte();
                        }
                        
                        this.frames = new Frame[size = data.readByte()];
                        
                        for (int i = 0; i < size; i++)
                        {
                            this.frames[i] = new Frame();
                            
                            // Offsets are scaled by 1.5 and truncated to a byte: 10 becomes 15 and
                            // -3 becomes -4.
                            this.frames[i].cellX = (byte) ((((data.readByte() * 150) / 100)));
                            this.frames[i].cellY = (byte) (((data.readByte() * 150) / 100));
                            this.frames[i].hitPoints = data.readShort();
                            this.frames[i].drawnUnder = data.readByte() == 1;
                            this.frames[i].kind = data.readByte();
                            this.frames[i].animId = data.readByte();
                            this.frames[i].animVariant = data.readByte();
                        }
                        
                        // Any collision rectangle makes the unit collidable; the same count bounds
                        // the loop below.
                        this.collidable = (size = data.readByte()) > 0;
                        
                        for (int i = 0; i < size; i++)
                        {
                            
                            int baseX = ((((data.readByte() * 1000) * 150) / 100));
                            
                            int baseY = ((((data.readByte() * 1000) * 150) / 100));
                            
                            int halfWidth = (((((data.readShort() * 1000) * 150) / 100)) >> 1);
                            int halfHeight = (((((data.readShort() * 1000) * 150) / 100)) >> 1);
                            
                            // Stored as centre plus half-extents: base 4 and width 6 give baseX
                            // 6000, halfWidth 4500 and centre x 10500.
                            Rect rect = new Rect(baseX + halfWidth, baseY + halfHeight, halfWidth, halfHeight);

                            // The byte after each rectangle names the frame that receives it, so
                            // rectangles can arrive in any frame order.
                            this.frames[data.readByte()].addRect(rect);
                        }
                        
                        // Each zone row holds fixed-point x and y offsets, a short and two bytes;
                        // onMove counts column 4 values of 3 and 4.
                        this.zones = new int[size = data.readByte()][5];
                        
                        for (int i = 0; i < size; i++)
                        {
                            this.zones[i][0] = (MathUtil.pixelsToFixed(data.readByte()) * 150) / 100;
                            this.zones[i][1] = (MathUtil.pixelsToFixed(data.readByte()) * 150) / 100;
                            this.zones[i][2] = data.readShort();
                            this.zones[i][3] = data.readByte();
                            this.zones[i][4] = data.readByte();
                        }
                    }
                };
                PlayerUnit.templates[i].load(data);
            }
        }
        else
            data.skipBytes(size);
    }
    
    public static final PlayerUnit create(int col, int row, int id, int angle, int offsetX, int offsetY,
                                          int layer, boolean active)
    {
        PlayerUnit unit = new PlayerUnit();
        unit.init(id);
        
        // Tile origin plus pixel offset plus half a tile puts the unit at the centre of its tile,
        // shifted by the offset.
        unit.positionX = MathUtil.tilesToFixed(col) + MathUtil.pixelsToFixed(offsetX) + (MathUtil.tilesToFixed(1) >> 1);
        unit.positionY = MathUtil.tilesToFixed(row) + MathUtil.pixelsToFixed(offsetY) + (MathUtil.tilesToFixed(1) >> 1);
        unit.heading = unit.facing = angle;
        unit.active = active;
        unit.layer = layer;

        // Kind 6 units always go to layer 0, overriding the stored layer.
        if (unit.template.kind == 6) unit.layer = 0;

        GameLogic.addSprite(unit);
        
        return unit;
    }
    
    public static final void loadAll(DataInputStream data, Vector units) throws IOException
    {
        int length = data.readShort();

        for (int i = 0; i < length; i++)
        {
            int id = data.readByte();
            int col = data.readByte();
            int row = data.readByte();
            int angle = data.readShort();
            // Offsets get the same 1.5 scaling as template data before create converts them to
            // fixed point.
            int offsetX = ((((data.readByte() * 150) / 100)));
            int offsetY = (data.readByte() * 150) / 100;
            boolean active = data.readByte() == 1;
            int layer = data.readByte();
            
            PlayerUnit.setupTemplate(id);
            
            units.addElement(PlayerUnit.create(col, row, id, angle, offsetX, offsetY, layer, active));
        }
        // Template 5, which spawnHero uses, is prepared even when no placed unit uses it.
        PlayerUnit.setupTemplate(5);
    }
    
    public final void init(int templateId)
    {
        super.init(templateId);
        
        this.template = templates[templateId];
        this.active = true;
        
        // One effect instance per template effect, one effect player per frame, and one hit timer
        // and building slot per zone; drawParts and onMove depend on these indices matching the
        // template arrays.
        this.effectInstances = new EffectInstance[this.template.effects.length];
        
        for (int n = 0; n < this.effectInstances.length; n++)
            this.effectInstances[n] = new EffectInstance(this, this.template.effects[n]);
        
        this.effectPlayers = new EffectPlayer[this.template.frames.length];
        for (int i = 0; i < this.effectPlayers.length; i++)
        {
            this.effectPlayers[i] = new EffectPlayer(this, this.template.frames[i]);
        }
        
        this.hitTimers = new int[this.template.zones.length];
        this.effects = new Building[this.template.zones.length];
        
        PlayerUnit.setupTemplate(templateId);
    }
    
    public static final void setupTemplate(int id)
    {
        UnitTemplate tmpl = templates[id];
        
        SpriteStore.setState(tmpl.spriteIndex, 1);
    }

    public static final void spawnHero()
    {
        PlayerUnit hero = new PlayerUnit();
        hero.init(5);
        
        hero.positionX = GameLogic.oPlayer.positionX;
        // Starts at the player's x and at minus its sprite frame height in y, with gear 3; its
        // target tile is the player's current tile.
        hero.positionY = -SpriteStore.getFrameHeight(hero.getSpriteIndex());
        hero.layer = 60;
        hero.heading = hero.facing = 180;
        hero.active = true;
        
        hero.setSpeed(3);
        
        hero.tileX = MathUtil.fixedToTile(GameLogic.oPlayer.positionX);
        hero.tileY = MathUtil.fixedToTile(GameLogic.oPlayer.positionY);
        
        GameLogic.addSprite(hero);
    }
    
    public final void onTick()
    {
        this.onUpdate();
    }


    public final void onUpdate()
    {
        if (!this.locked)
        {
            int frameHeight = SpriteStore.getFrameHeight(this.template.spriteIndex);
            
            frameHeight = MathUtil.pixelsToFixed((SpriteStore.screenHeight >> 1) + frameHeight);
            
            // A unit counts as out of bounds once it is more than half a screen plus its frame
            // height above the player's y.
            boolean outOfBounds = this.positionY < GameLogic.oPlayer.positionY - frameHeight;
            
            if (this.type == 5 && outOfBounds)
            {

                this.positionX = GameLogic.oPlayer.positionX;

            }
            
            if (this.speed != this.targetSpeed) // move towards desired speed
            {

                // Speed closes 40 percent of the gap plus 5 each tick without overshooting: from 0
                // toward 1000 it goes 405, then 648; a gap of 8 or less closes in one step.
                int dSpeed = Math.abs(this.targetSpeed - this.speed);

                if (this.speed > this.targetSpeed)
                {

                    this.speed -= Math.min(dSpeed, dSpeed * 40 / 100 + 5);

                }
                else
                {

                    this.speed += Math.min(dSpeed, dSpeed * 40 / 100 + 5);

                }
            }
            
            this.applyMovement();
            
            if (this.type == 5) // reached the target tile
            {
                // Arrival compares tiles, not exact positions; clearing the target afterwards
                // makes the effects spawn once per target.
                if (MathUtil.fixedToTile(this.positionX) == this.tileX && MathUtil.fixedToTile(this.positionY) == this.tileY)
                {
                    this.tileX = -1;
                    this.tileY = -1;
                    for (int n = 0; n < this.effectInstances.length; n++)
                    {
                        this.effectInstances[n].spawn();
                    }
                }
            }
        }
        // Only the level's current target runs update; every other unit has onRadar cleared each
        // tick.
        if (GameLogic.oLevel.currentTarget == this)
        {
            this.update();
        }
        else
        {
            this.onRadar = false;
        }
        // Zone events fire every tick, even while the unit is locked.
        this.triggerEvents(this.template.zones);
    }
    
    public final void render(Graphics g)
    {
        this.updateGridPosition();
        
        // Kind 0 units are never drawn as sprites but can still show the target marker.
        if (this.template.kind != 0)
        {

            if (this.isOnScreen(this.template.spriteIndex))
            {

                // Parts are drawn once before and once after the body, and each part's player
                // receives the pass flag.
                this.drawParts(g, true);

                if (this.activeState != null)
                {

                    this.activeState.render(g, this.gridX, this.gridY);

                }
                else
                {

                    // With no active state, the body frame is chosen from the facing angle and
                    // packed with 0 through SpriteStore.packNibbles.
                    SpriteStore.drawFrame(g, this.gridX, this.gridY, this.template.spriteIndex, SpriteStore
                            .packNibbles(0, MathUtil.frameForAngle(this.facing, this.template.spriteIndex)));

                }

                this.drawParts(g, false);

                GameLogic.iTickCount++;

            }

        }
        if (GameLogic.oLevel.currentTarget == this)
        {
            int frameWidth = SpriteStore.getFrameWidth(this.template.spriteIndex);
            int frameHeight = SpriteStore.getFrameHeight(this.template.spriteIndex);
            // The target marker, frame 202, sits above the unit by the smaller of its frame width
            // and height.
            int markerOffset = frameWidth < frameHeight ? frameWidth : frameHeight;

            SpriteStore.drawFrame(g, this.gridX, this.gridY - markerOffset, 202, 0);

        }
    }
    
    public final void drawParts(Graphics g, boolean firstPass)
    {
        for (int i = 0; i < this.effectPlayers.length; i++)
        {
            // Each part turns with the heading plus the angle of the first effect whose section is
            // that part: with heading 90 and a section-1 effect at 30, part 1 is drawn at 120 and
            // the other parts at 90.
            int angle = this.heading;
            
            for (int n = 0; n < this.effectInstances.length; n++)
            {
                if (this.template.effects[n].section == i)
                {
                    angle += this.effectInstances[n].angle;
                    break;
                }
            }
            this.effectPlayers[i].draw(g, angle, firstPass);
        }
    }


    public final void applyMovement()
    {
        // advance returns true when the move finishes; the unit then stops, drops its leader and
        // acknowledges script wait 104 for itself.
        if (this.advance(this.speed)) // Destination reached
        {
            this.moveMode = 0;
            this.leader = null;
            this.setSpeed(0);
            
            ScriptRunner.acknowledgeWait(104, this);
        }
    }

    public final int getSpriteIndex()
    {
        return this.template.spriteIndex;
    }

    public final boolean isCollidable()
    {
        return this.template.collidable;
    }
    
    public final Frame[] getBounds()
    {
        return this.template.frames;
    }

    public final void onHit(int slot, GameObject colObj)
    {
        // Kinds 4 and 6 react only to Level2 colliders; kind 6 also leaves a building at its
        // position and plays sound 20.
        if (this.template.kind == 4 && colObj instanceof Level2)
        {
            this.onDefeat();
            ScriptRunner.fireTrigger(8, this, 0, 0, 0, 0, false);
        }
        if (this.template.kind == 6 && colObj instanceof Level2)
        {
            Building.create(this.positionX, this.positionY, 60, 14, 0, 0);
            GameMidlet.playSound(20);
            this.onDefeat();
        }
        // Kinds 2 and 5 take the collider's damage on part 0.
        if (this.template.kind == 2 || this.template.kind == 5)
        {
            this.onMove(0, colObj.getDamage());
        }
    }
    
    public final void onMove(int data, int hitAmount)
    {
        int totalDuration = 0;
        int totalLeft = 0;
        
        for (int n = 0; n < this.effectPlayers.length; n++)
        {
            // Totals are summed before the damage, and the new health assumes the full hit comes
            // off the total.
            totalDuration += this.effectPlayers[n].getMaxHitPoints();
            totalLeft += this.effectPlayers[n].hitPoints;
        }
        this.effectPlayers[data].takeDamage(hitAmount);
        
        // Health is a percentage of the total maximum part hit points: a maximum of 200 with 120
        // left and a hit of 30 gives 60 and then 45.
        int health = totalLeft * 100 / totalDuration;
        int newHealth = (totalLeft - hitAmount) * 100 / totalDuration;
        
        // Defeat triggers only on the hit that crosses to zero or below.
        if (health > 0 && newHealth <= 0)
        { // hitpoints reached 0
            this.onDefeat();
            return;
        }
        
        int zones = 0;
        
        for (data = 0; data < this.template.zones.length; data++)
        {
            if (this.template.zones[data][4] == 3 || this.template.zones[data][4] == 4) zones++;
        }
        
        if (zones > 0 && newHealth <= 75)
        {
            
            // Equals 75 for any nonzero total.
            int scale = (totalDuration * 75 / totalDuration);
            
            // With n damage zones, each step is 100/n: with 4 zones the step is 25, health 60
            // gives (100-45)/25 = 2, a new health of 30 gives (100-22)/25 = 3, and so one zone
            // starts.
            int step = 100 / zones;
            
            int effectCountOld = (100 - health * scale / 100) / step;
            int effectCountNew = (100 - newHealth * scale / 100) / step;
            
            int toSpawn = effectCountNew - effectCountOld;
            
            while (toSpawn > 0)
            {
                for (data = 0; data < this.template.zones.length; data++)
                {
                    // Only zones of kind 3 or 4 whose timer equals Integer.MAX_VALUE are started,
                    // by setting the timer to 0; the post-decrement test starts exactly toSpawn
                    // zones before it breaks.
                    if ((this.template.zones[data][4] == 3 || this.template.zones[data][4] == 4)
                        && this.hitTimers[data] == Integer.MAX_VALUE)
                    {
                        
                        if (toSpawn-- == 0) break;
                        
                        this.hitTimers[data] = 0;
                    }
                }
            }
        }
    }
    
    public final void setSpeed(int value)
    {
        this.gear = value;
        this.gear = MathUtil.clamp(this.gear, -4, 5);
        // Gear is clamped to -4..5 and multiplied before dividing: gear 3 with a converted speed
        // of 20 gives 3*20/3*100 = 2000.
        this.targetSpeed = this.gear * convertUnits(this.template.speed) / 3 * 100;
    }
    
    public final void onDefeat()
    {
        // Kind 5 fires trigger 14 with its type, leaves a building one layer above itself and
        // plays sound 27; every kind becomes inactive.
        if (this.template.kind == 5)
        {
            ScriptRunner.fireTrigger(14, this, this.getType(), 0, 0, 0, false);
            Building.create(this.positionX, this.positionY, this.layer + 1, 13, 0, 0);
            GameMidlet.playSound(27);
        }
        this.active = false;
    }


    public final boolean isEnemy(GameObject target)
    {
        int targetRow = target.getRow();
        int row = this.getRow();
        // Kind 0 ignores rows, kind 6 refuses only targets on row 2, and every other kind accepts
        // only targets on its own row.
        if (this.template.kind != 0)
            if (this.template.kind == 6)
            {
                if (targetRow == 2)
                    return false;
            }
            else if (targetRow != row) return false;
        
        if (!this.active)
        {
            return false;
        }
        // A building spawned by this unit is not an enemy.
        if (target instanceof Building && target.getOwner() == this) return false;
        
        return true;
    }
    
    public final int getDamage()
    {
        // Template damage, which another unit's onHit passes to onMove when this unit collides
        // with it.
        return this.template.damage;
    }
    
}
