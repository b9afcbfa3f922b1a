/*
 * Runs the in-battle pause menu through the emulator, from a battle reached by
 * MenuDriver.toBattle(). The tests check resume, mute and unmute, help and its return to the
 * battle, the back-to-menu dialog and the exit dialog. Each row is picked by moving menuRowIndex
 * with choose(), and the pause helper is called before every use because each action leaves state
 * 3.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.core.ui.GameCanvas;
import harness.MicroEmu;

/** The pause menu: battle state 3, opened from the running battle (state 2) with the left soft key. */
public class PauseMenuTest extends MenuDriver {
    /**
     * Opens the pause menu and checks that it stays open, so the left soft key is not also taken
     * as a row choice.
     */
    private static void pause(BattleField bf) throws InterruptedException {
        MenuDriver.key(MicroEmu.KEY_SOFT_LEFT);
        MenuDriver.waitUntil("pause menu", () -> bf.state == 3, 3000);
        MicroEmu.waitForFrames(3, 3000);
        assertEquals("the key that opened it does not also pick a row", 3, bf.state);
    }

    @Test
    public void resumeMuteHelpAndBackToMainMenu() throws Exception {
        BattleField bf = MenuDriver.toBattle();
        GameScreen gs = MenuDriver.gs;
        pause(bf);
        // The right soft key resumes straight away, with no row chosen.
        MenuDriver.key(MicroEmu.KEY_SOFT_RIGHT);
        MenuDriver.waitUntil("resumed", () -> bf.state == 2, 3000);

        pause(bf);
        MenuDriver.choose("menuRowIndex", 1);
        assertEquals("muted", 0, GameCanvas.volume);
        // Fire on the same row again toggles the sound back on.
        MenuDriver.key(MicroEmu.KEY_FIRE);
        assertEquals("unmuted to the saved step (2 of 4)", 50, GameCanvas.volume);
        assertEquals(3, bf.state);

        // Help leaves the battle for page 11, subpage 5, the same help page the main menu opens.
        MenuDriver.choose("menuRowIndex", 2);
        MenuDriver.waitPage(11);
        assertEquals("help", 5, MenuDriver.getInt(gs, "subPage"));
        // A few frames pass so the help page takes keys before the held soft key returns to page 6
        // and the battle.
        MicroEmu.waitForFrames(4, 3000);
        MenuDriver.hold(MicroEmu.KEY_SOFT_RIGHT, 3);
        MenuDriver.waitPage(6);
        MenuDriver.waitUntil("battle again", () -> bf.state == 2, 3000);

        pause(bf);
        MenuDriver.choose("menuRowIndex", 3);
        assertTrue(gs.dialogOpen);
        MenuDriver.key(MicroEmu.KEY_SOFT_RIGHT);          // 否
        assertFalse(gs.dialogOpen);
        assertEquals(3, bf.state);
        // The cursor is still on row 3, so fire reopens the back-to-menu dialog.
        MenuDriver.key(MicroEmu.KEY_FIRE);
        MenuDriver.key(MicroEmu.KEY_SOFT_LEFT);           // 是
        MenuDriver.waitPage(2);
        assertFalse(gs.dialogOpen);
    }

    @Test
    public void exitThroughItsDialog() throws Exception {
        BattleField bf = MenuDriver.toBattle();
        pause(bf);
        // Row 4 is exit. Here the left soft key confirms at once, unlike the refuse-first path
        // above.
        MenuDriver.choose("menuRowIndex", 4);
        assertTrue(MenuDriver.gs.dialogOpen);
        MenuDriver.key(MicroEmu.KEY_SOFT_LEFT);
        MenuDriver.waitUntil("MIDlet ended", MicroEmu::exited, 3000);
    }
}
