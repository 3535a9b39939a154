import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The campaign by keys: new game, training and missions won by torpedoes, upgrades, debrief, Continue; a lost mission. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignFlowTest
{
	static final int ENTER = GameDriver.FIRE;

	/** Fires torpedoes (left soft key) at the enemy submarine ahead while it is afloat; its win message then ends the mission. */
	static void winByTorpedoes() throws Exception
	{
		// Only an exact Boss class matches, and the last one in the list wins. A Boss must exist,
		// since enemy is read unchecked below.
		Bullet enemy = null;
		for (int i = 0; i < GameLogic.oDynamicEntities.size(); i++)
			if (GameLogic.oDynamicEntities.elementAt(i).getClass() == Boss.class)
				enemy = (Bullet) GameLogic.oDynamicEntities.elementAt(i);
		while (enemy.targetable && GameMidlet.iState == 19)
			GameDriver.key(GameDriver.LEFT_SOFT);
	}

	static void waitPlay(final int mission) throws Exception
	{
		// Playing counts only once no screen is busy and maxLevel matches, so a title card or the
		// previous mission is not taken for it.
		GameDriver.Condition playing = new GameDriver.Condition() { public boolean holds() { return GameMidlet.iState == 19 && !ScreenStack.isBusy() && GameLogic.oPlayer.maxLevel == mission; } };
		// a person skips the title card with the fire key
		for (long end = System.currentTimeMillis() + 60000; !playing.holds() && System.currentTimeMillis() < end;)
			if (GameMidlet.iState == 17)
				GameDriver.key(GameDriver.FIRE);
			else
				Thread.sleep(50);
		GameDriver.waitFor("mission " + mission, 1000, playing);
	}

	/** In-game menu (right soft key, screen 4) > Main menu (screen 17) > yes. */
	static void quitFromGame() throws Exception
	{
		GameDriver.key(GameDriver.RIGHT_SOFT);
		GameDriver.waitState("in-game menu", 19, 4);
		// Four downs from the first entry reach Main menu.
		for (int i = 0; i < 4; i++)
			GameDriver.key(GameDriver.DOWN);
		GameDriver.key(ENTER);
		GameDriver.waitState("quit prompt", 19, 17);
		GameDriver.key(GameDriver.LEFT_SOFT);
		GameDriver.waitState("main menu", 7, 0);
		// Quitting clears both the player and the level.
		assertTrue(GameLogic.oPlayer == null && GameLogic.oLevel == null);
	}

	/** Main menu > Play > Campaign (screen 7, a save exists) > Continue. */
	static void continueCampaign(int mission) throws Exception
	{
		// Play, then Campaign.
		GameDriver.key(ENTER);
		GameDriver.key(ENTER);
		GameDriver.waitState("continue screen", 7, 7);
		GameDriver.key(ENTER);
		waitPlay(mission);
	}

	static void mainMenu() throws Exception
	{
		if (GameMidlet.midlet == null)
			GameDriver.startToMainMenu();
		GameDriver.waitState("main menu", 7, 0);
	}

	@Test
	public void a_newCampaignTrainingMissionsUpgradesDebriefAndContinue() throws Exception
	{
		mainMenu();
		// There is no save in record 2 yet, since the record store lives in memory per JVM.
		assertFalse(GameMidlet.hasItem(2));
		GameDriver.newCampaign(true);
		assertEquals("training", 0, GameLogic.oPlayer.maxLevel);
		winByTorpedoes();
		// Winning training leads straight into mission 1, with no upgrades screen between.
		waitPlay(1);
		assertTrue("saved after training", GameMidlet.hasItem(2));

		winByTorpedoes();
		GameDriver.waitState("upgrades", 7, 29);
		Level2 sub = GameLogic.oPlayer;
		int points = sub.points;
		assertTrue("kills became points", points > 0);
		GameDriver.key(GameDriver.DOWN); // tabs > upgrade list
		GameDriver.key(GameDriver.RIGHT); // buy upgrade 0
		assertEquals(1, sub.upgradeLevels[0]);
		// Buying upgrade 0 up to level 1 costs one point.
		assertEquals(points - 1, sub.points);
		GameDriver.key(GameDriver.LEFT);
		GameDriver.key(GameDriver.LEFT); // sells only what was bought here
		assertEquals(0, sub.upgradeLevels[0]);
		assertEquals(points, sub.points);
		GameDriver.key(GameDriver.RIGHT);
		// Up returns to the tabs; right and left switch between screen 29 and the powers tab 30.
		GameDriver.key(GameDriver.UP);
		GameDriver.key(GameDriver.RIGHT);
		assertEquals("powers tab", 30, ScreenStack.getCurrentId());
		GameDriver.key(GameDriver.LEFT);
		assertEquals(29, ScreenStack.getCurrentId());
		GameDriver.key(GameDriver.RIGHT_SOFT);
		GameDriver.waitState("debrief", 7, 31);

		// replay (screen 14 confirm): same mission, upgrades back to the saved levels
		GameDriver.key(GameDriver.DOWN);
		GameDriver.key(ENTER);
		GameDriver.waitState("replay prompt", 7, 14);
		GameDriver.key(GameDriver.LEFT_SOFT);
		waitPlay(1);
		// Replay restores the saved level 0 and drops the buy that was never saved.
		assertEquals(0, sub.upgradeLevels[0]);

		winByTorpedoes();
		GameDriver.waitState("upgrades", 7, 29);
		GameDriver.key(GameDriver.DOWN);
		GameDriver.key(GameDriver.RIGHT);
		// These are the points after the buy; a later Continue must show at least these.
		int left = sub.points;
		GameDriver.key(GameDriver.RIGHT_SOFT);
		GameDriver.waitState("debrief", 7, 31);
		GameDriver.key(ENTER); // next mission
		waitPlay(2);
		// Moving on to the next mission keeps the buy.
		assertEquals(1, sub.upgradeLevels[0]);

		winByTorpedoes();
		GameDriver.waitState("upgrades", 7, 29);
		GameDriver.key(GameDriver.RIGHT_SOFT);
		GameDriver.waitState("debrief", 7, 31);
		GameDriver.key(GameDriver.DOWN);
		GameDriver.key(GameDriver.DOWN);
		GameDriver.key(ENTER); // quit
		GameDriver.waitState("quit prompt", 7, 16);
		GameDriver.key(GameDriver.LEFT_SOFT);
		GameDriver.waitState("main menu", 7, 0);
		assertTrue(GameLogic.oPlayer == null);
		assertNotNull(MathUtil.readRecord(2));

		continueCampaign(3);
		assertEquals("upgrades kept", 1, GameLogic.oPlayer.upgradeLevels[0]);
		// The check is at least rather than equal, because mission 2's kills add points.
		assertTrue(GameLogic.oPlayer.points >= left);
		quitFromGame();
	}

	@Test
	public void b_lostMissionRetriesAndQuits() throws Exception
	{
		mainMenu();
		// After a_ a save at mission 3 exists; run alone, this starts a new campaign.
		if (GameMidlet.hasItem(2))
			continueCampaign(MathUtil.readRecord(2)[3]); // low byte of the saved maxLevel
		else
			GameDriver.newCampaign(false);
		final Level2 sub = GameLogic.oPlayer;
		// nothing fired: the mission timer runs out
		GameDriver.waitFor("lost", 120000, new GameDriver.Condition() { public boolean holds() { return ScreenStack.isBusy() && ScreenStack.getCurrentId() == 12; } });
		GameDriver.key(GameDriver.LEFT_SOFT); // retry
		waitPlay(sub.maxLevel);
		// Retry reuses the same player object.
		assertTrue(GameLogic.oPlayer == sub);
		quitFromGame();
		// new game over a save: screen 7 > New game > confirm (screen 11) erases it > screen 6 > mission 1
		GameDriver.key(ENTER);
		GameDriver.key(ENTER);
		GameDriver.waitState("continue screen", 7, 7);
		GameDriver.key(GameDriver.DOWN);
		GameDriver.key(ENTER);
		GameDriver.waitState("new game over save", 7, 11);
		GameDriver.key(GameDriver.LEFT_SOFT);
		GameDriver.waitState("training prompt", 7, 6);
		// Confirming erased the save before the training prompt appeared.
		assertFalse(GameMidlet.hasItem(2));
		GameDriver.key(GameDriver.RIGHT_SOFT);
		waitPlay(1);
		// The new campaign starts without the earlier upgrades.
		assertEquals(0, GameLogic.oPlayer.upgradeLevels[0]);
		quitFromGame();
	}
}
