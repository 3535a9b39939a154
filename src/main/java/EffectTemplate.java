/**
 * Holds one effect mount's values as read by SpriteTemplate.load, with its offsets already scaled
 * to fixed point.
 */
public class EffectTemplate {
    public int offsetX;

    public int offsetY;

    public short baseAngle;

    public short arc;

    public byte layerOffset;

    public short cooldown;

    public byte spread;

    public short range;

    public byte section;

    public byte group;

    public byte buildingKind;

    public byte soundId;
}
