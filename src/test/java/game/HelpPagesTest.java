/*
 * Drives the help and about pages of page 11 through the emulator and checks their scrolling and
 * switching. After the main menu opens row 5, the test scrolls the help text down and back to the
 * top. It then switches to about with the right key and scrolls it to its end. Right and left keys
 * wrap between the two subpages. Leaving with the right soft key returns to the main menu with its
 * cursor on the row of the page last shown.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.MicroEmu;

/** The help (menu row 5) and about (row 6) pages: page 11 with subPage 5 and 6. */
public class HelpPagesTest extends MenuDriver {
    /**
     * Reads the private listOffset field by reflection, which is the index of the first text line
     * in view.
     */
    private static int offset(GameScreen gs) {
        return MenuDriver.getInt(gs, "listOffset");
    }

    @Test
    public void scrollAndSwitchBetweenHelpAndAbout() throws Exception {
        GameScreen gs = MenuDriver.toMenu();
        MenuDriver.choose("cursorIndex", 5);
        MenuDriver.waitPage(11);
        // Keys are only sent once scrollY reaches 15, the value every page-11 test waits for
        // before pressing anything.
        MenuDriver.waitUntil("page in place", () -> MenuDriver.getInt(gs, "scrollY") == 15, 3000);
        assertEquals(5, MenuDriver.getInt(gs, "subPage"));
        int helpLines = MenuDriver.getInt(gs, "entryCount");
        assertTrue("help is longer than a screen", helpLines > 10);

        // Holding the key for 4 frames lets the page advance several lines, so at least 3 is
        // expected.
        MenuDriver.hold(MicroEmu.KEY_DOWN, 4);
        int scrolled = offset(gs);
        assertTrue("scrolled down", scrolled >= 3);
        // Holding up for 3 frames more than were scrolled checks that the offset clamps at 0
        // instead of going negative.
        MenuDriver.hold(MicroEmu.KEY_UP, scrolled + 3);
        assertEquals("stops at the top", 0, offset(gs));

        MenuDriver.key(MicroEmu.KEY_RIGHT);
        assertEquals("about", 6, MenuDriver.getInt(gs, "subPage"));
        int aboutLines = MenuDriver.getInt(gs, "entryCount");
        assertTrue(aboutLines != helpLines);
        // Holding down for as many frames as there are lines is more than enough. For example, 14
        // lines stop at offset 14 - 10 = 4.
        MenuDriver.hold(MicroEmu.KEY_DOWN, aboutLines);
        assertEquals("stops with the last line in view", aboutLines - 10, offset(gs));
        // Switching subpage resets the offset, so help starts again at its first line.
        MenuDriver.key(MicroEmu.KEY_RIGHT);
        assertEquals("wraps to help", 5, MenuDriver.getInt(gs, "subPage"));
        assertEquals(0, offset(gs));
        MenuDriver.key(MicroEmu.KEY_LEFT);
        assertEquals(6, MenuDriver.getInt(gs, "subPage"));

        // The soft key is held rather than pressed, like other keys this page reads while held.
        MenuDriver.hold(MicroEmu.KEY_SOFT_RIGHT, 2);
        MenuDriver.waitPage(2);
        assertEquals("the menu cursor follows the page shown", 6, MenuDriver.getInt(gs, "cursorIndex"));
    }
}
