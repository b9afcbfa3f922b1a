package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.core.ui.GameCanvas;
import harness.MicroEmu;

/** Saved records: progress, the sound step and bought items survive a restart of the MIDlet. */
public class RecordsTest extends MenuDriver {
    @Test
    public void progressAndSettingsSurviveARestart() throws Exception {
        GameScreen gs = MenuDriver.toMenu();
        GameScreen.savedSlot = 3;                          // reached level 3, cleared 1 and 2
        GameScreen.levelCleared[0] = GameScreen.levelCleared[1] = true;
        GameScreen.savedCoins = 1234;
        gs.skillUnlockedG = gs.skillUnlockedM = true;      // challenge mode bought
        gs.saveSettings();
        MenuDriver.choose("cursorIndex", 3);               // the sound page saves the progress too
        MenuDriver.waitPage(11);
        MenuDriver.waitUntil("page in place", () -> MenuDriver.getInt(gs, "scrollY") == 15, 3000);
        MenuDriver.key(MicroEmu.KEY_RIGHT);
        MenuDriver.key(MicroEmu.KEY_RIGHT);
        MenuDriver.key(MicroEmu.KEY_SOFT_LEFT);
        MenuDriver.waitPage(2);

        MicroEmu.destroy();
        GameScreen again = MenuDriver.toMenu();
        assertEquals(3, GameScreen.savedSlot);
        assertTrue(GameScreen.levelCleared[0] && GameScreen.levelCleared[1]);
        assertFalse(GameScreen.levelCleared[2]);
        assertEquals(1234, GameScreen.savedCoins);
        assertEquals(4, GameScreen.savedLevel);
        assertEquals("the sound step is applied", 100, GameCanvas.volume);
        assertEquals(4, GameScreen.menuSelection);

        MenuDriver.choose("cursorIndex", 2);               // challenge starts without a prompt
        MenuDriver.waitPage(6);
        assertFalse(MenuDriver.popupActive());
        assertTrue(again.skillUnlockedG);
    }
}
