import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The ship model: each kind of level entry of the training mission is created, ticks, collides and is sunk. */
public class ShipSinkingTest
{
	@Test
	public void aircraftShipAndSubmarineAreSunk() throws Exception
	{
		GameDriver.startToMainMenu();
		GameDriver.newCampaign(true);
		Level2 sub = GameLogic.oPlayer;
		Bullet ship = null;
		Boss boss = null;
		PlayerUnit parked = null;
		// Ship and enemy sub are matched by exact class. The parked aircraft is the PlayerUnit
		// whose template kind is 5, which leaves out the mines, crate and buoy.
		for (int i = 0; i < GameLogic.oDynamicEntities.size(); i++)
		{
			Object o = GameLogic.oDynamicEntities.elementAt(i);
			if (o.getClass() == Bullet.class)
				ship = (Bullet) o;
			else if (o.getClass() == Boss.class)
				boss = (Boss) o;
			else if (o instanceof PlayerUnit && ((PlayerUnit) o).template.kind == 5)
				parked = (PlayerUnit) o;
		}
		// placed from the level data: ship (1,5), enemy sub 3 tiles ahead of the player, parked aircraft (7,14)
		assertTile(ship, 1, 5);
		// Tile (4,9) is three tiles north of the start tile (4,12).
		assertTile(boss, 4, 9);
		assertTile(parked, 7, 14);
		Bullet s = ship;
		// A falling turnTimer shows the ship is being updated.
		int t = s.turnTimer;
		GameDriver.waitFor("the ship ticks", 2000, () -> s.turnTimer < t);

		// the aircraft the ship called, shot down by flak (held fire)
		PlayerUnit plane = waitForPlane(parked);
		// 42 is '*', which switches to flak.
		GameDriver.key(42);
		assertEquals("flak", 2, sub.weaponGroup);
		GameDriver.canvas().keyPressed(GameDriver.FIRE);
		GameDriver.waitFor("aircraft shot down", 20000, () -> !plane.active);
		GameDriver.canvas().keyReleased(GameDriver.FIRE);

		// the ship (Bullet) by torpedoes: one step left points the bow at it; close in to torpedo range
		GameDriver.key(GameDriver.LEFT);
		// Seen from (4,12), the ship at (1,5) lies about 23 degrees west of north, so one step
		// left points at it.
		GameDriver.waitFor("aimed at the ship", 3000, () -> sub.turnRemaining == 0 && sub.heading == 338);
		GameDriver.key(GameDriver.UP);
		GameDriver.waitFor("in range", 20000, () -> distance(sub, s) < MathUtil.tilesToFixed(6));
		// Back to gear 0 once in range.
		GameDriver.key(GameDriver.DOWN);
		torpedo(sub, ship);
		assertFalse(ship.active);
		assertEquals("ship counted", 1, sub.kills);
		// The score is ten times the template's scoreValue.
		assertEquals("ship scored", ship.template.scoreValue * 10, sub.score);

		// the enemy submarine (Boss) by torpedoes at periscope depth, steered at by a tap; that wins the mission
		GameDriver.key(49);
		GameDriver.waitFor("periscope depth", 5000, () -> sub.getRow() == 1 && sub.depthChange == 0);
		GameDriver.tap(boss.gridX, boss.gridY);
		GameDriver.waitFor("steered at it", 3000, () -> sub.turnRemaining == 0 && sub.heading != 338);
		torpedo(sub, boss);
		assertEquals("submarine counted", 2, sub.kills);
		assertEquals("submarine scored", (ship.template.scoreValue + boss.template.scoreValue) * 10, sub.score);
		GameDriver.waitFor("training won, mission 1 next", 30000, () -> sub.maxLevel == 1);
	}

	/**
	 * Sends the key only while canFire holds, and stops when the target is no longer targetable.
	 * More than 30 s fails the test.
	 */
	private static void torpedo(Level2 sub, Bullet target) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 30000;
		while (target.targetable)
		{
			assertTrue("sunk in time", System.currentTimeMillis() < end);
			if (sub.canFire())
				GameDriver.key(GameDriver.LEFT_SOFT);
			Thread.sleep(100);
		}
	}

	/**
	 * Any active PlayerUnit other than the parked one with gridY above 40 counts. When several
	 * match, the last one in the list is kept.
	 */
	private static PlayerUnit waitForPlane(PlayerUnit parked) throws InterruptedException
	{
		final PlayerUnit[] plane = new PlayerUnit[1];
		GameDriver.waitFor("an aircraft over the sub", 40000, () -> {
			for (int i = 0; i < GameLogic.oDynamicEntities.size(); i++)
			{
				Object o = GameLogic.oDynamicEntities.elementAt(i);
				if (o != parked && o instanceof PlayerUnit && ((PlayerUnit) o).active && ((PlayerUnit) o).gridY > 40)
					plane[0] = (PlayerUnit) o;
			}
			return plane[0] != null;
		});
		return plane[0];
	}

	/**
	 * Writes into the shared MathUtil.vecA, so it must not run alongside other users of that
	 * array.
	 */
	private static int distance(GameObject a, GameObject b)
	{
		MathUtil.vecA[0] = a.positionX - b.positionX;
		MathUtil.vecA[1] = a.positionY - b.positionY;
		return MathUtil.length(MathUtil.vecA);
	}

	/**
	 * Compares whole tiles, so any position within the tile passes.
	 */
	private static void assertTile(GameObject o, int x, int y)
	{
		assertEquals(x, MathUtil.fixedToTile(o.positionX));
		assertEquals(y, MathUtil.fixedToTile(o.positionY));
	}
}
