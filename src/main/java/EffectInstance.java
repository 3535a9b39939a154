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
        switch (template.variant) {
            case 0:
                a = MathUtil.rotate(template.offsetX, template.offsetY, world.heading);
                bt = world.toPixel(1);
                b = Building.create(world.positionX + a[0], world.positionY + a[1], bt, template.unlockId,
                        world.heading + template.startTime, 0, world);
                break;

            case 1:
                int radius = MathUtil.tilesToFixed(1) / 12 * template.blend;
                int rX = targetX + MathUtil.random(-radius, radius);
                int rY = targetY + MathUtil.random(-radius, radius);
                bt = world.layer + template.repeat;

                int bX = world.positionX, bY = world.positionY, bAngle;

                // Launch from an attachment point of the world object if the template names one
                if (template.loops >= 0) {
                    a = MathUtil.rotate(world.getWidth(template.loops),
                            world.getSpeedFor(template.loops), world.heading);
                    bX += MathUtil.pixelsToFixed(a[0]);
                    bY += MathUtil.pixelsToFixed(a[1]);
                    bAngle = angle + world.heading;
                    a = MathUtil.rotate(template.offsetX, template.offsetY, bAngle);
                } else {
                    bAngle = world.heading;
                    a = MathUtil.rotate(template.offsetX, template.offsetY, bAngle);
                }
                bX += a[0];
                bY += a[1];

                Building.create(bX, bY, bt + 1, 19, bAngle, 0, null);

                Building delayed = Building.create(rX, rY, bt, template.unlockId, 0, 0, world);
                delayed.cooldown = ((distance / 100) * 75) + MathUtil.random(250, 500);
                break;

            case 2:
                radius = MathUtil.tilesToFixed(1) / 12 * template.blend;
                bt = 0;

                b = Building.create(targetX + MathUtil.random(-radius, radius),
                        targetY + MathUtil.random(-radius, radius), 60, template.unlockId, 0, 0, world);
                Building second = Building.create(targetX + MathUtil.random(-radius, radius), targetY + MathUtil.random(-radius, radius), 60, template.unlockId, 0, 0, world);
                second.cooldown = template.interval >> 1;
                break;

            case 3:
                a = MathUtil.rotate(template.offsetX, template.offsetY, world.heading);
                bt = world.toPixel(2);
                b = Building.create(world.positionX + a[0], world.positionY + a[1], bt, template.unlockId,
                        world.heading + template.startTime, 0, world);
                b.cooldown = 250 + MathUtil.random(250, 500);
                break;

            case 4:
                int rand = MathUtil.tilesToFixed(1) / 12 * template.blend;
                bt = world.layer + template.repeat;
                for (int j = 0; j < 2; ++j) {
                    for (int i = 0; i < 3; ++i) {
                        b = Building.create(targetX + MathUtil.random(-rand, rand),
                            targetY + MathUtil.random(-rand, rand), bt, template.unlockId, 0, 0, world);
                        b.cooldown = ((distance + (j * 50)) / 100 * 75) + MathUtil.random(250, 500);
                    }
                }
                break;

            case 5:
                a = MathUtil.rotate(template.offsetX, template.offsetY, world.heading);
                bt = world.layer + template.repeat;
                b = Building.create(world.positionX + a[0], world.positionY + a[1], bt, template.unlockId,
                        world.heading + template.startTime, 0, world);
                break;
        }

        GameMidlet.playSound(template.targetIndex);
        timer = template.interval + MathUtil.random(250, 500);
    }

    /**
     * Attach this effect to a GameObject so that it can use the object's position as a reference point.
     * @param world world to attach to
     */
    private void attach(final GameObject world) {
        if (template == null)
            return;

        this.world = world;
        angle = template.startTime;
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
        if (template.loops >= 0) {
            a = MathUtil.rotate(world.getWidth(template.loops),
                    world.getSpeedFor(template.loops), world.heading);
            dx = targetX - (world.positionX + MathUtil.pixelsToFixed(a[0]));
            dy = targetY - (world.positionY + MathUtil.pixelsToFixed(a[1]));
        } else {
            a = MathUtil.rotate(template.offsetX, template.offsetY, world.heading);
            dx = targetX - (world.positionX + a[0]);
            dy = targetY - (world.positionY + a[1]);
        }

        direction = MathUtil.wrap(MathUtil.angleTo(0, -5000, dx, dy) - world.heading, 0, 360);

        // Compare the direction against the default facing angle in both directions
        if (template.duration < 360) {
            int mask = 0, newAngle = 0;
            final int anticlockwise = MathUtil.wrap(direction - template.startTime, 0, 360);
            final int clockwise = MathUtil.wrap(360 - direction + template.startTime, 0, 360);

            // Target lies outside the arc on both sides
            if (anticlockwise > (template.duration >> 1) && clockwise > (template.duration >> 1)) {
                finished = true;
                return false;
            }
        }

        // Record the target/angle for discharging later
        this.targetX = targetX;
        this.targetY = targetY;
        MathUtil.vecA[0] = dx; MathUtil.vecA[1] = dy;
        distance = MathUtil.length(MathUtil.vecA) / 12;
        finished = false;

        this.angle = direction;
        return true;
    }

    /**
     * Retrieve this effect's type ID.
     * @return effect's type ID
     */
    public final int getType() {
        return template.variant;
    }
}
