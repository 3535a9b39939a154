import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The player's battery and air (Boss.updateTimers), played in mission 1 by keys. */
public class BatteryAndAirTest
{
	/**
	 * Key codes of the digits 1 and 3: 1 steps one row deeper and 3 one row up (row 0 deep, row 2
	 * surfaced).
	 */
	private static final int KEY_1 = 49, KEY_3 = 51;

	@Test
	public void diveDrainsSurfaceRefillsFlatBatteryStopsNoAirRises() throws Exception
	{
		GameDriver.startToMainMenu();
		GameDriver.newCampaign(false);
		Level2 sub = GameLogic.oPlayer;
		waitFor("HUD shown", () -> Hud.visible && Hud.height == 0);
		assertEquals("stopped", 0, sub.gear);
		assertEquals("battery full", 100, sub.getBatteryPercent());
		assertEquals("air full", 100, sub.getAirPercent());

		// deep from a standstill, then a gear up: the sub moves
		dive(sub);
		GameDriver.key(GameDriver.UP);
		assertEquals(1, sub.gear);
		int y = sub.positionY;
		waitFor("moving deep", () -> sub.positionY < y);
		waitFor("battery and air fall", () -> sub.getBatteryPercent() < 99 && sub.getAirPercent() < 99);

		// on the surface both refill
		GameDriver.key(KEY_3);
		waitFor("periscope depth", () -> sub.getRow() == 1 && sub.depthChange == 0);
		GameDriver.key(KEY_3);
		waitFor("surfaced", () -> sub.getRow() == 2 && sub.depthChange == 0);
		// Compares the raw values rather than percents, so a rise below one percent still counts.
		int battery = sub.battery, air = sub.air;
		waitFor("battery and air rise", () -> sub.battery > battery && sub.air > air);

		// a flat battery under water stops the sub and no gear can be raised
		dive(sub);
		// Set directly instead of waiting for a long dive to drain it.
		sub.battery = 1;
		waitFor("stopped by the flat battery", () -> sub.gear == 0 && sub.speed == 0);
		GameDriver.key(GameDriver.UP);
		assertEquals("no gear without battery", 0, sub.gear);

		// without air the boat rises by itself to the surface
		sub.air = 1;
		// No key is pressed here: the rise to row 2 comes from the empty air alone.
		waitFor("forced to the surface", () -> sub.getRow() == 2 && sub.depthChange == 0);
		GameDriver.key(GameDriver.UP);
		assertEquals("moves again on the surface", 1, sub.gear);
	}

	/**
	 * Waits for depthChange 0 each time, so the second press starts from a settled row.
	 */
	private static void dive(Level2 sub) throws InterruptedException
	{
		GameDriver.key(KEY_1);
		waitFor("periscope depth", () -> sub.getRow() == 1 && sub.depthChange == 0);
		GameDriver.key(KEY_1);
		waitFor("deep", () -> sub.getRow() == 0 && sub.depthChange == 0);
	}

	private static void waitFor(String what, GameDriver.Condition c) throws InterruptedException
	{
		GameDriver.waitFor(what, 10000, c);
	}
}
