/*
 * Drives a running game from its main menu through the harness, pressing keys or tapping the touch
 * screen and stepping frames with step, hold and until, then reads game state through public
 * fields and through reflective get, getInt and set on BattleField, GameScreen and Actor. Every
 * test but the first opens its level with battle(level, scene) from BattleDriver.FromMenu. Several
 * tests set fields such as energy, hitPoints, lives or killCount directly, which shortens play
 * that would otherwise take long. BattleField and actor states are compared as raw numbers, which
 * the wait labels name: 1 intro, 2 battle, 4 story, 5 epilogue, 6 boss intro, 7 ending, 8 result
 * and 9 time-out.
 */
package game;

import static game.MenuDriver.get;
import static game.MenuDriver.getInt;
import static game.MenuDriver.set;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Test;

import app.core.ui.GameCanvas;
import app.map.layer.LevelRenderer;
import game.actor.Actor;
import harness.MicroEmu;

/** The battle jobs, played from the main menu of a running STA. */
public class BattleTest extends BattleDriver.FromMenu {

    @Test
    public void newGameSkipsStoryThenWalksJumpsAndAttacks() throws Exception {
        tap(320, 128);               // main menu row 0 "new game" (tapping the selected row confirms it)
        step(1);
        // If the first tap only moved the cursor onto row 0, the page is still not 7 one frame
        // later, so a second tap confirms the row; if the first tap already opened page 7, no
        // second tap is sent.
        if (GameScreen.currentPage != 7) {
            tap(320, 128);
        }
        until("new game page", 10, () -> GameScreen.currentPage == 7);
        step(6);
        tap(320, 158);               // "new game"
        step(1);
        // The dialog is answered only if it is open one frame after the tap; otherwise the flow
        // goes straight on to the story state 4.
        if (gs.dialogOpen) {
            press(MicroEmu.KEY_SOFT_LEFT);        // overwrite the save
        }
        until("opening story", 20, () -> bf().state == 4);
        step(10);
        press(MicroEmu.KEY_SOFT_RIGHT);           // skip
        until("level intro", 20, () -> bf().state == 1);
        until("battle", 200, () -> bf().state == 2);
        // A new game always starts at camera 0 and stage 0, with the player at x 67.
        assertEquals(0, BattleField.cameraX);
        assertEquals(0, BattleField.stageIndex);
        Actor p = player();
        assertEquals(67, p.posX);

        hold(MicroEmu.KEY_RIGHT, 10);
        // Ten frames of holding right must carry the player at least 100 px, from 67 to 167 or
        // beyond.
        assertTrue(p.posX >= 167);
        MicroEmu.waitForFrames(2, 2000);          // on screen: the ninja (role pack colour) on the ground tiles
        BufferedImage shot = MicroEmu.screenshot();
        // World coordinates are converted to screen pixels; the first probe is 35 px above the
        // feet and the second 100 px ahead, just above the ground. The mask 0xFFFFFF drops the
        // alpha byte, so only RGB is compared.
        int sx = MapController.worldToScreenX(p.posX), sy = MapController.worldToScreenY(p.posY);
        assertEquals(0xB06040, shot.getRGB(sx, sy - 35) & 0xFFFFFF);
        assertEquals(0x607050, shot.getRGB(sx + 100, sy - 4) & 0xFFFFFF);
        assertEquals(356, p.posY);              // on the ground of row 14
        assertEquals(2, p.getState());

        // Up is held for a single frame, so the jump starts from one key press.
        MicroEmu.keyDown(MicroEmu.KEY_UP);
        step(1);
        MicroEmu.keyUp(MicroEmu.KEY_UP);
        int top = p.posY;
        // Y grows downward, so the smallest posY seen is the top of the jump; the loop runs at
        // most 40 frames, until state 2 returns, and the top must be above 276 (356 - 80).
        for (int k = 0; k < 40 && p.getState() != 2; k++) {
            step(1);
            top = Math.min(top, p.posY);
        }
        assertTrue("jumped up to " + top, top < 356 - 80);
        assertEquals(356, p.posY);
        assertEquals(2, p.getState());

        press(MicroEmu.KEY_FIRE);
        // A fire press on the ground gives attack state 7, which has to end in state 2 within 10
        // frames.
        assertEquals(7, p.getState());
        until("attack end", 10, () -> p.getState() == 2);
    }

    @Test
    public void enemyIsHitAndKilled() throws Exception {
        battle(0, 0);
        MicroEmu.keyDown(MicroEmu.KEY_RIGHT);
        // liveEnemy() returns a negative value until an enemy is alive, so walking right goes on
        // until one appears or 80 frames pass.
        until("an enemy", 80, () -> liveEnemy() >= 0);
        MicroEmu.keyUp(MicroEmu.KEY_RIGHT);
        int i = liveEnemy();
        Actor e = enemy(i);
        Actor p = player();
        assertTrue(e.posX > p.posX);
        // The enemy is known to be on the right, so the player waits until the gap between them
        // shrinks below 80 px.
        until("the enemy in reach", 100, () -> e.posX - p.posX < 80);
        tap(610, 300);                          // the attack button of the touch screen
        // State 5 is the struck enemy; the single hit must raise the score from 0 to exactly 100.
        until("the enemy struck", 4, () -> e.getState() == 5);
        assertEquals(100, getInt(bf(), "score"));
        // The enemy slot is emptied after the death, so enemy(i) turns null.
        until("the enemy gone", 60, () -> enemy(i) == null);
    }

    @Test
    public void itemIsPickedUpAndSkillCostsPower() throws Exception {
        battle(0, 0);
        BattleField bf = bf();
        Actor p = player();
        int[] types = (int[]) get(bf, "itemTypes");
        // the lamp over x 938 holds the shuriken (item 0): jump and strike it in the air
        standAt(900, 0);
        // Up is held for one frame and five more frames pass while rising, so the fire press lands
        // in the air and gives state 8, not the ground attack 7.
        hold(MicroEmu.KEY_UP, 1);
        step(5);
        press(MicroEmu.KEY_FIRE);
        assertEquals(8, p.getState());
        // itemStates reads 1 once an item is dropped and 2 once it is taken; types is the array
        // the field holds, so indexes match itemStates.
        until("the shuriken dropped", 40, () -> bf.itemStates[0] == 1);
        assertEquals(0, types[0]);
        until("landing", 40, () -> p.getState() == 2);
        // Four frames of walking right reach the dropped shuriken and take it; selectedSkill then
        // matches its item type 0.
        hold(MicroEmu.KEY_RIGHT, 4);
        assertEquals(2, bf.itemStates[0]);      // taken
        assertEquals(0, getInt(bf, "selectedSkill"));
        // the holder at 2231 holds a blue ninja scroll (item 5: power + 10)
        int blue = 2;
        assertEquals(5, types[blue]);
        // The player stands 40 px left of the holder and strikes it from the ground.
        standAt(bf.itemX[blue] - 40, 0);
        press(MicroEmu.KEY_FIRE);
        until("the scroll dropped", 30, () -> bf.itemStates[blue] == 1);
        hold(MicroEmu.KEY_RIGHT, 5);
        assertEquals(20, getInt(bf, "bonusPoints"));

        // Down casts the selected skill: state 15 with flag 2 set, and bonusPoints drop from 20 to
        // 17.
        press(MicroEmu.KEY_DOWN);               // cast: the shuriken costs 3
        assertEquals(15, p.getState());
        assertTrue(p.getFlag(2));
        assertEquals(17, getInt(bf, "bonusPoints"));
    }

    @Test
    public void timeOutOffersTimeMagic() throws Exception {
        battle(0, 0);
        BattleField bf = bf();
        assertEquals(240, getInt(bf, "roundTime"));
        // the clock is 239 s on: one more second of play runs it out
        run(() -> set(BattleField.class, "elapsedMillis", 239000L));
        // The round clock is measured in milliseconds, so the loop sleeps 10 ms between frames to
        // let real time pass as well, for at most 5 s, until the state leaves 2.
        long end = System.currentTimeMillis() + 5000;
        while (bf.state == 2 && System.currentTimeMillis() < end) {
            step(1);
            Thread.sleep(10);
        }
        assertEquals(9, bf.state);
        until("the time-out dialog", 5, () -> gs.dialogOpen);
        assertEquals("游戏超时", get(gs, "dialogTitle"));
        // The left soft key accepts and opens the purchase prompt for item 6 as a popup.
        press(MicroEmu.KEY_SOFT_LEFT);          // yes: time magic
        assertEquals(6, getInt(menu(), "itemId"));
        assertTrue((Boolean) get(GameCanvas.class, "popupActive"));
    }

    @Test
    public void deathOffersReviveOrEndsTheGame() throws Exception {
        battle(0, 0);
        BattleField bf = bf();
        Actor p = player();
        // a lost life: the enemy hits until the energy is gone, the player refuses to revive
        killPlayer();
        // animFrame picks the dialog's variant: 3 here with lives left, 1 below on the last life
        // with the full game bought.
        assertEquals(3, getInt(bf(), "animFrame"));
        // Refusing restarts the level through state 1 back to 2, costs one life (3 to 2), refills
        // energy and puts the player back at x 67.
        press(MicroEmu.KEY_SOFT_RIGHT);
        until("the level restarted", 20, () -> bf.state == 1);
        until("battle", 200, () -> bf.state == 2);
        assertEquals(2, getInt(bf, "lives"));
        assertTrue(getInt(bf, "energy") > 0);
        assertEquals(67, p.posX);

        // with the full game bought, the last life offers the revive purchase (prompt 5) ...
        gs.skillUnlockedA = true;
        set(bf, "lives", 1);
        killPlayer();
        assertEquals(1, getInt(bf, "animFrame"));
        // On the last life the left soft key opens purchase prompt 5 instead of reviving.
        press(MicroEmu.KEY_SOFT_LEFT);
        assertEquals(5, getInt(menu(), "itemId"));
        // Backing out of the prompt lands on page 31, and backing out of that returns to battle
        // page 6, where the revive dialog is open again.
        press(MicroEmu.KEY_SOFT_RIGHT);         // back from the prompt: the gold-finger page
        until("the gold-finger page", 5, () -> GameScreen.currentPage == 31);
        step(2);
        press(MicroEmu.KEY_SOFT_RIGHT);         // back to the battle
        until("the revive dialog again", 10, () -> GameScreen.currentPage == 6 && gs.dialogOpen);
        // ... and "no" ends the game
        press(MicroEmu.KEY_SOFT_RIGHT);
        until("the result", 10, () -> bf.state == 8);
        assertEquals(0, getInt(bf, "lives"));
        step(3);
        press(MicroEmu.KEY_SOFT_RIGHT);          // 返回菜单
        until("main menu", 10, () -> GameScreen.currentPage == 2);
    }

    /** Lets the first enemy of scene 0 hit the player until the energy is gone (state 10), then waits for the dialog. */
    static void killPlayer() throws Exception {
        Actor p = player();
        // At most 1000 rounds: with no live enemy the player walks right one frame, otherwise it
        // stands still so the enemy keeps hitting, until state 10.
        for (int k = 0; k < 1000 && p.getState() != 10; k++) {
            int i = liveEnemy();
            if (i < 0) {
                hold(MicroEmu.KEY_RIGHT, 1);
            } else {
                step(1);
            }
        }
        assertEquals(10, p.getState());
        until("the revive dialog", 10, () -> gs.dialogOpen);
        assertEquals("是否原地复活？", get(gs, "dialogTitle"));
    }

    @Test
    public void trialWallOpensThePurchaseAndBackReturnsToTheLevel() throws Exception {
        battle(0, 0);
        Actor p = player();
        // Without the full game bought, walking right from 2380 past x 2400 opens purchase prompt
        // 1; backing out puts the player at x 2203, standing, with the battle going on.
        standAt(2380, 0);
        MicroEmu.keyDown(MicroEmu.KEY_RIGHT);
        until("the purchase prompt", 10, () -> (Boolean) get(GameCanvas.class, "popupActive"));
        MicroEmu.keyUp(MicroEmu.KEY_RIGHT);
        assertEquals(1, getInt(menu(), "itemId"));
        assertTrue(p.posX > 2400);
        press(MicroEmu.KEY_SOFT_RIGHT);          // back
        step(2);
        assertFalse((Boolean) get(GameCanvas.class, "popupActive"));
        assertEquals(2203, p.posX);
        assertEquals(2, bf().state);
        assertEquals(2, p.getState());
    }

    @Test
    public void lastBossDiesAndTheEndingReturnsToTheMenu() throws Exception {
        gs.skillUnlockedA = true;
        battle(5, 3);
        BattleField bf = bf();
        standAt(2900, 0);
        MicroEmu.keyDown(MicroEmu.KEY_RIGHT);
        // level5Scene3Done turns true on entering the arena, which places the player at x 3080 and
        // the boss in slot 0.
        until("the boss arena", 20, () -> MapController.level5Scene3Done);
        MicroEmu.keyUp(MicroEmu.KEY_RIGHT);
        Actor boss = enemy(0);
        assertEquals(13, boss.unitKind);
        assertEquals(3080, player().posX);
        until("the boss intro", 5, () -> bf.state == 6);
        until("the fight", 200, () -> bf.state == 2);
        // hitPoints at 9 or below proves that at least one hit landed; the value is then cut to 1
        // and energy refilled so one more hit ends the fight.
        fight("a hit on the boss", 400, () -> boss.hitPoints <= 9);
        boss.hitPoints = 1;                        // stands for the hits between
        set(bf, "energy", 10);
        fight("the boss down", 400, () -> boss.getState() == 5);
        until("the ending", 400, () -> bf.state == 7);
        until("the result", 800, () -> bf.state == 8);
        step(30);
        press(MicroEmu.KEY_SOFT_RIGHT);          // 返回菜单
        until("main menu", 10, () -> GameScreen.currentPage == 2);
    }

    @Test
    public void everySceneLeadsToTheNext() throws Exception {
        gs.skillUnlockedA = true;                // the full game is bought (no trial wall)
        battle(0, 0);
        BattleField bf = bf();
        for (int scene = 0; scene < 16; scene++) {
            LevelRenderer m = map();
            // Scans the object layer: c % mapCols gives each cell's column, minCol and maxCol span
            // the nonzero cells, and id keeps the last nonzero cell's value, or -1 when there is
            // none.
            int minCol = Integer.MAX_VALUE, maxCol = -1, id = -1;
            for (int c = 0; c < m.objectLayer.cellCount; c++) {
                if (m.objectLayer.cellIds[c] > 0) {
                    minCol = Math.min(minCol, c % m.mapCols);
                    maxCol = Math.max(maxCol, c % m.mapCols);
                    id = m.objectLayer.cellIds[c];
                }
            }
            // In the arena the map is locked between 1680 and 1992; with killCount set to 9, a
            // single kill ends the arena.
            if (scene == 11) {                   // the arena: ten kills lead on
                standAt(1760, 0);
                MicroEmu.keyDown(MicroEmu.KEY_RIGHT);
                until("the arena locked", 10, () -> MapController.level4Scene2Done);
                MicroEmu.keyUp(MicroEmu.KEY_RIGHT);
                assertEquals(1680, bf.view.mapLeft);
                assertEquals(1992, bf.view.mapRight);
                set(bf, "killCount", 9);         // stands for the first nine kills
                fight("the tenth kill", 3000, () -> getInt(bf, "killCount") >= 10);
                until("the end of the arena", 100, () -> bf.state != 2);
            } else if (scene == 7) {             // the boss of level 3 takes hits and leads on when it dies
                // Scene 7 has no exit cell; its boss, unit kind 14 with 10 hit points, leads on
                // when it dies.
                assertEquals(-1, id);
                until("the boss", 3, () -> enemy(0) != null && enemy(0).unitKind == 14);
                Actor boss = enemy(0);
                assertEquals(10, boss.hitPoints);
                fight("hits on the boss", 400, () -> boss.hitPoints <= 8);
                set(bf, "energy", 10);
                boss.hitPoints = 1;                // stands for the hits between
                fight("the boss down", 400, () -> boss.getState() == 5);
                until("the end of the boss", 400, () -> bf.state != 2);
                until("the epilogue of level 4", 10, () -> bf.state == 5);
            } else if (scene == 15) {            // the last boss (its death leads to the ending: see above)
                standAt(2900, 0);
                MicroEmu.keyDown(MicroEmu.KEY_RIGHT);
                until("the last boss", 20, () -> bf.state == 6);
                MicroEmu.keyUp(MicroEmu.KEY_RIGHT);
                break;
            } else {
                // Exit cells hold scene + 2; columns are 24 px wide. The exit is on the right if
                // it starts past the map's middle; for mapCols 100 and minCol 97 the player stands
                // at 97 * 24 - 40 = 2288 and walks right, otherwise it stands 64 px past maxCol *
                // 24 and walks left.
                assertEquals(scene + 2, id);
                boolean right = minCol > m.mapCols / 2;
                standAt(right ? minCol * 24 - 40 : maxCol * 24 + 64, right ? 0 : 1);
                MicroEmu.keyDown(right ? MicroEmu.KEY_RIGHT : MicroEmu.KEY_LEFT);
                until("the exit of scene " + scene, 20, () -> bf.state != 2);
                MicroEmu.keyUp(right ? MicroEmu.KEY_RIGHT : MicroEmu.KEY_LEFT);
            }
            final int next = scene + 1;
            // A new scene arrives in battle state 2, in story state 4 or in epilogue state 5; the
            // epilogue is skipped with the right soft key.
            until("scene " + next, 400, () -> bf.state == 2 || bf.state == 4 || bf.state == 5);
            if (bf.state == 5) {                 // the epilogue before level 4
                press(MicroEmu.KEY_SOFT_RIGHT);
                until("scene " + next, 400, () -> bf.state == 2);
            }
            // sceneIndex turns cameraX and stageIndex back into a scene number, which must equal
            // next.
            assertEquals("scene " + next, next, BattleField.sceneIndex(BattleField.cameraX, BattleField.stageIndex));
            if (next == 1) {
                assertEquals(60, player().posX);
                assertEquals(2400, map().mapWidth);
            } else if (next == 8) {
                step(200);                       // more ticks than level 4's 180 s: the dead boss stays behind
                assertEquals(2, bf.state);
                assertEquals(8, BattleField.sceneIndex(BattleField.cameraX, BattleField.stageIndex));
            }
        }
    }
}
