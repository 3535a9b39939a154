public final class ActionThread extends Thread {

    public int stage;
    public static int delayMs;

    public ActionThread(int stage) {
        this.stage = -1;
        GameLogic.oInstance = this;
        this.stage = stage;
        delayMs = 0;
        start();
    }

    public final void run() {
        synchronized (this) {
            GameLogic.runLoadStep(stage);
            GameLogic.oInstance = null;
        }
    }

    public static final void setDelay(int percent) {
        delayMs = percent;
        Thread.yield();
    }
}
