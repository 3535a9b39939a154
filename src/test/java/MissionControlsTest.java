import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Playing a mission with the HUD: the training mission driven by keys and taps. */
public class MissionControlsTest
{
	/**
	 * Key codes equal the character codes of '0', '1', '3', '*' and '#'; '0' is 48.
	 */
	private static final int KEY_0 = 48, KEY_1 = 49, KEY_3 = 51, STAR = 42, HASH = 35;

	@Test
	public void steerDiveFirePauseAndInGameMenu() throws Exception
	{
		GameDriver.startToMainMenu();
		GameDriver.newCampaign(true);
		Level2 sub = GameLogic.oPlayer;
		// state 18 slid the HUD in; the start script shows its message
		waitFor("HUD shown", () -> Hud.visible && Hud.height == 0 && Hud.width == 0);
		assertTrue("opening message", GameLogic.bMessageActive);
		assertEquals("on the surface", 2, sub.getRow());
		// radar: the sweep pings the enemy submarine 3 tiles north (marker above the centre)
		GameObject e = first(Boss.class);
		// A marker above the centre has a negative drawY that is larger in size than drawX, e.g.
		// drawX 5 and drawY -40. fadeAlpha must also have risen past 32.
		waitFor("radar ping", () -> e.fadeAlpha > 32 && Math.abs(e.drawX) < -e.drawY);

		// a tap 55 degrees to port is refused while the surface ship lies off the port bow (clear to starboard)
		GameObject ship = first(Bullet.class);
		// The ship is moved only for this check. These saved values put it back afterwards, so the
		// later steps see the mission as it was placed.
		int shipX = ship.positionX, shipY = ship.positionY, shipHeading = ship.heading, h = sub.heading;
		// An offset of 18 px to port and 26 px ahead in the sub's frame, turned by its heading
		// into fixed-point world units, puts the ship off the port bow.
		int[] bow = MathUtil.rotate(MathUtil.pixelsToFixed(-18), MathUtil.pixelsToFixed(-26), h);
		ship.positionX = sub.positionX + bow[0];
		ship.positionY = sub.positionY + bow[1];
		ship.heading = ship.facing = h;
		// A point 100 units away at heading h - 55, which is 55 degrees to port of the bow.
		int[] port = MathUtil.rotate(0, -100, h - 55);
		GameDriver.tap(sub.gridX + port[0], sub.gridY + port[1]);
		// The heading is checked only after the game has had time to act on the tap.
		Thread.sleep(300);
		assertEquals("turn to port refused", h, sub.heading);
		ship.positionX = shipX;
		ship.positionY = shipY;
		ship.heading = ship.facing = shipHeading;

		// gears by keys, then by dragging ahead of / behind the sub
		GameDriver.key(GameDriver.UP);
		// Each UP or DOWN moves the gear by one, so from 0 the presses give 1 and then -1.
		assertEquals(1, sub.gear);
		GameDriver.key(GameDriver.DOWN);
		GameDriver.key(GameDriver.DOWN);
		assertEquals(-1, sub.gear);
		// The drag runs from 30 to 60 px ahead of the sub. Only its side, ahead or behind, decides
		// the gear change.
		drag(sub.gridX, sub.gridY - 30, sub.gridX, sub.gridY - 60);
		assertEquals("drag ahead: one gear up", 0, sub.gear);
		drag(sub.gridX, sub.gridY + 30, sub.gridX, sub.gridY + 60);
		assertEquals("drag behind: one gear down", -1, sub.gear);
		// Back to gear 0 before steering.
		GameDriver.key(GameDriver.UP);

		// steering by keys and by tapping the sea to the west
		int h0 = sub.heading;
		GameDriver.key(GameDriver.RIGHT);
		waitFor("turned right", () -> sub.turnRemaining == 0 && sub.heading != h0);
		// Adding 360 before the modulo keeps the difference positive across north: from 350 to 12
		// it gives 22.
		assertTrue("one step right", (sub.heading - h0 + 360) % 360 <= 45);
		GameDriver.tap(sub.gridX - 70, sub.gridY);
		// A point 70 px left of the sub is due west, so the heading must settle between 240 and
		// 300, around 270.
		waitFor("turned west", () -> sub.turnRemaining == 0 && sub.heading > 240 && sub.heading < 300);

		// dive and surface by keys (1 down, 3 up) and by the depth dial
		GameDriver.key(KEY_1);
		// Each depth step waits for depthChange to fall to 0, so the next command starts from a
		// settled depth.
		waitFor("periscope depth", () -> sub.getRow() == 1 && sub.depthChange == 0);
		GameDriver.key(KEY_1);
		waitFor("deep", () -> sub.getRow() == 0 && sub.depthChange == 0);
		GameDriver.key(KEY_3);
		waitFor("periscope depth again", () -> sub.getRow() == 1 && sub.depthChange == 0);
		GameDriver.tap(96, 26);
		waitFor("surfaced by the dial", () -> sub.getRow() == 2 && sub.depthChange == 0);
		GameDriver.tap(26, 98);
		waitFor("deep by the dial", () -> sub.getRow() == 0 && sub.depthChange == 0);
		GameDriver.tap(80, 80);
		waitFor("periscope by the dial", () -> sub.getRow() == 1 && sub.depthChange == 0);
		GameDriver.tap(96, 26);
		waitFor("surfaced", () -> sub.getRow() == 2 && sub.depthChange == 0);

		// weapon group: * and # by key, the top-left button by tap
		GameDriver.key(STAR);
		assertEquals("flak", 2, sub.weaponGroup);
		GameDriver.key(HASH);
		assertEquals("guns", 1, sub.weaponGroup);
		GameDriver.tap(5, 5);
		assertEquals(2, sub.weaponGroup);
		GameDriver.tap(5, 5);
		assertEquals(1, sub.weaponGroup);

		// aim the deck gun (hold 5/fire) at the nearest enemy, fire on release; a torpedo by the left soft key
		GameDriver.canvas().keyPressed(GameDriver.FIRE);
		Thread.sleep(1000);
		GameDriver.canvas().keyReleased(GameDriver.FIRE);
		waitFor("gun fired", () -> gun(sub).timer > 0);
		int torpedoes = sub.getCharge();
		GameDriver.key(GameDriver.LEFT_SOFT);
		// getCharge falls by one for each torpedo fired.
		assertEquals("torpedo away", torpedoes - 1, sub.getCharge());

		// pause by 0: the objectives menu is built, the game stands still; a tap resumes
		GameDriver.key(KEY_0);
		assertTrue(GameMidlet.paused);
		assertTrue("objectives menu", GameLogic.oMenuRect != null);
		// The position is sampled before and after 300 ms. Any change would mean the paused game
		// still moves.
		int x = sub.positionX, y = sub.positionY;
		Thread.sleep(300);
		assertTrue("frozen", x == sub.positionX && y == sub.positionY);
		GameDriver.tap(120, 160);
		assertFalse(GameMidlet.paused);

		// in-game menu: resume, options and help and back, restart with the special weapon bought
		GameDriver.key(GameDriver.RIGHT_SOFT);
		GameDriver.waitState("in-game menu", 19, 4);
		GameDriver.key(GameDriver.FIRE);
		waitFor("resumed", () -> !ScreenStack.isBusy());
		GameDriver.key(GameDriver.RIGHT_SOFT);
		GameDriver.waitState("in-game menu", 19, 4);
		// These steps assume the menu order resume, restart, options, help, quit, with the cursor
		// kept where it was when a submenu is left. Two downs reach options, one more reaches
		// help, two ups from help reach restart, and four downs from the top reach quit.
		GameDriver.key(GameDriver.DOWN);
		GameDriver.key(GameDriver.DOWN);
		GameDriver.key(GameDriver.FIRE);
		GameDriver.waitState("options", 19, 2);
		GameDriver.key(GameDriver.RIGHT_SOFT);
		GameDriver.waitState("back from options", 19, 4);
		GameDriver.key(GameDriver.DOWN);
		GameDriver.key(GameDriver.FIRE);
		GameDriver.waitState("help", 19, 18);
		GameDriver.key(GameDriver.RIGHT_SOFT);
		GameDriver.waitState("back from help", 19, 4);
		// This is set on the current sub before the restart, so the restarted mission starts with
		// the special weapon ready.
		sub.upgradeLevels[6] = 1; // as bought on the upgrade screen
		GameDriver.key(GameDriver.UP);
		GameDriver.key(GameDriver.UP);
		GameDriver.key(GameDriver.FIRE);
		GameDriver.waitState("restart prompt", 19, 13);
		GameDriver.key(GameDriver.LEFT_SOFT);
		// Restarting reloads the level, so the limit is 60 s instead of the 10 s default.
		GameDriver.waitFor("restarted", 60000, () -> GameMidlet.iState == 19 && !ScreenStack.isBusy() && Hud.height == 0);
		Level2 again = GameLogic.oPlayer;
		assertTrue("special weapon ready", again.ultimateReady);
		// This is the centre of the special weapon button, frame 206, at the right edge below two
		// heights of frame 189.
		GameDriver.tap(SpriteStore.screenWidth - SpriteStore.getFrameWidth(206) / 2,
				2 * SpriteStore.getFrameHeight(189) + SpriteStore.getFrameHeight(206) / 2);
		waitFor("special weapon used", () -> again.ultimateUsed && !again.ultimateReady);

		// quit through the confirmation to the main menu
		GameDriver.key(GameDriver.RIGHT_SOFT);
		GameDriver.waitState("in-game menu", 19, 4);
		for (int i = 0; i < 4; i++)
			GameDriver.key(GameDriver.DOWN);
		GameDriver.key(GameDriver.FIRE);
		GameDriver.waitState("quit prompt", 19, 17);
		GameDriver.key(GameDriver.LEFT_SOFT);
		GameDriver.waitState("main menu", 7, 0);
		// Quitting drops the player object.
		assertTrue(GameLogic.oPlayer == null);
	}

	/**
	 * Loops until a match is found. With none, elementAt throws once the index passes the end. The
	 * class must match exactly, so subclasses are not found.
	 */
	private static GameObject first(Class<?> kind)
	{
		for (int i = 0;; i++)
			if (GameLogic.oDynamicEntities.elementAt(i).getClass() == kind)
				return (GameObject) GameLogic.oDynamicEntities.elementAt(i);
	}

	/**
	 * Group 1 is the guns, as the weapon group assertions show. With no such instance the array
	 * index runs out and throws.
	 */
	private static EffectInstance gun(Level2 sub)
	{
		for (int i = 0;; i++)
			if (sub.effectInstances[i].template.group == 1)
				return sub.effectInstances[i];
	}

	/**
	 * Four intermediate points with 160 ms pauses between them. A drag from -30 to -60 px passes
	 * through -37, -45, -52 and -60.
	 */
	private static void drag(int x0, int y0, int x1, int y1) throws InterruptedException
	{
		GameCanvas c = GameDriver.canvas();
		c.pointerPressed(x0, y0);
		Thread.sleep(160);
		for (int k = 1; k <= 4; k++)
		{
			c.pointerDragged(x0 + (x1 - x0) * k / 4, y0 + (y1 - y0) * k / 4);
			Thread.sleep(160);
		}
		c.pointerReleased(x1, y1);
		Thread.sleep(240);
	}

	/**
	 * Ten seconds is the default limit for each step of this test.
	 */
	private static void waitFor(String what, GameDriver.Condition c) throws InterruptedException
	{
		GameDriver.waitFor(what, 10000, c);
	}
}
