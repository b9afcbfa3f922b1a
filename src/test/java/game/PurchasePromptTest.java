/*
 * Drives the SMS purchase prompt (RecommendScreen) with SmsHandler.paid as the outcome of each
 * send. When paid is false a send fails and the failure screen (state 3) offers retry or back.
 * When paid is true the purchase completes (state 2) and the game sets and saves the bought flags.
 * The prompt's state and lines are static fields of RecommendScreen, read by reflection through
 * MenuDriver.get with the class as target. Other tests check two-message items and that confirm
 * waits for the end of a long text.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import app.core.base.TextUtil;
import app.core.ui.GameCanvas;
import engine.core.sms.SmsHandler;
import harness.MicroEmu;

/** The SMS purchase prompt (RecommendScreen) over the main menu's challenge row. */
public class PurchasePromptTest extends MenuDriver {
    /** JUnit runs it before MenuDriver.tearDown(). */
    @After
    public void unpay() {
        // paid is a JVM-wide static, so it is reset even when a test fails halfway.
        SmsHandler.paid = false;
    }

    /**
     * Menu row 2 is the challenge row; while it is locked, choosing it opens the prompt instead of
     * a page.
     */
    private static GameScreen challengePrompt() throws Exception {
        GameScreen gs = MenuDriver.toMenu();
        MenuDriver.choose("cursorIndex", 2);
        MenuDriver.waitUntil("prompt", MenuDriver::popupActive, 3000);
        MicroEmu.waitForFrames(2, 3000);
        return gs;
    }

    private static String[] lines() {
        // Passing the class rather than an instance makes get() read the static field.
        return (String[]) MenuDriver.get(RecommendScreen.class, "lines");
    }

    @Test
    public void refusedSendShowsFailureThenRetryAndBack() throws Exception {
        GameScreen gs = challengePrompt();
        // The challenge prompt sells item 7, and lastPage remembers page 2 to return to.
        assertEquals(7, MenuDriver.getInt(MenuDriver.prompt(), "itemId"));
        assertEquals(0, MenuDriver.promptState());
        assertEquals(2, gs.lastPage);
        // paid is false, so the send is refused and the failure screen opens.
        MenuDriver.key(MicroEmu.KEY_SOFT_LEFT);
        assertEquals("failure screen", 3, MenuDriver.promptState());
        // The shown lines are the failure text split on '|' with width 610.
        assertArrayEquals(TextUtil.splitLines((String) MenuDriver.get(MenuDriver.prompt(), "sendFailedText"), '|', 610),
                lines());
        MenuDriver.key(MicroEmu.KEY_SOFT_LEFT);           // retry: the prompt again
        assertEquals(0, MenuDriver.promptState());
        // Retry rebuilds the lines from item 7's prompt text.
        assertArrayEquals(TextUtil.splitLines(gs.getPromptText(7), '|', 610), lines());
        MenuDriver.key(MicroEmu.KEY_SOFT_LEFT);
        assertEquals(3, MenuDriver.promptState());
        MenuDriver.key(MicroEmu.KEY_SOFT_RIGHT);          // back
        assertFalse(MenuDriver.popupActive());
        MenuDriver.waitPage(2);
        // Reloading the settings checks the stored flags, not only the fields in memory, so a
        // refused purchase wrote nothing.
        gs.loadSettings();
        assertFalse("nothing unlocked", gs.skillUnlockedG || gs.skillUnlockedM);
    }

    @Test
    public void paidSendUnlocksTheItem() throws Exception {
        GameScreen gs = challengePrompt();
        // The flag is read at send time, so setting it after the prompt opens makes this send
        // succeed.
        SmsHandler.paid = true;
        MenuDriver.key(MicroEmu.KEY_SOFT_LEFT);
        assertEquals("purchase complete", 2, MenuDriver.promptState());
        MenuDriver.key(MicroEmu.KEY_SOFT_LEFT);
        assertFalse(MenuDriver.popupActive());
        assertTrue(gs.skillUnlockedG && gs.skillUnlockedM);
        // Record offset 337 holds 1 once the purchase is saved.
        assertEquals("saved", 1, GameCanvas.readInt(337, 0));
        MenuDriver.waitPage(2);
        MenuDriver.waitUntil("menu rows in place", () -> MenuDriver.getInt(gs, "slideOffset") == 0, 5000);
        // The cursor is still on row 2, and with G and M set the row now starts the challenge
        // instead of prompting.
        MenuDriver.key(MicroEmu.KEY_FIRE);                // the challenge now starts
        MenuDriver.waitPage(6);
        assertTrue(GameScreen.continueFlag);
    }

    /** Items 1 and 2 take two sent messages: after the first, the player confirms the second. */
    @Test
    public void bundleNeedsTwoSentMessages() throws Exception {
        GameScreen gs = MenuDriver.toMenu();
        SmsHandler.paid = true;
        // Opens item 2's prompt directly instead of through a menu row.
        gs.showPromptForKey(2, 2);
        MenuDriver.waitUntil("prompt", MenuDriver::popupActive, 3000);
        MicroEmu.waitForFrames(2, 3000);
        MenuDriver.key(MicroEmu.KEY_SOFT_LEFT);
        assertEquals(2, MenuDriver.promptState());
        // coinCountB counts the sent messages: 1 after the first send, with the bundle flags still
        // unset.
        assertEquals(1, gs.coinCountB);
        assertFalse(gs.skillUnlockedB);
        MenuDriver.key(MicroEmu.KEY_SOFT_LEFT);           // send the second
        // The second send brings the count to 2 and sets all four flags together.
        assertEquals(2, gs.coinCountB);
        assertTrue(gs.skillUnlockedB && gs.skillUnlockedC && gs.skillUnlockedF && gs.skillUnlockedL);
        MenuDriver.key(MicroEmu.KEY_SOFT_LEFT);
        // Confirming after the bundle leads to page 31.
        MenuDriver.waitPage(31);
        MenuDriver.key(MicroEmu.KEY_SOFT_RIGHT);          // the cheat menu returns to the main menu
        MenuDriver.waitPage(2);
    }

    /** Confirm is offered only once the last line of a long text is in view. */
    @Test
    public void confirmOnlyAtTheEndOfTheText() throws Exception {
        challengePrompt();
        // Fourteen entries, each ending in '|', split into 15 lines, because the trailing
        // separator adds an empty last line.
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 14; ++i) {
            text.append("第").append(i).append("行|");
        }
        // Reopening with new text and item 7 replaces the lines while keeping the prompt open.
        MenuDriver.prompt().open(text.toString(), "", 7);
        MicroEmu.waitForFrames(2, 3000);
        assertEquals(15, lines().length);
        MenuDriver.key(MicroEmu.KEY_SOFT_LEFT);
        assertEquals("not sent before the end", 0, MenuDriver.promptState());
        MenuDriver.hold(MicroEmu.KEY_DOWN, 8);
        // Holding down for 8 frames is more than enough; with 15 lines the offset stops at 4.
        assertEquals("scrolled to the end", 4, MenuDriver.getInt(MenuDriver.prompt(), "scrollOffset"));
        MenuDriver.key(MicroEmu.KEY_SOFT_LEFT);
        assertEquals("sent, refused", 3, MenuDriver.promptState());
    }
}
