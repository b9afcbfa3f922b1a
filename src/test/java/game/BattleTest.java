package game;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.core.ui.GameCanvas;
import app.map.layer.LevelRenderer;
import game.actor.Actor;
import harness.MicroEmu;

/** The battle jobs, played from the main menu of a running STA. */
public class BattleTest {

    /**
     * Drives the running game. Frames are stepped on the test thread under the canvas's own lock (the
     * loop thread keeps running in real time too), so waits are counted in frames.
     */
    static final class Game {
        static GameCanvas canvas;
        static GameScreen gs;
        static Object lock;
        static Method frame;
        static final StringBuffer errors = new StringBuffer();
        static boolean errWrapped;

        static Object field(Object o, String name) {
            try {
                Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o instanceof Class ? null : o);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        static void set(Object o, String name, Object v) {
            try {
                Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(o instanceof Class ? null : o, v);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        static int num(Object o, String name) {
            return ((Number) field(o, name)).intValue();
        }

        static BattleField bf() {
            return gs.pageController;
        }

        static Actor player() {
            return BattleField.player;
        }

        /** Boots MicroEmulator, starts STA, records stack traces the game prints, and goes to the main menu. */
        static void launch() throws Exception {
            final PrintStream err = System.err;
            if (!errWrapped) {
                errWrapped = true;
                System.setErr(new PrintStream(new OutputStream() {
                    public void write(int b) {
                        err.write(b);
                        errors.append((char) b);
                    }
                }, true));
            }
            MicroEmu.boot();
            STA midlet = MicroEmu.start(STA.class);
            canvas = (GameCanvas) field(midlet, "canvas");
            gs = (GameScreen) field(canvas, "screen");
            lock = field(GameCanvas.class, "lock");
            frame = GameCanvas.class.getDeclaredMethod("frame");
            frame.setAccessible(true);
            until("title prompt", 400, () -> GameScreen.currentPage == 0 && num(gs, "introState") == 3);
            press(MicroEmu.KEY_FIRE);
            until("main menu", 100, () -> GameScreen.currentPage == 2);
        }

        static void checkNoErrors() {
            String e = errors.toString();
            errors.setLength(0);
            assertFalse("the game printed: " + e, e.contains("Exception") || e.contains("Error"));
        }

        /** Runs n frames of the game loop now. */
        static void step(int n) throws Exception {
            MicroEmu.waitForIdle();
            for (int k = 0; k < n; k++) {
                synchronized (lock) {
                    frame.invoke(canvas);
                }
            }
        }

        static void run(Runnable r) {
            synchronized (lock) {
                r.run();
            }
        }

        /** Steps frames until cond holds; fails after maxFrames. */
        static void until(String what, int maxFrames, Callable<Boolean> cond) throws Exception {
            for (int k = 0; k < maxFrames; k++) {
                synchronized (lock) {
                    if (cond.call()) {
                        return;
                    }
                }
                step(1);
            }
            fail("no " + what + " after " + maxFrames + " frames (page " + GameScreen.currentPage + ", battle state "
                    + bf().state + (player() == null ? "" : ", player " + player().posX + "," + player().posY
                    + " state " + player().getState()) + ")");
        }

        /** A key pressed and released before the next frame. */
        static void press(int key) throws Exception {
            MicroEmu.keyPress(key);
            step(1);
        }

        /** A key held down for n frames. */
        static void hold(int key, int frames) throws Exception {
            MicroEmu.keyDown(key);
            step(frames);
            MicroEmu.keyUp(key);
            step(1);
        }

        static void tap(int x, int y) throws Exception {
            MicroEmu.tap(x, y);
            step(1);
        }

        /**
         * Pause, then the pause menu's "return to main menu" (GameScreen: pageController.reset();
         * requestPage(2)); purchases undone.
         */
        static void backToMenu() throws Exception {
            run(() -> {
                if (gs.dialogOpen) {
                    gs.closeDialog();
                }
                GameCanvas.setPopupActive(false);
                GameCanvas.setInputEnabled(true);
                GameCanvas.clearKeys();
            });
            if (GameScreen.currentPage == 6 && bf().state == 2) {
                run(() -> bf().setState(3));
                until("pause", 5, () -> bf().state == 3);
            }
            run(() -> {
                gs.skillUnlockedA = gs.skillUnlockedE = gs.skillUnlockedF = gs.skillUnlockedG = false;
                gs.skillUnlockedK = gs.skillUnlockedL = gs.skillUnlockedM = false;
                GameScreen.continueFlag = false;
                bf().reset();
                gs.requestPage(2);
            });
            until("main menu", 60, () -> GameScreen.currentPage == 2 && num(gs, "slideOffset") == 0);
        }

        /** Starts level/stage as the menu's continue and level select do (no tutorial). */
        static void battle(int level, int stage) throws Exception {
            run(() -> {
                bf().setSelection(level, stage);
                bf().resetMode(0);
                bf().setRank(1);
                gs.requestPage(6);
                bf().score2 = 11;
            });
            until("level intro", 20, () -> bf().state == 1);
            until("battle", 200, () -> bf().state == 2);
        }

        static LevelRenderer map() {
            return bf().view.mapView;
        }

        /** The feet y on the first ground cell (value 0) at or below y in the column of x. */
        static int groundY(int x, int y) {
            LevelRenderer m = map();
            int row = y / 24;
            while (m.objectLayer.cellValues[row * m.viewRows + x / 24] != 0) {
                row++;
            }
            return row * 24 + 20;
        }

        /** Puts the player standing at x on the ground (the tests' jump to a spot), and lets the camera catch up. */
        static void standAt(int x, int dir) throws Exception {
            run(() -> {
                player().posX = x;
                player().posY = groundY(x, player().getState() == 12 ? 0 : player().posY - 30);
                player().setState(2, dir);
            });
            int cam;
            do {
                cam = MapController.cameraX;
                step(1);
            } while (cam != MapController.cameraX);
        }

        static Actor enemy(int i) {
            return bf().enemies == null ? null : bf().enemies[i];
        }

        /** Index of the first live enemy, -1 if none. */
        static int liveEnemy() {
            Actor[] e = bf().enemies;
            for (int i = 0; e != null && i < e.length; i++) {
                if (e[i] != null && e[i].getState() != 5 && e[i].getState() != 6) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Fights as a player would: walks toward the nearest live enemy on the player's level and strikes
         * when it is in reach, until done holds.
         */
        static void fight(String what, int maxFrames, Callable<Boolean> done) throws Exception {
            for (int k = 0; k < maxFrames; k++) {
                if (locked(done)) {
                    return;
                }
                Actor p = player();
                Actor target = null;
                Actor[] e = bf().enemies;
                for (int i = 0; e != null && i < e.length; i++) {
                    if (e[i] != null && e[i].getState() != 5 && e[i].getState() != 6
                            && Math.abs(e[i].posY - p.posY) < 60
                            && (target == null || Math.abs(e[i].posX - p.posX) < Math.abs(target.posX - p.posX))) {
                        target = e[i];
                    }
                }
                int dir = target == null ? -1 : target.posX > p.posX ? 0 : 1;
                if (target == null || p.getState() != 2) {
                    step(1);
                } else if (p.getDirection() != dir || Math.abs(target.posX - p.posX) > 75) {
                    hold(dir == 0 ? MicroEmu.KEY_RIGHT : MicroEmu.KEY_LEFT, 1);
                } else {
                    press(MicroEmu.KEY_FIRE);
                }
            }
            StringBuilder live = new StringBuilder();
            Actor[] e = bf().enemies;
            for (int i = 0; e != null && i < e.length; i++) {
                if (e[i] != null) {
                    live.append(" kind " + e[i].level + " at " + e[i].posX + "," + e[i].posY + " state " + e[i].getState());
                }
            }
            fail("no " + what + " after " + maxFrames + " frames of fighting (battle state " + bf().state + ", player "
                    + player().posX + "," + player().posY + " state " + player().getState() + ", energy "
                    + num(bf(), "energy") + ", kills " + num(bf(), "killCount") + ", enemies" + live + ")");
        }

        static <T> T locked(Callable<T> c) throws Exception {
            synchronized (lock) {
                return c.call();
            }
        }

        static Object menu() {
            return field(gs, "menu");
        }
    }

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
    public void newGameSkipsStoryThenWalksJumpsAndAttacks() throws Exception {
        Game.tap(320, 128);          // main menu row 0 "new game" (tapping the selected row confirms it)
        Game.step(1);
        if (GameScreen.currentPage != 7) {
            Game.tap(320, 128);
        }
        Game.until("new game page", 10, () -> GameScreen.currentPage == 7);
        Game.step(6);
        Game.tap(320, 158);          // "new game"
        Game.step(1);
        if (Game.gs.dialogOpen) {
            Game.press(MicroEmu.KEY_SOFT_LEFT);   // overwrite the save
        }
        Game.until("opening story", 20, () -> Game.bf().state == 4);
        Game.step(10);
        Game.press(MicroEmu.KEY_SOFT_RIGHT);      // skip
        Game.until("level intro", 20, () -> Game.bf().state == 1);
        Game.until("battle", 200, () -> Game.bf().state == 2);
        assertEquals(0, BattleField.cameraX);
        assertEquals(0, BattleField.bonusLevel);
        Actor p = Game.player();
        assertEquals(67, p.posX);

        Game.hold(MicroEmu.KEY_RIGHT, 10);
        assertTrue(p.posX >= 167);
        MicroEmu.waitForFrames(2, 2000);          // on screen: the ninja (role pack colour) on the ground tiles
        BufferedImage shot = MicroEmu.screenshot();
        int sx = MapController.worldToScreenX(p.posX), sy = MapController.worldToScreenY(p.posY);
        assertEquals(0xB06040, shot.getRGB(sx, sy - 35) & 0xFFFFFF);
        assertEquals(0x607050, shot.getRGB(sx + 100, sy - 4) & 0xFFFFFF);
        assertEquals(356, p.posY);              // on the ground of row 14
        assertEquals(2, p.getState());

        MicroEmu.keyDown(MicroEmu.KEY_UP);
        Game.step(1);
        MicroEmu.keyUp(MicroEmu.KEY_UP);
        int top = p.posY;
        for (int k = 0; k < 40 && p.getState() != 2; k++) {
            Game.step(1);
            top = Math.min(top, p.posY);
        }
        assertTrue("jumped up to " + top, top < 356 - 80);
        assertEquals(356, p.posY);
        assertEquals(2, p.getState());

        Game.press(MicroEmu.KEY_FIRE);
        assertEquals(7, p.getState());
        Game.until("attack end", 10, () -> p.getState() == 2);
    }

    @Test
    public void enemyIsHitAndKilled() throws Exception {
        Game.battle(0, 0);
        MicroEmu.keyDown(MicroEmu.KEY_RIGHT);
        Game.until("an enemy", 80, () -> Game.liveEnemy() >= 0);
        MicroEmu.keyUp(MicroEmu.KEY_RIGHT);
        int i = Game.liveEnemy();
        Actor e = Game.enemy(i);
        Actor p = Game.player();
        assertTrue(e.posX > p.posX);
        Game.until("the enemy in reach", 100, () -> e.posX - p.posX < 80);
        Game.tap(610, 300);                     // the attack button of the touch screen
        Game.until("the enemy struck", 4, () -> e.getState() == 5);
        assertEquals(100, Game.num(Game.bf(), "score"));
        Game.until("the enemy gone", 60, () -> Game.enemy(i) == null);
    }

    @Test
    public void itemIsPickedUpAndSkillCostsPower() throws Exception {
        Game.battle(0, 0);
        BattleField bf = Game.bf();
        Actor p = Game.player();
        int[] types = (int[]) Game.field(bf, "enemyTypes");
        // the lamp over x 938 holds the shuriken (item 0): jump and strike it in the air
        Game.standAt(900, 0);
        Game.hold(MicroEmu.KEY_UP, 1);
        Game.step(5);
        Game.press(MicroEmu.KEY_FIRE);
        assertEquals(8, p.getState());
        Game.until("the shuriken dropped", 40, () -> bf.enemyStates[0] == 1);
        assertEquals(0, types[0]);
        Game.until("landing", 40, () -> p.getState() == 2);
        Game.hold(MicroEmu.KEY_RIGHT, 4);
        assertEquals(2, bf.enemyStates[0]);      // taken
        assertEquals(0, Game.num(bf, "bonusType"));
        // the holder at 2231 holds a blue ninja scroll (item 5: power + 10)
        int blue = 2;
        assertEquals(5, types[blue]);
        Game.standAt(bf.enemyX2[blue] - 40, 0);
        Game.press(MicroEmu.KEY_FIRE);
        Game.until("the scroll dropped", 30, () -> bf.enemyStates[blue] == 1);
        Game.hold(MicroEmu.KEY_RIGHT, 5);
        assertEquals(20, Game.num(bf, "bonusPoints"));

        Game.press(MicroEmu.KEY_DOWN);          // cast: the shuriken costs 3
        assertEquals(15, p.getState());
        assertTrue(p.getFlag(2));
        assertEquals(17, Game.num(bf, "bonusPoints"));
    }

    @Test
    public void timeOutOffersTimeMagic() throws Exception {
        Game.battle(0, 0);
        BattleField bf = Game.bf();
        assertEquals(240, Game.num(bf, "roundTime"));
        // the clock is 239 s on: one more second of play runs it out
        Game.run(() -> Game.set(BattleField.class, "elapsedMillis", 239000L));
        long end = System.currentTimeMillis() + 5000;
        while (bf.state == 2 && System.currentTimeMillis() < end) {
            Game.step(1);
            Thread.sleep(10);
        }
        assertEquals(9, bf.state);
        Game.until("the time-out dialog", 5, () -> Game.gs.dialogOpen);
        assertEquals("游戏超时", Game.field(Game.gs, "dialogTitle"));
        Game.press(MicroEmu.KEY_SOFT_LEFT);     // yes: time magic
        assertEquals(6, Game.num(Game.menu(), "itemId"));
        assertTrue((Boolean) Game.field(GameCanvas.class, "popupActive"));
    }

    @Test
    public void deathOffersReviveOrEndsTheGame() throws Exception {
        Game.battle(0, 0);
        BattleField bf = Game.bf();
        Actor p = Game.player();
        // a lost life: the enemy hits until the energy is gone, the player refuses to revive
        killPlayer();
        assertEquals(3, Game.num(Game.bf(), "animFrame"));
        Game.press(MicroEmu.KEY_SOFT_RIGHT);
        Game.until("the level restarted", 20, () -> bf.state == 1);
        Game.until("battle", 200, () -> bf.state == 2);
        assertEquals(2, Game.num(bf, "lives"));
        assertTrue(Game.num(bf, "energy") > 0);
        assertEquals(67, p.posX);

        // with the full game bought, the last life offers the revive purchase (prompt 5) ...
        Game.gs.skillUnlockedA = true;
        Game.set(bf, "lives", 1);
        killPlayer();
        assertEquals(1, Game.num(bf, "animFrame"));
        Game.press(MicroEmu.KEY_SOFT_LEFT);
        assertEquals(5, Game.num(Game.menu(), "itemId"));
        Game.press(MicroEmu.KEY_SOFT_RIGHT);    // back from the prompt: the gold-finger page
        Game.until("the gold-finger page", 5, () -> GameScreen.currentPage == 31);
        Game.step(2);
        Game.press(MicroEmu.KEY_SOFT_RIGHT);    // back to the battle
        Game.until("the revive dialog again", 10, () -> GameScreen.currentPage == 6 && Game.gs.dialogOpen);
        // ... and "no" ends the game
        Game.press(MicroEmu.KEY_SOFT_RIGHT);
        Game.until("the result", 10, () -> bf.state == 8);
        assertEquals(0, Game.num(bf, "lives"));
        Game.step(3);
        Game.press(MicroEmu.KEY_SOFT_RIGHT);     // 返回菜单
        Game.until("main menu", 10, () -> GameScreen.currentPage == 2);
    }

    /** Lets the first enemy of scene 0 hit the player until the energy is gone (state 10), then waits for the dialog. */
    static void killPlayer() throws Exception {
        Actor p = Game.player();
        for (int k = 0; k < 1000 && p.getState() != 10; k++) {
            int i = Game.liveEnemy();
            if (i < 0) {
                Game.hold(MicroEmu.KEY_RIGHT, 1);
            } else {
                Game.step(1);
            }
        }
        assertEquals(10, p.getState());
        Game.until("the revive dialog", 10, () -> Game.gs.dialogOpen);
        assertEquals("是否原地复活？", Game.field(Game.gs, "dialogTitle"));
    }

    @Test
    public void exitTriggerLoadsTheNextScene() throws Exception {
        Game.gs.skillUnlockedA = true;           // the full game is bought (no trial wall)
        Game.battle(0, 0);
        BattleField bf = Game.bf();
        Game.standAt(2950, 0);
        MicroEmu.keyDown(MicroEmu.KEY_RIGHT);
        Game.until("the exit", 20, () -> bf.state != 2);
        MicroEmu.keyUp(MicroEmu.KEY_RIGHT);
        Game.until("the next scene", 300, () -> bf.state == 2);
        assertEquals(1, BattleField.cameraX);
        assertEquals(0, BattleField.bonusLevel);
        assertEquals(60, Game.player().posX);
        assertEquals(2400, Game.map().mapWidth);
    }

    @Test
    public void trialWallOpensThePurchaseAndBackReturnsToTheLevel() throws Exception {
        Game.battle(0, 0);
        Actor p = Game.player();
        Game.standAt(2380, 0);
        MicroEmu.keyDown(MicroEmu.KEY_RIGHT);
        Game.until("the purchase prompt", 10, () -> (Boolean) Game.field(GameCanvas.class, "popupActive"));
        MicroEmu.keyUp(MicroEmu.KEY_RIGHT);
        assertEquals(1, Game.num(Game.menu(), "itemId"));
        assertTrue(p.posX > 2400);
        Game.press(MicroEmu.KEY_SOFT_RIGHT);     // back
        Game.step(2);
        assertFalse((Boolean) Game.field(GameCanvas.class, "popupActive"));
        assertEquals(2203, p.posX);
        assertEquals(2, Game.bf().state);
        assertEquals(2, p.getState());
    }

    @Test
    public void bossOfLevel3TakesHitsAndItsDeathLeadsOn() throws Exception {
        Game.gs.skillUnlockedA = true;
        Game.battle(2, 3);
        BattleField bf = Game.bf();
        Game.until("the boss", 3, () -> Game.enemy(0) != null && Game.enemy(0).level == 14);
        Actor boss = Game.enemy(0);
        assertEquals(14, boss.level);
        assertEquals(10, boss.maxWait);
        Game.fight("hits on the boss", 400, () -> boss.maxWait <= 8);
        Game.set(bf, "energy", 10);
        boss.maxWait = 1;                        // stands for the hits between
        Game.fight("the boss down", 400, () -> boss.getState() == 5);
        Game.until("the next level", 400, () -> bf.state != 2);
        Game.until("the epilogue of level 4", 10, () -> bf.state == 5);
        assertEquals(3, BattleField.cameraX);
        assertEquals(0, BattleField.bonusLevel);
        Game.press(MicroEmu.KEY_SOFT_RIGHT);
        Game.until("level 4", 300, () -> bf.state == 2);
        Game.step(200);                          // more ticks than level 4's 180 s: the dead boss stays behind
        assertEquals(2, bf.state);
        assertEquals(3, BattleField.cameraX);
    }

    @Test
    public void lastBossDiesAndTheEndingReturnsToTheMenu() throws Exception {
        Game.gs.skillUnlockedA = true;
        Game.battle(5, 3);
        BattleField bf = Game.bf();
        Game.standAt(2900, 0);
        MicroEmu.keyDown(MicroEmu.KEY_RIGHT);
        Game.until("the boss arena", 20, () -> MapController.scene5Done);
        MicroEmu.keyUp(MicroEmu.KEY_RIGHT);
        Actor boss = Game.enemy(0);
        assertEquals(13, boss.level);
        assertEquals(3080, Game.player().posX);
        Game.until("the boss intro", 5, () -> bf.state == 6);
        Game.until("the fight", 200, () -> bf.state == 2);
        Game.fight("a hit on the boss", 400, () -> boss.maxWait <= 9);
        boss.maxWait = 1;                        // stands for the hits between
        Game.set(bf, "energy", 10);
        Game.fight("the boss down", 400, () -> boss.getState() == 5);
        Game.until("the ending", 400, () -> bf.state == 7);
        Game.until("the result", 800, () -> bf.state == 8);
        Game.step(30);
        Game.press(MicroEmu.KEY_SOFT_RIGHT);     // 返回菜单
        Game.until("main menu", 10, () -> GameScreen.currentPage == 2);
    }

    @Test
    public void everySceneLeadsToTheNext() throws Exception {
        Game.gs.skillUnlockedA = true;
        Game.battle(0, 0);
        BattleField bf = Game.bf();
        for (int scene = 0; scene < 16; scene++) {
            LevelRenderer m = Game.map();
            int minCol = Integer.MAX_VALUE, maxCol = -1, id = -1;
            for (int c = 0; c < m.objectLayer.cellCount; c++) {
                if (m.objectLayer.cellIds[c] > 0) {
                    minCol = Math.min(minCol, c % m.viewRows);
                    maxCol = Math.max(maxCol, c % m.viewRows);
                    id = m.objectLayer.cellIds[c];
                }
            }
            if (scene == 11) {                   // the arena: ten kills lead on
                Game.standAt(1760, 0);
                MicroEmu.keyDown(MicroEmu.KEY_RIGHT);
                Game.until("the arena locked", 10, () -> MapController.scene4Done);
                MicroEmu.keyUp(MicroEmu.KEY_RIGHT);
                assertEquals(1680, bf.view.mapLeft);
                assertEquals(1992, bf.view.mapRight);
                Game.set(bf, "killCount", 9);    // stands for the first nine kills
                Game.fight("the tenth kill", 3000, () -> Game.num(bf, "killCount") >= 10);
                Game.until("the end of the arena", 100, () -> bf.state != 2);
            } else if (scene == 7) {             // the boss of level 3 leads on when it dies
                assertEquals(-1, id);
                Game.until("the boss", 3, () -> Game.enemy(0) != null);
                Actor boss = Game.enemy(0);
                boss.maxWait = 0;                // stands for its first nine hits
                Game.fight("the boss down", 400, () -> boss.getState() == 5);
                Game.until("the end of the boss", 400, () -> bf.state != 2);
            } else if (scene == 15) {            // the last boss (its death leads to the ending: see above)
                Game.standAt(2900, 0);
                MicroEmu.keyDown(MicroEmu.KEY_RIGHT);
                Game.until("the last boss", 20, () -> bf.state == 6);
                MicroEmu.keyUp(MicroEmu.KEY_RIGHT);
                break;
            } else {
                assertEquals(scene + 2, id);
                boolean right = minCol > m.viewRows / 2;
                Game.standAt(right ? minCol * 24 - 40 : maxCol * 24 + 64, right ? 0 : 1);
                MicroEmu.keyDown(right ? MicroEmu.KEY_RIGHT : MicroEmu.KEY_LEFT);
                Game.until("the exit of scene " + scene, 20, () -> bf.state != 2);
                MicroEmu.keyUp(right ? MicroEmu.KEY_RIGHT : MicroEmu.KEY_LEFT);
            }
            final int next = scene + 1;
            Game.until("scene " + next, 400, () -> bf.state == 2 || bf.state == 4 || bf.state == 5);
            if (bf.state == 5) {                 // the epilogue before level 4
                Game.press(MicroEmu.KEY_SOFT_RIGHT);
                Game.until("scene " + next, 400, () -> bf.state == 2);
            }
            assertEquals("scene " + next, next, BattleField.getFrameOffset(BattleField.cameraX, BattleField.bonusLevel));
        }
    }
}
