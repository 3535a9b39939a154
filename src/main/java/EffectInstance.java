/**
 * An effect instance attached to a GameObject and configured by an EffectTemplate. The target is set by calling the
 * "aimAt" function before the effect is spawned.
 */
public final class EffectInstance {
    public EffectTemplate template;

    public GameObject world;
    public int targetX;
    public int targetY;
    public int timer;
    public int angle;
    public int distance;

    public boolean finished;

    /**
     * Construct a new instance of this effect based off an EffectTemplate that describes the initial behaviour.
     * @param world world the instance needs to be attached to
     * @param template template to base off
     */
    public EffectInstance(final GameObject world, final EffectTemplate template) {
        this.template = template;
        attach(world);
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
        if (finished)
            return;

        int a[], bt;

        Building b;
        switch (template.type) {
            case 0:
                a = MathUtil.rotate(template.offsetX, template.offsetY, world.rotation);
                bt = world.getDepth(1);
                b = Building.create(world.x + a[0], world.y + a[1], bt, template.buildingType,
                        world.rotation + template.baseAngle, 0, world);
                break;

            case 1:
                int radius = MathUtil.toFixed(1) / 12 * template.spread;
                int rX = targetX + MathUtil.random(-radius, radius);
                int rY = targetY + MathUtil.random(-radius, radius);
                bt = world.depth + template.depthOffset;

                int bX = world.x, bY = world.y, bAngle;

                // Launch from an attachment point of the world object if the template names one
                if (template.attachPoint >= 0) {
                    a = MathUtil.rotate(world.getPointX(template.attachPoint),
                            world.getPointY(template.attachPoint), world.rotation);
                    bX += MathUtil.fromFixed(a[0]);
                    bY += MathUtil.fromFixed(a[1]);
                    bAngle = angle + world.rotation;
                    a = MathUtil.rotate(template.offsetX, template.offsetY, bAngle);
                } else {
                    bAngle = world.rotation;
                    a = MathUtil.rotate(template.offsetX, template.offsetY, bAngle);
                }
                bX += a[0];
                bY += a[1];

                Building.create(bX, bY, bt + 1, 19, bAngle, 0, null);

                Building delayed = Building.create(rX, rY, bt, template.buildingType, 0, 0, world);
                delayed.delay = ((distance / 100) * 75) + MathUtil.random(250, 500);
                break;

            case 2:
                radius = MathUtil.toFixed(1) / 12 * template.spread;
                bt = 0;

                b = Building.create(targetX + MathUtil.random(-radius, radius),
                        targetY + MathUtil.random(-radius, radius), 60, template.buildingType, 0, 0, world);
                Building second = Building.create(targetX + MathUtil.random(-radius, radius), targetY + MathUtil.random(-radius, radius), 60, template.buildingType, 0, 0, world);
                second.delay = template.cooldown >> 1;
                break;

            case 3:
                a = MathUtil.rotate(template.offsetX, template.offsetY, world.rotation);
                bt = world.getDepth(2);
                b = Building.create(world.x + a[0], world.y + a[1], bt, template.buildingType,
                        world.rotation + template.baseAngle, 0, world);
                b.delay = 250 + MathUtil.random(250, 500);
                break;

            case 4:
                int rand = MathUtil.toFixed(1) / 12 * template.spread;
                bt = world.depth + template.depthOffset;
                for (int j = 0; j < 2; ++j) {
                    for (int i = 0; i < 3; ++i) {
                        b = Building.create(targetX + MathUtil.random(-rand, rand),
                            targetY + MathUtil.random(-rand, rand), bt, template.buildingType, 0, 0, world);
                        b.delay = ((distance + (j * 50)) / 100 * 75) + MathUtil.random(250, 500);
                    }
                }
                break;

            case 5:
                a = MathUtil.rotate(template.offsetX, template.offsetY, world.rotation);
                bt = world.depth + template.depthOffset;
                b = Building.create(world.x + a[0], world.y + a[1], bt, template.buildingType,
                        world.rotation + template.baseAngle, 0, world);
                break;
        }

        HG.playSound(template.soundId);
        timer = template.cooldown + MathUtil.random(250, 500);
    }

    /**
     * Attach this effect to a GameObject so that it can use the object's position as a reference point.
     * @param world world to attach to
     */
    private void attach(final GameObject world) {
        if (template == null)
            return;

        this.world = world;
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
        int[] a = null;
        int direction, dx = 0, dy = 0;

        // Measure from the attachment point if the template names one, otherwise from the template offset
        if (template.attachPoint >= 0) {
            a = MathUtil.rotate(world.getPointX(template.attachPoint),
                    world.getPointY(template.attachPoint), world.rotation);
            dx = targetX - (world.x + MathUtil.fromFixed(a[0]));
            dy = targetY - (world.y + MathUtil.fromFixed(a[1]));
        } else {
            a = MathUtil.rotate(template.offsetX, template.offsetY, world.rotation);
            dx = targetX - (world.x + a[0]);
            dy = targetY - (world.y + a[1]);
        }

        direction = MathUtil.wrap(MathUtil.angleTo(0, -5000, dx, dy) - world.rotation, 0, 360);

        // Compare the direction against the default facing angle in both directions
        if (template.arc < 360) {
            int mask = 0, newAngle = 0;
            final int anticlockwise = MathUtil.wrap(direction - template.baseAngle, 0, 360);
            final int clockwise = MathUtil.wrap(360 - direction - template.baseAngle, 0, 360);

            // Target lies outside the arc on both sides
            if (anticlockwise > (template.arc >> 1) && clockwise > (template.arc >> 1)) {
                finished = true;
                return false;
            }
        }

        // Record the target/angle for discharging later
        this.targetX = targetX;
        this.targetY = targetY;
        MathUtil.vec[0] = dx; MathUtil.vec[1] = dy;
        distance = MathUtil.magnitude(MathUtil.vec) / 12;
        finished = false;

        this.angle = direction;
        return true;
    }

    /**
     * Retrieve this effect's type ID.
     * @return effect's type ID
     */
    public final int getType() {
        return template.type;
    }
}
