package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.core.ui.GameCanvas;
import harness.MicroEmu;

/** The cheat menu (page 31), opened from the battle with the right soft key once the full game is bought. */
public class CheatMenuTest extends MenuDriver {
    /**
     * Super ninja as the frames draw it, over several frames with no key pressed: its one value. The
     * hidden bundle row's flag (H) holds too.
     */
    private static boolean superNinjaHolds(GameScreen gs) throws InterruptedException {
        // The flags are read once and must keep that value for eight frames, so any frame that
        // switched them would show.
        boolean on = gs.skillUnlockedI;
        boolean bundle = gs.skillUnlockedH;
        for (int i = 0; i < 8; ++i) {
            MicroEmu.waitForFrames(1, 3000);
            assertEquals("super ninja after frame " + i, on, gs.skillUnlockedI);
            assertEquals("bundle row after frame " + i, bundle, gs.skillUnlockedH);
        }
        return on;
    }

    @Test
    public void rowsNotBoughtOpenPromptsBoughtRowsSwitchAndAreSaved() throws Exception {
        GameScreen gs = MenuDriver.toMenu();
        // These flags are set and saved before the battle, so the cheat page reads them as
        // purchases.
        gs.skillUnlockedA = true;                          // bought earlier: the full game, then super ninja
        gs.skillUnlockedB = gs.skillUnlockedH = true;      // (item 3 leaves B, H, C and I set)
        gs.skillUnlockedC = gs.skillUnlockedI = true;
        gs.saveSettings();
        BattleField bf = MenuDriver.battleFromMenu();
        MenuDriver.key(MicroEmu.KEY_SOFT_RIGHT);
        MenuDriver.waitPage(31);
        assertTrue(superNinjaHolds(gs));                   // the bundle row is hidden: row 0 is super ninja
        // With the bundle row hidden, super ninja is entry 1 of displayNames.
        assertEquals("超级忍者  开", ((String[]) MenuDriver.get(gs, "displayNames"))[1]);

        // Endless power is not bought: choosing it opens prompt 4, back closes it on page 31, and
        // J stays off.
        MenuDriver.choose("optionIndex", 1);              // endless power: not bought
        MenuDriver.waitUntil("prompt", MenuDriver::popupActive, 3000);
        assertEquals(4, MenuDriver.getInt(MenuDriver.prompt(), "itemId"));
        MenuDriver.key(MicroEmu.KEY_SOFT_RIGHT);
        assertFalse(MenuDriver.popupActive());
        assertEquals(31, GameScreen.currentPage);
        assertFalse(gs.skillUnlockedJ);

        MenuDriver.choose("optionIndex", 0);              // super ninja: bought, one select switches it once
        // Choosing the row is itself one select (on to off); FIRE is a second (off to on).
        assertFalse(superNinjaHolds(gs));
        MenuDriver.key(MicroEmu.KEY_FIRE);
        assertTrue(superNinjaHolds(gs));
        assertFalse(MenuDriver.popupActive());

        MenuDriver.key(MicroEmu.KEY_SOFT_RIGHT);          // back to the battle, saved
        MenuDriver.waitPage(6);
        MenuDriver.waitUntil("battle", () -> bf.state == 2, 3000);
        gs.skillUnlockedI = false;
        GameCanvas.loadRecords();
        gs.loadSettings();
        assertTrue(gs.skillUnlockedI);
        assertFalse(gs.skillUnlockedJ);
    }
}
