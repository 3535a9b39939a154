import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * In-game overlay: controls, gauges, radar. Static, like GameLogic.
 * width/height are the slide offsets of the side columns and of the bottom bar:
 * 0 while shown; hidden, width is negative (right column moves right by -width/2)
 * and height positive (bottom items move down by height).
 */
public final class Hud
{

	public static int width;

	public static int height;

	public static boolean visible;

	// slide: progress 0 (hidden) .. 100 (shown), direction +1 in, -1 out, 0 idle
	private static int progress;

	private static int direction;

	private static int indicators;

	private static int blinkTimer;

	private static int sweepTimer;

	private static final int SLIDE_STEP = 20;

	// radar ping every 40 updates (3 s at 75 ms)
	private static final int SWEEP_PERIOD = 40;

	// indicator bits: the HUD item each one blinks
	private static final int IND_FIRE = 0, IND_GROUP = 1, IND_DEPTH = 2, IND_TELEGRAPH = 3, IND_PANEL = 4, IND_GAUGES = 5,
			IND_ULTIMATE = 6, IND_PAUSE = 7;

	/**
	 * Starts fully shown, with no slide, blink or pending ping.
	 */
	public static final void reset()
	{
		indicators = 0;
		direction = 0;
		blinkTimer = 0;
		sweepTimer = 0;
		setProgress(100);
	}

	public static final void hide()
	{
		direction = 0;
		setProgress(0);
	}

	public static final void transition(int dir)
	{
		// Sliding in makes the HUD visible at once; sliding out keeps it visible until progress
		// reaches 0.
		direction = dir > 0 ? 1 : -1;
		if (direction > 0)
			visible = true;
	}

	public static final void setIndicator(int id, boolean on)
	{
		if (on)
			indicators |= 1 << id;
		else
			indicators &= ~(1 << id);
	}

	public static final void update()
	{
		// offsets are recomputed every tick: frame sizes are known only once the images are loaded
		setProgress(MathUtil.clamp(progress + direction * SLIDE_STEP, 0, 100));
		// Progress moves 20 per tick, so a full slide takes 5 ticks. When it ends, script waits on
		// event 10 are released.
		if (direction != 0 && (progress == 0 || progress == 100))
		{
			direction = 0;
			ScriptRunner.acknowledgeWait(10, null);
		}
		blinkTimer++;
		// Every 40 ticks while visible, each dynamic entity starts its fade.
		if (visible && ++sweepTimer >= SWEEP_PERIOD)
		{
			sweepTimer = 0;
			Vector sprites = GameLogic.oDynamicEntities;
			for (int i = sprites.size() - 1; i >= 0; i--)
				((GameObject) sprites.elementAt(i)).beginFade();
		}
	}

	private static final void setProgress(int p)
	{
		progress = p;
		visible = p > 0;
		// w is the widest right-hand item, at least 123 px. Hidden (p = 0) with w = 123 gives
		// width -246 and a side offset of -123: left items move 123 px left and right items 123 px
		// right. At p = 60, height is 40 % of h.
		int w = Math.max(Math.max(SpriteStore.getFrameWidth(189), SpriteStore.getFrameWidth(206)),
				Math.max(SpriteStore.getFrameWidth(183), 123));
		int h = Math.max(Math.max(SpriteStore.getFrameHeight(178), SpriteStore.getFrameHeight(197)),
				Math.max(SpriteStore.getFrameHeight(181) + 5, SpriteStore.getFrameHeight(205) + SpriteStore.getFrameHeight(184)));
		width = -(2 * w * (100 - p) / 100);
		height = h * (100 - p) / 100;
	}

	private static final boolean shown(int id)
	{
		// A set indicator bit makes its item blink, 4 ticks shown and 4 hidden.
		return (indicators >> id & 1) == 0 || (blinkTimer & 4) == 0;
	}

	public static final void paint(Graphics g)
	{
		int sw = SpriteStore.screenWidth;
		int sh = SpriteStore.screenHeight;
		Level2 level = GameLogic.oPlayer;
		g.setClip(0, 0, sw, sh);
		if (visible && level != null)
		{
			level.paintSelection(g);
			Vector sprites = GameLogic.oDynamicEntities;
			for (int i = sprites.size() - 1; i >= 0; i--)
				((GameObject) sprites.elementAt(i)).drawMarker(g, level.gridX, level.gridY);

			// Negative while sliding: added on the left, subtracted on the right.
			int side = width >> 1;
			int x, y;
			int bottom = sh + height;

			SpriteStore.drawFrame(g, 0, bottom - SpriteStore.getFrameHeight(178), 178);

			// fire button: loaded torpedoes as pips, reload as a bar
			if (shown(IND_FIRE))
			{
				y = bottom - SpriteStore.getFrameHeight(197);
				SpriteStore.drawFrame(g, 0, y, 197);
				g.setColor(SpriteStore.getLookup(40));
				for (int k = level.getCharge() - 1; k >= 0; k--)
					g.fillRect(3 + k * 5, y + 3, 3, 3);
				// The reload bar spans the fire button's width at 100 %.
				g.fillRect(0, bottom - 3, SpriteStore.getFrameWidth(197) * MathUtil.clamp(level.getChargePercent(), 0, 100) / 100, 3);
			}

			// engine telegraph: needle at getPitch() degrees, 0 = up
			if (shown(IND_TELEGRAPH))
			{
				int r = Math.max((SpriteStore.getFrameHeight(178) >> 1) - 2, 6);
				x = SpriteStore.getFrameWidth(197) + r + 4;
				y = bottom - (SpriteStore.getFrameHeight(178) >> 1);
				int a = (level.getPitch() + 360) % 360;
				g.setColor(SpriteStore.getLookup(28));
				g.fillArc(x - r, y - r, r << 1, r << 1, 0, 360);
				g.setColor(SpriteStore.getLookup(40));
				g.drawArc(x - r, y - r, r << 1, r << 1, 0, 360);
				// Screen y grows downward, so the cosine is subtracted. Sin and cos are scaled by
				// 255, so the needle is r long.
				g.drawLine(x, y, x + r * MathUtil.sin(a) / 255, y - r * MathUtil.cos(a) / 255);
			}

			if (shown(IND_PANEL))
				level.paintDamage(g, (sw >> 1) - 8,
						bottom - SpriteStore.getFrameHeight(205) - (SpriteStore.getFrameHeight(184) >> 1) + 4);

			if (shown(IND_PAUSE))
				SpriteStore.drawFrame(g, sw - SpriteStore.getFrameWidth(181) - 5, bottom - SpriteStore.getFrameHeight(181) - 5, 181);

			if (shown(IND_GROUP))
				SpriteStore.drawFrame(g, side, 0, 183, Math.max(level.getGroupIndex(), 0));

			// depth dial: a ring at the centre of each Level2.handlePointer hit box, deep / periscope / surface
			if (shown(IND_DEPTH))
			{
				int row = level.getRow();
				paintDepth(g, side + 26, 98, row == 0);
				paintDepth(g, side + 80, 81, row == 1);
				paintDepth(g, side + 96, 26, row == 2);
			}

			// gauges: battery, then air, stacked at the top right
			x = sw - SpriteStore.getFrameWidth(189) - side;
			if (shown(IND_GAUGES))
			{
				paintGauge(g, x, 0, level.getBatteryPercent());
				paintGauge(g, x, SpriteStore.getFrameHeight(189), level.getAirPercent());
			}

			if (level.ultimateReady && shown(IND_ULTIMATE))
				SpriteStore.drawFrame(g, sw - SpriteStore.getFrameWidth(206) - side, 2 * SpriteStore.getFrameHeight(189) + 1, 206);

			GameLogic.oLevel.paintCountdown(g);
		}
		// The letterbox is drawn even while the HUD is hidden.
		if (GameLogic.oLevel != null)
			GameLogic.oLevel.paintLetterbox(g);
	}

	/**
	 * Fill width follows percent clamped to 0..100, inside a 2 px border.
	 */
	private static final void paintGauge(Graphics g, int x, int y, int percent)
	{
		int w = SpriteStore.getFrameWidth(189) - 4;
		int h = SpriteStore.getFrameHeight(189) - 4;
		g.setColor(SpriteStore.getLookup(28));
		g.fillRect(x + 2, y + 2, w, h);
		g.setColor(SpriteStore.getLookup(40));
		g.fillRect(x + 2, y + 2, w * MathUtil.clamp(percent, 0, 100) / 100, h);
		SpriteStore.drawFrame(g, x, y, 189);
	}

	private static final void paintDepth(Graphics g, int x, int y, boolean current)
	{
		g.setColor(SpriteStore.getLookup(40));
		if (current)
			g.fillArc(x - 6, y - 6, 12, 12, 0, 360);
		else
			g.drawArc(x - 6, y - 6, 12, 12, 0, 360);
	}
}
