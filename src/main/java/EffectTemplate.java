public class EffectTemplate {
    public int offsetX;

    public int offsetY;

    public short startTime;

    public short duration;

    public byte repeat;

    public short interval;

    public byte blend;

    public short lifetime;

    public byte loops;

    public byte variant;

    public byte unlockId;

    public byte targetIndex;
}
