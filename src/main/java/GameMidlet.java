/*
 * Starts the game as a MIDlet. The first start creates the canvas and a thread that handles input,
 * game state, music and repaint at a 75 ms frame pace. All state is static and shared with
 * GameLogic and the other screens. The options keep a live copy for editing and a committed copy
 * that cancel restores and commit writes to record 1. Music and sound effects are short tones
 * played through Manager.playTone.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable
{
	public static GameMidlet midlet = null;

	private static GameCanvas canvas = null;

	private static boolean running = false;

	public static boolean bResumed = false;

	public static int frameCount = 0;

	public static int iState = 0;

	// splash / loader
	public static int iSplashFrame = 0;

	public static int iSplashTimer = 0;

	public static int iLoadAnimBgColor = 0x000000;

	public static Image oLoadAnimImage = null;

	public static long startTime = 0L;

	public static boolean bLoadRequested = false;

	// pause and input wait
	public static boolean paused = false;

	public static int pendingKey = 0;

	public static long pendingTime = 0L;

	// options: 0 = music, 1 = sound effects, 2 = vibration
	private static int[] options = { 1, 1, 1 };

	private static int[] savedOptions = { 1, 1, 1 };

	// campaign
	public static int iStartLevel = 0;

	public static boolean resetPending = false;

	public static boolean campaignFinished = false;

	public static boolean gameRunning = false;

	public static MoreGames oMoreGames = null;

	// music: a looping tone melody per track id
	private static final int[] MELODY = { 0, 4, 7, 12, 7, 4, 2, 5 };

	private static int iMusicTrack = -1;

	private static boolean bMusicOn = false;

	public GameMidlet()
	{
		midlet = this;
	}

	public void startApp()
	{
		// Only the first start builds the canvas and the game thread. A resume just shows the
		// canvas again.
		if (canvas == null)
		{
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			MathUtil.setScreenSize(canvas.getWidth(), canvas.getHeight());
			running = true;
			setState(1);
			new Thread(this).start();
		}
		else
		{
			Display.getDisplay(this).setCurrent(canvas);
		}
		bResumed = true;
	}

	public void pauseApp()
	{
		// Pausing happens only in states 17 to 20, when no screen is busy and the game is not
		// already paused.
		if (paused || iState < 17 || iState > 20 || ScreenStack.isBusy())
			return;
		paused = true;
		stopMusic();
		// the pause screen paints the objectives menu in state 19: build it if it never was
		if (iState == 19 && GameLogic.oMenuRect == null && GameLogic.oLevel != null)
			GameLogic.oLevel.buildMenu();
	}

	public void destroyApp(boolean unconditional)
	{
		stopMusic();
		if (running)
		{
			running = false;
			notifyDestroyed();
		}
	}

	public void run()
	{
		while (running)
		{
			long t0 = System.currentTimeMillis();
			// Exceptions are caught per frame so that one failure does not end the game thread.
			try
			{
				InputController.update();
				GameLogic.updateState();
				frameCount++;
				tickMusic();
				canvas.repaint();
				canvas.serviceRepaints();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// The sleep pads each frame to 75 ms: 30 ms of work sleeps 45 ms. Work of 74 ms or
			// more still sleeps 1 ms.
			long wait = 75 - (System.currentTimeMillis() - t0);
			try
			{
				Thread.sleep(wait < 1 ? 1 : wait);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	public static void paintScreen(Graphics g)
	{
		GameLogic.paint(g);
	}

	public static void setState(int s)
	{
		iState = s;
		GameLogic.setState(s);
	}

	// Each splash resource is one PNG: picture 0 exists, later ones do not.
	public static boolean loadFile(String name)
	{
		oLoadAnimImage = null;
		// Once a picture has loaded, later calls fail, so at most one splash image is loaded.
		if (iSplashFrame != 0)
			return false;
		try
		{
			InputStream in = midlet.getClass().getResourceAsStream(name);
			if (in == null)
				return false;
			oLoadAnimImage = Image.createImage(in);
			in.close();
		}
		catch (Exception e)
		{
			oLoadAnimImage = null;
			return false;
		}
		iLoadAnimBgColor = 0x000000;
		iSplashFrame++;
		return true;
	}

	public static void setup()
	{
		byte[] data = MathUtil.readRecord(1);
		for (int i = 0; i < options.length; i++)
			options[i] = data != null && i < data.length ? data[i] : 1;
		savedOptions = copy(options);
		MathUtil.loadRecord(3);
	}

	public static void togglePause()
	{
		paused = !paused;
		// Unpausing during play in states 17 to 20 sends key 9 to GameLogic.
		if (!paused && iState >= 17 && iState <= 20 && GameLogic.oPlayer != null)
			GameLogic.handleKey(9);
	}

	public static void resetInput()
	{
		ScreenStack.clearBusy();
		InputController.resetKeys();
	}

	public static boolean isOptionOn(int i)
	{
		return options[i] != 0;
	}

	public static void setOptionOn(int i, int v)
	{
		options[i] = v;
	}

	public static void commitOptions()
	{
		savedOptions = copy(options);
		// Each option is stored as one byte in record 1.
		byte[] data = new byte[options.length];
		for (int i = 0; i < options.length; i++)
			data[i] = (byte) options[i];
		MathUtil.writeRecord(1, data);
	}

	public static void cancelOptions()
	{
		// The copy keeps the two arrays separate, so later edits leave the saved values unchanged.
		options = copy(savedOptions);
	}

	private static int[] copy(int[] src)
	{
		int[] dst = new int[src.length];
		System.arraycopy(src, 0, dst, 0, src.length);
		return dst;
	}

	public static boolean hasItem(int id)
	{
		// An empty record also counts as absent, because readRecord returns null for it.
		return MathUtil.readRecord(id) != null;
	}

	private static int musicNote(int track, int k)
	{
		// This is a MIDI note number: track 1 at step 2 gives 57 + 5 + 7 = 69.
		return 57 + (track * 5) % 12 + MELODY[k % MELODY.length];
	}

	public static void playMusic(int id)
	{
		stopMusic();
		loadMusic(id);
		// loadMusic only sets the track, and playback starts only if music option 0 is on.
		bMusicOn = isOptionOn(0);
	}

	public static void loadMusic(int id)
	{
		iMusicTrack = id;
	}

	public static void stopMusic()
	{
		bMusicOn = false;
	}

	// the music is a looping tone melody per track, one note every 4 ticks
	private static void tickMusic()
	{
		// Each 250 ms note starts every fourth 75 ms frame, that is every 300 ms.
		if (bMusicOn && frameCount % 4 == 0)
			tone(musicNote(iMusicTrack, frameCount / 4), 250, 40);
	}

	public static void clearSound(int id)
	{
		if (id == iMusicTrack)
			stopMusic();
	}

	public static void playSound(int id)
	{
		// Effect ids map to notes 60 to 95: id 5 gives 60 + 35 = 95.
		if (isOptionOn(1) && id >= 0)
			tone(60 + (id * 7) % 36, 80, 80);
	}

	private static void tone(int note, int ms, int volume)
	{
		try
		{
			Manager.playTone(note, ms, volume);
		}
		catch (Throwable e)
		{
		}
	}

	public static void vibrate(int ms)
	{
		if (isOptionOn(2))
			Display.getDisplay(midlet).vibrate(ms);
	}
}
