import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, in this JVM, and drives it as a person does:
 * keys and taps on the current Canvas, then waits for the program (the loop ticks every 75 ms).
 */
public final class GameDriver
{
	/**
	 * Negative device key codes for the arrows, fire and the soft keys, passed as they are to
	 * keyPressed.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public interface Condition
	{
		boolean holds();
	}

	/** Starts the MIDlet once per JVM and waits for the main menu (the sound prompt answered with yes). */
	public static void startToMainMenu() throws Exception
	{
		start();
		// Allows 30 s for the first load; FIRE then answers yes.
		waitFor("sound prompt", 30000, new Condition() { public boolean holds() { return GameMidlet.iState == 5 && ScreenStack.getCurrentId() == 5; } });
		key(FIRE);
		waitState("main menu", 7, 0);
	}

	/** From the main menu: Play, Campaign, new game, training (yes) or mission 1 (no); waits until the mission is played. */
	public static void newCampaign(boolean training) throws Exception
	{
		key(FIRE);
		// Play, then Campaign; without a save this goes straight to prompt screen 6.
		key(FIRE);
		waitState("new game prompt", 7, 6);
		key(training ? LEFT_SOFT : RIGHT_SOFT);
		// Checks only the state; waitPlay also checks the screen and the mission.
		waitFor("mission play", 90000, new Condition() { public boolean holds() { return GameMidlet.iState == 19; } });
	}

	/** Waits until the program is in state {@code state} with screen {@code screen} on top. */
	public static void waitState(String what, final int state, final int screen) throws InterruptedException
	{
		waitFor(what, 30000, new Condition() { public boolean holds() { return GameMidlet.iState == state && ScreenStack.getCurrentId() == screen; } });
	}

	public static void start() throws Exception
	{
		// There is one MIDlet per JVM; later calls reuse it, so every test in a JVM shares its
		// state.
		if (GameMidlet.midlet != null)
			return;
		// The system class loader lets the tests see the MIDlet's static fields, and the memory
		// record store starts empty in each JVM.
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--device", "org/microemu/device/large/device.xml",
				"--propertiesjad", "Program.jad", "GameMidlet" });
		// canvas() stays null until the game's Canvas is current.
		waitFor("MIDlet", 10000, new Condition() { public boolean holds() { return GameMidlet.midlet != null && canvas() != null; } });
	}

	public static GameCanvas canvas()
	{
		Object current = Display.getDisplay(GameMidlet.midlet).getCurrent();
		// Returns null while any other Displayable is current.
		return current instanceof GameCanvas ? (GameCanvas) current : null;
	}

	public static void key(int code) throws InterruptedException
	{
		canvas().keyPressed(code);
		// Holding 160 ms spans two 75 ms ticks so the press is seen; 240 ms after the release lets
		// its result land.
		Thread.sleep(160);
		canvas().keyReleased(code);
		Thread.sleep(240);
	}

	public static void tap(int x, int y) throws InterruptedException
	{
		canvas().pointerPressed(x, y);
		Thread.sleep(160);
		canvas().pointerReleased(x, y);
		Thread.sleep(240);
	}

	public static void waitFor(String what, long ms, Condition c) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		while (!c.holds())
		{
			// An AssertionError makes JUnit report a failure that carries the state.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (state " + GameMidlet.iState + ")");
			Thread.sleep(50);
		}
	}
}
