/*
 * Runs the main menu and its start page through the emulator. The tests cover cursor movement and
 * wrapping, a refused locked row, the platform request and exit rows, and new game and continue.
 * Each test begins at a fresh menu from MenuDriver.toMenu(). Save state is faked by writing
 * GameScreen statics such as savedSlot before the row is chosen.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.MicroEmu;

/** The main menu (page 2) and its new game / continue page (page 7). */
public class MenuTest extends MenuDriver {
    /**
     * Down then up twice goes 0 → 1 → 0 → 7, so the cursor wraps from the first row to the last,
     * row 7. Each wait for animTick 0 lets the cursor animation end before the next key is read.
     */
    @Test
    public void cursorMovesAndWraps() throws Exception {
        GameScreen gs = MenuDriver.toMenu();
        MenuDriver.key(MicroEmu.KEY_DOWN);
        MenuDriver.waitUntil("cursor on row 1", () -> MenuDriver.getInt(gs, "cursorIndex") == 1, 3000);
        MenuDriver.waitUntil("cursor idle", () -> MenuDriver.getInt(gs, "animTick") == 0, 3000);
        MenuDriver.key(MicroEmu.KEY_UP);
        MenuDriver.waitUntil("cursor idle", () -> MenuDriver.getInt(gs, "animTick") == 0, 3000);
        MenuDriver.key(MicroEmu.KEY_UP);
        MenuDriver.waitUntil("cursor wrapped to the last row", () -> MenuDriver.getInt(gs, "cursorIndex") == 7, 3000);
        // After wrapping, the first visible row is 1, so the eight rows do not all fit in view at
        // once.
        assertEquals("the list scrolls to show the last row", 1, MenuDriver.getInt(gs, "firstVisibleRow"));
    }

    /**
     * start() clears every levelCleared flag, so the extra-mode row is refused and the page stays
     * at 2.
     */
    @Test
    public void extraModeRefusedUntilSixLevelsCleared() throws Exception {
        GameScreen gs = MenuDriver.toMenu();
        MenuDriver.choose("cursorIndex", 1);
        assertEquals("通关后方可解锁！", MenuDriver.get(gs, "bubbleText"));
        assertEquals(2, GameScreen.currentPage);
    }

    @Test
    public void moreGamesRequestsThePlatformAndEnds() throws Exception {
        MenuDriver.toMenu();
        // The list is shared across tests in the JVM, so it is cleared first to count only this
        // test's request.
        MicroEmu.platformRequests.clear();
        MenuDriver.choose("cursorIndex", 4);
        // The emulator's platformRequest returns false, yet the MIDlet still ends.
        MenuDriver.waitUntil("MIDlet ended", MicroEmu::exited, 3000);
        assertEquals(1, MicroEmu.platformRequests.size());
        assertTrue(MicroEmu.platformRequests.get(0).startsWith("http://"));
    }

    @Test
    public void exitAsksThenEnds() throws Exception {
        GameScreen gs = MenuDriver.toMenu();
        // Row 7 is the exit row, the last one.
        MenuDriver.choose("cursorIndex", 7);
        MicroEmu.waitForFrames(2, 3000);
        assertTrue(gs.dialogOpen);
        MenuDriver.key(MicroEmu.KEY_SOFT_RIGHT);          // 否
        assertFalse(gs.dialogOpen);
        assertFalse(MicroEmu.exited());
        // The cursor stays on row 7 after refusing, so fire opens the same dialog again.
        MenuDriver.key(MicroEmu.KEY_FIRE);
        assertTrue(gs.dialogOpen);
        MicroEmu.tap(5, 340);                              // 是, the dialog's own touch area
        MenuDriver.waitUntil("MIDlet ended", MicroEmu::exited, 3000);
    }

    @Test
    public void newGameAsksBeforeOverwritingASave() throws Exception {
        GameScreen gs = MenuDriver.toMenu();
        // A savedSlot other than 0 makes new game ask before overwriting.
        GameScreen.savedSlot = 3;
        MenuDriver.choose("cursorIndex", 0);
        MenuDriver.waitPage(7);
        // As in battleFromMenu, a few frames pass after page 7 appears before its cursor takes
        // keys.
        MicroEmu.waitForFrames(6, 3000);
        MenuDriver.choose("startCursor", 0);
        assertTrue(gs.dialogOpen);
        assertEquals("存档将被覆盖", MenuDriver.get(gs, "dialogTitle"));
        MenuDriver.key(MicroEmu.KEY_SOFT_RIGHT);          // 否: the save stays
        assertFalse(gs.dialogOpen);
        assertEquals(7, GameScreen.currentPage);
        assertEquals(3, GameScreen.savedSlot);
        // Fire reopens the dialog, because startCursor is still on new game.
        MenuDriver.key(MicroEmu.KEY_FIRE);
        MenuDriver.key(MicroEmu.KEY_SOFT_LEFT);           // 是
        MenuDriver.waitPage(6);
        // Confirming resets the save to slot 1 and starts at cameraX 0.
        assertEquals(1, GameScreen.savedSlot);
        assertEquals(0, BattleField.cameraX);
    }

    @Test
    public void continueRefusedWithoutSaveAndLoadsTheSavedLevel() throws Exception {
        GameScreen gs = MenuDriver.toMenu();
        MenuDriver.choose("cursorIndex", 0);
        MenuDriver.waitPage(7);
        MicroEmu.waitForFrames(6, 3000);
        MenuDriver.choose("startCursor", 1);
        assertEquals("目前不能继续游戏！", MenuDriver.get(gs, "bubbleText"));
        assertEquals(7, GameScreen.currentPage);
        // The next fire is sent only after the tip bubble closes.
        MenuDriver.waitUntil("tip gone", () -> MenuDriver.getInt(gs, "bubbleState") == 0, 3000);

        GameScreen.savedSlot = 3;
        // startCursor is still on continue, and the save is now set.
        MenuDriver.key(MicroEmu.KEY_FIRE);
        MenuDriver.waitPage(6);
        // Slot 3 starts at cameraX 2, where a new game (slot 1) starts at 0.
        assertEquals("level of the save", 2, BattleField.cameraX);
        MenuDriver.waitUntil("level loading", () -> gs.battleField.state == 1, 5000);
    }
}
