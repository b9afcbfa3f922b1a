/*
 * Boots the game to its title page and checks the intro and the move to the main menu. The test
 * waits for the intro to reach introState 3 and checks from two pixels that the title was drawn. A
 * fire key then brings up the main menu with its rows settled and the cursor on row 0.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

import harness.MicroEmu;

public class StartTest extends MenuDriver {
    /** The title animation runs to "点击屏幕开始"; a key then slides it out to the main menu. */
    @Test
    public void titleThenMainMenuAfterAKey() throws Exception {
        GameScreen gs = MenuDriver.start();
        MenuDriver.waitUntil("title shown", () -> MenuDriver.getInt(gs, "introState") == 3, 15000);
        MicroEmu.waitForFrames(3, 3000);
        assertEquals(0, GameScreen.currentPage);
        BufferedImage title = MicroEmu.screenshot();
        // The top-centre pixel and the lower-left pixel differ, so the screen is not one flat
        // colour.
        assertTrue("title drawn", title.getRGB(320, 20) != title.getRGB(5, 340));

        MenuDriver.key(MicroEmu.KEY_FIRE);
        MenuDriver.waitPage(2);
        MenuDriver.waitUntil("menu rows in place", () -> MenuDriver.getInt(gs, "slideOffset") == 0, 5000);
        // The menu opens with the cursor on row 0, the first row.
        assertEquals(0, MenuDriver.getInt(gs, "cursorIndex"));
    }
}
