/*
 * Runs the sound page (page 11, subpage 3) and checks that each volume step sets GameCanvas.volume
 * to step × 25. A started game opens at step 2, so the volume is 50. Key presses and a tap on the
 * arrow move the step, clamped to 0..4. SilentMixerProvider.clipsStarted counts the sounds played:
 * each step plays one unless muted. Leaving with the left soft key saves the step to
 * savedVolumeStep and to the record store.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.core.ui.GameCanvas;
import harness.MicroEmu;
import harness.SilentMixerProvider;

/** The sound page (menu row 3): volume steps 0..4, the saved step, and the sounds played at each step. */
public class SoundSettingsTest extends MenuDriver {
    @Test
    public void volumeStepsAndTheirSavedValue() throws Exception {
        GameScreen gs = MenuDriver.toMenu();
        MenuDriver.choose("cursorIndex", 3);
        MenuDriver.waitPage(11);
        assertEquals(3, MenuDriver.getInt(gs, "subPage"));
        MenuDriver.waitUntil("page in place", () -> MenuDriver.getInt(gs, "scrollY") == 15, 3000);
        assertEquals("the start step is the saved one (none saved: 2)", 2, GameScreen.volumeStep);
        assertEquals(50, GameCanvas.volume);

        // Snapshot of the clip counter, so only sounds started by the next key are counted.
        int played = SilentMixerProvider.clipsStarted.get();
        MenuDriver.key(MicroEmu.KEY_RIGHT);
        assertEquals(75, GameCanvas.volume);
        assertTrue("a step plays its sound", SilentMixerProvider.clipsStarted.get() > played);
        // The tap moves from step 3 to 4, so the key press after it is the one checked for
        // clamping.
        MicroEmu.tap(500, 190);                            // the right arrow
        MicroEmu.waitForFrames(3, 3000);
        MenuDriver.key(MicroEmu.KEY_RIGHT);
        assertEquals("stops at the last step", 4, GameScreen.volumeStep);
        assertEquals(100, GameCanvas.volume);
        // Four presses reach step 0 from 4; the fifth checks the lower clamp.
        for (int i = 0; i < 5; ++i) {
            MenuDriver.key(MicroEmu.KEY_LEFT);
        }
        assertEquals(0, GameScreen.volumeStep);
        assertEquals(0, GameCanvas.volume);
        played = SilentMixerProvider.clipsStarted.get();
        // At step 0, pressing left again starts no clip.
        MenuDriver.key(MicroEmu.KEY_LEFT);
        assertEquals("muted: nothing plays", played, SilentMixerProvider.clipsStarted.get());
        MenuDriver.key(MicroEmu.KEY_RIGHT);
        // Step 1 gives 1 × 25 = 25.
        assertEquals(25, GameCanvas.volume);
        assertTrue(SilentMixerProvider.clipsStarted.get() > played);

        MenuDriver.key(MicroEmu.KEY_SOFT_LEFT);
        MenuDriver.waitPage(2);
        assertEquals(1, GameScreen.savedVolumeStep);
        // Rereading the records checks the stored value, not the one in memory; offset 225 holds
        // step 1.
        GameCanvas.loadRecords();
        assertEquals("saved to the record store", 1, GameCanvas.readInt(225, 0));
    }
}
