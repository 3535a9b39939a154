/**
 * An effect instance attached to a GameObject and configured by an EffectTemplate. The target is set by calling the
 * "aimAt" function before the effect is spawned.
 */
public final class EffectInstance {
    public EffectTemplate template;

    public GameObject owner;
    public int targetX;
    public int targetY;
    public int timer;
    public int angle;
    public int distance;

    public boolean finished;

    /**
     * Construct a new instance of this effect based off an EffectTemplate that describes the initial behaviour.
     * @param owner object the instance needs to be attached to
     * @param template template to base off
     */
    public EffectInstance(final GameObject owner, final EffectTemplate template) {
        this.template = template;
        attach(owner);
    }

    /**
     * Count the effect timer down by one step.
     */
    public final void tick() {
        timer -= 75;
    }

    /**
     * Spawn the effect's buildings into the world and reset the effect timer ready to generate it again.
     */
    public final void spawn() {
        // Set by aimAt when the target lies outside the arc; nothing spawns, no sound plays and
        // the timer is not reset.
        if (finished)
            return;

        int offset[], depth;

        Building building;
        // Groups outside 0 to 5 create nothing, but the sound below still plays and the timer is
        // still reset.
        switch (template.group) {
            case 0:
                offset = MathUtil.rotate(template.offsetX, template.offsetY, owner.heading);
                depth = owner.layerForRow(1);
                building = Building.create(owner.positionX + offset[0], owner.positionY + offset[1], depth, template.buildingKind,
                        owner.heading + template.baseAngle, 0, owner);
                break;

            case 1:
                // Divides before multiplying, so the remainder of tilesToFixed(1) / 12 is dropped
                // before scaling by spread.
                int radius = MathUtil.tilesToFixed(1) / 12 * template.spread;
                int rX = targetX + MathUtil.random(-radius, radius);
                int rY = targetY + MathUtil.random(-radius, radius);
                depth = owner.layer + template.layerOffset;

                int bX = owner.positionX, bY = owner.positionY, bAngle;

                // Launch from an attachment point of the owner if the template names one
                if (template.section >= 0) {
                    offset = MathUtil.rotate(owner.getSectionX(template.section),
                            owner.getSectionY(template.section), owner.heading);
                    // Section offsets are in pixels and are converted; the template offsets added
                    // below are already fixed-point.
                    bX += MathUtil.pixelsToFixed(offset[0]);
                    bY += MathUtil.pixelsToFixed(offset[1]);
                    // angle is stored relative to the heading by aimAt, so adding the heading
                    // gives a world direction.
                    bAngle = angle + owner.heading;
                    offset = MathUtil.rotate(template.offsetX, template.offsetY, bAngle);
                } else {
                    bAngle = owner.heading;
                    offset = MathUtil.rotate(template.offsetX, template.offsetY, bAngle);
                }
                bX += offset[0];
                bY += offset[1];

                // Muzzle building of kind 19 at the launch point, drawn one layer above the impact
                // and owned by nobody.
                Building.create(bX, bY, depth + 1, 19, bAngle, 0, null);

                Building delayed = Building.create(rX, rY, depth, template.buildingKind, 0, 0, owner);
                // Delay grows 75 per whole 100 of distance, e.g. distance 350 gives 225 plus 250
                // to 500, so 475 to 725.
                delayed.delay = ((distance / 100) * 75) + MathUtil.random(250, 500);
                break;

            case 2:
                radius = MathUtil.tilesToFixed(1) / 12 * template.spread;
                depth = 0;

                building = Building.create(targetX + MathUtil.random(-radius, radius),
                        targetY + MathUtil.random(-radius, radius), 60, template.buildingKind, 0, 0, owner);
                Building second = Building.create(targetX + MathUtil.random(-radius, radius), targetY + MathUtil.random(-radius, radius), 60, template.buildingKind, 0, 0, owner);
                // The second hit lands half a cooldown later, e.g. cooldown 1000 gives delay 500.
                second.delay = template.cooldown >> 1;
                break;

            case 3:
                offset = MathUtil.rotate(template.offsetX, template.offsetY, owner.heading);
                depth = owner.layerForRow(2);
                building = Building.create(owner.positionX + offset[0], owner.positionY + offset[1], depth, template.buildingKind,
                        owner.heading + template.baseAngle, 0, owner);
                // 250 plus 250 to 500 gives a delay of 500 to 750.
                building.delay = 250 + MathUtil.random(250, 500);
                break;

            case 4:
                int spread = MathUtil.tilesToFixed(1) / 12 * template.spread;
                depth = owner.layer + template.layerOffset;
                for (int j = 0; j < 2; ++j) {
                    for (int i = 0; i < 3; ++i) {
                        building = Building.create(targetX + MathUtil.random(-spread, spread),
                            targetY + MathUtil.random(-spread, spread), depth, template.buildingKind, 0, 0, owner);
                        // The second wave of three adds 50 before truncating, so it is 75 later
                        // only when that crosses a multiple of 100, e.g. 160 becomes 210.
                        building.delay = ((distance + (j * 50)) / 100 * 75) + MathUtil.random(250, 500);
                    }
                }
                break;

            case 5:
                offset = MathUtil.rotate(template.offsetX, template.offsetY, owner.heading);
                depth = owner.layer + template.layerOffset;
                building = Building.create(owner.positionX + offset[0], owner.positionY + offset[1], depth, template.buildingKind,
                        owner.heading + template.baseAngle, 0, owner);
                break;
        }

        GameMidlet.playSound(template.soundId);
        // The next spawn waits a full cooldown plus 250 to 500, counted down by tick in steps of
        // 75.
        timer = template.cooldown + MathUtil.random(250, 500);
    }

    /**
     * Attach this effect to a GameObject so that it can use the object's position as a reference point.
     * @param owner object to attach to
     */
    private void attach(final GameObject owner) {
        // With no template the instance keeps no owner and its default fields.
        if (template == null)
            return;

        this.owner = owner;
        // Until aimAt runs, spawn launches along the template's default facing.
        angle = template.baseAngle;
        timer = 0;
        finished = false;
    }

    /**
     * Aim the effect at a target. If the target lies outside the template's arc then the effect is marked finished.
     * @param targetX x-pos of the target
     * @param targetY y-pos of the target
     * @return false if the target couldn't be reached otherwise true
     */
    public final boolean aimAt(final int targetX, final int targetY) {
        int[] offset = null;
        int direction, dx = 0, dy = 0;

        // Measure from the attachment point if the template names one, otherwise from the template offset
        if (template.section >= 0) {
            offset = MathUtil.rotate(owner.getSectionX(template.section),
                    owner.getSectionY(template.section), owner.heading);
            dx = targetX - (owner.positionX + MathUtil.pixelsToFixed(offset[0]));
            dy = targetY - (owner.positionY + MathUtil.pixelsToFixed(offset[1]));
        } else {
            offset = MathUtil.rotate(template.offsetX, template.offsetY, owner.heading);
            dx = targetX - (owner.positionX + offset[0]);
            dy = targetY - (owner.positionY + offset[1]);
        }

        // Angle from straight up (negative y) to the target, made relative to the owner's heading
        // and wrapped into 0 to 360.
        direction = MathUtil.wrap(MathUtil.angleTo(0, -5000, dx, dy) - owner.heading, 0, 360);

        // Compare the direction against the default facing angle in both directions
        if (template.arc < 360) {
            // The two angular distances from baseAngle; the target is accepted if either is within
            // half the arc, e.g. base 90, arc 60, direction 110 gives 20.
            final int anticlockwise = MathUtil.wrap(direction - template.baseAngle, 0, 360);
            final int clockwise = MathUtil.wrap(360 - direction + template.baseAngle, 0, 360);

            // Target lies outside the arc on both sides
            if (anticlockwise > (template.arc >> 1) && clockwise > (template.arc >> 1)) {
                finished = true;
                // The previous target and angle are kept.
                return false;
            }
        }

        // Record the target/angle for discharging later
        this.targetX = targetX;
        this.targetY = targetY;
        // vecA is a shared static scratch vector and is overwritten here.
        MathUtil.vecA[0] = dx; MathUtil.vecA[1] = dy;
        distance = MathUtil.length(MathUtil.vecA) / 12;
        finished = false;

        this.angle = direction;
        return true;
    }

    /**
     * Retrieve this weapon's group (0 torpedo, 1 gun, 2 flak).
     * @return the template's weapon group
     */
    public final int getGroup() {
        return template.group;
    }
}
