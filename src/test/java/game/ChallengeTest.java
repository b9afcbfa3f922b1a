package game;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.core.ui.GameCanvas;
import engine.core.sms.SmsHandler;
import game.BattleTest.Game;
import game.actor.Actor;
import harness.MicroEmu;

/** Challenge mode, bought through its purchase prompt, played from the main menu. */
public class ChallengeTest {

    @BeforeClass
    public static void launch() throws Exception {
        Game.launch();
    }

    @AfterClass
    public static void stop() throws Exception {
        SmsHandler.paid = false;
        MicroEmu.destroy();
    }

    /** Main menu row 2 "挑战模式". */
    private static void chooseChallenge() throws Exception {
        Game.until("main menu", 60, () -> GameScreen.currentPage == 2 && Game.num(GameScreen.class, "pendingPage") < 0
                && Game.num(Game.gs, "slideOffset") == 0);
        Game.tap(320, 120 + 25 * 2 + 8);
        Game.step(1);
        if (Game.num(Game.gs, "cursorIndex") == 2 && GameScreen.currentPage == 2
                && !(Boolean) Game.field(GameCanvas.class, "popupActive")) {
            Game.tap(320, 120 + 25 * 2 + 8);
        }
    }

    @Test
    public void boughtChallengeCountsKillsAndSavesTheBestScore() throws Exception {
        // not bought yet: the row opens the purchase prompt 7, paid by a reported send
        SmsHandler.paid = true;
        chooseChallenge();
        Game.until("the purchase prompt", 5, () -> (Boolean) Game.field(GameCanvas.class, "popupActive"));
        assertEquals(7, Game.num(Game.menu(), "itemId"));
        MicroEmu.keyDown(MicroEmu.KEY_DOWN);      // read to the end of the text
        Game.step(20);
        MicroEmu.keyUp(MicroEmu.KEY_DOWN);
        Game.press(MicroEmu.KEY_SOFT_LEFT);       // 确认: the message is sent
        Game.until("购买成功", 10, () -> Game.num(RecommendScreen.class, "state") == 2);
        Game.press(MicroEmu.KEY_SOFT_LEFT);
        Game.until("main menu", 10, () -> GameScreen.currentPage == 2
                && !(Boolean) Game.field(GameCanvas.class, "popupActive"));
        assertTrue(Game.gs.skillUnlockedG);
        assertTrue(Game.gs.skillUnlockedM);

        chooseChallenge();
        BattleField bf = Game.bf();
        Game.until("the arena", 300, () -> GameScreen.currentPage == 6 && bf.state == 2);
        assertTrue(GameScreen.continueFlag);
        assertEquals(4, BattleField.cameraX);
        assertEquals(2, BattleField.bonusLevel);
        assertEquals(1680, bf.view.mapLeft);
        assertEquals(1992, bf.view.mapRight);
        assertEquals(1840, Game.player().posX);
        assertEquals(1, Game.num(bf, "lives"));

        Game.fight("three kills", 3000, () -> Game.num(bf, "killCount") >= 3);
        int score = Game.num(bf, "score");
        assertTrue(score >= 300);
        // the single life runs out when the player runs into the enemies
        for (int k = 0; k < 8000 && bf.state != 8; k++) {
            Actor p = Game.player();
            if (Game.num(bf, "energy") > 2) {
                Game.set(bf, "energy", 2);       // stands for the hits taken (and no potion drunk)
            }
            Actor near = null;
            for (int i = 0; i < 10; i++) {
                Actor e = Game.enemy(i);
                if (e != null && e.getState() != 5 && Math.abs(e.posY - p.posY) < 40
                        && (near == null || Math.abs(e.posX - p.posX) < Math.abs(near.posX - p.posX))) {
                    near = e;
                }
            }
            if (near != null && p.getState() == 2 && Math.abs(near.posX - p.posX) > 10) {
                Game.hold(near.posX > p.posX ? MicroEmu.KEY_RIGHT : MicroEmu.KEY_LEFT, 1);
            } else {
                Game.step(1);
            }
        }
        assertEquals(8, bf.state);
        int kills = Game.num(bf, "killCount");
        assertTrue(kills >= 3);
        score = Game.num(bf, "score");
        Game.step(3);
        Game.press(MicroEmu.KEY_SOFT_RIGHT);      // 返回菜单
        Game.until("main menu", 10, () -> GameScreen.currentPage == 2);
        assertEquals(score, GameScreen.savedCoins);

        // and it is in the record store (offset 148)
        int saved = Game.locked(() -> {
            GameCanvas.loadRecords();
            return GameCanvas.readInt(148, 0);
        });
        assertEquals(score, saved);
        Game.checkNoErrors();
    }
}
