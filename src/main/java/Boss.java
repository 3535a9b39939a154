/*
 * Loads shared unit templates from a data stream, places units from level records and runs each
 * unit's movement, weapons, battery and air timers, zone triggers and drawing. loadTemplates fills
 * the static table once. loadAll reads unit records and passes each to create, which calls init to
 * build effect instances, effect players and trigger timers from the template. Each tick onUpdate
 * turns the unit, fires, ramps speed toward speedLimit, runs the player-only resource timers,
 * applies a queued depth change, moves and then dispatches zone triggers. render picks a sprite
 * block from getRow(), and onHit pushes the unit back to the position saved at the start of its
 * last update.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Boss extends Bullet {

    /**
     * Shared by every instance and filled only once by loadTemplates; init and setupTemplate index
     * it by template id, so loadTemplates must run before any unit is created.
     */
    private static SpriteTemplate[] sprites = null;

    /**
     * Current battery level, clamped by updateTimers to 0..getMaxBattery(); init starts it full.
     */
    public int battery;

    /**
     * Drops by 75 on each updateTimers call; when it reaches zero or below, the battery changes by
     * one step and the timer resets to batteryInterval.
     */
    public int batteryTimer;

    /**
     * Current air level, clamped by updateTimers to 0..getMaxAir(); init starts it full.
     */
    public int air;

    /**
     * Drops by 75 on each updateTimers call; at zero or below, air changes by one step and the
     * timer resets to airInterval.
     */
    public int airTimer;

    /**
     * Queued depth request: 1 sets pendingLayer to layer - 20, -1 sets it to layer + 20, and 0
     * means none; onUpdate clears it once applied.
     */
    public int depthChange;

    /**
     * Target that onUpdate ramps super.speed toward; setSpeed recomputes it from the gear.
     */
    public int speedLimit;

    /**
     * When true, updateTimers runs and blocking tiles are not checked; it also suppresses the
     * markers in render.
     */
    public boolean isPlayer;

    /**
     * One-shot request; the next onUpdate consumes it whether or not canFire allowed the shot.
     */
    public boolean wantsFire;

    /**
     * Held request for fireAll; onUpdate clears it as soon as canAttack fails.
     */
    public boolean isFiring;

    /**
     * Effect group fired by fireAll: 1 if any effect belongs to group 1, otherwise 2.
     */
    public int weaponGroup;

    /**
     * Shared charge measured so that one shot costs chargePerUnit; getCharge divides it to get
     * whole shots.
     */
    public int torpedoCharge;

    /**
     * Position saved at the start of each unlocked onUpdate and restored by onHit on collision.
     */
    public int baseX;

    public int baseY;

    /**
     * A second call skips the whole block by its size, so the stream stays aligned with the data
     * that follows.
     */
    public static final void loadTemplates(DataInputStream stream) throws IOException {
        // The first value is the block size, skipped when the templates are loaded; the template count follows it.
        short count = stream.readShort();
        if (sprites == null) {
            // The count is read again here, replacing the block size read above.
            sprites = new SpriteTemplate[(count = stream.readShort())];

            for (int index = 0; index < count; ++index) {
                sprites[index] = new SpriteTemplate();
                sprites[index].load(stream);
            }
        } else {
            stream.skipBytes(count);
        }

    }

    /**
     * Unit template extended with dive animations, depth speed, torpedo charge and battery and air
     * tuning, read field by field in load.
     */
    public static class SpriteTemplate extends UnitTemplate {
        public byte diveAnim;

        public byte deepDiveAnim;

        /**
         * Used by setSpeed in place of the template speed whenever getRow() is below 2.
         */
        public byte deepSpeed;

        /**
         * Number of whole shots the charge holds; full charge is chargeSlots * chargePerUnit.
         */
        public byte chargeSlots;

        /**
         * Cost of one shot, stored as the read byte times 1000, so 3 becomes 3000.
         */
        public int chargePerUnit;

        public short maxBattery;

        public short batteryInterval;

        public short batteryDrain;

        public short batteryRecharge;

        public short maxAir;

        public short airInterval;

        public short airDrain;

        public short airRefill;

        /**
         * Reads the record in a fixed order, so these reads must match the data layout exactly;
         * pixel offsets and sizes are scaled by 150/100, that is by one and a half.
         */
        public final void load(DataInputStream stream) throws IOException {
            this.spriteIndex = stream.readShort();
            this.diveAnim = stream.readByte();
            this.deepDiveAnim = stream.readByte();
            this.imageState = stream.readByte();
            this.damage = stream.readShort();
            this.scoreValue = stream.readShort();
            this.kind = stream.readByte();
            // Not part of the data; these templates always start at frame 6.
            this.startFrame = 6;
            this.speed = stream.readByte();
            // Two shorts in the record are read and discarded so the later fields stay aligned.
            stream.readShort();
            this.deepSpeed = stream.readByte();
            stream.readShort();
            this.turnInterval = stream.readShort();
            this.chargeSlots = stream.readByte();
            this.chargePerUnit = stream.readByte() * 1000;
            this.sonarRange = stream.readShort();
            this.cost = stream.readShort();
            this.maxBattery = stream.readShort();
            this.batteryInterval = stream.readShort();
            this.batteryDrain = stream.readShort();
            this.batteryRecharge = stream.readShort();
            this.maxAir = stream.readShort();
            this.airInterval = stream.readShort();
            this.airDrain = stream.readShort();
            this.airRefill = stream.readShort();
            byte effectCount = stream.readByte();
            this.effects = new EffectTemplate[effectCount];

            for (int index = 0; index < effectCount; ++index) {
                this.effects[index] = new EffectTemplate();
                // Converted to fixed point first and then scaled by 1.5, giving pixelsToFixed(b) *
                // 150 / 100 for a stored byte b.
                this.effects[index].offsetX = MathUtil.pixelsToFixed(stream.readByte())
                        * 150
                        / 100;
                this.effects[index].offsetY = MathUtil.pixelsToFixed(stream.readByte())
                        * 150
                        / 100;
                this.effects[index].baseAngle = stream.readShort();
                this.effects[index].arc = stream.readShort();
                this.effects[index].layerOffset = stream.readByte();
                this.effects[index].cooldown = stream.readShort();
                this.effects[index].spread = stream.readByte();
                this.effects[index].range = stream.readShort();
                this.effects[index].section = stream.readByte();
                this.effects[index].group = stream.readByte();
                this.effects[index].buildingKind = stream.readByte();
                // Stored minus one, so a stored 0 becomes -1.
                this.effects[index].soundId = (byte) (stream.readByte() - 1);
            }

            byte frameCount = stream.readByte();
            this.frames = new Frame[frameCount];

            for (int index = 0; index < frameCount; ++index) {
                this.frames[index] = new Frame();
                // Scaled by 1.5 in plain pixels, so 20 becomes 30.
                this.frames[index].cellX = (byte) (stream.readByte() * 150 / 100);
                this.frames[index].cellY = (byte) (stream.readByte() * 150 / 100);
                this.frames[index].hitPoints = stream.readShort();
                this.frames[index].drawnUnder = stream.readByte() == 1;
                this.frames[index].kind = stream.readByte();
                this.frames[index].animId = stream.readByte();
                this.frames[index].animVariant = stream.readByte();
            }

            byte zoneCount = stream.readByte();
            // Frames get collision rectangles only through this loop, and a template with no zones
            // is marked non-collidable.
            this.collidable = zoneCount > 0;

            for (int index = 0; index < zoneCount; ++index) {
                // Each zone is read as a corner plus a full width and height, multiplied by 1000
                // and then scaled by 1.5.
                int left = stream.readByte() * 1000;
                int top = stream.readByte() * 1000;
                int halfWidth = stream.readShort() * 1000;
                int halfHeight = stream.readShort() * 1000;
                left = left * 150 / 100;
                top = top * 150 / 100;
                halfWidth = halfWidth * 150 / 100;
                halfHeight = halfHeight * 150 / 100;
                // Halving turns the full sizes into half extents, and the Rect is built around the
                // centre: left 2 and width 8 give left 3000, half width 6000 and centre x 9000.
                halfWidth >>= 1;
                halfHeight >>= 1;
                Rect zone = new Rect(left + halfWidth, top + halfHeight, halfWidth, halfHeight);
                // The zone is attached to the frame at this index, so the frames must already be
                // read.
                byte frameIndex = stream.readByte();
                this.frames[frameIndex].addRect(zone);
            }

            byte triggerCount = stream.readByte();
            // Each trigger row holds [x offset, y offset, base timer, value passed to
            // Building.create, trigger type]; init and handleEvent read these columns.
            this.zones = new int[triggerCount][5];

            for (int index = 0; index < triggerCount; ++index) {
                this.zones[index][0] = MathUtil.pixelsToFixed(stream.readByte()) * 150 / 100;
                this.zones[index][1] = MathUtil.pixelsToFixed(stream.readByte()) * 150 / 100;
                this.zones[index][2] = stream.readShort();
                this.zones[index][3] = stream.readByte();
                this.zones[index][4] = stream.readByte();
            }
        }
    }

    /**
     * Builds a unit from tile coordinates plus a pixel offset, registers it with GameLogic and
     * returns it.
     */
    public static final Bullet create(
            int tileX,
            int tileY,
            int templateId,
            int angle,
            int offsetX,
            int offsetY,
            int marker,
            int ignoredValue,
            int ignoredExtra,
            boolean active) {
        Boss boss;
        (boss = new Boss()).init(templateId);
        boss.positionX = MathUtil.tilesToFixed(tileX) + MathUtil.pixelsToFixed(offsetX) + 512;
        boss.positionY = MathUtil.tilesToFixed(tileY) + MathUtil.pixelsToFixed(offsetY) + 512;
        boss.layer = 25;
        boss.heading = angle;
        boss.facing = angle;
        boss.marker = marker;
        boss.active = active;
        // Grid coordinates are derived from the fixed-point position, so this call must follow the
        // position assignments.
        boss.updateGridPosition();
        GameLogic.addSprite(boss);
        return boss;
    }

    /**
     * Each record is twelve bytes: id, tile x, tile y, a two-byte angle, two offsets, a marker,
     * one value, one skipped byte, the active flag and a final byte; every created unit is
     * appended to units.
     */
    public static final void loadAll(DataInputStream stream, Vector units) throws IOException {
        byte count = stream.readByte();

        for (int index = 0; index < count; ++index) {
            byte templateId = stream.readByte();
            byte tileX = stream.readByte();
            byte tileY = stream.readByte();
            short angle = stream.readShort();
            // Offsets are scaled by 1.5 here, before create converts them to fixed point.
            int offsetX = stream.readByte() * 150 / 100;
            int offsetY = stream.readByte() * 150 / 100;
            byte marker = stream.readByte();
            byte extraValue = stream.readByte();
            stream.readByte();
            boolean active = stream.readByte() == 1;
            // The final byte is read while the argument list is built, after the active flag,
            // which keeps the reads in stream order.
            units.addElement(
                    create(
                            tileX,
                            tileY,
                            templateId,
                            angle,
                            offsetX,
                            offsetY,
                            marker,
                            extraValue,
                            stream.readByte(),
                            active));
        }

    }

    /**
     * Must run after loadTemplates; it sets template from this class's table and sizes the effect
     * instance, effect player, hitTimers and effects arrays from it.
     */
    public final void init(int templateId) {
        super.init(templateId);
        this.baseX = this.baseY = 0;
        this.template = sprites[templateId];
        this.speedLimit = 0;
        this.depthChange = 0;
        this.isPlayer = false;
        SpriteTemplate spriteTemplate = (SpriteTemplate) this.template;
        // Defaults to group 2 and switches to 1 only if some effect belongs to group 1.
        this.weaponGroup = 2;
        // Charge starts full; for example, 4 slots at 3000 per shot gives 12000.
        this.torpedoCharge = spriteTemplate.chargeSlots * spriteTemplate.chargePerUnit;
        this.wantsFire = false;
        this.isFiring = false;
        this.effectInstances = new EffectInstance[this.template.effects.length];

        for (int index = 0; index < this.effectInstances.length; ++index) {
            this.effectInstances[index] =
                    new EffectInstance(this, this.template.effects[index]);
            if (this.effectInstances[index].template.group == 1) {
                this.weaponGroup = 1;
            }
        }

        this.effectPlayers = new EffectPlayer[this.template.frames.length];

        for (int index = 0; index < this.effectPlayers.length; index = index + 1) {
            this.effectPlayers[index] = new EffectPlayer(this, this.template.frames[index]);
        }

        // Air and battery start at their maxima, and each timer starts at a full interval.
        this.air = this.getMaxAir();
        this.airTimer = spriteTemplate.airInterval;
        this.battery = this.getMaxBattery();
        this.batteryTimer = spriteTemplate.batteryInterval;
        this.hitTimers = new int[this.template.zones.length];
        this.effects = new Building[this.template.zones.length];

        // Triggers of type 3 or 4 start with their timer at Integer.MAX_VALUE; all others start at
        // 0.
        for (int index = 0; index < this.hitTimers.length; index = index + 1) {
            if (this.template.zones[index][4] == 4
                    || this.template.zones[index][4] == 3) {
                this.hitTimers[index] = Integer.MAX_VALUE;
            }
        }

        // Marks this template's images and animations each time a unit is initialised.
        setupTemplate(templateId);
    }

    /**
     * Marks three consecutive frame blocks starting at spriteIndex, taking each block's length
     * from value 11 of its first frame, then marks the dive animations, every frame's two
     * animations and every effect's building images.
     */
    public static final void setupTemplate(int templateId) {
        SpriteTemplate spriteTemplate = sprites[templateId];
        int frame = spriteTemplate.spriteIndex;
        int count = SpriteStore.getFrameValue(frame, 11);

        for (int index = 0; index < count; ++index) {
            SpriteStore.setState(frame + index, 1);
        }

        // The next block begins right after the previous one; render relies on the same layout.
        frame += count;
        count = SpriteStore.getFrameValue(frame, 11);

        for (int index = 0; index < count; ++index) {
            SpriteStore.setState(frame + index, 1);
        }

        frame += count;
        count = SpriteStore.getFrameValue(frame, 11);

        for (int index = 0; index < count; ++index) {
            SpriteStore.setState(frame + index, 1);
        }

        SpriteAnimation.markFrame(spriteTemplate.diveAnim, 0);
        SpriteAnimation.markFrame(spriteTemplate.deepDiveAnim, 0);

        for (int index = 0; index < spriteTemplate.frames.length; ++index) {
            SpriteAnimation.markFrame(spriteTemplate.frames[index].animId, 0);
            SpriteAnimation.markFrame(spriteTemplate.frames[index].animVariant, 0);
        }

        for (int index = 0; index < spriteTemplate.effects.length; index = index + 1) {
            Building.markImages(spriteTemplate.effects[index].buildingKind);
        }
    }

    /**
     * Runs once per tick, and when locked only the zone triggers run. The position is saved before
     * anything moves, so onHit can restore it.
     */
    public void onUpdate() {
        if (!this.locked) {
            this.baseX = this.positionX;
            this.baseY = this.positionY;
            int step;
            // Turning happens only when turnTimer has run out. Steps are 2 degrees, or 1 for a
            // final odd degree, applied to both facing and heading, and turnRemaining moves toward
            // zero without crossing it, so 5 remaining takes steps 2, 2, 1.
            if (this.turnTimer <= 0) {
                this.turnTimer = this.template.turnInterval;
                if (this.turnRemaining > 0) {
                    step = 2;
                    if (this.turnRemaining == 1) {
                        step = 1;
                    }

                    this.facing = MathUtil.wrap(this.facing + step, 0, 360);
                    this.heading = MathUtil.wrap(this.heading + step, 0, 360);
                    this.turnRemaining -= step;
                    if (this.turnRemaining < 0) {
                        this.turnRemaining = 0;
                    }
                } else if (this.turnRemaining < 0) {
                    step = 2;
                    if (this.turnRemaining == -1) {
                        step = 1;
                    }

                    this.facing = MathUtil.wrap(this.facing - step, 0, 360);
                    this.heading = MathUtil.wrap(this.heading - step, 0, 360);
                    this.turnRemaining += step;
                    if (this.turnRemaining > 0) {
                        this.turnRemaining = 0;
                    }
                }
            }

            // The request is cleared even when canFire refuses, so a blocked shot is dropped
            // rather than queued.
            if (this.wantsFire) {
                if (this.canFire()) {
                    this.fireOne();
                }

                this.wantsFire = false;
            }

            if (this.isFiring) {
                if (this.canAttack()) {
                    this.fireAll();
                } else {
                    this.isFiring = false;
                }
            }

            // Speed closes 40 percent of the gap plus 1 when slowing, or plus 5 when speeding up;
            // going from 0 toward 1000, the first step is +405.
            if (super.speed != this.speedLimit) {
                int diff = this.speedLimit - super.speed;
                if (diff < 0) {
                    diff = -diff;
                }

                if (super.speed > this.speedLimit) {
                    super.speed -= diff * 40 / 100 + 1;
                } else {
                    super.speed += diff * 40 / 100 + 5;
                }
            }

            this.update();
            this.updateTurrets();
            this.resetState();
            if (!this.isPlayer) {
                // A non-player unit that meets a blocking tile drops its gear to 0 and reverses
                // any forward speed, so it backs off.
                if (this.findBlockingTile(this.layer, true) > 0) {
                    this.setSpeed(0);
                    if (super.speed > 0) {
                        super.speed *= -1;
                    }
                }
            } else {
                // Battery and air are tracked only for the player unit.
                this.updateTimers();
            }

            // Depth changes wait until no animation is active, and setSpeed then recomputes the
            // limit for the current gear.
            if (this.depthChange != 0 && this.activeState == null) {
                if (this.depthChange == 1) {
                    this.pendingLayer = this.layer - 20;
                } else {
                    this.pendingLayer = this.layer + 20;
                }

                this.depthChange = 0;
                this.setSpeed(this.gear);
            }

            this.applyMovement();
        }

        // Zone triggers run every tick, even for locked units.
        this.triggerEvents(this.template.zones);
    }

    /**
     * Ticks every effect; each group-0 effect adds getRegen() to the shared charge, so a unit with
     * two group-0 effects regains 150 per tick, capped at full charge.
     */
    public final void updateTurrets() {
        SpriteTemplate spriteTemplate = (SpriteTemplate) this.template;

        for (int index = 0; index < this.effectInstances.length; ++index) {
            this.effectInstances[index].tick();
            if (this.effectInstances[index].template.group == 0) {
                int maxCharge = spriteTemplate.chargeSlots * spriteTemplate.chargePerUnit;
                if (this.torpedoCharge < maxCharge) {
                    this.torpedoCharge += this.getRegen();
                    if (this.torpedoCharge > maxCharge) {
                        this.torpedoCharge = maxCharge;
                    }
                }
            }
        }
    }

    /**
     * Both timers drop by 75 per call, and one resource step happens when a timer expires. Below
     * row 2, air drains and the battery drains, except at row 1 with hasPower(5); at row 2, both
     * refill. Values stay within 0..max.
     */
    public final void updateTimers() {
        this.batteryTimer -= 75;
        this.airTimer -= 75;
        SpriteTemplate spriteTemplate = (SpriteTemplate) this.template;
        int row = this.getRow();
        int maxBattery = this.getMaxBattery();
        int maxAir = this.getMaxAir();
        if (row < 2) {
            if (this.airTimer <= 0) {
                this.air = MathUtil.clamp(this.air - spriteTemplate.airDrain, 0, maxAir);
            }

            if (this.batteryTimer <= 0) {
                if (row == 1 && this.hasPower(5)) {
                    this.battery =
                            MathUtil.clamp(this.battery + spriteTemplate.batteryRecharge, 0, maxBattery);
                } else {
                    this.battery =
                            MathUtil.clamp(this.battery - spriteTemplate.batteryDrain, 0, maxBattery);
                }
            }
        } else {
            if (this.batteryTimer <= 0) {
                this.battery = MathUtil.clamp(this.battery + spriteTemplate.batteryRecharge, 0, maxBattery);
            }

            if (this.airTimer <= 0) {
                this.air =
                        MathUtil.clamp(this.air + spriteTemplate.airRefill, 0, maxAir);
            }
        }

        // Timers reset only after all branches above have read them, so each resource step sees
        // the expired timer.
        if (this.batteryTimer <= 0) {
            this.batteryTimer = spriteTemplate.batteryInterval;
        }

        if (this.airTimer <= 0) {
            this.airTimer = spriteTemplate.airInterval;
        }

        if (this.battery <= 0) {
            this.setSpeed(this.gear);
        }

        // Running out of air below row 2 forces a depth change of -1 and plays the dive animation
        // for the current row in reverse.
        if (this.air <= 0 && this.getRow() < 2 && this.depthChange == 0) {
            this.depthChange = -1;
            if (this.getRow() == 1) {
                this.activeState = SpriteAnimation.create(spriteTemplate.diveAnim);
                this.activeState.setDirection(-1);
            } else {
                this.activeState = SpriteAnimation.create(spriteTemplate.deepDiveAnim);
                this.activeState.setDirection(-1);
            }
        }

        // Indicator 5 stays on while either resource is empty, and the early return skips
        // switching it off.
        if (this.isPlayer && GameLogic.oPlayer.count > 0) {
            if (this.battery <= 0 || this.air <= 0) {
                Hud.setIndicator(5, true);
                return;
            }

            Hud.setIndicator(5, false);
        }
    }

    /**
     * Takes the index of a trigger row. Types 5 and 7 spawn a Building at the trigger's offset,
     * rotated by heading and one layer above this unit, during a matching depth change.
     */
    public final void handleEvent(int index) {
        int[] trigger = this.template.zones[index];
        int row = this.getRow();
        switch (trigger[4]) {
            case 5:
                // Type 5 fires when moving from row 2 with depthChange 1 or from row 1 with -1,
                // once the active animation's cellPos is non-negative; the angle is facing + 90,
                // or facing - 90 when the x offset is negative.
                if (!this.locked && (row == 2 && this.depthChange == 1
                        || row == 1 && this.depthChange == -1)
                        && this.activeState.cellPos >= 0) {
                    int[] offset = MathUtil.rotate(trigger[0], trigger[1], this.heading);
                    int turn = 90;
                    if (trigger[0] < 0) {
                        turn = -90;
                    }

                    // The delay is a random value up to 300 plus 75 per trigger index, capped at
                    // 500; index 2 with a roll of 100 gives 250, and the trigger's timer becomes
                    // its base value plus that delay.
                    int delay = Math.min(500, MathUtil.randomUpTo(300) + index * 75);
                    Building.create(
                                    this.positionX + offset[0],
                                    this.positionY + offset[1],
                                    this.layer + 1,
                                    trigger[3],
                                    this.facing + turn,
                                    0)
                            .delay = delay;
                    this.hitTimers[index] = trigger[2] + delay;
                    return;
                }
                break;
            case 7:
                // Type 7 fires on the opposite transitions, row 0 with -1 or row 1 with 1, with no
                // animation check and angle 0.
                if (!this.locked && (row == 0 && this.depthChange == -1
                        || row == 1 && this.depthChange == 1)) {
                    int[] offset = MathUtil.rotate(trigger[0], trigger[1], this.heading);
                    int delay = Math.min(500, MathUtil.randomUpTo(300) + index * 75);
                    Building.create(
                                    this.positionX + offset[0],
                                    this.positionY + offset[1],
                                    this.layer + 1,
                                    trigger[3],
                                    0,
                                    0)
                            .delay = delay;
                    this.hitTimers[index] = trigger[2] + delay;
                    return;
                }
                break;
        }
    }

    /**
     * Draws only when the selected sprite block is on screen; at row 2, parts are drawn in two
     * passes, with drawParts(true) before the body and drawParts(false) after it.
     */
    public final void render(Graphics graphics) {
        this.updateGridPosition();
        int baseFrame = this.template.spriteIndex;
        // Row 2 uses the first frame block and row 0 the third; with blocks of 16 frames, row 0
        // draws from spriteIndex + 32.
        int row = 2 - this.getRow();
        int rowSize = SpriteStore.getFrameValue(baseFrame, 11);
        int frame = baseFrame + row * rowSize;
        if (this.isOnScreen(frame)) {
            int angleFrame = MathUtil.frameForAngle(this.heading, this.template.spriteIndex);
            if (this.getRow() == 2) {
                this.drawParts(graphics, true);
            }

            // An active animation replaces the static frame and receives the same angle frame.
            if (this.activeState != null) {
                this.activeState.renderScaled(graphics, this.gridX, this.gridY, -1, angleFrame);
            } else {
                SpriteStore.drawFrame(
                        graphics,
                        this.gridX,
                        this.gridY,
                        frame + angleFrame,
                        this.template.imageState,
                        0);
            }

            if (this.getRow() == 2) {
                this.drawParts(graphics, false);
            }

            // Non-player units show frame 202 raised by the smaller frame dimension: variant 0
            // when the unit is the level's current target, otherwise the marker value when it is
            // at least 1.
            if (!this.isPlayer) {
                if (GameLogic.oLevel.currentTarget == this) {
                    int markerOffset =
                            Math.min(
                                    SpriteStore.getFrameWidth(frame),
                                    SpriteStore.getFrameHeight(frame));
                    SpriteStore.drawFrame(graphics, this.gridX, this.gridY - markerOffset, 202, 0);
                } else if (super.marker >= 1) {
                    int markerOffset =
                            Math.min(
                                    SpriteStore.getFrameWidth(frame),
                                    SpriteStore.getFrameHeight(frame));
                    SpriteStore.drawFrame(
                            graphics, this.gridX, this.gridY - markerOffset, 202, super.marker);
                }
            }

            // Incremented only for units that actually drew.
            ++GameLogic.iTickCount;
        }
    }

    /**
     * Against a Bullet or PlayerUnit, the unit stops, returns to the position saved at the start
     * of its last onUpdate, reverses speed and moves once, and damage reaches onMove only if the
     * player is involved. Any other object always passes its damage.
     */
    public void onHit(int slot, GameObject other) {
        if (other instanceof Bullet || other instanceof PlayerUnit) {
            this.setSpeed(0);
            this.positionX = this.baseX;
            this.positionY = this.baseY;
            super.speed *= -1;
            this.applyMovement();
            if (this == GameLogic.oPlayer || other == GameLogic.oPlayer) {
                this.onMove(slot, other.getDamage());
            }
        } else {
            this.onMove(slot, other.getDamage());
        }
    }

    /**
     * Spawns from the first group-0 effect only and spends one unit of charge; onUpdate checks
     * canFire before calling it.
     */
    public final void fireOne() {
        for (int index = 0; index < this.effectInstances.length; ++index) {
            if (this.effectInstances[index].template.group == 0) {
                this.effectInstances[index].spawn();
                this.torpedoCharge -= ((SpriteTemplate) this.template).chargePerUnit;
                return;
            }
        }
    }

    /**
     * Spawns from every effect in weaponGroup whose timer has run out.
     */
    public final void fireAll() {
        for (int index = 0; index < this.effectInstances.length; ++index) {
            if (this.effectInstances[index].template.group == this.weaponGroup
                    && this.effectInstances[index].timer <= 0) {
                this.effectInstances[index].spawn();
            }
        }

    }

    /**
     * Always false here, so updateTimers recharges the battery at row 1 only if a subclass
     * overrides this.
     */
    public boolean hasPower(int kind) {
        return false;
    }

    public final int getAttribute(int key) {
        switch (key) {
            case 8:
                return 1;
            default:
                return super.getAttribute(key);
        }
    }

    /**
     * init and updateTimers read the maxima through these getters rather than directly from the
     * template fields.
     */
    public int getMaxBattery() {
        return ((SpriteTemplate) this.template).maxBattery;
    }

    public final int getDamage() {
        return 0;
    }

    public int getMaxAir() {
        return ((SpriteTemplate) this.template).maxAir;
    }

    /**
     * Charge added for each group-0 effect on each updateTurrets call.
     */
    public int getRegen() {
        return 75;
    }

    /**
     * Whole shots stored; 9000 charge at 3000 per shot gives 3.
     */
    public final int getCharge() {
        return this.torpedoCharge / ((SpriteTemplate) this.template).chargePerUnit;
    }

    public final int getSpriteIndex() {
        return this.template.spriteIndex;
    }

    /**
     * Clamps the gear to -4..5 and sets speedLimit from it, using deepSpeed below row 2. The
     * product is divided by 3 before multiplying by 100, so gear 2 with a converted speed of 10
     * gives 20 / 3 = 6, then 600.
     */
    public void setSpeed(int gear) {
        super.gear = gear;
        super.gear = MathUtil.clamp(gear, -4, 5);
        byte knots = this.template.speed;
        gear = 0;
        if (this.getRow() < 2) {
            knots = ((SpriteTemplate) this.template).deepSpeed;
        }

        this.speedLimit = this.gear * convertUnits(knots) / 3 * 100;
    }

    /**
     * A shot needs at least one unit of charge, a row other than 0, every group-0 effect off
     * cooldown, and a ready effect player for every effect with a section index.
     */
    public final boolean canFire() {
        if (this.torpedoCharge < ((SpriteTemplate) this.template).chargePerUnit
                || this.getRow() == 0) {
            return false;
        } else {
            for (int index = 0; index < this.effectInstances.length; ++index) {
                if (this.effectInstances[index].template.group == 0
                        && this.effectInstances[index].timer > 0) {
                    return false;
                }

                byte playerIndex;
                if ((playerIndex = this.effectInstances[index].template.section) >= 0
                        && !this.effectPlayers[playerIndex].isReady()) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Allowed only at row 2 and only when every sectioned effect's player is ready; fireAll checks
     * cooldowns per effect.
     */
    public final boolean canAttack() {
        if (this.getRow() < 2) {
            return false;
        } else {
            for (int index = 0; index < this.effectInstances.length; ++index) {
                byte playerIndex;
                if ((playerIndex = this.effectInstances[index].template.section) >= 0
                        && !this.effectPlayers[playerIndex].isReady()) {
                    return false;
                }
            }

            return true;
        }
    }
}
