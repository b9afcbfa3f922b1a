package game;

import static game.MenuDriver.get;
import static game.MenuDriver.getInt;
import static game.MenuDriver.set;
import static org.junit.Assert.*;

import org.junit.Test;

import game.actor.Actor;
import harness.MicroEmu;

/** The rules the battle jobs rest on: physics, damage and death, the round clock. */
public class BattleRulesTest extends BattleDriver.FromMenu {

    @Test
    public void fallsLandOnTheGroundAndTheMapEdgeStopsWalking() throws Exception {
        battle(1, 0);
        Actor p = player();
        // thrown up into the air, the player falls back onto the ground row (row 8: feet at 212)
        run(() -> {
            p.posY = 100;
            BattleField.velocityY = 0;
            BattleField.velocityX = 0;
            // Both velocities are zeroed before the state change, so the fall starts from rest
            // straight down from y 100 and ends on the ground row under the player.
            p.setState(5, 0);
        });
        until("landing", 30, () -> p.getState() == 2);
        assertEquals(212, p.posY);
        // walking left stops at the map's left edge, half a body from it
        hold(MicroEmu.KEY_LEFT, 15);
        // A range rather than one x, because only the stop at the edge is under test, not the
        // length of a walk step.
        assertTrue("stopped at " + p.posX, p.posX > 25 && p.posX <= 40);
        int x = p.posX;
        // Five more ticks pressed against the edge must not move the player at all, neither
        // sideways nor off the ground.
        hold(MicroEmu.KEY_LEFT, 5);
        assertEquals(x, p.posX);
        assertEquals(212, p.posY);
    }

    @Test
    public void wallIsClimbedUpAndDown() throws Exception {
        battle(2, 1);                            // scene 5 starts high up on a wall
        Actor p = player();
        assertEquals(12, p.getState());
        assertEquals(40, p.posY);
        hold(MicroEmu.KEY_UP, 3);
        assertTrue("climbed to " + p.posY, p.posY < 40);
        MicroEmu.keyDown(MicroEmu.KEY_DOWN);
        // The foot of the wall is found by the state leaving 12, since how many ticks the climb
        // down takes is not fixed.
        until("the foot of the wall", 120, () -> p.getState() != 12);
        MicroEmu.keyUp(MicroEmu.KEY_DOWN);
        until("standing", 10, () -> p.getState() == 2);
        assertEquals(356, p.posY);               // ground row 14
    }

    @Test
    public void hitsCostEnergyAndTheLastOneKills() throws Exception {
        battle(0, 0);
        BattleField bf = bf();
        Actor p = player();
        MicroEmu.keyDown(MicroEmu.KEY_RIGHT);
        until("an enemy", 80, () -> liveEnemy() >= 0);
        MicroEmu.keyUp(MicroEmu.KEY_RIGHT);
        until("a hit", 300, () -> p.getState() == 14);
        assertEquals(8, getInt(bf, "energy"));
        until("back on the feet", 40, () -> p.getState() == 2);
        set(bf, "energy", 2);                    // stands for three more hits
        until("the last hit", 300, () -> p.getState() == 14);
        assertEquals(0, getInt(bf, "energy"));
        // Death (state 10) follows the hit that empties the energy within 40 ticks.
        until("death", 40, () -> p.getState() == 10);
        int x = p.posX;
        hold(MicroEmu.KEY_LEFT, 5);              // the dead don't walk
        assertEquals(x, p.posX);
        assertEquals(3, getInt(bf, "lives"));    // the life is lost only when the revive is refused
    }

    @Test
    public void boughtReviveRisesInPlace() throws Exception {
        gs.skillUnlockedA = gs.skillUnlockedE = gs.skillUnlockedK = true;   // revive bought, on
        battle(0, 0);
        BattleField bf = bf();
        Actor p = player();
        set(bf, "energy", 2);                    // stands for four hits taken
        MicroEmu.keyDown(MicroEmu.KEY_RIGHT);
        until("an enemy", 80, () -> liveEnemy() >= 0);
        MicroEmu.keyUp(MicroEmu.KEY_RIGHT);
        until("death", 400, () -> p.getState() == 10);
        until("按任意键 原地复活", 10, () -> gs.bubbleVisible);
        int x = p.posX;
        press(MicroEmu.KEY_FIRE);
        // The revive happens within the one key press: state 2 and the same x at once, with no
        // level intro.
        assertEquals(2, bf.state);               // no restart of the level
        assertEquals(2, p.getState());
        assertEquals(x, p.posX);
        assertEquals(10, getInt(bf, "energy"));
        // Even the revive costs a life (3 to 2), but the energy is full again at 10.
        assertEquals(2, getInt(bf, "lives"));
    }

    @Test
    public void roundClockStopsInPauseAndUnderTimeMagic() throws Exception {
        battle(0, 0);
        BattleField bf = bf();
        press(MicroEmu.KEY_SOFT_LEFT);           // pause
        assertEquals(3, bf.state);
        // The round clock is a static field of BattleField, read and set on the class.
        long paused = (Long) get(BattleField.class, "elapsedMillis");
        // Real time passes as well as ticks, so a clock running on wall time would show it here.
        Thread.sleep(300);
        step(3);
        assertEquals(paused, ((Long) get(BattleField.class, "elapsedMillis")).longValue());
        run(() -> bf.setState(2));               // the pause menu's "continue"
        step(1);

        gs.skillUnlockedL = true;                // time magic bought and on
        // 241000 ms is past the 240 s round, so without time magic this would be a time-out.
        run(() -> set(BattleField.class, "elapsedMillis", 241000L));
        step(3);
        assertEquals(2, bf.state);               // no time-out: the round restarts at one second
        assertEquals(1, getInt(bf, "roundTime"));
        // With the magic off, the one second left runs out on wall time; the loop gives up after 3
        // s.
        gs.skillUnlockedL = false;
        long end = System.currentTimeMillis() + 3000;
        while (bf.state == 2 && System.currentTimeMillis() < end) {
            step(1);
            Thread.sleep(10);
        }
        assertEquals(9, bf.state);
    }
}
