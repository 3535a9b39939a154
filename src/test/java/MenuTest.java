/*
 * Drives the menus of one emulated MIDlet by keys, taps and drags, and checks them by reading the
 * program's private fields through reflection. top takes the last screen in ScreenStack's stack as
 * the current Menu. row and rowTop find one of its widgets and where it is painted after
 * scrolling. tapRow taps that spot, so taps follow the list's current scroll. Each test begins at
 * the main menu (state 7, screen 0) and ends back on it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/** The menus: moving and tapping through them, options, help, about, records and More Games, each from the main menu back to it, in one MIDlet. */
public class MenuTest
{
	@Test
	public void menusByKeysTapsScrollSoftKeysAndBack() throws Exception
	{
		home();
		int s = top().selected;
		GameDriver.key(GameDriver.DOWN);
		// Main-menu rows run from 1 to 7, so Down goes from row s to s % 7 + 1: from 3 to 4, and
		// from 7 to 1.
		assertEquals(s % 7 + 1, top().selected);
		while (top().selected != 1)
			GameDriver.key(GameDriver.UP);
		// Up from row 1 wraps to row 7.
		GameDriver.key(GameDriver.UP);
		assertEquals("the selection wraps", 7, top().selected);
		tapRow(5);
		GameDriver.waitState("help by tap", 7, 18);
		// Help opens with row 2, the first topic, selected, as the wrap below shows; nine Downs
		// reach row 11, the last one.
		for (int i = 0; i < 9; i++)
			GameDriver.key(GameDriver.DOWN);
		assertEquals(11, top().selected);
		// The list must scroll until row 11's painted bottom, rowTop plus height, lies within the
		// menu bounds' top plus height.
		GameDriver.waitFor("last topic scrolled into view", 3000, new GameDriver.Condition() { public boolean holds() { return rowTop(11) + row(11).innerBounds.height <= top().bounds[1] + top().bounds[3]; } });
		GameDriver.key(GameDriver.DOWN);
		// Down from the last topic wraps to row 2 and sets scrollDisplay back to 0.
		GameDriver.waitFor("wrapped to the first topic, scrolled back", 3000, new GameDriver.Condition() { public boolean holds() { return top().selected == 2 && top().scrollDisplay == 0; } });
		// Dragging up 200 pixels scrolls row 2 above the menu's top edge.
		drag(120, 250, 120, 50);
		GameDriver.waitFor("a drag scrolls the list", 3000, new GameDriver.Condition() { public boolean holds() { return rowTop(2) + row(2).innerBounds.height < top().bounds[1]; } });
		tapRow(2);
		// Row 2's painted spot is now under the title, so tapping it must leave help, screen 18,
		// on top.
		assertEquals("a row scrolled under the title takes no tap", 18, ScreenStack.getCurrentId());
		tapRow(11);
		GameDriver.waitState("last topic by tap", 7, 28);
		// A tap in the bottom-right corner acts as the right soft key and goes back to help.
		GameDriver.tap(SpriteStore.screenWidth - 5, SpriteStore.screenHeight - 3);
		GameDriver.waitState("back by the right soft key area", 7, 18);
		GameDriver.key(GameDriver.RIGHT_SOFT);
		GameDriver.waitState("back by the right soft key", 7, 0);
		GameDriver.key(GameDriver.RIGHT_SOFT);
		// With nothing under the main menu, the right soft key leaves screen 0 on top.
		assertEquals("no history: the right soft key does nothing", 0, ScreenStack.getCurrentId());
		tapRow(4);
		GameDriver.waitState("options by tap", 7, 2);
		// A tap in the bottom-left corner acts as the left soft key, which is OK on options.
		GameDriver.tap(5, SpriteStore.screenHeight - 3);
		GameDriver.waitState("left soft key area runs OK", 7, 0);
	}

	@Test
	public void optionsToggleOkSavesCancelReverts() throws Exception
	{
		home();
		openRow(4, 2);
		// The three options are saved here so the flips can be checked.
		boolean music = GameMidlet.isOptionOn(0), sound = GameMidlet.isOptionOn(1), vibration = GameMidlet.isOptionOn(2);
		// Fire toggles the first option, Down and Fire the second, and a tap on row 4 the third,
		// so all three flip.
		GameDriver.key(GameDriver.FIRE);
		GameDriver.key(GameDriver.DOWN);
		GameDriver.key(GameDriver.FIRE);
		tapRow(4);
		assertEquals(!music, GameMidlet.isOptionOn(0));
		assertEquals(!sound, GameMidlet.isOptionOn(1));
		assertEquals(!vibration, GameMidlet.isOptionOn(2));
		GameDriver.key(GameDriver.LEFT_SOFT);
		GameDriver.waitState("OK", 7, 0);
		// OK writes record 1 with one byte per option, 1 for on; the expected bytes hold the
		// flipped states.
		assertArrayEquals(new byte[] { (byte) (music ? 0 : 1), (byte) (sound ? 0 : 1), (byte) (vibration ? 0 : 1) }, MathUtil.readRecord(1));
		// setOptionOn changes only memory; setup reloads record 1 and brings back the saved
		// !music.
		GameMidlet.setOptionOn(0, music ? 1 : 0);
		GameMidlet.setup();
		assertEquals("setup reads the saved options", !music, GameMidlet.isOptionOn(0));
		openRow(4, 2);
		// Fire flips option 0 back in memory only, and Cancel must discard that.
		GameDriver.key(GameDriver.FIRE);
		assertEquals(music, GameMidlet.isOptionOn(0));
		GameDriver.key(GameDriver.RIGHT_SOFT);
		GameDriver.waitState("Cancel", 7, 0);
		assertEquals("Cancel reverts", !music, GameMidlet.isOptionOn(0));
		assertEquals(!music ? 1 : 0, MathUtil.readRecord(1)[0]);
	}

	@Test
	public void helpTopicsAboutAndRecords() throws Exception
	{
		home();
		openRow(5, 18);
		// Ten help topics open as screens 19 to 28; from the second topic on, Down moves to the
		// next one first.
		for (int i = 0; i < 10; i++)
		{
			if (i > 0)
				GameDriver.key(GameDriver.DOWN);
			GameDriver.key(GameDriver.FIRE);
			GameDriver.waitState("help topic", 7, 19 + i);
			assertTrue(top().textPanel.getVisibleHeight() > 0);
			// The second topic's text is taller than its panel, so holding Down for a second must
			// scroll it.
			if (i == 1)
			{
				assertTrue("the controls text is longer than the screen", top().textPanel.getHiddenHeight() > 0);
				hold(GameDriver.DOWN, 1000);
				assertTrue("down scrolls the text", top().textScroll > 0);
			}
			GameDriver.key(GameDriver.RIGHT_SOFT);
			GameDriver.waitState("help", 7, 18);
		}
		GameDriver.key(GameDriver.RIGHT_SOFT);
		openRow(6, 3);
		String about = ScreenStack.getDialogText(1);
		// The about text must hold localized strings 25 and 29 and a version line.
		assertTrue(about, about.contains(LocalizedText.getString(25)) && about.contains("\n1.0.0\n") && about.contains("\u00a9 " + LocalizedText.getString(29)));
		GameDriver.key(GameDriver.RIGHT_SOFT);
		GameDriver.waitState("main menu", 7, 0);
		// The stage and best score are set directly so the records dialog has known values to
		// show.
		MathUtil.stageNumber = 7;
		MathUtil.bestScore = 4321;
		openRow(3, 8);
		String records = ScreenStack.getDialogText(6);
		assertTrue(records, records.contains(" 7\n") && records.endsWith(" 4321"));
		GameDriver.key(GameDriver.LEFT_SOFT);
		// The left soft key on records asks to reset (screen 10); the right soft key declines and
		// keeps the values, the left confirms.
		GameDriver.waitState("reset prompt", 7, 10);
		GameDriver.key(GameDriver.RIGHT_SOFT);
		GameDriver.waitState("not reset", 7, 8);
		assertEquals(7, MathUtil.stageNumber);
		GameDriver.key(GameDriver.LEFT_SOFT);
		GameDriver.waitState("reset prompt", 7, 10);
		GameDriver.key(GameDriver.LEFT_SOFT);
		GameDriver.waitState("records after the reset", 7, 8);
		assertEquals(0, MathUtil.stageNumber + MathUtil.bestScore);
		// A reset leaves both values at 0 and record 3 as nine zero bytes.
		assertArrayEquals(new byte[9], MathUtil.readRecord(3));
		GameDriver.key(GameDriver.RIGHT_SOFT);
		GameDriver.waitState("main menu", 7, 0);
	}

	@Test
	public void moreGamesBrowseVisitAndBack() throws Exception
	{
		home();
		// Row 2 opens More Games, a program state (11) rather than a menu screen.
		tapRow(2);
		GameDriver.waitFor("more games", 3000, new GameDriver.Condition() { public boolean holds() { return GameMidlet.iState == 11; } });
		assertEquals(0, field(GameMidlet.oMoreGames, "selectedIndex"));
		assertEquals("http://example.com/games/deep-patrol-2", field(GameMidlet.oMoreGames, "link"));
		GameDriver.key(GameDriver.RIGHT);
		assertEquals(1, field(GameMidlet.oMoreGames, "selectedIndex"));
		assertEquals("http://example.com/games/harbour-defender", field(GameMidlet.oMoreGames, "link"));
		// A tap at the left edge, halfway down, acts as the left arrow.
		GameDriver.tap(3, SpriteStore.screenHeight / 2);
		assertEquals("left arrow tap", 0, field(GameMidlet.oMoreGames, "selectedIndex"));
		GameDriver.key(GameDriver.LEFT);
		// Left from index 0 wraps to index 1, the last game.
		assertEquals("wraps to the last game", 1, field(GameMidlet.oMoreGames, "selectedIndex"));
		GameDriver.key(GameDriver.LEFT_SOFT);
		GameDriver.key(GameDriver.FIRE);
		// Visiting keeps state 11, and frameCount must keep rising to show the loop still runs.
		assertEquals("visit leaves the game running", 11, GameMidlet.iState);
		final int frame = GameMidlet.frameCount;
		GameDriver.waitFor("game loop", 2000, new GameDriver.Condition() { public boolean holds() { return GameMidlet.frameCount > frame; } });
		GameDriver.key(GameDriver.RIGHT_SOFT);
		GameDriver.waitState("main menu", 7, 0);
	}

	private static void home() throws Exception
	{
		if (GameMidlet.midlet == null)
			GameDriver.startToMainMenu();
		GameDriver.waitState("main menu", 7, 0);
	}

	private static void openRow(int row, int screen) throws Exception
	{
		tapRow(row);
		GameDriver.waitState("screen " + screen, 7, screen);
	}

	static Menu top()
	{
		// ScreenStack's private stack is a Vector whose last element is the screen on top; the
		// cast needs that screen to be a Menu.
		return (Menu) ((Vector) field(ScreenStack.class, "stack")).lastElement();
	}

	static Widget row(int i)
	{
		return (Widget) ((Vector) field(top(), "items")).elementAt(i);
	}

	static int rowTop(int i)
	{
		// Adding the menu's scrollDisplay to the row's own y gives where the row is painted; a
		// drag upward lowers it below the menu top.
		return row(i).innerBounds.y + top().scrollDisplay;
	}

	/** Taps the middle of row {@code i} of the top menu where it is painted. */
	static void tapRow(int i) throws Exception
	{
		Rect r = row(i).innerBounds;
		GameDriver.tap(r.x + r.width / 2, rowTop(i) + r.height / 2);
	}

	private static void drag(int x0, int y0, int x1, int y1) throws Exception
	{
		GameDriver.canvas().pointerPressed(x0, y0);
		Thread.sleep(160);
		// Four evenly spaced drag events, e.g. from y 250 to 50: 200, 150, 100, 50.
		for (int k = 1; k <= 4; k++)
		{
			GameDriver.canvas().pointerDragged(x0 + (x1 - x0) * k / 4, y0 + (y1 - y0) * k / 4);
			Thread.sleep(100);
		}
		GameDriver.canvas().pointerReleased(x1, y1);
		Thread.sleep(240);
	}

	private static void hold(int code, int ms) throws Exception
	{
		GameDriver.canvas().keyPressed(code);
		// The key stays down for the whole time, so held-key handling such as text scrolling runs.
		Thread.sleep(ms);
		GameDriver.canvas().keyReleased(code);
		Thread.sleep(160);
	}

	/** A field the program keeps private (Class for a static one). */
	static Object field(Object o, String name)
	{
		try
		{
			// A Class argument means a static field, read with a null target.
			Class c = o instanceof Class ? (Class) o : o.getClass();
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o instanceof Class ? null : o);
		}
		catch (Exception e)
		{
			// Reflection errors become AssertionError so the calling test fails.
			throw new AssertionError(e);
		}
	}
}
