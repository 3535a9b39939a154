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
	
	public final void draw(Graphics gr, int time, boolean under) {
		if (sprite == null || frame.enabled != under) return;
		
		int u = 0, xOffset = 0, yOffset = 0, animDuration = (-1), cellRate = (-1);
		int[] m = null;
		
		u = MathUtil.headingAngle(actor.heading, actor.getSpriteIndex());
		m = MathUtil.rotate(frame.cellX, frame.cellY, u);
		xOffset = m[0];
		yOffset = m[1];
		
		if (frame.kind == 2 || frame.kind == 3) cellRate = MathUtil.frameForAngle(time, sprite.getCellWidth());
		
		sprite.renderScaled(gr, actor.gridX + xOffset, actor.gridY + yOffset, animDuration, cellRate);
		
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
	
	public final boolean countDown(int ms) {
		if (active) {
			timeLeft -= ms;
			if (timeLeft <= 0) {
				active = false;
				return true;
			}
		}
		return false;
	}
	
	public final void addTime(int ms) {
		timeLeft += ms;
	}
}
