import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet Main in MicroEmulator's headless host, as the emulator does. The game's own
 * thread drives the frames; keys go through the display's event thread like a user's.
 */
final class GameDriver {
    static final int FIRE = Canvas.FIRE, UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static BattleCanvas canvas;

    interface Condition {
        boolean holds();
    }

    static synchronized BattleCanvas start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] {"--appclassloader", "system", "Main"});
            canvas = Main.instance.canvas;
        }
        return canvas;
    }

    static void key(int gameAction) throws Exception {
        press(canvas.getKeyCode(gameAction));
    }

    static void press(final int keyCode) throws Exception {
        Main.display.callSerially(new Runnable() {
            public void run() {
                canvas.keyPressed(keyCode);
                canvas.keyReleased(keyCode);
            }
        });
        Thread.sleep(120);
    }

    /** Waits up to the given seconds for the condition; false if it never held. */
    static boolean waitFor(Condition condition, int seconds) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end;) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.holds();
    }

    /** Presses the key until the condition holds, at most the given number of times. */
    static boolean pressUntil(int gameAction, Condition condition, int times) throws Exception {
        for (int i = 0; i < times && !condition.holds(); i++) {
            if (BattleCanvas.state != 1) {
                key(gameAction);
            } else {
                Thread.sleep(100);
            }
        }
        return condition.holds();
    }
}
