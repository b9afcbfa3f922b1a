package game;

import static game.MenuDriver.get;
import static game.MenuDriver.getInt;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import app.core.ui.GameCanvas;
import app.map.layer.LevelRenderer;
import game.actor.Actor;
import harness.MicroEmu;

/**
 * Drives the running game. Frames are stepped on the test thread under the canvas's own lock (the
 * loop thread keeps running in real time too), so waits are counted in frames. A test class extending it
 * plays on one game, launched before its first test and destroyed after its last.
 */
public abstract class BattleDriver {
    static GameCanvas canvas;
    static GameScreen gs;
    static Object lock;
    static Method frame;
    static final StringBuffer errors = new StringBuffer();
    static boolean errWrapped;

    static BattleField bf() {
        return gs.battleField;
    }

    static Actor player() {
        return BattleField.player;
    }

    /** Boots MicroEmulator, starts STA, records stack traces the game prints, and goes to the main menu. */
    @BeforeClass
    public static void launch() throws Exception {
        final PrintStream err = System.err;
        if (!errWrapped) {
            errWrapped = true;
            // Wrapped only once per JVM, because each test class launches again. Every byte is
            // still passed on to the real stderr.
            System.setErr(new PrintStream(new OutputStream() {
                public void write(int b) {
                    err.write(b);
                    // Each byte is stored as one char. That keeps ASCII words such as Exception
                    // and Error readable.
                    errors.append((char) b);
                }
            }, true));
        }
        MicroEmu.boot();
        STA midlet = MicroEmu.start(STA.class);
        // The fields are found by name, so renaming canvas, screen or lock in the game breaks the
        // driver.
        canvas = (GameCanvas) get(midlet, "canvas");
        gs = (GameScreen) get(canvas, "screen");
        lock = get(GameCanvas.class, "lock");
        // frame is private. Making it accessible lets step run single loop iterations directly.
        frame = GameCanvas.class.getDeclaredMethod("frame");
        frame.setAccessible(true);
        // Fire is pressed only after introState reaches 3 on page 0, so the press is not lost
        // during the intro.
        until("title prompt", 400, () -> GameScreen.currentPage == 0 && getInt(gs, "introState") == 3);
        press(MicroEmu.KEY_FIRE);
        until("main menu", 100, () -> GameScreen.currentPage == 2);
    }

    static void checkNoErrors() {
        String e = errors.toString();
        errors.setLength(0);
        // Clears the log before asserting, so each check sees only what was printed since the
        // previous one.
        assertFalse("the game printed: " + e, e.contains("Exception") || e.contains("Error"));
    }

    /** Runs n frames of the game loop now. */
    static void step(int n) throws Exception {
        // Lets pending emulator key events arrive first, so the next frame sees them.
        MicroEmu.waitForIdle();
        for (int k = 0; k < n; k++) {
            // Takes the lock per frame, not around the loop, so the loop thread can run between
            // test frames.
            synchronized (lock) {
                frame.invoke(canvas);
            }
        }
    }

    static void run(Runnable r) {
        synchronized (lock) {
            r.run();
        }
    }

    /** Steps frames until cond holds; fails after maxFrames. */
    static void until(String what, int maxFrames, Callable<Boolean> cond) throws Exception {
        for (int k = 0; k < maxFrames; k++) {
            // The condition is read under the lock, so it never sees a half-finished frame.
            synchronized (lock) {
                if (cond.call()) {
                    return;
                }
            }
            step(1);
        }
        fail("no " + what + " after " + maxFrames + " frames (page " + GameScreen.currentPage + ", battle state "
                + bf().state + (player() == null ? "" : ", player " + player().posX + "," + player().posY
                + " state " + player().getState()) + ")");
    }

    /** A key pressed and released before the next frame. */
    static void press(int key) throws Exception {
        MicroEmu.keyPress(key);
        step(1);
    }

    /** A key held down for n frames. */
    static void hold(int key, int frames) throws Exception {
        MicroEmu.keyDown(key);
        step(frames);
        MicroEmu.keyUp(key);
        // One more frame so the game handles the release before the caller goes on.
        step(1);
    }

    static void tap(int x, int y) throws Exception {
        MicroEmu.tap(x, y);
        step(1);
    }

    /**
     * Pause, then the pause menu's "return to main menu" (GameScreen: battleField.reset();
     * requestPage(2)); purchases undone.
     */
    static void backToMenu() throws Exception {
        run(() -> {
            if (gs.dialogOpen) {
                gs.closeDialog();
            }
            GameCanvas.setPopupActive(false);
            GameCanvas.setInputEnabled(true);
            GameCanvas.clearKeys();
        });
        // Pauses first only while a battle is running (page 6, state 2), as the pause menu's
        // return requires.
        if (GameScreen.currentPage == 6 && bf().state == 2) {
            run(() -> bf().setState(3));
            until("pause", 5, () -> bf().state == 3);
        }
        run(() -> {
            // Undoes purchased skills and continue, so no test inherits them from an earlier one.
            gs.skillUnlockedA = gs.skillUnlockedE = gs.skillUnlockedF = gs.skillUnlockedG = false;
            gs.skillUnlockedK = gs.skillUnlockedL = gs.skillUnlockedM = false;
            GameScreen.continueFlag = false;
            bf().reset();
            gs.requestPage(2);
        });
        // Also waits for the menu slide to finish, so later taps and keys hit settled items.
        until("main menu", 60, () -> GameScreen.currentPage == 2 && getInt(gs, "slideOffset") == 0);
    }

    /** Starts level/stage as the menu's continue and level select do (no tutorial). */
    static void battle(int level, int stage) throws Exception {
        run(() -> {
            bf().setSelection(level, stage);
            bf().resetMode(0);
            bf().startLevel(1);
            gs.requestPage(6);
            // Set after startLevel, so the tutorial does not start.
            bf().tutorialStep = 11;
        });
        until("level intro", 20, () -> bf().state == 1);
        until("battle", 200, () -> bf().state == 2);
    }

    static LevelRenderer map() {
        return bf().view.mapView;
    }

    /** The feet y on the first ground cell (value 0) at or below y in the column of x. */
    static int groundY(int x, int y) {
        LevelRenderer m = map();
        // Cells are 24 pixels and the feet stand 20 pixels into the ground cell. E.g. ground found
        // at row 6 gives y 164.
        int row = y / 24;
        while (m.objectLayer.cellValues[row * m.mapCols + x / 24] != 0) {
            row++;
        }
        return row * 24 + 20;
    }

    /** Puts the player standing at x on the ground (the tests' jump to a spot), and lets the camera catch up. */
    static void standAt(int x, int dir) throws Exception {
        run(() -> {
            player().posX = x;
            // In state 12 the search starts at the top of the column. Otherwise it starts 30
            // pixels above the feet, so the ground under a standing player is found.
            player().posY = groundY(x, player().getState() == 12 ? 0 : player().posY - 30);
            player().setState(2, dir);
        });
        int cam;
        // Steps until cameraX stops changing between two frames, meaning the camera has caught up.
        do {
            cam = MapController.cameraX;
            step(1);
        } while (cam != MapController.cameraX);
    }

    static Actor enemy(int i) {
        return bf().enemies == null ? null : bf().enemies[i];
    }

    /** Index of the first live enemy, -1 if none. */
    static int liveEnemy() {
        Actor[] e = bf().enemies;
        for (int i = 0; e != null && i < e.length; i++) {
            // States 5 and 6 are dying and removed, so they do not count as live.
            if (e[i] != null && e[i].getState() != 5 && e[i].getState() != 6) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fights as a player would: walks toward the nearest live enemy on the player's level and strikes
     * when it is in reach, until done holds.
     */
    static void fight(String what, int maxFrames, Callable<Boolean> done) throws Exception {
        for (int k = 0; k < maxFrames; k++) {
            if (locked(done)) {
                return;
            }
            Actor p = player();
            Actor target = null;
            Actor[] e = bf().enemies;
            for (int i = 0; e != null && i < e.length; i++) {
                // Only enemies within 60 pixels vertically count as on the player's level. Among
                // those, the one nearest in x is picked.
                if (e[i] != null && e[i].getState() != 5 && e[i].getState() != 6
                        && Math.abs(e[i].posY - p.posY) < 60
                        && (target == null || Math.abs(e[i].posX - p.posX) < Math.abs(target.posX - p.posX))) {
                    target = e[i];
                }
            }
            int dir = target == null ? -1 : target.posX > p.posX ? 0 : 1;
            // Acts only while the player stands (state 2), so strikes and other actions finish
            // before the next input.
            if (target == null || p.getState() != 2) {
                step(1);
            } else if (p.getDirection() != dir || Math.abs(target.posX - p.posX) > 75) {
                hold(dir == 0 ? MicroEmu.KEY_RIGHT : MicroEmu.KEY_LEFT, 1);
            } else {
                press(MicroEmu.KEY_FIRE);
            }
        }
        StringBuilder live = new StringBuilder();
        Actor[] e = bf().enemies;
        for (int i = 0; e != null && i < e.length; i++) {
            if (e[i] != null) {
                live.append(" kind " + e[i].unitKind + " at " + e[i].posX + "," + e[i].posY + " state " + e[i].getState());
            }
        }
        fail("no " + what + " after " + maxFrames + " frames of fighting (battle state " + bf().state + ", player "
                + player().posX + "," + player().posY + " state " + player().getState() + ", energy "
                + getInt(bf(), "energy") + ", kills " + getInt(bf(), "killCount") + ", enemies" + live + ")");
    }

    static <T> T locked(Callable<T> c) throws Exception {
        synchronized (lock) {
            return c.call();
        }
    }

    static Object menu() {
        return get(gs, "menu");
    }

    @AfterClass
    public static void stop() throws Exception {
        MicroEmu.destroy();
    }

    /** For test classes whose every test starts at the main menu and leaves no stack trace printed. */
    public abstract static class FromMenu extends BattleDriver {
        @Before
        public void toMenu() throws Exception {
            backToMenu();
        }

        @After
        public void noErrors() {
            checkNoErrors();
        }
    }
}
