/*
 * Base game entity that holds a world position, a layer whose bands of 20 give its row, radar
 * marker state, per-entry spawn timers and a movement mode, with empty hooks that subclasses
 * override. Each frame, update() measures the distance to the player and runs the periodic charge
 * timer. While the HUD is shown, update() also maps the object to a radar offset, which
 * beginFade() snapshots and drawMarker() then fades out. triggerEvents() counts down timers from a
 * spec table and spawns or moves Building effects, while advance() steps the object by moveMode
 * and chains modes 3 and 4 through a waypoint path. Several methods write to MathUtil's static
 * scratch vectors vecA, vecB and vecC, so any value left there is overwritten by the next such
 * call.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for game entities.
 * Holds position, layer, movement and radar marker state.
 */
public class GameObject {
    public int turnRemaining;

    /** World X position */
    public int positionX;

    /** World Y position */
    public int positionY;

    /** Draw layer; the row is layer / 20 */
    public int layer;

    /** Screen-space X position relative to the camera */
    public int gridX;

    /** Screen-space Y position relative to the camera */
    public int gridY;

    /** Direction the object faces */
    public int facing;

    /** Facing adjusted to the sprite's direction steps */
    public int heading;

    /** Countdown per spawn entry; Integer.MAX_VALUE means disabled */
    public int[] hitTimers;

    /** Attached effects, one per spawn entry */
    public Building[] effects;

    /**
     * Gear value; spawn kind 2 in triggerEvents waits less as its absolute value grows, and
     * attribute key 4 reads it.
     */
    public int gear;

    /** Movement speed */
    public int speed;

    public int targetSpeed;

    /** Radar marker offset computed in update() */
    public int targetX;

    /** Radar marker offset computed in update() */
    public int targetY;

    /** Radar marker offset currently drawn */
    public int drawX;

    /** Radar marker offset currently drawn */
    public int drawY;

    /** Radar marker fade value */
    public int fadeAlpha;

    /** Distance of the radar marker from the radar centre */
    public int markerDistance;

    /** Whether the object is within radar range */
    public boolean onRadar;

    /** Charge; full at 10000 */
    public int charge;

    /** Timer accumulator for periodic behaviors */
    public int tickTimer;

    public int target;

    /**
     * Reset by init and read through attribute key 7.
     */
    public int kills;

    /** Object type identifier */
    public int type;

    /** Whether the object is active */
    public boolean active;

    public boolean highlighted;

    /**
     * When true, blocks spawn kinds 1, 2 and 9 in triggerEvents; attribute key 14 reads it as 1 or
     * 0.
     */
    public boolean locked;

    /** Movement destination X */
    public int destX;

    /** Movement destination Y */
    public int destY;

    /** Overrides the layer when computing the row, if not negative */
    public int pendingLayer;

    /** Current movement mode used by advance() */
    public int moveMode;

    /** Object followed in movement mode 1 */
    public GameObject leader;

    /**
     * Added to the leader's X in movement mode 1.
     */
    public int offsetX;

    /**
     * Subtracted from the leader's Y in movement mode 1; Integer.MAX_VALUE keeps the object's own
     * Y, so only X is followed.
     */
    public int offsetY;

    /**
     * Ticked by resetState() and replaced by defaultState once its tick() returns true.
     */
    public SpriteAnimation activeState;

    public SpriteAnimation defaultState;

    /**
     * A follower in mode 1 moves only while its leader has this set.
     */
    public boolean ready = true;

    /**
     * Bit set changed through addFlag and clearFlag.
     */
    public int flags;

    /** Path nodes still to visit */
    public Vector waypoints;

    /**
     * Builds the difference vector in the shared MathUtil.vecA, multiplies its length by 12 and
     * passes it to fixedToTile; vecA is left holding g2 minus g1.
     */
    public static final int distanceTo(GameObject g1, GameObject g2) {
        MathUtil.vecA[0] = g2.positionX - g1.positionX;
        MathUtil.vecA[1] = g2.positionY - g1.positionY;
        return MathUtil.fixedToTile(MathUtil.length(MathUtil.vecA) * 12);
    }

    /**
     * Measures the angle of (dx, dy) against the reference vector (0, -5000), so a vector pointing
     * toward negative Y gives the same angle as the reference.
     */
    public static final int angleTo(int dx, int dy) {
        return MathUtil.angleTo(0, -5000, dx, dy);
    }

    public void activate() {
        active = true;
    }

    /**
     * Resets the object for reuse: layerForRow(2) gives layer 50, which is row 2, and pendingLayer
     * -1 makes getRow() read layer; waypoints, flags, tickTimer and moveMode are not touched here.
     */
    public void init(int objectType) {
        positionX = 0;
        positionY = 0;
        layer = layerForRow(2);
        pendingLayer = -1;
        gridX = 0;
        gridY = 0;
        facing = 0;
        heading = 0;
        active = true;
        locked = false;
        gear = 0;
        speed = 0;
        targetX = 0;
        targetY = 0;
        fadeAlpha = 0;
        charge = 0;
        kills = 0;
        type = objectType;
    }

    public void onCreate() {
    }

    public void onTick() {
    }

    public void onUpdate() {
    }

    /**
     * updateTimer() always sees the raw distance first; the radar block then uses it only while
     * the HUD is shown, and inactive objects just drop off the radar.
     */
    public final void update() {
        if (active) {
            int distance = distanceTo(GameLogic.oPlayer, this);
            int range;
            updateTimer(distance);
            if (Hud.visible) {
                Level2 level = GameLogic.oPlayer;
                // Switches to the deep sonar range while the player is in a low row, below row 2.
                range = level.getSonarRange();
                if (level.isLowLevel()) {
                    range = level.getDeepSonarRange();
                }
                // The current target is pulled in to range - 1 so it stays on the radar even when
                // it is farther away.
                if (GameLogic.oLevel.currentTarget == this && distance >= range) {
                    distance = range - 1;
                }
                // A distance of 0, as the player has to itself, also keeps the marker off the
                // radar.
                if (distance >= range || distance <= 0) {
                    onRadar = false;
                    return;
                }
                // Rotates (0, -distance) to the bearing from the player, then scales it to a
                // length of distance * 38 / range; with range 100 and distance 50, the marker sits
                // 19 from the radar centre.
                int[] rotate = MathUtil.rotate(0, -distance, angleTo(positionX - level.positionX, positionY - level.positionY));
                MathUtil.scale(rotate, (distance * 38) / range, MathUtil.vecA);
                targetX = MathUtil.vecA[0];
                targetY = MathUtil.vecA[1];
                markerDistance = MathUtil.length(MathUtil.vecA);
                // Vibrates only when the object first comes onto the radar, not on each frame it
                // stays there.
                if (!onRadar) {
                    GameMidlet.vibrate(24);
                }
                onRadar = true;
            }
        } else {
            onRadar = false;
        }
    }

    /**
     * Each specs row holds, by index: the X and Y offset rotated by heading, the reset period, the
     * value passed to Building.create, and the kind. specs needs at least as many rows as
     * hitTimers. Each call lowers every live timer by 75, and a timer at or below 0 fires its
     * kind.
     */
    public final void triggerEvents(int[][] specs) {
        if (hitTimers != null && effects != null) {
            for (int i = 0; i < hitTimers.length; i++) {
                // Integer.MAX_VALUE marks a disabled entry, which is never lowered and so never
                // fires again.
                if (hitTimers[i] != Integer.MAX_VALUE) {
                    hitTimers[i] -= 75;
                }
                // When a kind's condition fails, the timer stays at or below 0, so the entry is
                // retried on every later call.
                if (hitTimers[i] <= 0) {
                    switch (specs[i][4]) {
                        case 1:
                            if (!locked) {
                                int[] rotate = MathUtil.rotate(specs[i][0], specs[i][1], heading);
                                // Spawns one layer above, with a heading jittered by up to 15
                                // either way, then waits the full period.
                                Building.create(positionX + rotate[0], positionY + rotate[1], layer + 1, specs[i][3], heading + MathUtil.random(-15, 15), 0);
                                hitTimers[i] = specs[i][2];
                            }
                            break;
                        case 2:
                            // Needs the object out of the low rows and moving faster than 50 in
                            // either direction.
                            if (!locked && !isLowLevel() && Math.abs(speed) > 50) {
                                int[] rotate2 = MathUtil.rotate(specs[i][0], specs[i][1], heading);
                                // Negative X offsets spawn at facing - 90, all others at facing +
                                // 90.
                                int side = 90;
                                if (specs[i][0] < 0) {
                                    side = -90;
                                }
                                Building.create(positionX + rotate2[0], positionY + rotate2[1], layer - 1, specs[i][3], facing + side, 0);
                                // A higher absolute gear shortens the wait; a period of 500 gives
                                // 100 * 6 = 600 at gear 0 and 100 * 4 = 400 at gear 2.
                                hitTimers[i] = (specs[i][2] / 5) * (6 - Math.abs(gear));
                            }
                            break;
                        case 3:
                            if (!isLowLevel()) {
                                int[] rotate3 = MathUtil.rotate(specs[i][0], specs[i][1], heading);
                                // The heading follows GameLogic.oLevel.angle with up to 10 of
                                // jitter, not the object's own heading.
                                Building.create(positionX + rotate3[0], positionY + rotate3[1], layer + 2, specs[i][3], GameLogic.oLevel.angle + MathUtil.random(-10, 10), 0);
                                hitTimers[i] = specs[i][2];
                            }
                            break;
                        case 4:
                            // Non-Bullet objects always take this branch; a Bullet takes it only
                            // while surfaced.
                            if (!(this instanceof Bullet) || ((Bullet) this).surfaced) {
                                int[] rotate4 = MathUtil.rotate(specs[i][0], specs[i][1], heading);
                                // One persistent effect per entry: it is created once, then moved
                                // to the rotated offset on later calls.
                                if (effects[i] == null) {
                                    effects[i] = Building.create(positionX + rotate4[0], positionY + rotate4[1], layer + 1, specs[i][3], 0, 0);
                                } else {
                                    effects[i].positionX = positionX + rotate4[0];
                                    effects[i].positionY = positionY + rotate4[1];
                                }
                                // A timer of 1 drops to -74 on the next call, so the effect is
                                // repositioned on every call.
                                hitTimers[i] = 1;
                            } else if (effects[i] != null) {
                                // When a Bullet is not surfaced, the existing effect gets
                                // spawnEffects(false) and the entry is disabled for good.
                                effects[i].spawnEffects(false);
                                hitTimers[i] = Integer.MAX_VALUE;
                            }
                            break;
                        case 9:
                            // Counterpart of kind 2 for low rows: spawns one layer below, along
                            // the heading, with jitter.
                            if (!locked && isLowLevel() && Math.abs(speed) > 50) {
                                int[] rotate5 = MathUtil.rotate(specs[i][0], specs[i][1], heading);
                                Building.create(positionX + rotate5[0], positionY + rotate5[1], layer - 1, specs[i][3], heading + MathUtil.random(-15, 15), 0);
                                hitTimers[i] = specs[i][2];
                            }
                            break;
                        default:
                            // Kinds not listed go to handleEvent with the entry index; the timer
                            // is not reset here, so it keeps firing on each call unless the
                            // override resets it.
                            handleEvent(i);
                            break;
                    }
                }
            }
        }
    }

    public void handleEvent(int index) {
    }

    /**
     * Frees the path node under the old position before blocking the one under the new, so equal
     * positions leave that node disabled. Any exception is swallowed, keeping whichever step
     * already ran.
     */
    public final void movePathBlock(int newX, int newY, int oldX, int oldY) {
        try {
            PathNode node = PathNode.nodeAt(oldX, oldY, GameLogic.oLevel.pathGrid);
            if (node != null) {
                node.enable();
            }
            node = PathNode.nodeAt(newX, newY, GameLogic.oLevel.pathGrid);
            if (node != null) {
                node.disable();
            }
        } catch (Exception e) {
        }
    }

    public void render(Graphics g) {
    }

    /**
     * Draws while fadeAlpha is above 32 and lowers it by 6 per drawn frame; starting from 300 that
     * gives 45 draws, the first 8 at full brightness because the fade is clamped to 255.
     */
    public final void drawMarker(Graphics g, int x, int y) {
        if (active && fadeAlpha > 32) {
            // Uncharged objects use lookup colour 1; charged ones use 3 for team 1, 2 for team 0
            // and 4 for any other team.
            int color = SpriteStore.getLookup(1);
            if (isCharged()) {
                int team = getTeam();
                if (team == 1) {
                    color = SpriteStore.getLookup(3);
                } else if (team == 0) {
                    color = SpriteStore.getLookup(2);
                } else {
                    color = SpriteStore.getLookup(4);
                }
            }
            int fade = MathUtil.clamp(fadeAlpha, 0, 255);
            if (GameLogic.oLevel.currentTarget == this) {
                int highlight = SpriteStore.getLookup(5);
                // Each channel is scaled by fade / 255, so a fade of 128 roughly halves it.
                g.setColor((fade * ((highlight >> 16) & 0xFF)) / 255, (fade * ((highlight >> 8) & 0xFF)) / 255, (fade * (highlight & 0xFF)) / 255);
                // A 6 by 6 box running from -2 to +3 surrounds the 2 by 2 dot drawn next, marking
                // the current target.
                g.fillRect((x + drawX) - 2, (y + drawY) - 2, 6, 6);
                // yellow centre dot
                g.setColor((fade * 255) / 255, (fade * 255) / 255, (fade * 0) / 255);
                g.fillRect(x + drawX, y + drawY, 2, 2);
            } else {
                g.setColor((fade * ((color >> 16) & 0xFF)) / 255, (fade * ((color >> 8) & 0xFF)) / 255, (fade * (color & 0xFF)) / 255);
                g.fillRect(x + drawX, y + drawY, 2, 2);
            }
            fadeAlpha -= 6;
        }
    }

    /**
     * Copies the latest radar offset into the drawn offset and restarts the fade, only for objects
     * on the radar; the marker then stays at that snapshot while it fades.
     */
    public final void beginFade() {
        if (onRadar) {
            fadeAlpha = 300;
            drawX = targetX;
            drawY = targetY;
        }
    }

    /** Moves the object according to moveMode; returns true when the goal is reached. */
    public final boolean advance(int moveSpeed) {
        // The step is moveSpeed / 100, so moveSpeed 250 gives a step of 2 and anything below 100
        // gives 0 in modes 1, 2 and 4.
        switch (moveMode) {
            case 0:
                if (moveSpeed != 0) {
                    // Mode 0 steps along facing, dividing each product with sin or cos by 255; X
                    // grows with sin and Y shrinks with cos.
                    positionX += ((moveSpeed / 100) * MathUtil.sin(facing)) / 255;
                    positionY -= ((moveSpeed / 100) * MathUtil.cos(facing)) / 255;
                }
                break;
            case 1:
                // Follows only while a leader exists and is ready; otherwise the object holds
                // still and false is returned.
                if (leader != null && leader.ready) {
                    int goalX = leader.positionX + offsetX;
                    int goalY = positionY;
                    if (offsetY != Integer.MAX_VALUE) {
                        goalY = leader.positionY - offsetY;
                    }
                    MathUtil.vecB[0] = positionX;
                    MathUtil.vecB[1] = positionY;
                    MathUtil.vecA[0] = goalX;
                    MathUtil.vecA[1] = goalY;
                    // vecC is goal minus position; when it is longer than one step it is scaled to
                    // the step length, otherwise the object snaps onto the goal.
                    MathUtil.subtract(MathUtil.vecA, MathUtil.vecB, MathUtil.vecC);
                    if (MathUtil.length(MathUtil.vecC) > moveSpeed / 100) {
                        MathUtil.scale(MathUtil.vecC, moveSpeed / 100, MathUtil.vecA);
                        positionX += MathUtil.vecA[0];
                        positionY += MathUtil.vecA[1];
                    } else {
                        positionX = goalX;
                        positionY = goalY;
                    }
                    if (positionX == goalX && positionY == goalY) {
                        return true;
                    }
                    // Facing is updated only while the goal is not yet reached, and in this mode
                    // heading copies it directly.
                    facing = angleTo(goalX - positionX, goalY - positionY);
                    heading = facing;
                }
                break;
            case 2:
                if (moveSpeed != 0) {
                    MathUtil.vecB[0] = positionX;
                    MathUtil.vecB[1] = positionY;
                    MathUtil.vecA[0] = destX;
                    MathUtil.vecA[1] = destY;
                    MathUtil.subtract(MathUtil.vecA, MathUtil.vecB, MathUtil.vecC);
                    if (MathUtil.length(MathUtil.vecC) > moveSpeed / 100) {
                        MathUtil.scale(MathUtil.vecC, moveSpeed / 100, MathUtil.vecA);
                        positionX += MathUtil.vecA[0];
                        positionY += MathUtil.vecA[1];
                    } else {
                        positionX = destX;
                        positionY = destY;
                    }
                    if (positionX == destX && positionY == destY) {
                        return true;
                    }
                    facing = angleTo(destX - positionX, destY - positionY);
                    // Unlike mode 1, heading is snapped through headingAngle using the sprite
                    // index.
                    heading = MathUtil.headingAngle(facing, getSpriteIndex());
                }
                break;
            case 3:
                // Drops the node just reached and aims at the centre of the next node's tile, then
                // steps once in mode 4. Returns true when only one node remains or waypoints is
                // null; the list must not be empty here.
                if (waypoints != null && waypoints.size() != 1) {
                    waypoints.removeElementAt(0);
                    PathNode pathNode = (PathNode) waypoints.firstElement();
                    destX = MathUtil.tilesToFixed(pathNode.getTileX()) + (MathUtil.tilesToFixed(1) >> 1);
                    destY = MathUtil.tilesToFixed(pathNode.getTileY()) + (MathUtil.tilesToFixed(1) >> 1);
                    moveMode = 4;
                    // The recursive step's result is ignored; an arrival there switches back to
                    // mode 3, and this call still returns false.
                    advance(moveSpeed);
                    break;
                }
                return true;
            case 4:
                // Mode 4 steps toward the current node without a zero-speed check.
                MathUtil.vecB[0] = positionX;
                MathUtil.vecB[1] = positionY;
                MathUtil.vecA[0] = destX;
                MathUtil.vecA[1] = destY;
                MathUtil.subtract(MathUtil.vecA, MathUtil.vecB, MathUtil.vecC);
                if (MathUtil.length(MathUtil.vecC) > moveSpeed / 100) {
                    MathUtil.scale(MathUtil.vecC, moveSpeed / 100, MathUtil.vecA);
                    positionX += MathUtil.vecA[0];
                    positionY += MathUtil.vecA[1];
                } else {
                    positionX = destX;
                    positionY = destY;
                }
                if (positionX == destX && positionY == destY) {
                    // Arrival hands back to mode 3, which pops the node on the next call; false is
                    // returned meanwhile.
                    moveMode = 3;
                    break;
                }
                facing = angleTo(destX - positionX, destY - positionY);
                heading = MathUtil.headingAngle(facing, getSpriteIndex());
                break;
            default:
                break;
        }
        return false;
    }

    public void onHit(int slot, GameObject other) {
    }

    /**
     * Returns the first tile overlapped by a bound rectangle that suits atLayer's row, or -1 when
     * nothing matches or there are no bounds. A tile qualifies when it is 0 or between 1 and 3 -
     * row, and solidOnly excludes 0; for atLayer 30 (row 1), tiles 0 to 2 qualify, or 1 and 2 with
     * solidOnly.
     */
    public final int findBlockingTile(int atLayer, boolean solidOnly) {
        Frame[] bounds = getBounds();
        if (bounds == null) {
            return -1;
        }
        // The last entry of GameLogic.oLevel.layers is the grid searched, indexed col + row *
        // width.
        int[] grid = GameLogic.oLevel.layers[GameLogic.oLevel.layers.length - 1];
        // Origins are pixel positions times 1000, the scale in which the rotated rect offsets are
        // added.
        int originX = MathUtil.fixedToPixels(positionX) * 1000;
        int originY = MathUtil.fixedToPixels(positionY) * 1000;
        for (int f = 0; f < bounds.length; f++) {
            int size = bounds[f].rects.size();
            for (int r = 0; r < size; r++) {
                Rect rect = (Rect) bounds[f].rects.elementAt(r);
                // corners of the rectangle rotated by heading
                int[] rotate = MathUtil.rotate(rect.x - rect.width, rect.y - rect.height, heading);
                int x1 = originX + rotate[0];
                int y1 = originY + rotate[1];
                int[] rotate2 = MathUtil.rotate(rect.x + rect.width, rect.y - rect.height, heading);
                int x2 = originX + rotate2[0];
                int y2 = originY + rotate2[1];
                int[] rotate3 = MathUtil.rotate(rect.x - rect.width, rect.y + rect.height, heading);
                int x3 = originX + rotate3[0];
                int y3 = originY + rotate3[1];
                int[] rotate4 = MathUtil.rotate(rect.x + rect.width, rect.y + rect.height, heading);
                int x4 = originX + rotate4[0];
                int y4 = originY + rotate4[1];
                // The corners' bounding box becomes the span of 48-pixel tile columns and rows to
                // test, taken from the thousandths scale.
                int minCol = Math.min(Math.min(x1, x2), Math.min(x3, x4)) / 48 / 1000;
                int minRow = Math.min(Math.min(y1, y2), Math.min(y3, y4)) / 48 / 1000;
                int maxCol = Math.max(Math.max(x1, x2), Math.max(x3, x4)) / 48 / 1000;
                int maxRow = Math.max(Math.max(y1, y2), Math.max(y3, y4)) / 48 / 1000;
                int startX = MathUtil.fixedToPixels(MathUtil.tilesToFixed(minCol));
                int startY = MathUtil.fixedToPixels(MathUtil.tilesToFixed(minRow));
                // cellX and cellY track the pixel corner of the current cell, moving 48 per column
                // or row.
                int cellX = startX;
                for (int col = minCol; col <= maxCol; col++) {
                    int cellY = startY;
                    for (int rowIndex = minRow; rowIndex <= maxRow; rowIndex++) {
                        if (col >= 0 && rowIndex >= 0 && col < GameLogic.oLevel.width && rowIndex < GameLogic.oLevel.height) {
                            int tile = grid[col + rowIndex * GameLogic.oLevel.width];
                            if ((!solidOnly || tile != 0) && (tile >= 0 && tile - 1 <= 2 - toRow(atLayer) || tile == 0) && MathUtil.overlaps(cellX * 1000,
                                    cellY * 1000, (cellX + 48) * 1000, (cellY + 48) * 1000, x1, y1, x2, y2, x3, y3, x4,
                                    y4)) {
                                return tile;
                            }
                            cellY += 48;
                        } else {
                            // A cell outside the map returns 0 without an overlap test, unless
                            // solidOnly is set, in which case it is skipped.
                            if (!solidOnly) {
                                return 0;
                            }
                            cellY += 48;
                        }
                    }
                    cellX += 48;
                }
            }
        }
        return -1;
    }

    public void onEvent(int value, boolean flag) {
    }

    public void onEnd() {
    }

    public void onMove(int slot, int damage) {
    }

    public boolean canTarget(GameObject gameObject) {
        return false;
    }

    public boolean canAttack(GameObject gameObject) {
        return false;
    }

    /**
     * Treats the frame as a square of half-side max(width, height) / 2 around the screen position;
     * a 32 by 20 frame gives 16, and any part of that square inside the screen counts.
     */
    public final boolean isOnScreen(int frame) {
        int frameWidth = SpriteStore.getFrameWidth(frame);
        int frameHeight = SpriteStore.getFrameHeight(frame);
        frameWidth = Math.max(frameWidth, frameHeight) >> 1;
        if (gridX + frameWidth > 0 && gridX - frameWidth < SpriteStore.screenWidth && gridY + frameWidth > 0 && gridY - frameWidth < SpriteStore.screenHeight) {
            return true;
        }
        return false;
    }

    public int getTeam() {
        return 1;
    }

    /**
     * Keys 0 and 1 give tile coordinates, 12 gives the charge as a percentage (10000 reads as
     * 100), and unknown keys give 0.
     */
    public int getAttribute(int key) {
        switch (key) {
            case 0:
                return MathUtil.fixedToTile(positionX);
            case 1:
                return MathUtil.fixedToTile(positionY);
            case 2:
                return layer;
            case 4:
                return gear;
            case 5:
                return active ? 1 : 0;
            case 7:
                return kills;
            case 12:
                return charge / 100;
            case 14:
                return locked ? 1 : 0;
            default:
                return 0;
        }
    }

    public Frame[] getBounds() {
        return null;
    }

    /**
     * Tests a box of the frame's size, centred on the world position, against the map from 0 to
     * its width and height in tiles; touching an edge still counts as visible.
     */
    public final boolean isVisibleInView(int frame) {
        int mapWidth = MathUtil.tilesToFixed(GameLogic.oLevel.width);
        int mapHeight = MathUtil.tilesToFixed(GameLogic.oLevel.height);
        int halfWidth = MathUtil.pixelsToFixed(SpriteStore.getFrameWidth(frame)) >> 1;
        int halfHeight = MathUtil.pixelsToFixed(SpriteStore.getFrameHeight(frame)) >> 1;
        int left = positionX - halfWidth;
        int right = positionX + halfWidth;
        int top = positionY - halfHeight;
        int bottom = positionY + halfHeight;
        if (right >= 0 && bottom >= 0 && left <= mapWidth && top <= mapHeight) {
            return true;
        }
        return false;
    }

    /**
     * Rows 0 and 1 count as low; the row comes from getRow(), so a pendingLayer overrides layer.
     */
    public final boolean isLowLevel() {
        if (getRow() < 2) {
            return true;
        }
        return false;
    }

    public final boolean isBlocked() {
        return isCollidable();
    }

    /**
     * For an active object, objects in the same row and any Building or PlayerUnit in any row are
     * hostile, except a Building it owns. Across rows, only the player in row 1 and a Bullet are
     * hostile, checked in either direction.
     */
    public boolean isEnemy(GameObject gameObject) {
        if (getRow() == gameObject.getRow() || (gameObject instanceof Building) || (gameObject instanceof PlayerUnit)) {
            if (!active) {
                return false;
            }
            if ((gameObject instanceof Building) && gameObject.getOwner() == this) {
                return false;
            }
            return true;
        } else if (this == GameLogic.oPlayer) {
            if (getRow() == 1 && (gameObject instanceof Bullet)) {
                if (!active) {
                    return false;
                }
                if ((gameObject instanceof Building) && gameObject.getOwner() == this) {
                    return false;
                }
                return true;
            }
        } else if (gameObject == GameLogic.oPlayer) {
            if (gameObject.getRow() == 1 && (this instanceof Bullet)) {
                if (!active) {
                    return false;
                }
                if ((gameObject instanceof Building) && gameObject.getOwner() == this) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    public boolean isCollidable() {
        return false;
    }

    public GameObject getOwner() {
        return null;
    }

    public int getDamage() {
        return 0;
    }

    public int getSectionX(int value) {
        return 0;
    }

    public int getSectionY(int value) {
        return 0;
    }

    public final boolean isCharged() {
        if (charge >= 10000) {
            return true;
        }
        return false;
    }

    public int getType() {
        return type;
    }

    public int getSpriteIndex() {
        return -1;
    }

    /**
     * Layers come in bands of 20, so layers 40 to 59 are row 2.
     */
    public final int getRow() {
        if (pendingLayer >= 0) {
            return pendingLayer / 20;
        }
        return layer / 20;
    }

    public final int toRow(int value) {
        return value / 20;
    }

    /**
     * Picks the middle of the band, so offsets from -10 to +9, such as the layer shifts in
     * triggerEvents, stay in the same row; row 2 gives layer 50.
     */
    public final int layerForRow(int row) {
        return row * 20 + 10;
    }

    public final boolean canInteract(GameObject gameObject) {
        if (canTarget(gameObject) || canAttack(gameObject)) {
            return true;
        }
        return false;
    }

    /**
     * Switches to mode 2, moving straight toward (x, y).
     */
    public final void setTarget(int x, int y) {
        destX = x;
        destY = y;
        moveMode = 2;
    }

    public void setSpeed(int value) {
        speed = value;
    }

    public final void addFlag(int flag) {
        flags |= flag;
    }

    /**
     * Clears only when every bit of flag is set; with flags 0b101, clearing 0b011 changes nothing.
     */
    public final void clearFlag(int flag) {
        if ((flags & flag) == flag) {
            flags -= flag;
        }
    }

    /**
     * Follows the leader's exact position in mode 1, since both offsets are 0, and stores value as
     * speed.
     */
    public final void attachTo(GameObject gameObject, int value) {
        leader = gameObject;
        moveMode = 1;
        offsetX = 0;
        offsetY = 0;
        speed = value;
    }

    /**
     * Goes through setAttribute with tile coordinates, so an override of it also sees position
     * changes.
     */
    public final void setPosition(int x, int y) {
        setAttribute(0, x);
        setAttribute(1, y);
    }

    /**
     * Screen position is the world position minus the camera, converted to pixels.
     */
    public final void updateGridPosition() {
        gridX = MathUtil.fixedToPixels(positionX - GameLogic.getCameraX());
        gridY = MathUtil.fixedToPixels(positionY - GameLogic.getCameraY());
    }

    /**
     * Truncates at each step: 12 gives 25284 / 30 = 842, then 842 / 12 = 70. Values above about
     * 1,019,000 overflow the first product.
     */
    public static final int convertUnits(int value) {
        return ((value * 2107) / 30) / 12;
    }

    /**
     * Falls back to defaultState once the active state's tick() returns true; a null active state
     * is left alone.
     */
    public final void resetState() {
        if (activeState != null && activeState.tick()) {
            activeState = defaultState;
        }
    }

    public void onTimer(int distance) {
    }

    /**
     * Keys 0 and 1 take tile coordinates and add 2048; 3 sets facing and heading together; 12
     * stores value * 100 so it reads back through getAttribute; 14 sets locked only for exactly 1.
     * No-op and unknown keys are ignored.
     */
    public void setAttribute(int key, int value) {
        switch (key) {
            case 0:
                positionX = MathUtil.tilesToFixed(value) + 2048;
                return;
            case 1:
                positionY = MathUtil.tilesToFixed(value) + 2048;
                return;
            case 2:
                layer = value;
                return;
            case 3:
                facing = value;
                heading = value;
                return;
            case 4:
                // Routed through the overridable setSpeed rather than written directly.
                setSpeed(value);
                return;
            case 5:
                active = value != 0;
                return;
            case 6:
                return;
            case 7:
                return;
            case 8:
                return;
            case 9:
                return;
            case 12:
                charge = value * 100;
                return;
            case 13:
                return;
            case 14:
                locked = value == 1;
                return;
            default:
                return;
        }
    }

    /**
     * Runs only while GameMidlet.iState is 19 and sprites are not locked. The timer loses 75 per
     * call and resets to 100 once at or below 0, so from 100 it expires every second call, and a
     * tickTimer of 0 expires on the first call.
     */
    private final void updateTimer(int dist) {
        if (GameMidlet.iState != 19 || GameLogic.bSpritesLocked) {
            return;
        }
        tickTimer -= 75;
        if (tickTimer > 0) {
            return;
        }
        tickTimer = 100;
        Level2 level = GameLogic.oPlayer;
        // Charge builds only while the player has flag 3 and air above 0, and only for objects
        // within sonar range that are not yet charged.
        if (level.hasFlag(3) && level.air > 0) {
            int range = level.getSonarRange();
            if (level.isLowLevel()) {
                range = level.getDeepSonarRange();
            }
            if (!isCharged() && dist < range && dist > 0) {
                if (dist == 0) {
                    dist = 1;
                }
                // Uses integer range / dist, so closer objects charge faster; range 100 and dist
                // 30 give 175 * 3 = 525 before applyBonus.
                int gain = 175 * (range / dist);
                charge += level.applyBonus(gain);
                if (isCharged()) {
                    // Fires script trigger 3 once, on the call that reaches full charge, since
                    // charged objects gain no more.
                    ScriptRunner.fireTrigger(3, this, 0, 0, 0, 0, false);
                }
            }
        }
        // onTimer receives the distance on every expiry, whether or not charge was gained.
        onTimer(dist);
    }
}
