/*
 * Builds the MIDlet's display and battle canvas, starts the canvas as a Runnable on its own
 * thread, shows it in startApp, and drops the three sound players before notifying destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public static Display display;
    BattleCanvas canvas;
    public static Main instance;
    public Main() {
        display = Display.getDisplay(this);
        instance = this;
        canvas = new BattleCanvas();
        // The canvas loop starts at construction, before startApp makes the canvas current.
        Thread renderThread = new Thread(canvas);
        renderThread.start();
    }

    public final void destroyApp(boolean unconditional) {
        try {
            canvas.mainSound = null;
            canvas.effectSound = null;
            canvas.fightSound = null;
            notifyDestroyed();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected final void pauseApp() {
    }

    protected final void startApp() {
        display.setCurrent(canvas);
    }
}
