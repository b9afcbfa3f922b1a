/*
 * Checks that level select in the extra mode starts only levels marked cleared in the static
 * GameScreen.levelCleared array. The test first marks every level cleared, so the extra mode
 * opens. It then clears one flag again to see that row refused with a tip, and picks a cleared row
 * to start a battle.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;


/** Level select (the extra mode, page 11 subPage 1): only cleared levels start. */
public class LevelSelectTest extends MenuDriver {
    @Test
    public void onlyClearedLevelsStart() throws Exception {
        GameScreen gs = MenuDriver.toMenu();
        // All levels cleared unlocks the menu's extra-mode row, which MenuTest shows refused
        // otherwise.
        Arrays.fill(GameScreen.levelCleared, true);
        MenuDriver.choose("cursorIndex", 1);
        MenuDriver.waitPage(11);
        assertEquals(1, MenuDriver.getInt(gs, "subPage"));
        MenuDriver.waitUntil("page in place", () -> MenuDriver.getInt(gs, "scrollY") == 15, 3000);

        // The flag is read when the row is chosen, so changing it while the page is open takes
        // effect.
        GameScreen.levelCleared[1] = false;                // a level not cleared is refused
        MenuDriver.choose("levelSelectCursor", 1);
        assertEquals("目前不能选择此关！", MenuDriver.get(gs, "bubbleText"));
        assertEquals(11, GameScreen.currentPage);

        GameScreen.levelCleared[1] = true;
        MenuDriver.choose("levelSelectCursor", 3);
        MenuDriver.waitPage(6);
        // The chosen row, 3, shows up as BattleField.cameraX.
        assertEquals(3, BattleField.cameraX);
        // State 1 is the level-loading state the test waits for.
        MenuDriver.waitUntil("level loading", () -> gs.battleField.state == 1, 5000);
    }
}
