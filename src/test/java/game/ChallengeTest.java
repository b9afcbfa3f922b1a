package game;

import static game.MenuDriver.get;
import static game.MenuDriver.getInt;
import static game.MenuDriver.set;
import static org.junit.Assert.*;

import org.junit.Test;

import app.core.ui.GameCanvas;
import game.actor.Actor;
import harness.MicroEmu;

/**
 * Challenge mode, bought (its purchase is PurchasePromptTest's), played from the main menu. Its one test starts
 * at the menu launch() reaches and checks for printed errors itself (so not BattleDriver.FromMenu).
 */
public class ChallengeTest extends BattleDriver {

    /** Main menu row 2 "挑战模式". */
    private static void chooseChallenge() throws Exception {
        // The tap waits for a still menu: page 2, no page pending and the slide finished, so it
        // lands on the row meant.
        until("main menu", 60, () -> GameScreen.currentPage == 2 && getInt(GameScreen.class, "pendingPage") < 0
                && getInt(gs, "slideOffset") == 0);
        // Rows are 25 px high from y 120, so row 2 spans 170..195 and 178 is inside it.
        tap(320, 120 + 25 * 2 + 8);
        step(1);
        // A second tap is made only if the first one just selected row 2 and opened neither a page
        // nor a prompt.
        if (getInt(gs, "cursorIndex") == 2 && GameScreen.currentPage == 2
                && !(Boolean) get(GameCanvas.class, "popupActive")) {
            tap(320, 120 + 25 * 2 + 8);
        }
    }

    @Test
    public void boughtChallengeCountsKillsAndSavesTheBestScore() throws Exception {
        // The flags are saved, so the menu reads challenge mode as bought and opens the arena with
        // no prompt.
        run(() -> {                               // bought, as a paid item 7 leaves it
            gs.skillUnlockedG = gs.skillUnlockedM = true;
            gs.saveSettings();
        });
        chooseChallenge();
        BattleField bf = bf();
        until("the arena", 300, () -> GameScreen.currentPage == 6 && bf.state == 2);
        assertTrue(GameScreen.continueFlag);
        // The challenge uses the level 4 arena, with the same view bounds 1680..1992 as scene 11.
        assertEquals(4, BattleField.cameraX);
        assertEquals(2, BattleField.stageIndex);
        assertEquals(1680, bf.view.mapLeft);
        assertEquals(1992, bf.view.mapRight);
        assertEquals(1840, player().posX);
        assertEquals(1, getInt(bf, "lives"));

        fight("three kills", 3000, () -> getInt(bf, "killCount") >= 3);
        int score = getInt(bf, "score");
        assertTrue(score >= 300);
        // the single life runs out when the player runs into the enemies
        for (int k = 0; k < 8000 && bf.state != 8; k++) {
            Actor p = player();
            if (getInt(bf, "energy") > 2) {
                set(bf, "energy", 2);            // stands for the hits taken (and no potion drunk)
            }
            Actor near = null;
            for (int i = 0; i < 10; i++) {
                Actor e = enemy(i);
                if (e != null && e.getState() != 5 && Math.abs(e.posY - p.posY) < 40
                        && (near == null || Math.abs(e.posX - p.posX) < Math.abs(near.posX - p.posX))) {
                    near = e;
                }
            }
            // The player moves only while standing and more than 10 px from the enemy; otherwise
            // the tick just passes.
            if (near != null && p.getState() == 2 && Math.abs(near.posX - p.posX) > 10) {
                hold(near.posX > p.posX ? MicroEmu.KEY_RIGHT : MicroEmu.KEY_LEFT, 1);
            } else {
                step(1);
            }
        }
        assertEquals(8, bf.state);
        int kills = getInt(bf, "killCount");
        assertTrue(kills >= 3);
        score = getInt(bf, "score");
        step(3);
        press(MicroEmu.KEY_SOFT_RIGHT);           // 返回菜单
        until("main menu", 10, () -> GameScreen.currentPage == 2);
        assertEquals(score, GameScreen.highScore);

        // and it is in the record store (offset 148)
        int saved = locked(() -> {
            GameCanvas.loadRecords();
            return GameCanvas.readInt(148, 0);
        });
        assertEquals(score, saved);
        // Called here because this class does not extend BattleDriver.FromMenu.
        checkNoErrors();
    }
}
