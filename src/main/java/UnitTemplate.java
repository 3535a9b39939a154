/*
 * Abstract record of one unit kind's sprite, frames, effects, zones and stats, kept in public
 * fields that each concrete subclass fills by reading a DataInputStream in load.
 */
import java.io.DataInputStream;
import java.io.IOException;

public abstract class UnitTemplate
{

	public short spriteIndex;

	public byte kind;

	public short damage;

	public byte speed;

	public Frame[] frames;

	public EffectTemplate[] effects;

	public int[][] zones;

	public boolean collidable;

	public byte imageState;

	public short scoreValue;

	public byte startFrame;

	public short turnInterval;

	public short sonarRange;

	public short cost;

	// overridden by every template kind (Boss.SpriteTemplate, PlayerUnit's templates)
	public abstract void load(DataInputStream stream) throws IOException;
}
