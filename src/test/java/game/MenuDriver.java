package game;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;

import app.core.ui.GameCanvas;
import engine.core.sms.SmsHandler;
import harness.MicroEmu;

/**
 * Test helpers: starts STA, reaches pages, drives keys and waits on game state with timeouts. A test class
 * extending it boots MicroEmulator once and ends each test with the MIDlet destroyed and the records cleared.
 */
public abstract class MenuDriver {
    static STA midlet;
    static GameScreen gs;

    @BeforeClass
    public static void boot() {
        MicroEmu.boot();
    }

    @After
    public void tearDown() throws Exception {
        MicroEmu.destroy();
        MicroEmu.clearRecordStores();
    }

    static Object get(Object o, String name) {
        try {
            Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o instanceof Class ? null : o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(o instanceof Class ? null : o, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object o, String name) {
        return ((Number) get(o, name)).intValue();
    }

    /**
     * Starts STA and waits for the title page. The tests restart MIDlets in one JVM, where a phone
     * (or MicroEmulator's own class loader) would start with fresh statics: the statics a started
     * game relies on are set back to their first values here.
     */
    static GameScreen start() throws Exception {
        GameCanvas.volume = 50;
        GameCanvas.setPopupActive(false);
        GameCanvas.setInputEnabled(true);
        GameScreen.volumeStep = 0;
        GameScreen.continueFlag = false;
        GameScreen.savedSlot = GameScreen.savedStage = GameScreen.highScore = GameScreen.savedVolumeStep = 0;
        GameScreen.unlockAllFlag = false;
        java.util.Arrays.fill(GameScreen.levelCleared, false);
        set(GameScreen.class, "oneImages", null);
        SmsHandler.paid = false;
        midlet = MicroEmu.start(STA.class);
        GameCanvas canvas = (GameCanvas) get(midlet, "canvas");
        waitUntil("screen attached", () -> get(canvas, "screen") != null, 5000);
        gs = (GameScreen) get(canvas, "screen");
        waitUntil("title page", () -> GameScreen.currentPage == 0, 15000);
        return gs;
    }

    static void waitUntil(String what, BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static void waitPage(int page) throws InterruptedException {
        waitUntil("page " + page, () -> GameScreen.currentPage == page, 8000);
        MicroEmu.waitForFrames(2, 3000);
    }

    /** A started game at the main menu, rows accepting keys (the title animation is skipped). */
    static GameScreen toMenu() throws Exception {
        start();
        gs.requestPage(2);
        waitPage(2);
        waitUntil("menu rows in place", () -> getInt(gs, "slideOffset") == 0, 5000);
        MicroEmu.waitForFrames(2, 3000);
        return gs;
    }

    /** Presses and releases a key, then lets the game read it. */
    static void key(int code) throws InterruptedException {
        MicroEmu.keyPress(code);
        long target = MicroEmu.screenRepaints() + 3;
        waitUntil("3 frames", () -> MicroEmu.screenRepaints() >= target || MicroEmu.exited(), 3000);
    }

    /** Holds a key for some frames (what pages reading the held key need). */
    static void hold(int code, int frames) throws InterruptedException {
        MicroEmu.keyDown(code);
        MicroEmu.waitForFrames(frames, 5000);
        MicroEmu.keyUp(code);
        MicroEmu.waitForFrames(2, 3000);
    }

    /** Moves the cursor named field with up/down until it is at row, then presses fire. */
    static void choose(String cursor, int row) throws InterruptedException {
        for (int i = 0; i < 10 && getInt(gs, cursor) != row; ++i) {
            waitUntil("cursor idle", () -> getInt(gs, "animTick") == 0, 3000);
            key(getInt(gs, cursor) < row ? MicroEmu.KEY_DOWN : MicroEmu.KEY_UP);
            waitUntil("cursor moved", () -> getInt(gs, "animTick") == 0, 3000);
        }
        if (getInt(gs, cursor) != row) {
            throw new AssertionError(cursor + " did not reach " + row);
        }
        key(MicroEmu.KEY_FIRE);
    }

    /** New game from the main menu, story skipped, until the battle runs (state 2). */
    static BattleField toBattle() throws Exception {
        toMenu();
        return battleFromMenu();
    }

    static BattleField battleFromMenu() throws Exception {
        choose("cursorIndex", 0);
        waitPage(7);
        MicroEmu.waitForFrames(6, 3000);
        choose("startCursor", 0);
        waitPage(6);
        waitUntil("story", () -> gs.battleField.state == 4, 5000);
        key(MicroEmu.KEY_SOFT_RIGHT);
        waitUntil("battle", () -> gs.battleField.state == 2, 15000);
        MicroEmu.waitForFrames(3, 3000);
        return gs.battleField;
    }

    static RecommendScreen prompt() {
        return (RecommendScreen) get(gs, "menu");
    }

    static int promptState() {
        return getInt(RecommendScreen.class, "state");
    }

    static boolean popupActive() {
        return (Boolean) get(GameCanvas.class, "popupActive");
    }
}
