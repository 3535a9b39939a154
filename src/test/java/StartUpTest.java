/*
 * Drives the game from launch to the main menu. A polling condition records each state below 10
 * that it sees on the way to the sound prompt. Fire answers the prompt, and the test then checks
 * that sound is on and that the frames the menus draw have their pictures loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartUpTest
{
	@Test
	public void splashesLoaderAndSoundPromptLeadToTheMainMenu() throws Exception
	{
		GameDriver.start();
		final boolean[] seen = new boolean[10];
		GameDriver.waitFor("sound prompt", 40000, new GameDriver.Condition()
		{
			public boolean holds()
			{
				int s = GameMidlet.iState;
				if (s < 10)
					seen[s] = true;
				// seen[0] doubles as the flag for the loader having its animation image, so
				// passing through state 0 would also set it.
				if (s == 3 && GameMidlet.oLoadAnimImage != null)
					seen[0] = true;
				return s == 5 && ScreenStack.getCurrentId() == 5;
			}
		});
		assertTrue("publisher splash", seen[2]);
		assertTrue("loader", seen[3] && seen[0]);
		assertTrue("splash /A", seen[4]);
		GameDriver.key(GameDriver.FIRE);
		GameDriver.waitFor("main menu", 30000, new GameDriver.Condition()
		{
			public boolean holds()
			{
				return GameMidlet.iState == 7 && ScreenStack.getCurrentId() == 0;
			}
		});
		assertTrue("sound is on after yes", GameMidlet.isOptionOn(0));
		// every frame the menus draw has its picture: the image records skipped on the way are skipped whole
		for (int i = 0; i < SpriteStore.frameImages.length; i++)
			if (SpriteStore.getFrameValue(i, 14) >= 1 && SpriteStore.getFrameValue(i, 0) != -1)
				assertTrue("picture of frame " + i, SpriteStore.hasImages(i, SpriteStore.getFrameValue(i, 14)));
		assertEquals(0, ScreenStack.getCurrentId());
	}
}
