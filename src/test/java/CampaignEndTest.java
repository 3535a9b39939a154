import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Survival and its record, the finished campaign unlocking level select, the hidden screen 33. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignEndTest
{
	@Test
	public void a_survivalScoresOnTheRecordsScreen() throws Exception
	{
		// Play, then Down and Fire, picks the second campaign-menu entry, which plays mission 16.
		CampaignFlowTest.mainMenu();
		GameDriver.key(GameDriver.FIRE);
		GameDriver.key(GameDriver.DOWN);
		GameDriver.key(GameDriver.FIRE);
		CampaignFlowTest.waitPlay(16);
		CampaignFlowTest.winByTorpedoes();
		GameDriver.waitState("main menu", 7, 0);
		// A won survival run must leave a positive best score, which the quit run below must not
		// lower.
		int best = MathUtil.bestScore;
		assertTrue(best > 0);
		// a second run quit from the in-game menu scores 0 and keeps the best
		GameDriver.key(GameDriver.FIRE);
		GameDriver.key(GameDriver.DOWN);
		GameDriver.key(GameDriver.FIRE);
		CampaignFlowTest.waitPlay(16);
		CampaignFlowTest.quitFromGame();
		assertEquals(best, MathUtil.bestScore);
		// Two Downs move the main-menu selection to the records row, screen 8, whose dialog text 6
		// must include the best score.
		GameDriver.key(GameDriver.DOWN);
		GameDriver.key(GameDriver.DOWN);
		GameDriver.key(GameDriver.FIRE);
		GameDriver.waitState("records", 7, 8);
		assertTrue(ScreenStack.getDialogText(6).indexOf(String.valueOf(best)) > 0);
		GameDriver.key(GameDriver.RIGHT_SOFT);
		GameDriver.waitState("main menu", 7, 0);
		// Moving back up restores the Play selection, which the next test's Fire presses rely on.
		GameDriver.key(GameDriver.UP);
		GameDriver.key(GameDriver.UP);
	}

	@Test
	public void b_finishedCampaignUnlocksLevelSelect() throws Exception
	{
		CampaignFlowTest.mainMenu();
		assertFalse(GameMidlet.campaignFinished);
		// the save a campaign at mission 15 leaves (MathUtil.saveRecord(2) format)
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(15);
		out.writeInt(900);
		out.writeInt(800);
		out.writeInt(900);
		out.writeInt(2);
		out.write(new byte[] { 1, 1, 0, 0, 0, 0, 0, 0, 0, 0 });
		MathUtil.writeRecord(2, bytes.toByteArray());
		CampaignFlowTest.continueCampaign(15);
		CampaignFlowTest.winByTorpedoes();
		GameDriver.waitState("campaign finished", 19, 9);
		assertTrue(GameMidlet.campaignFinished);
		// Winning mission 15 deletes save record 2 and leaves stageNumber at 15.
		assertNull(MathUtil.readRecord(2));
		assertEquals(15, MathUtil.stageNumber);
		GameDriver.key(GameDriver.LEFT_SOFT);
		GameDriver.waitState("main menu", 7, 0);

		// With the campaign finished, the third campaign-menu row opens level select, screen 32.
		GameDriver.key(GameDriver.FIRE);
		GameDriver.key(GameDriver.DOWN);
		GameDriver.key(GameDriver.DOWN);
		GameDriver.key(GameDriver.FIRE);
		GameDriver.waitState("level select", 7, 32);
		for (int i = 0; i < 3; i++)
			GameDriver.key(GameDriver.DOWN);
		// Three Downs and Fire must start mission 3.
		GameDriver.key(GameDriver.FIRE);
		CampaignFlowTest.waitPlay(3);
		CampaignFlowTest.quitFromGame();
	}

	@Test
	public void c_hiddenScreenRunsItsEntriesLocked() throws Exception
	{
		CampaignFlowTest.mainMenu();
		// Ten taps near the top-left corner open hidden screen 33.
		for (int i = 0; i < 10; i++)
			GameDriver.tap(5, 5);
		GameDriver.waitState("hidden screen", 7, 33);
		GameDriver.key(GameDriver.FIRE);
		GameDriver.waitState("main menu", 7, 0);
		// The assertions pin what leaving the hidden screen sets: GameLogic.iLastUpdateTime equal
		// to this exact constant and MathUtil.isEnabled false.
		assertTrue(GameLogic.iLastUpdateTime == 95272076L);
		assertFalse(MathUtil.isEnabled());
	}
}
