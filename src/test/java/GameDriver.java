/*
 * Boots the MIDlet and lets the tests run it frame by frame. start does this once per JVM and then
 * covers the game's canvas with an empty one, so only the tests call paint, on an off-screen
 * Graphics g the size of the screen. frames paints single frames but waits while a load is
 * running. key and press send a key event followed by one frame, and until and pressUntil repeat
 * frames or presses until a Condition holds. Reflection helpers reach BattleCanvas's private
 * fields and methods, and unit, behindHero and place find and move units on the current battleMap.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet Main in MicroEmulator's headless host, as the emulator does, then takes the
 * screen from it so that each paint (one frame) and key is the test's own; loads still run on
 * the game's thread.
 */
class GameDriver {
    static final int FIRE = Canvas.FIRE, UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT;
    /**
     * Raw key codes for the two soft keys, passed to press directly because Canvas has no game
     * action for them.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static BattleCanvas canvas;
    static Graphics g;
    /**
     * Blank canvas made current by hide; it is created once and reused.
     */
    private static Canvas other;

    static synchronized BattleCanvas start() throws Exception {
        if (canvas == null) {
            // With the system class loader option, the Main and BattleCanvas classes the tests
            // read are the ones the running MIDlet uses, and the static field reads below depend
            // on that.
            Headless.main(new String[] {"--appclassloader", "system", "Main"});
            canvas = Main.instance.canvas;
            g = Image.createImage(BattleCanvas.screenWidth, BattleCanvas.screenHeight).getGraphics();
            // Waits until the MIDlet has made its canvas current before hiding it, so the hide is
            // the last screen change.
            while (Main.display.getCurrent() != canvas) {
                Thread.sleep(10);
            }
            hide();
        }
        return canvas;
    }

    /** Shows another screen, so that the emulator stops painting the game's canvas. */
    static void hide() throws Exception {
        if (other == null) {
            other = new Canvas() {
                protected void paint(Graphics graphics) {
                }
            };
        }
        Main.display.setCurrent(other);
        while (Main.display.getCurrent() != other) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
    }

    static void show() throws Exception {
        Main.display.setCurrent(canvas);
        while (Main.display.getCurrent() != canvas) {
            Thread.sleep(10);
        }
    }

    static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // Polls every 5 ms while state is 1 or loading is set, with no time limit; a load that
            // never finishes blocks here.
            while (BattleCanvas.state == 1 || BattleCanvas.loading) {
                Thread.sleep(5);
            }
            canvas.paint(g);
        }
    }

    /** Paints frames and returns what the game printed to System.err meanwhile. */
    static String errors(int count) throws Exception {
        // System.err is restored in finally, even if a paint throws; the tests compare the result
        // with "" to show that a stretch of frames printed nothing.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out));
        try {
            frames(count);
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    static void key(int gameAction) throws Exception {
        // Converts the game action to this device's key code, the form in which a real key press
        // arrives.
        press(canvas.getKeyCode(gameAction));
    }

    static void keys(int gameAction, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(gameAction);
        }
    }

    static final Condition SCRIPT_RUNNING = new Condition() {
        public boolean holds() {
            return BattleCanvas.scriptRunning;
        }
    };
    static final Condition SCRIPT_DONE = new Condition() {
        public boolean holds() {
            return !BattleCanvas.scriptRunning;
        }
    };

    static void press(int keyCode) throws Exception {
        // Press and release go straight to the canvas on the test thread, then one frame is
        // painted so the game reacts before the next assertion.
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Paints frames until the condition holds, at most the given number. */
    static boolean until(Condition condition, int maxFrames) throws Exception {
        // The condition is checked before each frame, so one that already holds costs no frames;
        // the final check gives the result after maxFrames.
        for (int i = 0; i < maxFrames && !condition.holds(); i++) {
            frames(1);
        }
        return condition.holds();
    }

    /** Presses the key, then paints a few frames, until the condition holds. */
    static boolean pressUntil(int gameAction, Condition condition, int times) throws Exception {
        // Four frames after each press let the key take effect before the condition is checked
        // again.
        for (int i = 0; i < times && !condition.holds(); i++) {
            key(gameAction);
            frames(4);
        }
        return condition.holds();
    }

    private static Field field(String name) throws Exception {
        // Only fields declared by BattleCanvas itself are looked up, whatever target is passed;
        // for static fields the target is ignored.
        Field field = BattleCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(Object target, String name) throws Exception {
        return field(name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(name).set(target, value);
    }

    static Object call(Object target, String name, Object[] args) throws Exception {
        // A Class target means a static call with a null receiver. The first declared method with
        // the matching name and parameter count is used, so overloads with equal counts are not
        // told apart and inherited methods are never found. Exceptions thrown inside arrive
        // wrapped by invoke.
        Class type = target instanceof Class ? (Class) target : target.getClass();
        Method[] methods = type.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                return methods[i].invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Loads a level the way a won battle does (state 6, FIRE) and plays its story script. */
    static void playLevel(int level) throws Exception {
        // levelIndex is set one below the level because FIRE in state 6 advances it, as j18 shows
        // going from 1 to 2. FIRE is then pressed up to 20 times to start the script and up to 400
        // times to finish it.
        canvas.levelIndex = (byte) (level - 1);
        BattleCanvas.state = 6;
        key(FIRE);
        frames(1);
        pressUntil(FIRE, SCRIPT_RUNNING, 20);
        pressUntil(FIRE, SCRIPT_DONE, 400);
    }

    /** Paints until the player commands a unit from its first menu. */
    static boolean playerTurn() throws Exception {
        return until(new Condition() {
            public boolean holds() {
                return BattleCanvas.state == 2 && !BattleCanvas.scriptRunning && BattleCanvas.viewState == 4 && canvas.nextState == 0;
            }
        }, 600);
    }

    static Unit unit(int kind) {
        // Kinds are negative bytes; hero() looks up -2.
        return canvas.battleMap.findActor((byte) kind);
    }

    static Unit hero() {
        return unit(-2);
    }

    /** Puts the unit on the cell next to the hero that the hero faces away from. */
    static void behindHero(Unit enemy) {
        Unit hero = hero();
        // The opposite of the hero's facing gives the cell at its back.
        byte[] cell = canvas.battleMap.boundedStepCell(hero.col, hero.row, TileMap.oppositeDirection(hero.direction));
        place(enemy, cell[0], cell[1]);
    }

    static void place(Unit unit, int col, int row) {
        unit.setTile(unit.savedTile);
        unit.col = col;
        unit.row = row;
        unit.reposition();
    }
}
