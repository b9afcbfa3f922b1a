package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.core.ui.GameCanvas;
import harness.MicroEmu;

/** The sound page (menu row 3): volume steps 0..4 and the saved step. */
public class SoundSettingsTest extends MenuDriver {
    @Test
    public void volumeStepsAndTheirSavedValue() throws Exception {
        GameScreen gs = MenuDriver.toMenu();
        MenuDriver.choose("cursorIndex", 3);
        MenuDriver.waitPage(11);
        assertEquals(3, MenuDriver.getInt(gs, "stepIndex"));
        MenuDriver.waitUntil("page in place", () -> MenuDriver.getInt(gs, "scrollY") == 15, 3000);
        assertEquals("the start step is the saved one (none saved: 2)", 2, GameScreen.menuSelection);
        assertEquals(50, GameCanvas.volume);

        MenuDriver.key(MicroEmu.KEY_RIGHT);
        assertEquals(75, GameCanvas.volume);
        MicroEmu.tap(500, 190);                            // the right arrow
        MicroEmu.waitForFrames(3, 3000);
        MenuDriver.key(MicroEmu.KEY_RIGHT);
        assertEquals("stops at the last step", 4, GameScreen.menuSelection);
        assertEquals(100, GameCanvas.volume);
        for (int i = 0; i < 5; ++i) {
            MenuDriver.key(MicroEmu.KEY_LEFT);
        }
        assertEquals(0, GameScreen.menuSelection);
        assertEquals(0, GameCanvas.volume);
        MenuDriver.key(MicroEmu.KEY_RIGHT);
        assertEquals(25, GameCanvas.volume);

        MenuDriver.key(MicroEmu.KEY_SOFT_LEFT);
        MenuDriver.waitPage(2);
        assertEquals(1, GameScreen.savedLevel);
        GameCanvas.loadRecords();
        assertEquals("saved to the record store", 1, GameCanvas.readInt(225, 0));
    }
}
