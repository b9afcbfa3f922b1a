/*
 * Checks the engine layers under the pages: a tap inside a touch area arrives as a key, text is
 * split into lines that fit their widths, and every resource pack entry loads. Each test starts
 * the game through MenuDriver (toMenu or start), then reads fields reflectively with
 * MenuDriver.get and checks them against fixed widths, counts and pages.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import app.core.base.TextUtil;
import app.core.map.sprite.SpriteSheet;
import app.core.res.ImageLoader;
import app.core.ui.GameCanvas;
import app.map.source.TileProvider;
import game.actor.Actor;
import game.actor.UnitFactory;
import harness.MicroEmu;

/** The engine under the pages: touch areas, records, text wrapping and the resource packs. */
public class EngineTest extends MenuDriver {
    /** A pointer press inside a touch area arrives as its key: menu rows, then a soft key label. */
    @Test
    public void touchAreaPressArrivesAsItsKey() throws Exception {
        GameScreen gs = MenuDriver.toMenu();
        MicroEmu.tap(320, 200);                            // row 3 (y 195..220)
        MicroEmu.waitForFrames(3, 3000);
        // The first tap only moves the cursor to row 3; the second tap on the selected row opens
        // page 11 with subPage 3.
        assertEquals(3, MenuDriver.getInt(gs, "cursorIndex"));
        MicroEmu.tap(320, 200);                            // the selected row again: selects it
        MenuDriver.waitPage(11);
        assertEquals(3, MenuDriver.getInt(gs, "subPage"));
        // The back label is tapped only once the page has scrolled into place at scrollY 15.
        MenuDriver.waitUntil("page in place", () -> MenuDriver.getInt(gs, "scrollY") == 15, 3000);
        MicroEmu.tap(632, 350);                            // the back label (-7)
        MenuDriver.waitPage(2);
    }

    /**
     * wrap[0] is the line count and wrap[1..n] each line's character count, taken from the text
     * one after another; each trimmed line must fit width, and the final start must equal the text
     * length, so no character is lost. For wrap {2, 5, 4} on a 9-character text the lines are 0..5
     * and 5..9.
     */
    private static void assertLinesFit(String text, byte[] wrap, int width) {
        int start = 0;
        for (int i = 1; i <= wrap[0]; ++i) {
            String line = text.substring(start, start + wrap[i]);
            assertTrue("line " + i + " fits: " + line, GameCanvas.font.stringWidth(line.trim()) <= width);
            start += wrap[i];
        }
        assertEquals("all the text is in the lines", text.length(), start);
    }

    /** The prompt's lines and a tip's wrap, as the pages that draw them measured and split them. */
    @Test
    public void textIsSplitIntoTheLinesDrawn() throws Exception {
        GameScreen gs = MenuDriver.toMenu();
        // showPromptForKey(2, 2) fills RecommendScreen.lines; each line must fit 610 px, and
        // joined they must equal the prompt text with its '|' marks removed.
        gs.showPromptForKey(2, 2);
        MenuDriver.waitUntil("prompt", MenuDriver::popupActive, 3000);
        String[] lines = (String[]) MenuDriver.get(RecommendScreen.class, "lines");
        StringBuilder joined = new StringBuilder();
        for (String line : lines) {
            assertTrue("fits 610 px: " + line, GameCanvas.font.stringWidth(line) <= 610);
            joined.append(line);
        }
        assertTrue("several lines", lines.length > 3);
        assertEquals(gs.getPromptText(2).replace("|", ""), joined.toString());

        // The tip repeats one sentence three times so it cannot fit a single 200 px line;
        // bubbleLines uses the same count-then-lengths layout that assertLinesFit reads.
        String tip = "目前不能继续游戏！目前不能继续游戏！目前不能继续游戏！";
        gs.showTip(tip, 10);
        byte[] bubble = (byte[]) MenuDriver.get(gs, "bubbleLines");
        assertTrue("wrapped to the 200 px bubble", bubble[0] > 1);
        assertLinesFit(tip, bubble, 200);
        assertLinesFit(gs.getPromptText(1), TextUtil.wrap(gs.getPromptText(1), 200, 6), 200);
    }

    /**
     * Indexes 0 to count - 1 must each load to a non-null image.
     */
    private static void assertAllImages(String pack, ImageLoader loader, int count) {
        assertNotNull(pack, loader);
        for (int i = 0; i < count; ++i) {
            assertNotNull(pack + "/" + i, loader.loadImage(i));
        }
    }

    private static void assertPartsLoad(String name, SpriteSheet sheet, int frames) {
        assertNotNull(name, sheet);
        TileProvider provider = (TileProvider) MenuDriver.get(sheet, "provider");
        int[][] parts = (int[][]) MenuDriver.get(sheet, "parts");
        assertEquals(frames, parts.length);
        for (int f = 0; f < frames; ++f) {
            // Each frame's parts run in groups of six ints: the first two pick the bank through
            // provider.getBank, the third is the image index in that bank; the other three are not
            // checked here.
            for (int p = 0; p < parts[f].length; p += 6) {
                ImageLoader bank = provider.getBank(parts[f][p], parts[f][p + 1]);
                assertNotNull(name + " frame " + f + " image " + parts[f][p + 2], bank.loadImage(parts[f][p + 2]));
            }
        }
    }

    /** Every pack entry the code names loads; the game's own loading (start, title) reports no failure. */
    @Test
    public void everyPackEntryLoads() throws Exception {
        // System.err is captured while the game starts and draws 10 frames, and it is restored in
        // the finally block even if start throws; any text printed there fails the test.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, "UTF-8"));
        GameScreen gs;
        try {
            gs = MenuDriver.start();
            MicroEmu.waitForFrames(10, 3000);
        } finally {
            System.setErr(err);
        }
        assertEquals("nothing failed while loading", "", log.toString("UTF-8"));
        assertPartsLoad("onedata", (SpriteSheet) MenuDriver.get(gs, "introSheet"), 26);
        assertAllImages("one", (ImageLoader) MenuDriver.get(GameScreen.class, "oneImages"), 11);
        assertAllImages("small", GameScreen.smallImages, 86);
        assertAllImages("cover", GameScreen.coverImages, 78);
        assertAllImages("mappics", MapController.mapTiles, 201);
        assertAllImages("mappicm", MapController.mapTilesMedium, 47);
        assertAllImages("mappicb", MapController.mapTilesSmall, 13);
        assertAllImages("mapdh", MapController.mapDirectionHints, 7);
        assertAllImages("rolepics", MapController.roleSpritesLarge, 115);
        assertAllImages("rolepicm", MapController.roleSpritesMedium, 151);
        assertAllImages("rolepicb", MapController.roleSpritesSmall, 31);
        assertAllImages("juqing", new ImageLoader("juqing", 30, 30), 30);
        ImageLoader mapData = (ImageLoader) MenuDriver.get(MapController.class, "mapData");
        // mapData entries 0 to 84 and raw entries 0 to 2 must each read as non-empty byte data.
        for (int i = 0; i < 85; ++i) {
            assertTrue("mapdata/" + i, mapData.readData(i).length > 0);
        }
        ImageLoader raw = (ImageLoader) MenuDriver.get(GameScreen.class, "rawImages");
        for (int i = 0; i <= 2; ++i) {
            assertTrue("raw/" + i, raw.readData(i).length > 0);
        }
        for (String sound : new String[] {"confirm", "move", "cover", "letter", "jq_2", "boss", "bg_01", "bg_02", "end"}) {
            assertNotNull(sound, GameScreen.loadSound(sound));
        }
        // A unit is created first; Actor.renderer must then hold 262 frames whose parts all load.
        UnitFactory.create(1);
        assertPartsLoad("roledata", Actor.renderer, 262);
    }
}
