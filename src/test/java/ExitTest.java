import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit asks, shows the exit splash and ends the MIDlet (its own JVM: the MIDlet is gone after it). */
public class ExitTest
{
	@Test
	public void exitAsksShowsSplashAndDestroysTheMidlet() throws Exception
	{
		GameDriver.startToMainMenu();
		GameDriver.key(GameDriver.UP);
		GameDriver.key(GameDriver.FIRE);
		GameDriver.waitState("exit prompt", 7, 15);
		GameDriver.key(GameDriver.RIGHT_SOFT);
		// On this prompt the right soft key is No and the left soft key is Yes.
		GameDriver.waitState("no: back to the menu", 7, 0);
		GameDriver.key(GameDriver.FIRE);
		GameDriver.waitState("exit prompt", 7, 15);
		GameDriver.key(GameDriver.LEFT_SOFT);
		GameDriver.waitFor("exit splash", 2000, new GameDriver.Condition() { public boolean holds() { return GameMidlet.iState == 8 && GameMidlet.oLoadAnimImage != null; } });
		GameDriver.waitFor("destroyed", 6000, new GameDriver.Condition() { public boolean holds() { return GameMidlet.iState == 9; } });
		GameDriver.waitFor("running is false", 2000, new GameDriver.Condition() { public boolean holds() { return !(Boolean) MenuTest.field(GameMidlet.class, "running"); } });
		Thread.sleep(1000); // the loop's last iteration, begun before running fell, ends first
		// Over 500 ms, several 75 ms ticks, an unchanged frameCount shows the loop has stopped.
		int frame = GameMidlet.frameCount;
		Thread.sleep(500);
		assertEquals("the game loop has ended", frame, GameMidlet.frameCount);
		assertTrue(!(Boolean) MenuTest.field(GameMidlet.class, "running"));
	}
}
