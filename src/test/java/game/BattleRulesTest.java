package game;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import game.BattleTest.Game;
import game.actor.Actor;
import harness.MicroEmu;

/** The rules the battle jobs rest on: physics, damage and death, the round clock. */
public class BattleRulesTest {

    @BeforeClass
    public static void launch() throws Exception {
        Game.launch();
    }

    @AfterClass
    public static void stop() throws Exception {
        MicroEmu.destroy();
    }

    @Before
    public void toMenu() throws Exception {
        Game.backToMenu();
    }

    @After
    public void noErrors() {
        Game.checkNoErrors();
    }

    @Test
    public void fallsLandOnTheGroundAndTheMapEdgeStopsWalking() throws Exception {
        Game.battle(1, 0);
        Actor p = Game.player();
        // thrown up into the air, the player falls back onto the ground row (row 8: feet at 212)
        Game.run(() -> {
            p.posY = 100;
            BattleField.facing = 0;
            BattleField.shakeTarget = 0;
            p.setState(5, 0);
        });
        Game.until("landing", 30, () -> p.getState() == 2);
        assertEquals(212, p.posY);
        // walking left stops at the map's left edge, half a body from it
        Game.hold(MicroEmu.KEY_LEFT, 15);
        assertTrue("stopped at " + p.posX, p.posX > 25 && p.posX <= 40);
        int x = p.posX;
        Game.hold(MicroEmu.KEY_LEFT, 5);
        assertEquals(x, p.posX);
        assertEquals(212, p.posY);
    }

    @Test
    public void wallIsClimbedUpAndDown() throws Exception {
        Game.battle(2, 1);                       // scene 5 starts high up on a wall
        Actor p = Game.player();
        assertEquals(12, p.getState());
        assertEquals(40, p.posY);
        Game.hold(MicroEmu.KEY_UP, 3);
        assertTrue("climbed to " + p.posY, p.posY < 40);
        MicroEmu.keyDown(MicroEmu.KEY_DOWN);
        Game.until("the foot of the wall", 120, () -> p.getState() != 12);
        MicroEmu.keyUp(MicroEmu.KEY_DOWN);
        Game.until("standing", 10, () -> p.getState() == 2);
        assertEquals(356, p.posY);               // ground row 14
    }

    @Test
    public void hitsCostEnergyAndTheLastOneKills() throws Exception {
        Game.battle(0, 0);
        BattleField bf = Game.bf();
        Actor p = Game.player();
        MicroEmu.keyDown(MicroEmu.KEY_RIGHT);
        Game.until("an enemy", 80, () -> Game.liveEnemy() >= 0);
        MicroEmu.keyUp(MicroEmu.KEY_RIGHT);
        Game.until("a hit", 300, () -> p.getState() == 14);
        assertEquals(8, Game.num(bf, "energy"));
        Game.until("back on the feet", 40, () -> p.getState() == 2);
        Game.set(bf, "energy", 2);               // stands for three more hits
        Game.until("the last hit", 300, () -> p.getState() == 14);
        assertEquals(0, Game.num(bf, "energy"));
        Game.until("death", 40, () -> p.getState() == 10);
        int x = p.posX;
        Game.hold(MicroEmu.KEY_LEFT, 5);         // the dead don't walk
        assertEquals(x, p.posX);
        assertEquals(3, Game.num(bf, "lives"));  // the life is lost only when the revive is refused
    }

    @Test
    public void boughtReviveRisesInPlace() throws Exception {
        Game.gs.skillUnlockedA = Game.gs.skillUnlockedE = Game.gs.skillUnlockedK = true;   // revive bought, on
        Game.battle(0, 0);
        BattleField bf = Game.bf();
        Actor p = Game.player();
        Game.set(bf, "energy", 2);               // stands for four hits taken
        MicroEmu.keyDown(MicroEmu.KEY_RIGHT);
        Game.until("an enemy", 80, () -> Game.liveEnemy() >= 0);
        MicroEmu.keyUp(MicroEmu.KEY_RIGHT);
        Game.until("death", 400, () -> p.getState() == 10);
        Game.until("按任意键 原地复活", 10, () -> Game.gs.bubbleVisible);
        int x = p.posX;
        Game.press(MicroEmu.KEY_FIRE);
        assertEquals(2, bf.state);               // no restart of the level
        assertEquals(2, p.getState());
        assertEquals(x, p.posX);
        assertEquals(10, Game.num(bf, "energy"));
        assertEquals(2, Game.num(bf, "lives"));
    }

    @Test
    public void roundClockStopsInPauseAndUnderTimeMagic() throws Exception {
        Game.battle(0, 0);
        BattleField bf = Game.bf();
        Game.press(MicroEmu.KEY_SOFT_LEFT);      // pause
        assertEquals(3, bf.state);
        long paused = (Long) Game.field(BattleField.class, "elapsedMillis");
        Thread.sleep(300);
        Game.step(3);
        assertEquals(paused, ((Long) Game.field(BattleField.class, "elapsedMillis")).longValue());
        Game.run(() -> bf.setState(2));          // the pause menu's "continue"
        Game.step(1);

        Game.gs.skillUnlockedL = true;           // time magic bought and on
        Game.run(() -> Game.set(BattleField.class, "elapsedMillis", 241000L));
        Game.step(3);
        assertEquals(2, bf.state);               // no time-out: the round restarts at one second
        assertEquals(1, Game.num(bf, "roundTime"));
        Game.gs.skillUnlockedL = false;
        long end = System.currentTimeMillis() + 3000;
        while (bf.state == 2 && System.currentTimeMillis() < end) {
            Game.step(1);
            Thread.sleep(10);
        }
        assertEquals(9, bf.state);
    }
}
