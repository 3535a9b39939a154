import javax.microedition.lcdui.Graphics;

public final class EffectPlayer {
	private Frame frame;
	private GameObject actor;
	private SpriteAnimation sprite;
	public int timeLeft;
	private boolean active;
	
	public EffectPlayer(GameObject go, Frame f) {
		this.frame = f;
		this.actor = go;
		reset();
	}
	
	public final void reset() {
		timeLeft = getDuration();
		sprite = SpriteAnimation.create(frame.animId);
		active = true;
	}
	
	public final void draw(Graphics gr, int angle, boolean under) {
		if (sprite == null || frame.enabled != under) return;
		
		int bodyAngle = 0, xOffset = 0, yOffset = 0, frameOverride = (-1), directionFrame = (-1);
		int[] offset = null;
		
		bodyAngle = MathUtil.headingAngle(actor.heading, actor.getSpriteIndex());
		offset = MathUtil.rotate(frame.cellX, frame.cellY, bodyAngle);
		xOffset = offset[0];
		yOffset = offset[1];
		
		if (frame.kind == 2 || frame.kind == 3) directionFrame = MathUtil.frameForAngle(angle, sprite.getFirstSprite());
		
		sprite.renderScaled(gr, actor.gridX + xOffset, actor.gridY + yOffset, frameOverride, directionFrame);
		
		if (sprite.tick()) sprite = SpriteAnimation.create(frame.animId);
	}
	
	public final boolean isReady() {
		if ((frame.rects.size() > 0 && active) || frame.rects.size() == 0) return true;
		else return false;
	}
	
	public final boolean isAnimating() {
		return (frame.rects.size() > 0 && active);
	}
	
	public final int getDuration() {
		return frame.id;
	}
	
	public final boolean countDown(int damage) {
		if (active) {
			timeLeft -= damage;
			if (timeLeft <= 0) {
				active = false;
				return true;
			}
		}
		return false;
	}
	
	public final void addTime(int amount) {
		timeLeft += amount;
	}
}
