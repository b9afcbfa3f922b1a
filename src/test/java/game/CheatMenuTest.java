package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.core.ui.GameCanvas;
import harness.MicroEmu;

/** The cheat menu (page 31), opened from the battle with the right soft key once the full game is bought. */
public class CheatMenuTest extends MenuDriver {
    @Test
    public void rowsNotBoughtOpenPromptsBoughtRowsSwitchAndAreSaved() throws Exception {
        GameScreen gs = MenuDriver.toMenu();
        gs.skillUnlockedA = true;                          // bought earlier: full game, super ninja
        gs.skillUnlockedC = true;
        gs.saveSettings();
        BattleField bf = MenuDriver.battleFromMenu();
        MenuDriver.key(MicroEmu.KEY_SOFT_RIGHT);
        MenuDriver.waitPage(31);

        MenuDriver.choose("optionIndex", 2);              // endless power: not bought
        MenuDriver.waitUntil("prompt", MenuDriver::popupActive, 3000);
        assertEquals(4, MenuDriver.getInt(MenuDriver.prompt(), "itemId"));
        MenuDriver.key(MicroEmu.KEY_SOFT_RIGHT);
        assertFalse(MenuDriver.popupActive());
        assertEquals(31, GameScreen.currentPage);
        assertFalse(gs.skillUnlockedJ);

        MenuDriver.choose("optionIndex", 1);              // super ninja: bought, switches
        assertTrue(gs.skillUnlockedI);
        assertEquals("超级忍者  开", ((String[]) MenuDriver.get(gs, "displayNames"))[1]);
        MenuDriver.key(MicroEmu.KEY_FIRE);
        assertFalse(gs.skillUnlockedI);
        MenuDriver.key(MicroEmu.KEY_FIRE);
        assertTrue(gs.skillUnlockedI);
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
