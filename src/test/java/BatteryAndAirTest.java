import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 11: the player's battery and air (Boss.updateTimers), played in mission 1 by keys. */
public class BatteryAndAirTest
{
	private static final int KEY_1 = 49, KEY_3 = 51;

	@Test
	public void diveDrainsSurfaceRefillsFlatBatteryStopsNoAirRises() throws Exception
	{
		GameDriver.startToMainMenu();
		GameDriver.newCampaign(false);
		Level2 sub = GameLogic.oLevel;
		waitFor("HUD shown", () -> Hud.visible && Hud.height == 0);
		assertEquals("stopped", 0, sub.hitCount);
		assertEquals("battery full", 100, sub.getSpeedPercent());
		assertEquals("air full", 100, sub.getAmmoPercent());

		// deep from a standstill, then a gear up: the sub moves
		dive(sub);
		GameDriver.key(GameDriver.UP);
		assertEquals(1, sub.hitCount);
		int y = sub.positionY;
		waitFor("moving deep", () -> sub.positionY < y);
		waitFor("battery and air fall", () -> sub.getSpeedPercent() < 99 && sub.getAmmoPercent() < 99);

		// on the surface both refill
		GameDriver.key(KEY_3);
		waitFor("periscope depth", () -> sub.getRow() == 1 && sub.pendingAction == 0);
		GameDriver.key(KEY_3);
		waitFor("surfaced", () -> sub.getRow() == 2 && sub.pendingAction == 0);
		int battery = sub.throttle, air = sub.ammo;
		waitFor("battery and air rise", () -> sub.throttle > battery && sub.ammo > air);

		// a flat battery under water stops the sub and no gear can be raised
		dive(sub);
		sub.throttle = 1;
		waitFor("stopped by the flat battery", () -> sub.hitCount == 0 && sub.speed == 0);
		GameDriver.key(GameDriver.UP);
		assertEquals("no gear without battery", 0, sub.hitCount);

		// without air the boat rises by itself to the surface
		sub.ammo = 1;
		waitFor("forced to the surface", () -> sub.getRow() == 2 && sub.pendingAction == 0);
		GameDriver.key(GameDriver.UP);
		assertEquals("moves again on the surface", 1, sub.hitCount);
	}

	private static void dive(Level2 sub) throws InterruptedException
	{
		GameDriver.key(KEY_1);
		waitFor("periscope depth", () -> sub.getRow() == 1 && sub.pendingAction == 0);
		GameDriver.key(KEY_1);
		waitFor("deep", () -> sub.getRow() == 0 && sub.pendingAction == 0);
	}

	private static void waitFor(String what, GameDriver.Condition c) throws InterruptedException
	{
		GameDriver.waitFor(what, 10000, c);
	}
}
