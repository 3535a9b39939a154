/*
 * Loads a shared block of ship templates, builds ships from level records, and runs each ship's
 * per-tick update, drawing and damage handling. loadTemplates must run before create, because
 * create indexes the static templates array by id. create gives each ship one EffectInstance per
 * template effect, one EffectPlayer per template frame, and one hit timer per zone, then places
 * the ship and registers it with GameLogic. onUpdate ticks the effects and movement unless the
 * ship is locked. onHit and onMove spread damage over the sections, and either switch the ship off
 * or start its smoke and fire zones.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Bullet extends GameObject
{

	public static Bullet[] pool;

	private static UnitTemplate[] templates = null;

	public UnitTemplate template;

	public EffectInstance[] effectInstances;

	public EffectPlayer[] effectPlayers;

	public int turnTimer;

	public int marker;

	public boolean surfaced;

	public boolean targetable;

	public static void loadTemplates(DataInputStream stream) throws IOException
	{
		int size = stream.readShort();
		// records share the Boss layout; the block is read whole, also when loaded, so the next blocks stay in step
		byte[] block = new byte[size];
		stream.readFully(block);
		// Only the first call parses the records. Later calls keep the existing array and only
		// skip the block's bytes.
		if (templates == null)
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(block));
			int count = in.readShort();
			templates = new UnitTemplate[count];
			for (int i = 0; i < count; i++)
			{
				templates[i] = new Boss.SpriteTemplate();
				templates[i].load(in);
			}
		}
	}

	/**
	 * templateId must index a loaded template. The position is the tile plus a pixel offset plus
	 * 512 units, so tileX 2 with offsetX 12 gives 8192 + 1024 + 512 = 9728.
	 */
	public static Bullet create(int tileX, int tileY, int templateId, int angle, int offsetX, int offsetY, int marker,
			int ignoredValue, int ignoredExtra, boolean active)
	{
		Bullet bullet = new Bullet();
		bullet.init(templateId);
		UnitTemplate template = bullet.template = templates[templateId];
		bullet.effectInstances = new EffectInstance[template.effects.length];
		for (int i = 0; i < bullet.effectInstances.length; i++)
			bullet.effectInstances[i] = new EffectInstance(bullet, template.effects[i]);
		bullet.effectPlayers = new EffectPlayer[template.frames.length];
		for (int i = 0; i < bullet.effectPlayers.length; i++)
			bullet.effectPlayers[i] = new EffectPlayer(bullet, template.frames[i]);
		bullet.hitTimers = new int[template.zones.length];
		bullet.effects = new Building[template.zones.length];
		// Smoke and fire zones (types 3 and 4) start with Integer.MAX_VALUE, which means not yet
		// started. onMove finds such timers and sets them to 0.
		for (int i = 0; i < bullet.hitTimers.length; i++)
			if (template.zones[i][4] == 4 || template.zones[i][4] == 3)
				bullet.hitTimers[i] = Integer.MAX_VALUE;
		// mark the images this ship draws, as Boss.setupTemplate does
		int frame = template.spriteIndex;
		// Column 11 gives the number of direction frames that follow spriteIndex, and each of them
		// is marked with state 1.
		int count = SpriteStore.getFrameValue(frame, 11);
		for (int i = 0; i < count; i++)
			SpriteStore.setState(frame + i, 1);
		for (int i = 0; i < template.frames.length; i++)
		{
			SpriteAnimation.markFrame(template.frames[i].animId, 0);
			SpriteAnimation.markFrame(template.frames[i].animVariant, 0);
		}
		for (int i = 0; i < template.effects.length; i++)
			Building.markImages(template.effects[i].buildingKind);
		bullet.positionX = MathUtil.tilesToFixed(tileX) + MathUtil.pixelsToFixed(offsetX) + 512;
		bullet.positionY = MathUtil.tilesToFixed(tileY) + MathUtil.pixelsToFixed(offsetY) + 512;
		bullet.heading = angle;
		bullet.facing = angle;
		bullet.marker = marker;
		bullet.active = active;
		// The grid position is set before the ship joins the sprite list, so it is valid on the
		// first tick.
		bullet.updateGridPosition();
		GameLogic.addSprite(bullet);
		return bullet;
	}

	/**
	 * Each record is 12 bytes: id, tileX, tileY, a 2-byte angle, offsetX, offsetY, marker, an
	 * extra byte, a skipped byte, the active flag and one last byte. All the bytes are signed, so
	 * a count above 127 reads as negative and loads nothing.
	 */
	public static void loadAll(DataInputStream stream, Vector units) throws IOException
	{
		byte count = stream.readByte();
		for (int index = 0; index < count; ++index)
		{
			byte templateId = stream.readByte();
			byte tileX = stream.readByte();
			byte tileY = stream.readByte();
			short angle = stream.readShort();
			// Offsets are scaled by 1.5 with integer division, so 7 gives 10 and -3 gives -4.
			int offsetX = stream.readByte() * 150 / 100;
			int offsetY = stream.readByte() * 150 / 100;
			byte marker = stream.readByte();
			byte extraValue = stream.readByte();
			stream.readByte();
			boolean active = stream.readByte() == 1;
			// Java evaluates arguments left to right, so the last byte is read after the active
			// flag.
			units.addElement(create(tileX, tileY, templateId, angle, offsetX, offsetY, marker, extraValue,
					stream.readByte(), active));
		}
	}

	public void init(int type)
	{
		super.init(type);
		turnTimer = 0;
		marker = 0;
		surfaced = false;
		targetable = true;
	}

	public void onTick()
	{
		onUpdate();
	}

	/**
	 * A locked ship skips its update, effects and movement, but its zone events still fire. The
	 * effects tick before resetState and applyMovement.
	 */
	public void onUpdate()
	{
		if (!locked)
		{
			update();
			for (int i = 0; i < effectInstances.length; i++)
				effectInstances[i].tick();
			resetState();
			applyMovement();
		}
		triggerEvents(template.zones);
	}

	/** Every ship, the player's too, moves by its speed here: each tick, and after a collision puts it back. */
	public final void applyMovement()
	{
		if (advance(speed))
		{
			moveMode = 0;
			leader = null;
			setSpeed(0);
			ScriptRunner.acknowledgeWait(104, this);
		}
		// The timer drops by 75 per call, the same as the main loop's frame length in
		// milliseconds.
		turnTimer -= 75;
		// fires (zone type 4) burn only while on the surface
		surfaced = !isLowLevel();
	}

	/**
	 * Parts under the hull are drawn first, then the hull frame picked for the heading, then the
	 * parts above. Above the ship goes marker frame 202: variant 0 when it is the current target,
	 * otherwise the marker's own variant if that is 1 or more.
	 */
	public void render(Graphics g)
	{
		updateGridPosition();
		int frame = template.spriteIndex;
		if (isOnScreen(frame))
		{
			drawParts(g, true);
			SpriteStore.drawFrame(g, gridX, gridY, frame + MathUtil.frameForAngle(heading, frame), template.imageState, 0);
			drawParts(g, false);
			int markerOffset = Math.min(SpriteStore.getFrameWidth(frame), SpriteStore.getFrameHeight(frame));
			if (GameLogic.oLevel.currentTarget == this)
				SpriteStore.drawFrame(g, gridX, gridY - markerOffset, 202, 0);
			else if (marker >= 1)
				SpriteStore.drawFrame(g, gridX, gridY - markerOffset, 202, marker);
			GameLogic.iTickCount++;
		}
	}

	/**
	 * Part i turns by the heading plus the angle of the first effect whose section is i. A part
	 * with no such effect just follows the heading.
	 */
	public final void drawParts(Graphics g, boolean under)
	{
		for (int i = 0; i < effectPlayers.length; i++)
		{
			int angle = heading;
			for (int n = 0; n < effectInstances.length; n++)
			{
				if (template.effects[n].section == i)
				{
					angle += effectInstances[n].angle;
					break;
				}
			}
			effectPlayers[i].draw(g, angle, under);
		}
	}

	public void onHit(int slot, GameObject other)
	{
		onMove(slot, other.getDamage());
	}

	/**
	 * Both percentages come from the hull points taken before the damage. The before > 0 test
	 * means only the hit that crosses to 0 counts a kill.
	 */
	public void onMove(int slot, int damage)
	{
		int total = 0;
		int current = 0;
		for (int i = 0; i < effectPlayers.length; i++)
		{
			total += effectPlayers[i].getMaxHitPoints();
			current += effectPlayers[i].hitPoints;
		}
		effectPlayers[slot].takeDamage(damage);
		int before = current * 100 / total;
		int after = (current - damage) * 100 / total;
		if (before > 0 && after <= 0)
		{
			setActive(false);
			GameLogic.oPlayer.onBulletHit(this);
			GameLogic.oPlayer.incrementKills();
			return;
		}
		// damage smoke and fires (zone types 3 and 4) start as the hull loses its last 75 %
		int count = 0;
		for (int i = 0; i < template.zones.length; i++)
			if (template.zones[i][4] == 3 || template.zones[i][4] == 4)
				count++;
		if (count > 0 && after <= 75)
		{
			int step = 100 / count;
			// Example: with two smoke or fire zones the step is 50. A hit from 80 % down to 60 %
			// gives (100 - 45) / 50 - (100 - 60) / 50 = 1 - 0, so one zone starts.
			int difference = (100 - after * 75 / 100) / step - (100 - before * 75 / 100) / step;
			// Zones start in array order, and only those not yet started.
			for (int i = 0; i < template.zones.length && difference > 0; i++)
				if ((template.zones[i][4] == 3 || template.zones[i][4] == 4) && hitTimers[i] == Integer.MAX_VALUE)
				{
					hitTimers[i] = 0;
					difference--;
				}
		}
	}

	public final void setActive(boolean on)
	{
		targetable = on;
		active = on;
	}

	public int getSpriteIndex()
	{
		return template.spriteIndex;
	}

	public Frame[] getBounds()
	{
		return template.frames;
	}

	public boolean isCollidable()
	{
		return template.collidable;
	}

	public int getTeam()
	{
		return template.kind;
	}

	public int getDamage()
	{
		return template.damage;
	}

	public int getSectionX(int index)
	{
		return template.frames[index].cellX;
	}

	public int getSectionY(int index)
	{
		return template.frames[index].cellY;
	}
}
