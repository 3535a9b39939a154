/**
 * Runs one GameLogic load step on its own thread. The constructor registers the thread as
 * GameLogic.oLoader, resets the shared progress to 0 and starts it; run clears oLoader once the
 * step returns.
 */
public final class ActionThread extends Thread {

    public int stage;
    public static int progress;

    public ActionThread(int stage) {
        this.stage = -1;
        GameLogic.oLoader = this;
        this.stage = stage;
        progress = 0;
        start();
    }

    public final void run() {
        synchronized (this) {
            GameLogic.runLoadStep(stage);
            GameLogic.oLoader = null;
        }
    }

    public static final void setProgress(int percent) {
        progress = percent;
        Thread.yield();
    }
}
