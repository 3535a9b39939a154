/*
 * Holds a visual effect attached to a game object and described by a Frame: it plays the frame's
 * animation at a cell offset that turns with the object, and it tracks hit points that can knock
 * the effect out. The constructor calls reset, and draw restarts the animation whenever it
 * finishes, so the animation loops.
 */
import javax.microedition.lcdui.Graphics;

public final class EffectPlayer {
	private Frame frame;
	private GameObject actor;
	private SpriteAnimation sprite;
	public int hitPoints;
	private boolean active;
	
	public EffectPlayer(GameObject go, Frame f) {
		this.frame = f;
		this.actor = go;
		reset();
	}
	
	/**
	 * Restores full hit points from the frame, restarts the animation and reactivates the effect;
	 * call it again to revive an effect after takeDamage has disabled it.
	 */
	public final void reset() {
		hitPoints = getMaxHitPoints();
		sprite = SpriteAnimation.create(frame.animId);
		active = true;
	}
	
	public final void draw(Graphics gr, int angle, boolean under) {
		// Draws only in the pass (under or over the actor) that matches frame.drawnUnder, and
		// skips drawing when no animation could be created.
		if (sprite == null || frame.drawnUnder != under) return;
		
		int bodyAngle = 0, xOffset = 0, yOffset = 0, frameOverride = (-1), directionFrame = (-1);
		int[] offset = null;
		
		bodyAngle = MathUtil.headingAngle(actor.heading, actor.getSpriteIndex());
		// Rotates the frame's cell offset by the actor's body angle, so the effect stays at the
		// same spot on the actor as it turns.
		offset = MathUtil.rotate(frame.cellX, frame.cellY, bodyAngle);
		xOffset = offset[0];
		yOffset = offset[1];
		
		// Only kinds 2 and 3 choose a sprite frame from the given angle; the others keep -1.
		if (frame.kind == 2 || frame.kind == 3) directionFrame = MathUtil.frameForAngle(angle, sprite.getFirstSprite());
		
		sprite.renderScaled(gr, actor.gridX + xOffset, actor.gridY + yOffset, frameOverride, directionFrame);
		
		// When tick reports the end of the animation, a new one is created so the effect loops.
		if (sprite.tick()) sprite = SpriteAnimation.create(frame.animId);
	}
	
	public final boolean isReady() {
		// Frames without rects are always ready; frames with rects are ready only while still
		// active.
		if ((frame.rects.size() > 0 && active) || frame.rects.size() == 0) return true;
		else return false;
	}
	
	public final boolean isIntact() {
		return (frame.rects.size() > 0 && active);
	}
	
	public final int getMaxHitPoints() {
		return frame.hitPoints;
	}
	
	/**
	 * Returns true only on the hit that takes hit points to zero or below, for example 5 minus 7
	 * gives -2; after that, damage is ignored until reset.
	 */
	public final boolean takeDamage(int damage) {
		if (active) {
			hitPoints -= damage;
			if (hitPoints <= 0) {
				active = false;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Neither caps hit points at the maximum nor reactivates a disabled effect.
	 */
	public final void repair(int amount) {
		hitPoints += amount;
	}
}
