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
		sprite = SpriteAnimation.create(frame.animationId);
		active = true;
	}
	
	public final void draw(Graphics gr, int time, boolean under) {
		if (sprite == null || frame.drawUnder != under) return;
		
		int u = 0, xOffset = 0, yOffset = 0, animDuration = (-1), cellRate = (-1);
		int[] m = null;
		
		u = MathUtil.headingAngle(actor.heading, actor.getSpriteIndex());
		m = MathUtil.rotate(frame.offsetX, frame.offsetY, u);
		xOffset = m[0];
		yOffset = m[1];
		
		if (frame.mode == 2 || frame.mode == 3) cellRate = MathUtil.wrap(time, sprite.getCellWidth());
		
		sprite.renderScaled(gr, actor.gridX + xOffset, actor.gridY + yOffset, animDuration, cellRate);
		
		if (sprite.tick()) sprite = SpriteAnimation.create(frame.animationId);
	}
	
	public final boolean isReady() {
		if ((frame.events.size() > 0 && active) || frame.events.size() == 0) return true;
		else return false;
	}
	
	public final boolean isAnimating() {
		return (frame.events.size() > 0 && active);
	}
	
	public final int getDuration() {
		return frame.duration;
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
