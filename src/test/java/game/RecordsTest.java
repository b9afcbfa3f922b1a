package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.core.ui.GameCanvas;
import harness.MicroEmu;

/**
 * Saved records: what saveProgress and saveSettings write (progress, the sound step, bought items and counts)
 * is read back at every offset after a restart of the MIDlet.
 */
public class RecordsTest extends MenuDriver {
    private static final String FLAGS = "ABCDEFGHIJKLMN";
    private static final String COINS = "ABDEFGC";

    @Test
    public void progressAndSettingsSurviveARestart() throws Exception {
        GameScreen gs = MenuDriver.toMenu();
        GameScreen.savedSlot = 3;                          // reached level 3, cleared 1, 3 and 5
        GameScreen.savedStage = 7;
        GameScreen.highScore = 99999;
        GameScreen.unlockAllFlag = true;
        for (int i = 0; i < 6; ++i) {
            GameScreen.levelCleared[i] = i % 2 == 0;
        }
        for (int i = 0; i < FLAGS.length(); ++i) {         // G and M among them: challenge mode bought
            MenuDriver.set(gs, "skillUnlocked" + FLAGS.charAt(i), i % 3 != 1);
        }
        for (int i = 0; i < COINS.length(); ++i) {
            MenuDriver.set(gs, "coinCount" + COINS.charAt(i), (byte) (i + 1));
        }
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
        assertEquals(7, GameScreen.savedStage);
        assertEquals(99999, GameScreen.highScore);
        assertTrue(GameScreen.unlockAllFlag);
        for (int i = 0; i < 6; ++i) {
            assertEquals("level " + i, i % 2 == 0, GameScreen.levelCleared[i]);
        }
        assertEquals(4, GameScreen.savedVolumeStep);
        assertEquals("the sound step is applied", 100, GameCanvas.volume);
        assertEquals(4, GameScreen.volumeStep);

        MenuDriver.choose("cursorIndex", 2);               // the row reads the bought items: the challenge
        MenuDriver.waitPage(6);                            // starts without a prompt
        assertFalse(MenuDriver.popupActive());
        for (int i = 0; i < FLAGS.length(); ++i) {
            assertEquals("flag " + FLAGS.charAt(i), i % 3 != 1, MenuDriver.get(again, "skillUnlocked" + FLAGS.charAt(i)));
        }
        for (int i = 0; i < COINS.length(); ++i) {
            assertEquals("count " + COINS.charAt(i), (byte) (i + 1), MenuDriver.get(again, "coinCount" + COINS.charAt(i)));
        }
    }
}
