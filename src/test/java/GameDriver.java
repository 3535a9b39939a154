import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, in this JVM, and drives it as a person does:
 * keys and taps on the current Canvas, then waits for the program (the loop ticks every 75 ms).
 */
public final class GameDriver
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public interface Condition
	{
		boolean holds();
	}

	/** Starts the MIDlet once per JVM and waits for the main menu (the sound prompt answered with yes). */
	public static void startToMainMenu() throws Exception
	{
		start();
		waitFor("sound prompt", 30000, new Condition() { public boolean holds() { return GameMidlet.iState == 5 && ScreenStack.getCurrentId() == 5; } });
		key(FIRE);
		waitFor("main menu", 30000, new Condition() { public boolean holds() { return GameMidlet.iState == 7 && ScreenStack.getCurrentId() == 0; } });
	}

	public static void start() throws Exception
	{
		if (GameMidlet.midlet != null)
			return;
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--device", "org/microemu/device/large/device.xml",
				"--propertiesjad", "Program.jad", "GameMidlet" });
		waitFor("MIDlet", 10000, new Condition() { public boolean holds() { return GameMidlet.midlet != null && canvas() != null; } });
	}

	public static GameCanvas canvas()
	{
		Object current = Display.getDisplay(GameMidlet.midlet).getCurrent();
		return current instanceof GameCanvas ? (GameCanvas) current : null;
	}

	public static void key(int code) throws InterruptedException
	{
		canvas().keyPressed(code);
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
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (state " + GameMidlet.iState + ")");
			Thread.sleep(50);
		}
	}
}
