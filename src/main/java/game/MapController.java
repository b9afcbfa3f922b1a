/*
 * Ties the scene map renderer (mapView) to a scrolling camera, the player and the enemies,
 * answering every collision question by turning a world point into a cell with getCellAt and
 * reading that cell's value with getObjectValue. Scene setup runs through enterScene with event
 * ids 0 to 5; event 0 must run first because it creates mapView, which nearly every other method
 * dereferences. Each frame updateCamera moves the camera toward a target point and, when it moved,
 * updateGroundState switches renderer effects and the banner flag from per-scene X ranges. The
 * camera, view, shift amounts, image loaders and scripted-event flags are static, so every
 * instance and the classes that read MapController.cameraX or viewWidth share them. The static
 * loaders are filled by loadMapAssets and loadRoleAssets and are handed out by getBank and
 * disposed by release.
 */
package game;

import app.map.layer.LevelRenderer;
import app.map.source.TileProvider;
import app.core.map.sprite.SpriteSheet;
import app.core.res.ImageLoader;
import app.core.ui.GameCanvas;
import game.actor.Actor;
import java.io.IOException;

/**
 * 地图/镜头/主角/怪物之间的交互类.
 */
public final class MapController implements TileProvider {

    /** 场景地图 */
    public LevelRenderer mapView;
    /** 战场 */
    private BattleField game;

    /** 按场景索引的横向区间(成对的起止坐标),镜头进入时显示提示 */
    private int[][] stairRanges = {
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            {1824, 2496, 3696, 4032, 4152, 4560, 6192, 7656},
            {96, 3168},
            {96, 3168},
            {96, 3168},
            {696, 1032, 1152, 1560},
            {648, 1128, 1200, 2424, 3024, 3432},
            {96, 2184},
            null,
    };

    /** 按场景索引的横向区间(成对的起止坐标),镜头进入时开启地图效果 */
    private int[][] blockRanges = {
            null,
            null,
            null,
            {644, 903, 1341, 1705},
            {0, 1263, 1939, 2022},
            {258, 341, 790, 1165, 1365, 1576, 2085, 2856},
            null,
            null,
            {0, 1853, 2492, 3704, 4024, 4159, 4555, 6194, 7653, 8496},
            {0, 101, 3164, 3264},
            {0, 101, 3164, 3264},
            {0, 101},
            {0, 702, 1026, 1159, 1554, 1920},
            {0, 655, 1122, 1203, 2417, 3032},
            {0, 101, 2180, 2328},
            {0, 3192},
    };

    /** 地图左边界 */
    public int mapLeft = 100;

    /** 地图右边界 */
    public int mapRight = 200;

    /** 镜头更新帧数间隔 */
    private int frameSkip = 1;

    /** 镜头更新帧计数 */
    private int frameCounter = 0;

    /** 镜头是否移动过 */
    public boolean cameraMoved = false;

    /** 景物的横向偏移量 */
    private static int shiftX = 0;

    /** 景物的纵向偏移量 */
    private static int shiftY = 0;

    /** 关卡4场景2的事件是否已触发 */
    public static boolean level4Scene2Done = false;
    /** 关卡2场景3的事件是否已触发 */
    public static boolean level2Scene3Done = false;
    /** 关卡5场景3的事件是否已触发 */
    public static boolean level5Scene3Done = false;

    /**
     * One speed is kept for every enemy steered through steerSprite, because the field is static
     * and is not indexed by enemy, so each steered enemy starts from the speed the previous call
     * left.
     */
    private static int chaseSpeed = 0; // 怪物跟踪时的横向速度
    /**
     * Caps chaseSpeed at ±12; steerSprite changes the speed by 2 per call, so going from 0 to the
     * cap takes six calls.
     */
    private static int maxChaseSpeed = 12; // 怪物跟踪时的最大横向速度
    /**
     * The view origin and size are written only by setViewport, which sets 0, 0, 640 and 360;
     * until that runs they are 0 and the camera clamps and centring in this class work on a
     * zero-sized view.
     */
    private static int viewX; // 可视区域的左上角X坐标
    private static int viewY; // 可视区域的左上角Y坐标
    /**
     * Public and static, so other classes read the view width directly; steerSprite also uses it
     * as the range for random wander points.
     */
    public static int viewWidth; // 可视区域宽度
    private static int viewHeight; // 可视区域高度
    /**
     * World to screen conversion subtracts these values, so drawing and visibility tests depend on
     * them; the constructor resets both to 0 for each new controller.
     */
    public static int cameraX = 0; // 镜头X坐标
    public static int cameraY = 0; // 镜头Y坐标
    /**
     * The camera aims to put the followed point at screen 320,180, which is the centre of the 640
     * by 360 view that setViewport sets.
     */
    private static int focusX = 320; // 镜头聚焦点X坐标
    private static int focusY = 180; // 镜头聚焦点Y坐标

    /** 地图数据 */
    private static ImageLoader mapData;
    /** 地图图包 */
    public static ImageLoader mapTiles;
    /** 地图中包 */
    public static ImageLoader mapTilesMedium;
    /** 地图小包 */
    public static ImageLoader mapTilesSmall;
    /** 地图方向键图片包 */
    public static ImageLoader mapDirectionHints;
    /** 主角大图片包 */
    public static ImageLoader roleSpritesLarge;
    /** 主角中图片包 */
    public static ImageLoader roleSpritesMedium;
    /** 主角小图片包 */
    public static ImageLoader roleSpritesSmall;

    /**
     * 构造函数
     *
     * @param game 战场类
     */
    public MapController(BattleField game) {

        // The camera fields are static, so resetting them here also moves the camera seen by every
        // other reader of MapController.cameraX and cameraY.
        this.game = game;
        cameraX = 0;
        cameraY = 0;

    }

    /**
     * 释放大量资源
     */
    public final void release() {
        // 卸载地图图片
        mapTiles.dispose();
        // Only the map image loaders, the direction-hint loader and the small role loader are
        // disposed here; mapData, roleSpritesLarge and roleSpritesMedium are left as they are.
        // Each disposed loader must have been created by loadMapAssets or loadRoleAssets first, or
        // the call throws a NullPointerException.
        mapTilesMedium.dispose();
        mapTilesSmall.dispose();
        // 卸载地图方向键图片
        mapDirectionHints.dispose();
        // 卸载角色小图片
        roleSpritesSmall.dispose();
        // Releasing the renderer and clearing the field makes drawMap and updateCamera return
        // early afterwards, because both test mapView for null before using it.
        if (mapView != null) {
            mapView.release();
            mapView = null;
        }
        // 垃圾回收
        System.gc();

    }

    /**
     * 侦听某个游戏场景下的触发点
     *
     * @param level 关卡
     * @param stage 场景
     * @param eventId 触发事件id
     */
    public final void enterScene(final int level, final int stage, final int eventId) {

        // Event ids are handled as steps: 0 builds the scene, 1 places the camera, 2 loads battle
        // data, 3 and 4 preload the role images, and 5 builds extra tiles. Any other id does
        // nothing. Events 1 and 5 need the state that event 0 sets up.
        switch (eventId) {
            case 0: // 进入一个新场景

                // The shared role sprite sheet is made on the first scene entry after a reset.
                if (Actor.renderer == null) {
                    try {
                        // If construction throws, the renderer stays null and the next entry with
                        // event 0 tries again, because the test above runs on every scene entry.
                        Actor.renderer = new SpriteSheet(this, "roledata", 262);
                    } catch (Exception e) {
                    }
                }
                // 创建场景对象
                mapView = new LevelRenderer(this, this);
                // When continuing, the scene index for 4/2 is loaded and the bounds are fixed to
                // 1680..1992. These are the same bounds updateCamera sets when the 4/2 event
                // fires, and no layers are preloaded on this path.
                if (GameScreen.continueFlag) {
                    mapView.load(BattleField.sceneIndex(4, 2));
                    mapLeft = 1680;
                    mapRight = 1992;
                    game.initUnits();

                } else {
                    // On a normal entry the requested scene is loaded and the camera may scroll
                    // across the whole map width, from 0 to mapView.mapWidth.
                    mapView.load(BattleField.sceneIndex(level, stage));
                    mapLeft = 0;
                    mapRight = mapView.mapWidth;
                    mapView.preloadLayers();
                }
                game.initUnits(); // no enemy (a dead boss still counting down) is carried into the new scene
                // Cleared on every new scene so the 4/2 lock can fire again; level2Scene3Done and
                // level5Scene3Done are not reset here.
                level4Scene2Done = false;
                return;
            case 1: // 战场初始化

                // 瞬移到主角位置
                // Moves the camera by the distance between the player and the view centre; with
                // viewWidth 640 the centre is cameraX + 320, so the player ends up centred unless
                // the map bounds clamp it.
                scrollCameraX(BattleField.player.posX - (cameraX + viewX + (viewWidth >> 1)), false); // 镜头横移
                // The vertical jump works like the horizontal one; with viewHeight 360 the centre
                // is cameraY + 180. Both calls pass false, so the renderer is not panned by the
                // deltas.
                scrollCameraY(BattleField.player.posY - (cameraY + viewY + (viewHeight >> 1)), false); // 镜头纵移

                // The two jumps above did not pan the renderer, so its scroll is brought in line
                // with the new camera here, in one step, after both axes have moved.
                mapView.updateScroll();
                // Sets the effect and banner state for the starting camera position, so they are
                // correct before the first updateCamera call, which only refreshes them once the
                // camera moves.
                updateGroundState();
                return;
            case 2: // 战场加载

                // 装载大量资源
                game.loadItems();
                game.loadEnemies();
                if (GameScreen.continueFlag) {
                    game.initArrays();
                }
                game.loadImages();
                return;
            case 3: // 加载角色大图片

                // Event 3 preloads all 115 large role images and event 4 preloads all 151 medium
                // ones; both are skipped while the matching loader is still null.
                preloadSprites(0);
                return;
            case 4: // 加载角色中图片

                preloadSprites(1);
                return;
            case 5:

                // 修补场景
                if (BattleField.cameraX > 0) {
                    // Builds the recoloured images of frames 244..249 and 128..133 for palettes 6..8 ahead
                    // of drawing, only when the level value is above zero.
                    for (int palette = 6; palette < 9; palette++) {
                        for (int frame = 244; frame < 250; frame++) {
                            Actor.renderer.patchTile(frame, palette);
                        }
                        for (int frame = 128; frame < 134; frame++) {
                            Actor.renderer.patchTile(frame, palette);
                        }
                    }
                }
                return;
            default:
                break;
        }

    }

    /**
     * 根据镜头所在的横向区间,更新地图效果与提示状态
     */
    private void updateGroundState() {

        // BattleField.cameraX is passed as the first argument of sceneIndex, the place where
        // enterScene passes the level. Both tables have 16 entries, so the resulting index must
        // lie in 0..15. A null entry switches the effects off and skips the banner test, because
        // of the early return.
        final int index = BattleField.sceneIndex(BattleField.cameraX, BattleField.stageIndex);
        if (blockRanges[index] == null) {
            LevelRenderer.setEffects(false, false);
            return;
        }

        // Each table row holds start,end pairs, so length >> 1 is the pair count. A pair that does
        // not overlap switches the effects off and the first overlapping pair switches them on and
        // stops the loop, so the result is on exactly when some pair overlaps. Example for row 9
        // {0,101,3164,3264} with viewWidth 640: at cameraX 0 the test 640 > 0 and 0 < 101 holds,
        // so the effects are on; at cameraX 200 neither pair overlaps, so they are off.
        for (int i = 0; i < blockRanges[index].length >> 1; i++) {
            final int start = blockRanges[index][(i << 1)];
            final int end = blockRanges[index][(i << 1) + 1];
            if ((cameraX + viewX + viewWidth > start) & (cameraX + viewX < end)) {
                // The second flag is true only while BattleField.cameraX is below 3.
                LevelRenderer.setEffects(true, BattleField.cameraX < 3);
                break;
            } else {
                LevelRenderer.setEffects(false, false);
            }
        }

        // The banner flag is cleared on every call and set again below only when the view's left
        // edge lies in a stair range, so it never stays set after the camera leaves a range.
        BattleField.bannerShown = false;

        // Only values 3 to 5 are tested. Example for row 12 {696,1032,1152,1560}: a left edge at
        // 700 lies in [696,1032) and shows the banner; a left edge at 1100 lies in neither pair
        // and does not.
        if (BattleField.cameraX >= 3 && BattleField.cameraX <= 5) {
            if (stairRanges[index] == null) {
                return;
            }
            for (int i = 0; i < stairRanges[index].length >> 1; i++) {
                final int start = stairRanges[index][(i << 1)];
                final int end = stairRanges[index][(i << 1) + 1];
                // Unlike the effect test, this one needs the left edge itself inside [start, end), not
                // just an overlap with the view.
                if ((cameraX + viewX >= start) & (cameraX + viewX < end)) {
                    BattleField.bannerShown = true;
                    return;
                }
            }
        }
    }

    /**
     * 绘制地图
     * @param x 画布X坐标
     * @param y 画布Y坐标
     */
    public final void drawMap(final int x, int y) {

        // The map is drawn at canvas x 0; the y passed in is first lowered to cameraY when it is
        // larger.
        if (mapView != null) {

            if (y > cameraY) {
                y = cameraY;
            }

            mapView.draw(0, y);

        }
    }

    /**
     * 修改可视区域的属性
     *
     * @param x 可视区域的左上角X坐标
     * @param y 可视区域的左上角Y坐标
     * @param width 可视区域宽度
     * @param height 可视区域高度
     */
    public final void setViewport(final int x, final int y, final int width, final int height) {
        // 修改可视区域的属性
        viewX = 0;
        viewY = 0;
        // These fixed values fit focusX and focusY, since 320,180 is half of 640,360.
        viewWidth = 640;
        viewHeight = 360;
    }

    /**
     * 镜头横向移动
     *
     * @param scroll 移动的间隔
     * @param isMove 是否移动镜头
     */
    private void scrollCameraX(final int scroll, final boolean isMove) {
        // The view origin is subtracted when the camera is clamped. Example with the 4/2 lock,
        // mapLeft 1680, mapRight 1992 and viewWidth 640: any position first clamps up to 1680,
        // then the right test clamps it down to 1992 - 640 = 1352, then centring adds (640 - 312)
        // / 2 = 164, giving 1516. The locked strip then shows from screen x 164 to 476.
        final int prevCameraX = cameraX;
        cameraX += scroll;
        if (cameraX < mapLeft - viewX) {
            cameraX = mapLeft - viewX;
        }
        // The right clamp is checked after the left one, so it wins when the map strip is narrower
        // than the view, and the camera then sits left of mapLeft before centring.
        if (cameraX >= mapRight - viewWidth - viewX) {
            cameraX = mapRight - viewWidth - viewX;
        }
        // This runs on every call, after the clamps. For a narrow strip, the clamp resets the
        // camera to the same value each time and the same offset is added again, so a repeated
        // call leaves the camera where it was.
        if (mapRight - mapLeft < viewWidth) {
            cameraX += (viewWidth - (mapRight - mapLeft)) / 2;
        }
        if (isMove) {
            // The renderer is panned by the change that was actually applied after clamping and
            // centring, not by the requested scroll, so map and camera stay in step.
            mapView.panX(cameraX - prevCameraX);
        }
    }

    /**
     * 镜头纵向移动
     *
     * @param scroll 移动的间隔
     */
    private void tryScrollCameraY(final int scroll) {
        // Any exception thrown while scrolling vertically is caught here, so updateCamera still
        // records movement and refreshes the ground state for the frame.
        try {
            scrollCameraY(scroll, true);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * 镜头纵向移动
     *
     * @param scroll 移动的间隔
     * @param isMove 是否移动镜头
     */
    private void scrollCameraY(final int scroll, final boolean isMove) {
        final int prevCameraY = cameraY;
        cameraY += scroll;
        // The vertical range is 0..mapHeight - viewHeight when viewY is 0. There is no centring as
        // in scrollCameraX, so a map shorter than the view leaves a negative camera Y; for
        // example, mapHeight 300 gives 300 - 360 = -60.
        if (cameraY < -viewY) {
            cameraY = -viewY;
        }
        if (cameraY >= mapView.mapHeight - viewHeight - viewY) {
            cameraY = mapView.mapHeight - viewHeight - viewY;
        }
        if (isMove) {
            mapView.panY(cameraY - prevCameraY);
        }
    }

    /**
     * 镜头移动
     *
     * @param x 镜头X坐标
     * @param y 镜头Y坐标
     * @param followX 是否跟随横向移动
     * @param followY 未使用(纵向始终跟随)
     */
    public final void updateCamera(int x, int y, final boolean followX, final boolean followY) {

        // Without a scene nothing happens, and frameCounter does not advance either.
        if (mapView == null) {
            return;
        }
        // With frameSkip 1 the counter is always 0 here, so the camera logic runs on every call; a
        // larger frameSkip would run it once per frameSkip calls.
        if (frameCounter % frameSkip == 0) {
            // Fires once per scene entry, because enterScene resets the flag on event 0. It needs
            // a fresh start, level value 4, stage 2 and the player strictly between x 1775 and
            // 1896. It then locks scrolling and enemy walking to 1680..1992, resets the units and
            // changes the music.
            if (!level4Scene2Done && !GameScreen.continueFlag && BattleField.cameraX == 4 && BattleField.stageIndex == 2
                    && BattleField.player.posX > 1775 && BattleField.player.posX < 1896) {
                // 进入关卡4场景2的限定区域
                mapLeft = 1680;
                mapRight = 1992;
                level4Scene2Done = true;
                game.initUnits();
                game.core.playMusicForPage();
            }

            // This event needs no position test, so it fires on the first camera update in that
            // scene: the units are reset and spawnUnit(14, 0, 61, 324) is called once. Nothing
            // shown in this file clears level2Scene3Done.
            if (!level2Scene3Done && BattleField.cameraX == 2 && BattleField.stageIndex == 3) {
                // 进入关卡2场景3
                level2Scene3Done = true;
                game.initUnits();

                game.spawnUnit(14, 0, 61, 324);
            }
            // Once the player is strictly between x 2952 and 3000, the bounds lock to 2880..3168.
            // That strip is 288 wide, so scrollCameraX centres it at 3168 - 640 + 176 = 2704. The
            // player is then moved to 3080,324 and given state 2, and the battle is put into state
            // 6.
            if (!level5Scene3Done && BattleField.cameraX == 5 && BattleField.stageIndex == 3
                    && BattleField.player.posX > 2952 && BattleField.player.posX < 3000) {
                // 进入关卡5场景3的限定区域
                mapLeft = 2880;
                mapRight = 3168;
                level5Scene3Done = true;
                game.initUnits();
                game.spawnUnit(13, 0, 2956, 322);
                BattleField.player.posX = 3080;
                BattleField.player.posY = 324;
                BattleField.player.setState(2, 1);
                BattleField.player.update();
                game.setState(6);
                game.core.playMusicForPage();
            }

            // After the 5/3 event the followed point is held 40 px left and any scene shift is
            // ignored. Otherwise the shift is added and the point leads 40 px in the facing
            // direction: direction 1, which walkRole moves left, subtracts 40, and direction 0
            // adds 40.
            if (level5Scene3Done) {
                x -= 40;
            } else {
                x += shiftX;
                y += shiftY;
                if (BattleField.player.getDirection() == 1) {
                    x -= 40;
                }
                if (BattleField.player.getDirection() == 0) {
                    x += 40;
                }
            }

            // 记录移动以前的坐标
            final int prevX = cameraX;
            final int prevY = cameraY;

            // 镜头水平移动

            int screenX;
            // The camera moves at most 20 px per frame toward putting the point at focusX.
            // Example: screen x 380 gives a difference of 60 and a step of 20; the next frame, 360
            // gives another 20; then 340 gives a difference of exactly 20, which moves the last 20
            // px. With followX false, no horizontal step is taken.
            if ((screenX = worldToScreenX(x)) > focusX) {
                if (screenX - focusX > 20) {
                    if (followX) {
                        scrollCameraX(20, true);
                    }
                } else {
                    if (followX) {
                        scrollCameraX(screenX - focusX, true);
                    }
                }
            }
            // screenX is not recomputed after a step to the right, so at most one of these two
            // branches acts in a frame.
            if (screenX < focusX) {
                if (screenX - focusX < -20) {
                    if (followX) {
                        scrollCameraX(-20, true);
                    }
                } else {
                    if (followX) {
                        scrollCameraX(screenX - focusX, true);
                    }
                }
            }

            // 镜头垂直移动(始终跟随)
            int screenY;
            // Vertical following uses the same 20 px cap around focusY and does not depend on
            // followX. It goes through tryScrollCameraY, which swallows exceptions.
            if ((screenY = worldToScreenY(y)) > focusY) {
                if (screenY - focusY > 20) {
                    tryScrollCameraY(20);
                } else {
                    tryScrollCameraY(screenY - focusY);
                }
            }
            if (screenY < focusY) {
                if (screenY - focusY < -20) {
                    tryScrollCameraY(-20);
                } else {
                    tryScrollCameraY(screenY - focusY);
                }
            }

            // 镜头是否移动
            cameraMoved = (cameraX != prevX || cameraY != prevY);

            // Effect and banner ranges depend only on the camera X position, so they are
            // re-evaluated only when the camera has moved.
            if (cameraMoved) {
                updateGroundState();
            }
        }

        // The counter wraps back to 0 on reaching frameSkip; with frameSkip 1 it is reset on every
        // call.
        if (++frameCounter >= frameSkip) {
            frameCounter = 0;
        }
    }

    /**
     * 景物是否移位过
     *
     * @return boolean
     */
    public static boolean isShifted() {
        // Stays true until decayShift has brought both shift values back to exactly 0.
        return shiftX != 0 || shiftY != 0;
    }

    /**
     * 景物移位恢复原位
     */
    public final void decayShift() {
        // Each call moves each shift 10 toward 0 and snaps it to 0 once it is within ±10. For
        // example, 25 becomes 15, then 5, then 0; and -7 becomes 0 at once.
        if (shiftX > 10) {
            shiftX -= 10;
        } else if (shiftX < -10) {
            shiftX += 10;
        } else {
            shiftX = 0;
        }

        if (shiftY > 10) {
            shiftY -= 10;
        } else if (shiftY < -10) {
            shiftY += 10;
        } else {
            shiftY = 0;
        }
    }

    /**
     * 景物移位
     *
     * @param x 移位量X坐标
     * @param y 移位量Y坐标
     */
    public final void shiftView(final int x, final int y) {

        // 景物到达左屏幕边界时,停止左移
        if (shiftX + x >= 0) {
            // A shift that leaves the total at zero or above is applied only while the player's
            // left half-width edge is still on screen and the player's x plus the new shift stays
            // within mapRight.
            if (worldToScreenX(BattleField.player.posX) - BattleField.player.getCellX() / 2 >= 0) {
                if (BattleField.player.posX + shiftX + x <= mapRight) {
                    shiftX += x;
                }
            }
        }

        // 景物到达右屏幕边界时,停止右移
        if (shiftX + x < 0) {
            // A shift that makes the total negative needs the player's right half-width edge to
            // stay within viewWidth and the shifted x to stay at or right of mapLeft.
            if (worldToScreenX(BattleField.player.posX) + BattleField.player.getCellX() / 2 <= viewWidth) {
                if (BattleField.player.posX + shiftX + x >= mapLeft) {
                    shiftX += x;
                }
            }
        }

        // 景物到达上屏幕边界时,停止上移
        if (shiftY + y >= 0) {
            // The vertical shift follows the same rule as the horizontal one: the player's upper
            // half-height must stay on screen and the shifted y must not pass the map height.
            if (worldToScreenY(BattleField.player.posY) - BattleField.player.getCellY() / 2 >= 0) {
                if (BattleField.player.posY + shiftY + y <= mapView.mapHeight) {
                    shiftY += y;
                }
            }
        }

        // 景物到达下屏幕边界时,停止下移
        if (shiftY + y < 0) {
            // Negative shifts need the lower half-height to stay within the 360-pixel view.
            if (worldToScreenY(BattleField.player.posY) + BattleField.player.getCellY() / 2 <= viewHeight) {
                // Negative vertical shifts also stop where the shifted player y would fall below
                // 0.
                if (BattleField.player.posY + shiftY + y >= 0) {
                    shiftY += y;
                }
            }
        }
    }

    /**
     * 主角上移处理
     *
     * @param frame 动画帧
     */
    public final void handleRise(final int frame) {

        // From animation frame 2 on, the rise ends in a jump: the vertical speed is -8 and the
        // horizontal speed is 7 in the facing direction (-7 when direction is 1), in state 5.
        if (frame >= 2) {
            BattleField.velocityY = -8;
            BattleField.velocityX = BattleField.player.getDirection() == 1 ? -7 : 7;
            BattleField.player.setState(5, BattleField.player.getDirection());
            return;
        }
        // Frames 0 and 1 raise the player 24 px each. If that would reach the top of the map, the
        // player instead bounces back: vertical speed 0, horizontal speed away from the facing,
        // and state 5 with the direction flipped.
        if (BattleField.player.posY - 24 <= 0) {
            BattleField.velocityY = 0;
            BattleField.velocityX = BattleField.player.getDirection() == 1 ? 7 : -7;
            BattleField.player.setState(5, BattleField.player.getDirection() == 1 ? 0 : 1);
            return;
        }
        // A player y that would still be at or below the map height after rising leaves the
        // position unchanged.
        if (BattleField.player.posY - 24 >= mapView.mapHeight) {
            return;
        }
        // Only reached while the new y stays inside the map on both sides.
        BattleField.player.posY -= 24;
    }

    /**
     * 主角爬梯运动
     *
     * @param up 是否向上移动
     */
    public final void moveRole(final boolean up) {

        // Climbing moves 4 pixels per call, upward when up is true.
        final int step = up ? -4 : 4;

        // 如果快要走出地图顶部,停止上升
        if (BattleField.player.posY + step <= 0) {
            // Climbing out of the top of the map turns into a backward jump, with vertical speed
            // -8 and horizontal speed 7 away from the facing direction.
            BattleField.velocityY = -8;
            BattleField.velocityX = BattleField.player.getDirection() == 1 ? 7 : -7;
            BattleField.player.setState(5, BattleField.player.getDirection() == 1 ? 0 : 1);
            return;
        }
        // 如果快要走出地图底部,停止下降
        if (BattleField.player.posY + step >= mapView.mapHeight) {
            return;
        }

        // The cell is probed 4 px ahead along the climb. An index outside 0..mapRows * mapCols - 1
        // leaves the player where it is.
        final int cellIndex = mapView.getCellAt(BattleField.player.posX, BattleField.player.posY + step);
        if (cellIndex >= 0 && cellIndex < mapView.mapRows * mapView.mapCols) {
            // Values 2, 3, 4, 5 and 13 let the climb go on; -1, 0, 1, 6, 7 and 12 end it; any
            // other value stops the player without moving.
            switch (mapView.getObjectValue(cellIndex)) {
                default:
                    return;
                case 2:
                case 3:
                case 4:
                case 5:
                case 13:
                    // 可以继续上升或下降
                    BattleField.player.posY += step;
                    return;
                case -1:
                case 0:
                case 1:
                case 6:
                case 7:
                case 12:
                    if (up) {
                        // Going up off the climbable cells launches the player forward, with
                        // horizontal speed 7 toward the facing side (+7 for direction 0) and
                        // vertical speed -15, and sets the flash colour.
                        BattleField.velocityX = BattleField.player.getDirection() == 0 ? 7 : -7;
                        BattleField.velocityY = -15;
                        GameCanvas.flashColor = 268435455;
                        BattleField.player.setState(5, BattleField.player.getDirection());
                    } else {
                        // Going down stops all speed first; after that, the cell value decides
                        // whether the player drops, lands or stays put.
                        BattleField.velocityX = 0;
                        BattleField.velocityY = 0;
                        switch (mapView.getObjectValue(cellIndex)) {
                            default:
                                return;
                            case -1:
                                // While the player is in state 12, an empty cell below does not
                                // end the climb.
                                if (BattleField.player.getState() == 12) {
                                    return;
                                }
                                // An empty cell below drops the player by one full cell height and
                                // switches to state 5.
                                BattleField.player.posY += mapView.cellHeight;
                                BattleField.player.setState(5, BattleField.player.getDirection());
                                return;
                            case 0:
                            case 1:
                            case 6:
                            case 7: // 落到地面
                                // On the ground values the player is snapped to the cell's surface
                                // by placeRole and given state 4 in the same direction.
                                placeRole(cellIndex, BattleField.player.getDirection(), false, false);
                                BattleField.player.setState(4, BattleField.player.getDirection());
                                return;
                            case 12:
                                // For value 12 the landing cell is one map row further on, since
                                // mapCols is used as the row stride.
                                placeRole(cellIndex + mapView.mapCols, BattleField.player.getDirection(), false,
                                        false);
                                BattleField.player.setState(4, BattleField.player.getDirection());
                                return;
                        }
                    }
                    return;
            }
        }
    }

    /**
     * 主角下落运动
     *
     * @return boolean
     */
    public final boolean updateRolePhysics() {

        // The horizontal speed is cancelled when the next x would leave the map, 0..mapWidth, or
        // come within half the player width plus one of mapLeft or mapRight. The fall then goes on
        // straight down.
        if (BattleField.player.posX + BattleField.velocityX <= 0
                || BattleField.player.posX + BattleField.velocityX >= mapView.mapWidth
                || isAtEdge(BattleField.player.posX + BattleField.velocityX, BattleField.player.getCellX())) {
            BattleField.velocityX = 0;
        }

        // Hitting the top of the map stops the vertical speed and puts the player at y 30. The
        // call reports no landing.
        if (BattleField.player.posY + BattleField.velocityY <= 0) {
            BattleField.velocityY = 0;
            BattleField.player.posY = 30;
            return false;
        }

        // Below the map bottom the call reports no landing. requestState(12, true) is made only
        // once the player's y is already more than 30 past the map height.
        if (BattleField.player.posY + BattleField.velocityY >= mapView.mapHeight) {
            if (BattleField.player.posY - mapView.mapHeight > 30) {
                game.requestState(12, true);
            }
            return false;
        }
        // The landing probe is taken at the next position, the current one plus both speeds.
        final int cellIndex = mapView.getCellAt(BattleField.player.posX + BattleField.velocityX,
                BattleField.player.posY + BattleField.velocityY);
        switch (mapView.getObjectValue(cellIndex)) {
            default:
                return false;
            // Values 0 and 1 advance the player by the speeds and then snap the y to the cell's
            // surface: row * cellHeight + 20 for 0, or + 12 for 1. The player then lands in state
            // 4 and the call returns true.
            case 0: // 落到地面
            case 1:
                BattleField.player.posX += BattleField.velocityX;
                BattleField.player.posY += BattleField.velocityY;
                placeRole(cellIndex, 0, false, false);
                BattleField.player.setState(4, BattleField.player.getDirection());
                return true;
            // For 6 and 7 the player is not advanced first; placeRole puts the x just beside the
            // cell and takes the y from the neighbouring cell.
            case 6: // 落到地面
                placeRole(cellIndex, 0, false, false);
                BattleField.player.setState(4, BattleField.player.getDirection());
                return true;
            case 7: // 落到地面
                placeRole(cellIndex, 0, false, false);
                BattleField.player.setState(4, BattleField.player.getDirection());
                return true;
            // placeRole on a 9 cell sets x past the cell's right side and returns true only
            // through a 7 neighbour whose own neighbour lets a state-5 player land.
            case 9:
                if (placeRole(cellIndex, 0, false, false)) {
                    return true;
                }
                // On a failed side-wall snap the fall is retried once with no horizontal speed;
                // velocityX is already 0 on that retry, so it does not loop.
                if (BattleField.velocityX != 0) {
                    BattleField.velocityX = 0;
                    updateRolePhysics();
                }
                return false;
            case 8:
                if (placeRole(cellIndex, 0, false, false)) {
                    return true;
                }
                if (BattleField.velocityX != 0) {
                    BattleField.velocityX = 0;
                    updateRolePhysics();
                }
                return false;
            // The player is placed on the cell one row up and centred in it; with cellWidth 24 and
            // column 10 that is x 252.
            case 10:
                placeRole(cellIndex - mapView.mapCols, BattleField.player.getDirection(), false, true);
                BattleField.player.setState(4, BattleField.player.getDirection());
                return true;
            case 11:
                // Only upward speed is cancelled, so the cell stops a rise but leaves a fall
                // untouched; the call reports no landing.
                if (BattleField.velocityY < 0) {
                    BattleField.velocityY = 0;
                }
                return false;
            case 2:
                // There are two ways to land on value 2. Facing direction 0 while out of energy,
                // the player is pushed past the cell's right side. Facing direction 1 while
                // running or moving left, the player grabs it in state 6 with y at row *
                // cellHeight + 22. Any other case breaks out and reports no landing.
                if (BattleField.player.getDirection() == 0 && BattleField.outOfEnergy) {
                    BattleField.velocityX = 0;
                    // Cell index modulo mapCols gives the column here, so mapCols serves as the
                    // row width in cells; 24 + 12 puts the player just past the right edge of a
                    // 24-wide cell.
                    BattleField.player.posX = cellIndex % mapView.mapCols * mapView.cellWidth + 24 + 12;
                    if (mapView.getObjectValue(cellIndex + 1) == 7) {
                        return placeRole(cellIndex + 1, 0, false, false);
                    }
                    return false;
                } else if (BattleField.player.getDirection() == 1 && (BattleField.running
                        || BattleField.velocityX < 0)) {
                    placeRole(cellIndex, 0, false, false);
                    BattleField.player.setState(6, 1);
                    BattleField.player.posY = cellIndex / mapView.mapCols * mapView.cellHeight + 22;
                    return true;
                }
                break;
            // Mirrors value 2 for the other side, with x at column * cellWidth - 12 and a 6
            // neighbour on the left. When that neighbour is not 6 the code falls through to the
            // direction-0 test, which cannot hold while facing 1, so the call returns false.
            case 3:
                if (BattleField.player.getDirection() == 1 && BattleField.outOfEnergy) {
                    BattleField.velocityX = 0;
                    BattleField.player.posX = cellIndex % mapView.mapCols * mapView.cellWidth - 12;
                    if (mapView.getObjectValue(cellIndex - 1) == 6) {
                        return placeRole(cellIndex - 1, 0, false, false);
                    }
                }
                if (BattleField.player.getDirection() == 0 && (BattleField.running
                        || BattleField.velocityX > 0)) {
                    placeRole(cellIndex, 0, false, false);
                    BattleField.player.setState(6, 0);
                    BattleField.player.posY = cellIndex / mapView.mapCols * mapView.cellHeight + 22;
                    return true;
                }
                return false;
            // Unlike value 3, facing direction 0 is enough to grab value 4, with no running or
            // speed test, and the player enters state 12.
            case 4:
                if (BattleField.player.getDirection() == 1 && BattleField.outOfEnergy) {
                    BattleField.velocityX = 0;
                    BattleField.player.posX = cellIndex % mapView.mapCols * mapView.cellWidth - 12;
                    if (mapView.getObjectValue(cellIndex - 1) == 6) {
                        return placeRole(cellIndex - 1, 0, false, false);
                    }
                }
                if (BattleField.player.getDirection() == 0) {
                    placeRole(cellIndex, 0, false, false);
                    BattleField.player.setState(12, 0);
                    BattleField.player.posY = cellIndex / mapView.mapCols * mapView.cellHeight + 22;
                    return true;
                }
                return false;
            // A value 5 cell grabs whenever the player faces direction 0 and gives state 12. A
            // value 13 cell also needs running or rightward speed and gives state 6.
            case 13:
            case 5:
                if (BattleField.player.getDirection() == 1 && BattleField.outOfEnergy) {
                    BattleField.velocityX = 0;
                    BattleField.player.posX = cellIndex % mapView.mapCols * mapView.cellWidth - 12;
                    if (mapView.getObjectValue(cellIndex - 1) == 6) {
                        return placeRole(cellIndex - 1, 0, false, false);
                    }
                }
                if (BattleField.player.getDirection() == 0 && (mapView.getObjectValue(cellIndex) == 5
                        || BattleField.running || BattleField.velocityX > 0)) {
                    placeRole(cellIndex, 0, false, false);
                    BattleField.player.setState(
                            mapView.getObjectValue(cellIndex) == 5 ? 12 : 6,
                            0
                    );
                    BattleField.player.posY = cellIndex / mapView.mapCols * mapView.cellHeight + 22;
                    return true;
                }
                return false;
        }
        return false;
    }

    /**
     * 主角行走运动
     *
     * @param value 行走量X坐标
     * @return int
     */
    public final int tryMoveRole(final int value) {

        // 不能走到世界边界
        if (BattleField.player.posX - BattleField.player.getCellX() + value <= 0
                || BattleField.player.posX + BattleField.player.getCellX() + value >= mapView.mapWidth
                || isAtEdge(BattleField.player.posX + value, BattleField.player.getCellX())) {
            // The return codes are -1 when blocked, 0 when the move was handled by a snap, and 1
            // when the caller may move freely. The first check uses the whole getCellX() on each
            // side against 0 and mapWidth, but only half of it plus one in isAtEdge.
            return -1;
        }

        // The cell is probed at the player's current y, shifted by the requested x amount.
        final int cellIndex = mapView.getCellAt(BattleField.player.posX + value, BattleField.player.posY);
        // Values without a case, including empty cells, return 1 and leave the move to the caller.
        switch (mapView.getObjectValue(cellIndex)) {
            default:
                return 1;
            case 2:
                // Value 2 blocks only a player facing direction 1: out of energy, the player is
                // pushed past the cell and can be handed to a 7 neighbour; otherwise the player
                // grabs it in state 6. Facing 0 passes freely.
                if (BattleField.player.getDirection() == 1) {
                    if (BattleField.outOfEnergy) {
                        BattleField.velocityX = 0;
                        BattleField.player.posX = cellIndex % mapView.mapCols * mapView.cellWidth + 24 + 12;
                        if (mapView.getObjectValue(cellIndex + 1) == 7) {
                            if (placeRole(cellIndex + 1, 0, false, false)) {
                                return 0;
                            }
                            return -1;
                        }
                        return -1;
                    } else {
                        placeRole(cellIndex, 0, false, false);
                        BattleField.player.setState(6, 1);
                        BattleField.player.posY = cellIndex / mapView.mapCols * mapView.cellHeight + 22;
                        return 0;
                    }
                }
                return 1;
            case 3:
                if (BattleField.player.getDirection() == 0) {
                    if (BattleField.outOfEnergy) {
                        BattleField.velocityX = 0;
                        BattleField.player.posX = cellIndex % mapView.mapCols * mapView.cellWidth - 12;
                        if (mapView.getObjectValue(cellIndex - 1) == 6) {
                            if (placeRole(cellIndex - 1, 0, false, false)) {
                                return 0;
                            }
                            return -1;
                        }
                        return -1;
                    } else {
                        placeRole(cellIndex, 0, false, false);
                        BattleField.player.setState(6, 0);
                        BattleField.player.posY = cellIndex / mapView.mapCols * mapView.cellHeight + 22;
                        return 0;
                    }
                }
                return 1;
            case 4:
                if (BattleField.player.getDirection() == 0) {
                    if (BattleField.outOfEnergy) {
                        BattleField.velocityX = 0;
                        BattleField.player.posX = cellIndex % mapView.mapCols * mapView.cellWidth - 12;
                        if (mapView.getObjectValue(cellIndex - 1) == 6) {
                            if (placeRole(cellIndex - 1, 0, false, false)) {
                                return 0;
                            }
                            return -1;
                        }
                        return -1;
                    } else {
                        placeRole(cellIndex, 0, false, false);
                        BattleField.player.setState(12, 0);
                        BattleField.player.posY = cellIndex / mapView.mapCols * mapView.cellHeight + 22;
                        return 0;
                    }
                }
                return 1;
            case 13:
            case 5:
                if (BattleField.player.getDirection() == 0) {
                    if (BattleField.outOfEnergy) {
                        BattleField.velocityX = 0;
                        BattleField.player.posX = cellIndex % mapView.mapCols * mapView.cellWidth - 12;
                        if (mapView.getObjectValue(cellIndex - 1) == 6) {
                            if (placeRole(cellIndex - 1, 0, false, false)) {
                                return 0;
                            }
                            return -1;
                        }
                        return -1;
                    } else {
                        placeRole(cellIndex, 0, false, false);
                        BattleField.player.setState(
                                mapView.getObjectValue(cellIndex) == 5 ? 12 : 6,
                                0
                        );
                        BattleField.player.posY = cellIndex / mapView.mapCols * mapView.cellHeight + 22;
                        return 0;
                    }
                }
                return 1;
            // Values 8 and 9 block in every direction. When not out of energy, placeRole still
            // moves the player beside the cell before -1 is returned.
            case 8:
                if (BattleField.outOfEnergy) {
                    BattleField.velocityX = 0;
                    BattleField.player.posX = cellIndex % mapView.mapCols * mapView.cellWidth - 12;
                    if (mapView.getObjectValue(cellIndex - 1) == 6) {
                        if (placeRole(cellIndex - 1, 0, false, false)) {
                            return 0;
                        }
                        return -1;
                    }
                    return -1;
                } else {
                    placeRole(cellIndex, 0, false, false);
                    return -1;
                }
            case 9:
                if (BattleField.outOfEnergy) {
                    BattleField.velocityX = 0;
                    BattleField.player.posX = cellIndex % mapView.mapCols * mapView.cellWidth + 24 + 12;
                    if (mapView.getObjectValue(cellIndex + 1) == 7) {
                        if (placeRole(cellIndex + 1, 0, false, false)) {
                            return 0;
                        }
                        return -1;
                    }
                    return -1;

                } else {
                    placeRole(cellIndex, 0, false, false);
                    return -1;
                }
            // The player is snapped onto the cell one row up, centred, and the call still returns
            // 1.
            case 10:
                placeRole(cellIndex - mapView.mapCols, BattleField.player.getDirection(), false, true);
                return 1;
        }
    }

    /**
     * 判定主角当前状态是否允许移动
     *
     * @param direction 方向
     * @return boolean
     */
    public final boolean canMoveInState(final int direction) {
        // Only directions 0 and 1 in states 1 or 2 allow a move; every other combination returns
        // false.
        if (direction == 1 || direction == 0) {
            switch (BattleField.player.getState()) {
                default:
                    return false;
                case 1:
                case 2:
                    return true;
            }
        }
        return false;
    }

    /**
     * 怪物移动运动
     *
     * @param direction 方向
     * @param enemyIndex 怪物编号
     * @return boolean
     */
    public final boolean moveSprite(final int direction, final int enemyIndex) {
        final int offsetX;
        int offsetY;
        // The probe is 6 px ahead for directions 0 and 1; other directions probe at the enemy's
        // current x.
        switch (direction) {
            default:
                offsetX = game.enemies[enemyIndex].posX;
                break;
            case 1:
                offsetX = game.enemies[enemyIndex].posX - 6;
                break;
            case 0:
                offsetX = game.enemies[enemyIndex].posX + 6;
                break;
        }
        // The probe point is the enemy's foot moved by its vertical speed in enemyVelocityY.
        offsetY = game.enemies[enemyIndex].posY + game.enemyVelocityY[enemyIndex];

        final int cellIndex = mapView.getCellAt(offsetX, offsetY);
        // The probe must map to a cell of the grid; otherwise the move is refused.
        if (cellIndex < 0 || cellIndex > mapView.mapRows * mapView.mapCols) {
            return false;
        }
        // Ground values snap the enemy onto the surface and set state 1. Slope values set x to a
        // fixed point inside the cell (+2, +22 or +12 from the column start) and set state 8, but
        // only for the matching direction. Everything else returns false.
        switch (mapView.getObjectValue(cellIndex)) {
            default:
                return false;
            case 0:
            case 1:
            case 6:
            case 7:
                snapSpriteToGround(enemyIndex, cellIndex);
                game.enemies[enemyIndex].setState(1, direction);
                return true;
            case 2:
                if (direction == 1) {
                    game.enemies[enemyIndex].posX = cellIndex % mapView.mapCols * mapView.cellWidth + 2;
                    game.enemies[enemyIndex].setState(8, 1);
                    return true;
                }
                return false;
            case 3:
                if (direction == 0) {
                    game.enemies[enemyIndex].posX = cellIndex % mapView.mapCols * mapView.cellWidth + 22;
                    game.enemies[enemyIndex].setState(8, 0);
                    return true;
                }
                return false;
            case 4:
                if (direction == 0) {
                    game.enemies[enemyIndex].posX = cellIndex % mapView.mapCols * mapView.cellWidth + 22;
                    game.enemies[enemyIndex].setState(8, 0);
                    return true;
                }
                return false;
            case 13:
            case 5:
                if (direction == 0) {
                    game.enemies[enemyIndex].posX = cellIndex % mapView.mapCols * mapView.cellWidth + 12;
                    game.enemies[enemyIndex].setState(8, 0);
                    return true;
                }
                return false;
        }

    }

    /**
     * 判断怪物上方是否为某种物块
     *
     * @param enemyIndex 怪物编号
     * @return boolean
     */
    public final boolean isSlopeAboveSprite(final int enemyIndex) {
        // The cell probed is 10 px above the enemy's foot; the call is true only for the slope
        // values 2, 3, 4, 5 and 13.
        final int offsetX = game.enemies[enemyIndex].posX;
        final int offsetY = game.enemies[enemyIndex].posY - 10;

        final int cellIndex = mapView.getCellAt(offsetX, offsetY);

        if (cellIndex < 0 || cellIndex > mapView.mapCols * mapView.mapRows) {
            return false;
        }

        switch (mapView.getObjectValue(cellIndex)) {
            default:
                return false;
            case 2:
            case 3:
            case 4:
            case 5:
            case 13:
                return true;
        }
    }

    /**
     * 更新怪物在空中的位置
     *
     * @param enemyIndex 怪物编号
     */
    public final void updateSprite(final int enemyIndex) {

        // The probe is 6 px ahead in the facing direction, at foot height. Each branch below that
        // moves the enemy also steps it 6 px in that direction.
        final int offsetX = game.enemies[enemyIndex].posX + (game.enemies[enemyIndex].direction == 1 ? -1 : 1) * 6;
        final int offsetY = game.enemies[enemyIndex].posY;

        // An enemy more than 100 px beyond either map side is given state 6 and is not moved.
        if (game.enemies[enemyIndex].posX <= -100 || game.enemies[enemyIndex].posX >= mapView.mapWidth + 100) {
            // 超出地图范围
            game.enemies[enemyIndex].setState(6, 0);
            return;
        }

        final int cellIndex = mapView.getCellAt(offsetX, offsetY);
        // A probe outside the grid does not stop the enemy; it keeps walking horizontally at the
        // same height.
        if (cellIndex < 0 || cellIndex >= mapView.mapCols * mapView.mapRows) {
            // 超过地图边界,继续向前走
            game.enemies[enemyIndex].posX += (game.enemies[enemyIndex].direction == 1 ? -1 : 1) * 6;
            return;
        }

        // Value 0 puts the foot at row * cellHeight + 22 and value 1 at + 12. For example, with
        // mapCols 100 and cellHeight 24, cell 250 lies in row 2, so the foot goes to y 70 for
        // value 0. Any value without a case turns the enemy around with state 1.
        switch (mapView.getObjectValue(mapView.getCellAt(offsetX, offsetY))) {
            default:
                game.enemies[enemyIndex]
                        .setState(1, game.enemies[enemyIndex].direction == 1 ? 0 : 1);
                return;
            case 0:
                game.enemies[enemyIndex].posY = mapView.getCellAt(offsetX, offsetY) / mapView.mapCols
                        * mapView.cellHeight + 22;
                game.enemies[enemyIndex].posX += (game.enemies[enemyIndex].direction == 1 ? -1 : 1) * 6;
                return;
            case 1:
                game.enemies[enemyIndex].posY = mapView.getCellAt(offsetX, offsetY) / mapView.mapCols
                        * mapView.cellHeight + 12;
                game.enemies[enemyIndex].posX += (game.enemies[enemyIndex].direction == 1 ? -1 : 1) * 6;
                return;
            // Empty cells make the enemy fall 15 px per call while it keeps moving forward.
            case -1:
            case 99:
                // 继续下降
                game.enemies[enemyIndex].posY += 15;
                game.enemies[enemyIndex].posX += (game.enemies[enemyIndex].direction == 1 ? -1 : 1) * 6;
                return;
        }
    }

    /**
     * 怪物自动移动运动(跟踪主角移动)
     *
     * @param enemyIndex 怪物编号
     */
    public final void steerSprite(final int enemyIndex) {
        int targetX = BattleField.player.posX;
        int targetY = BattleField.player.posY;
        int threshold = 60;
        if (!game.isFightState()) {
            // Outside a fight the target is a wander point instead of the player. When the counter
            // is 0, a random point inside the current view, a start count and a range from 60 to
            // 120 are chosen. The counter goes up each call and wraps at 50, which makes the next
            // call pick a new point.
            if (game.wanderTicks[enemyIndex] == 0) {
                game.wanderX[enemyIndex] = GameCanvas.randomInt(0, viewWidth) + cameraX;
                game.wanderY[enemyIndex] = GameCanvas.randomInt(0, viewHeight) + cameraY;
                game.wanderTicks[enemyIndex] = GameCanvas.randomInt(0, 40);
                game.wanderRange[enemyIndex] = GameCanvas.randomInt(60, 120);
            }
            game.wanderTicks[enemyIndex]++;
            if (game.wanderTicks[enemyIndex] >= 50) {
                game.wanderTicks[enemyIndex] = 0;
            }
            targetX = game.wanderX[enemyIndex];
            targetY = game.wanderY[enemyIndex];
            threshold = game.wanderRange[enemyIndex];
        }
        // The speed changes by 2 per call toward the target, but only while the enemy is farther
        // than the threshold on that side; within it the speed keeps its value. Example: enemy x
        // 500, target 300, threshold 60: 500 > 360, so the speed drops to -2, then -4, down to
        // -12.
        if (game.enemies[enemyIndex].posX > targetX + threshold) {
            chaseSpeed -= 2;
            if (chaseSpeed < -maxChaseSpeed) {
                chaseSpeed = -maxChaseSpeed;
            }
        }
        if (game.enemies[enemyIndex].posX < targetX - threshold) {
            chaseSpeed += 2;
            if (chaseSpeed > maxChaseSpeed) {
                chaseSpeed = maxChaseSpeed;
            }
        }
        // The facing is turned to match the sign of the speed before moving, with state 1 in the
        // new direction.
        if (game.enemies[enemyIndex].direction == 0 && chaseSpeed < 0) {
            game.enemies[enemyIndex].setState(1, 1);
        }
        if (game.enemies[enemyIndex].direction == 1 && chaseSpeed > 0) {
            game.enemies[enemyIndex].setState(1, 0);
        }
        game.enemies[enemyIndex].posX += chaseSpeed;

        // Vertically the enemy aims at the target's y minus the player's cellY plus 30. It moves
        // in 5 px steps and then snaps the rest. Example with aim 112: y 100 becomes 105, then
        // 110, then 112.
        if (Math.abs(game.enemies[enemyIndex].posY - (targetY - BattleField.player.cellY + 30)) > 5) {
            game.enemies[enemyIndex].posY += (game.enemies[enemyIndex].posY > targetY - BattleField.player.cellY + 30
                    ? -1 : 1) * 5;
        } else {
            game.enemies[enemyIndex].posY += targetY - BattleField.player.cellY + 30 - game.enemies[enemyIndex].posY;
        }
    }

    /**
     * 判断某位置斜上方(左或右)是否为空
     *
     * @param x X坐标
     * @param y Y坐标
     * @param direction 方向
     * @return boolean
     */
    public final boolean isWallClear(final int x, final int y, final int direction) {

        // The starting point must map to a cell of the grid before its neighbour is checked.
        final int cellIndex = mapView.getCellAt(x, y);
        if (cellIndex < 0 || cellIndex > mapView.mapCols * mapView.mapRows) {
            return false;
        }
        // The diagonal neighbour is one row up, one column right for direction 0 and one column
        // left otherwise; the row width is mapCols.
        final int checkIndex = cellIndex + (direction == 0 ? -mapView.mapCols + 1 : -mapView.mapCols - 1);
        if (checkIndex < 0 || checkIndex > mapView.mapCols * mapView.mapRows) {
            return false;
        }
        // Only a neighbour value of -1 counts as clear.
        return mapView.getObjectValue(checkIndex) == -1;

    }

    /**
     * 怪物自由移动运动
     *
     * @param direction 方向
     * @param enemyIndex 怪物编号
     * @param step 移动量
     * @param isBoss 未使用
     * @return boolean
     */
    public final boolean tryMoveSprite(final int direction, final int enemyIndex, final int step, final boolean isBoss) {
        // Returns true both after a ground snap and when the target falls outside the grid or
        // outside mapLeft..mapRight. It returns false for 6, 7 and any other value.
        int targetX = game.enemies[enemyIndex].posX;
        switch (direction) {
            default:
                targetX = game.enemies[enemyIndex].posX;
                break;
            case 1:
                targetX = game.enemies[enemyIndex].posX - step;
                break;
            case 0:
                targetX = game.enemies[enemyIndex].posX + step;
                break;
        }

        final int cellIndex = mapView.getCellAt(targetX, game.enemies[enemyIndex].posY);
        if (cellIndex < 0 || cellIndex > mapView.mapRows * mapView.mapCols) {
            return true;
        }
        // The bounds test comes after the cell lookup, so a target outside the locked strip is
        // reported as true without reading its cell.
        if (targetX < mapLeft || targetX > mapRight) {
            return true;
        }
        switch (mapView.getObjectValue(cellIndex)) {
            default:
                return false;
            case 0:
            case 1:
                snapSpriteToGround(enemyIndex, cellIndex);
                return true;
            case 6:
            case 7:
                return false;
        }
    }

    /**
     * 大怪物自由移动运动
     *
     * @param direction 方向
     * @param enemyIndex 怪物编号
     * @param step 移动量
     * @return boolean
     */
    public final boolean tryMoveSpriteWide(final int direction, final int enemyIndex, final int step) {
        int targetX = game.enemies[enemyIndex].posX;
        switch (direction) {
            default:
                targetX = game.enemies[enemyIndex].posX;
                break;
            case 1:
                targetX = game.enemies[enemyIndex].posX - step;
                break;
            case 0:
                targetX = game.enemies[enemyIndex].posX + step;
                break;
        }

        // Out-of-grid targets return false here, unlike in tryMoveSprite.
        final int cellIndex = mapView.getCellAt(targetX, game.enemies[enemyIndex].posY);
        if (cellIndex < 0 || cellIndex > mapView.mapRows * mapView.mapCols) {
            return false;
        }
        // A wide enemy needs 20 px of room on both sides inside the locked strip.
        if (targetX - 20 < mapLeft || targetX + 20 > mapRight) {
            return false;
        }
        // Cells 6 and 7 return true without moving the enemy; 0 and 1 snap it to the surface.
        switch (mapView.getObjectValue(cellIndex)) {
            default:
                return false;
            case 0:
            case 1:
                snapSpriteToGround(enemyIndex, cellIndex);
                return true;
            case 6:
            case 7:
                return true;
        }
    }

    /**
     * 地面怪物自由移动运动
     *
     * @param direction 方向
     * @param enemyIndex 怪物编号
     * @return boolean
     */
    public final boolean tryMoveSpriteDown(final int direction, final int enemyIndex) {
        int offsetX;
        int offsetY;
        // The probe is 10 px ahead and 10 px below the foot, so the call checks for ground under
        // the next step.
        switch (direction) {
            default:
                offsetX = game.enemies[enemyIndex].posX;
                break;
            case 1:
                offsetX = game.enemies[enemyIndex].posX - 10;
                break;
            case 0:
                offsetX = game.enemies[enemyIndex].posX + 10;
                break;
        }
        offsetY = game.enemies[enemyIndex].posY;
        offsetY += 10;

        final int cellIndex = mapView.getCellAt(offsetX, offsetY);

        if (cellIndex < 0 || cellIndex > mapView.mapRows * mapView.mapCols) {
            return false;
        }

        switch (mapView.getObjectValue(cellIndex)) {
            default:
                return false;
            case 0:
            case 1:
                snapSpriteToGround(enemyIndex, cellIndex);
                return true;
            case 6:
            case 7:
                snapSpriteToGround(enemyIndex, cellIndex);
                return true;
        }
    }

    /**
     * 将怪物修正到地面上方
     *
     * @param enemyIndex 怪物编号
     * @param cellIndex 单元格编号
     */
    private void snapSpriteToGround(final int enemyIndex, int cellIndex) {

        // The enemy is walked right 24 px per cell across consecutive 7 cells, then left across
        // consecutive 6 cells, and then placed on the surface. Example: in a row 7, 7, 0, x grows
        // by 48 and the final cell, a 0, sets y to row * cellHeight + 22.
        while (mapView.getObjectValue(cellIndex) == 7) {
            game.enemies[enemyIndex].posX += 24;
            cellIndex += 1;
        }

        while (mapView.getObjectValue(cellIndex) == 6) {
            game.enemies[enemyIndex].posX -= 24;
            cellIndex -= 1;
        }

        // Only values 0 and 1 change y; if the walk ends on another value, only x has been
        // changed.
        if (mapView.getObjectValue(cellIndex) == 0) {
            game.enemies[enemyIndex].posY = cellIndex / mapView.mapCols * mapView.cellHeight + 22;
        } else if (mapView.getObjectValue(cellIndex) == 1) {
            game.enemies[enemyIndex].posY = cellIndex / mapView.mapCols * mapView.cellHeight + 12;
        }

    }

    /**
     * 主角移动运动
     *
     * @param direction 方向
     * @param x X坐标
     * @param y Y坐标
     * @return boolean
     */
    public final boolean walkRole(final int direction, final int x, final int y) {

        final int targetX;

        // Each call moves 10 px: right for direction 0, left for 1. Other directions keep x,
        // though the cell checks below still run.
        if (direction == 0) {
            targetX = x + 10;
        } else if (direction == 1) {
            targetX = x - 10;
        } else {
            targetX = x;
        }

        final int cellWidth = BattleField.player.getCellX();
        final int cellHeight = BattleField.player.getCellY();

        // The player's half-width plus one must stay strictly inside mapLeft..mapRight, and its y
        // must leave a full getCellY() above 0 and stay below the map height. Any failure turns
        // soundOn off and refuses the step.
        if (targetX - (cellWidth / 2 + 1) <= mapLeft || targetX + (cellWidth / 2 + 1) >= mapRight
                || y - cellHeight <= 0 || y >= mapView.mapHeight) {
            // 超过地图边界,不能继续行走
            BattleField.soundOn = false;
            return false;
        }

        // 取得相应的单元格
        final int cellIndex = mapView.getCellAt(targetX, y);
        if (cellIndex < 0) {
            // 不能继续行走
            BattleField.soundOn = false;
            return false;
        }

        // The cell under the player is checked first. Visible id 19 turns soundOn off but does not
        // stop the walk by itself.
        final int playerCell = mapView.getCellAt(BattleField.player.posX, BattleField.player.posY);
        if (mapView.getCellVisibleId(playerCell) == 19) {
            BattleField.soundOn = false;
        }
        // If the player's own cell is off the grid, all cell checks are skipped and the step is
        // applied.
        if (playerCell >= 0) {
            switch (mapView.getObjectValue(playerCell)) {
                case -1:
                    // 不能继续走
                    return false;
                case 8:
                    BattleField.player.posX = playerCell % mapView.mapCols * mapView.cellWidth - 2;
                    // 不能继续走
                    return false;
                case 9:
                    BattleField.player.posX = playerCell % mapView.mapCols * mapView.cellWidth + 24 + 2;
                    // 不能继续走
                    return false;
                case 2:
                case 3:
                case 4:
                case 5:
                case 13:
                    // 不能继续走
                    return false;
                case 0:
                case 1:
                    // On ground values the player's y is snapped before walking. Directions 2 and
                    // 3 only snap and then stop.
                    if (direction == 3 || direction == 2) {
                        placeRole(playerCell, direction, false, false);
                        return false;
                    }
                    placeRole(playerCell, direction, false, false);
                    break;
                case 6:
                case 7:
                    placeRole(playerCell, direction, false, false);
                    return false;
            }

            // The target cell is checked only when it differs from player.mapCell.
            if (BattleField.player.mapCell != cellIndex) {
                if (mapView.getCellVisibleId(cellIndex) == 19) {
                    BattleField.soundOn = false;
                }
                // Empty and slope target cells stop the walk and move x against that cell through
                // placeRole's direction-only branch. Cells 8 and 9 set x just beside the cell.
                switch (mapView.getObjectValue(cellIndex)) {
                    case -1:
                        // 按方向重置X坐标
                        placeRole(cellIndex, direction, true, false);
                        return false;
                    case 8:
                        BattleField.player.posX = cellIndex % mapView.mapCols * mapView.cellWidth - 2;
                        // 不能继续走
                        return false;
                    case 9:
                        BattleField.player.posX = cellIndex % mapView.mapCols * mapView.cellWidth + 24 + 2;
                        // 不能继续走
                        return false;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 13:
                        // 按方向重置X坐标
                        placeRole(cellIndex, direction, true, false);
                        return false;
                    case 6:
                        return false;
                    case 7:
                        return false;
                }

            }
        }

        // Only after every check has passed is x changed; the method returns true even for
        // directions that do not move.
        switch (direction) {
            case 0:
                BattleField.player.posX += 10;
                break;
            case 1:
                BattleField.player.posX -= 10;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * 将怪物修正到地面高度
     *
     * @param enemyIndex 怪物编号
     * @return boolean
     */
    public final boolean handleSpriteLanding(final int enemyIndex) {

        // Works on the item arrays at the given index. An item whose y, less 20, reaches the map
        // height gets state 2 and is not placed.
        if (game.itemY[enemyIndex] - 20 >= mapView.mapHeight) {
            // 到达底部
            game.itemStates[enemyIndex] = 2;
            return false;
        }

        // 找到相应的单元格
        final int cellIndex = mapView.getCellAt(game.itemX[enemyIndex], game.itemY[enemyIndex]);

        if (cellIndex < 0) {
            return false;
        }

        // Value 0 puts the item at row * cellHeight + 20 and value 1 at + 12. For 6 the height
        // comes from the left neighbour and for 7 from the right; these still return true, leaving
        // y unchanged, when that neighbour is neither 0 nor 1.
        switch (mapView.getObjectValue(cellIndex)) {
            default:
                return false;
            case 0:
                game.itemY[enemyIndex] = cellIndex / mapView.mapCols * mapView.cellHeight + 20;
                return true;
            case 1:
                game.itemY[enemyIndex] = cellIndex / mapView.mapCols * mapView.cellHeight + 12;
                return true;
            case 6:
                if (mapView.getObjectValue(cellIndex - 1) == 0) {
                    game.itemY[enemyIndex] = cellIndex / mapView.mapCols * mapView.cellHeight + 20;
                } else if (mapView.getObjectValue(cellIndex - 1) == 1) {
                    game.itemY[enemyIndex] = cellIndex / mapView.mapCols * mapView.cellHeight + 12;
                }
                return true;
            case 7:
                if (mapView.getObjectValue(cellIndex + 1) == 0) {
                    game.itemY[enemyIndex] = cellIndex / mapView.mapCols * mapView.cellHeight + 20;
                } else if (mapView.getObjectValue(cellIndex + 1) == 1) {
                    game.itemY[enemyIndex] = cellIndex / mapView.mapCols * mapView.cellHeight + 12;
                }
                return true;
        }
    }

    /**
     * 检查主角前上方是什么物块
     *
     * @return int
     */
    public final int checkCellAboveAhead() {
        // The result is 0 for a slope cell diagonally up-ahead, 1 for an empty one, and -1 for any
        // other value or for an index outside the grid.
        final int cellIndex = mapView.getCellAt(BattleField.player.posX, BattleField.player.posY);
        if (cellIndex < 0 || cellIndex >= mapView.mapCols * mapView.mapRows) {
            return -1;
        }

        final int checkIndex;
        // Direction 0 looks one row up and one column right and direction 1 one row up and one
        // column left; other directions test the player's own cell.
        switch (BattleField.player.getDirection()) {
            default:
                checkIndex = cellIndex;
                break;
            case 0:
                checkIndex = cellIndex - mapView.mapCols + 1;
                break;
            case 1:
                checkIndex = cellIndex - mapView.mapCols - 1;
                break;
        }

        if (checkIndex < 0 || checkIndex >= mapView.mapCols * mapView.mapRows) {
            return -1;
        }

        switch (mapView.getObjectValue(checkIndex)) {
            default:
                return -1;
            case 2:
            case 3:
            case 4:
            case 5:
            case 13:
                return 0;
            case -1:
                return 1;
        }
    }

    /**
     * 重置主角相应坐标
     *
     * @param cellIndex 单元格编号
     * @param direction 方向
     * @param xOnly 是否只按方向重置X坐标
     * @param centred 是否将X坐标置于单元格中央
     * @return boolean
     */
    private boolean placeRole(final int cellIndex, final int direction, final boolean xOnly, final boolean centred) {

        // With xOnly false the cell value decides the X and Y snap; with xOnly true only X
        // is set from the direction.
        if (!xOnly) {
            switch (mapView.getObjectValue(cellIndex)) {
                case -1:
                    return false;
                // Slope values only move x to a fixed point in the cell and never report a
                // landing.
                case 2:
                    BattleField.player.posX = cellIndex % mapView.mapCols * mapView.cellWidth + 2;
                    return false;
                case 3:
                    BattleField.player.posX = cellIndex % mapView.mapCols * mapView.cellWidth + 22;
                    return false;
                case 4:
                    BattleField.player.posX = cellIndex % mapView.mapCols * mapView.cellWidth + 22;
                    return false;
                case 13:
                case 5:
                    BattleField.player.posX = cellIndex % mapView.mapCols * mapView.cellWidth + 12;
                    return false;
                // Value 6 puts x 2 px left of the cell and takes the surface height from the left
                // neighbour. It returns true only when the player was in state 5, which it changes
                // to state 4.
                case 6:
                    BattleField.player.posX = cellIndex % mapView.mapCols * mapView.cellWidth - 2;
                    if (mapView.getObjectValue(cellIndex - 1) == 0) {
                        BattleField.player.posY = cellIndex / mapView.mapCols
                                * mapView.cellHeight + 22;
                        if (BattleField.player.getState() == 5) {
                            BattleField.player.setState(4, BattleField.player.getDirection());
                            return true;
                        }
                    } else if (mapView.getObjectValue(cellIndex - 1) == 1) {
                        BattleField.player.posY = cellIndex / mapView.mapCols
                                * mapView.cellHeight + 12;
                        if (BattleField.player.getState() == 5) {
                            BattleField.player.setState(4, BattleField.player.getDirection());
                            return true;
                        }
                    } else if (mapView.getObjectValue(cellIndex - 1) == 6) {
                        // A run of 6 cells is followed leftward by recursion, but its result is
                        // dropped and this call returns false.
                        placeRole(cellIndex - 1, direction, xOnly, false);
                    }
                    return false;
                // Mirrors value 6 for the right side: x goes 26 px into the column, which is 2 px
                // past a 24-wide cell, and the right neighbour decides the height.
                case 7:
                    BattleField.player.posX = cellIndex % mapView.mapCols * mapView.cellWidth + 26;
                    if (mapView.getObjectValue(cellIndex + 1) == 0) {
                        BattleField.player.posY = cellIndex / mapView.mapCols
                                * mapView.cellHeight + 22;
                        if (BattleField.player.getState() == 5) {
                            BattleField.player.setState(4, BattleField.player.getDirection());
                            return true;
                        }
                    } else if (mapView.getObjectValue(cellIndex + 1) == 1) {
                        BattleField.player.posY = cellIndex / mapView.mapCols
                                * mapView.cellHeight + 12;
                        if (BattleField.player.getState() == 5) {
                            BattleField.player.setState(4, BattleField.player.getDirection());
                            return true;
                        }
                    } else if (mapView.getObjectValue(cellIndex + 1) == 7) {
                        placeRole(cellIndex + 1, direction, xOnly, false);
                    }
                    return false;
                // Value 8 puts x 12 px left of the cell and, through a 6 neighbour, returns that
                // neighbour's landing result. Value 9 does the same 12 px past the cell's right
                // side.
                case 8:
                    BattleField.player.posX = cellIndex % mapView.mapCols * mapView.cellWidth - 12;
                    if (mapView.getObjectValue(cellIndex - 1) == 6) {
                        // 左边单元格
                        return placeRole(cellIndex - 1, direction, xOnly, false);
                    }
                    return false;
                case 9:
                    BattleField.player.posX = cellIndex % mapView.mapCols * mapView.cellWidth + 24 + 12;
                    if (mapView.getObjectValue(cellIndex + 1) == 7) {
                        // 右边单元格
                        return placeRole(cellIndex + 1, direction, xOnly, false);
                    }
                    return false;
                // The player stands 20 px into a value 0 cell and 12 px into a value 1 cell;
                // enemies use 22 and 12 in snapSpriteToGround. With centred true, x also moves to
                // the cell's middle.
                case 0: // 落到地面
                    BattleField.player.posY = cellIndex / mapView.mapCols * mapView.cellHeight + 20;
                    if (centred) {
                        BattleField.player.posX = cellIndex % mapView.mapCols * mapView.cellWidth + mapView.cellWidth / 2;
                    }
                    return false;
                case 1:
                    // 落到地面
                    BattleField.player.posY = cellIndex / mapView.mapCols * mapView.cellHeight + 12;
                    if (centred) {
                        BattleField.player.posX = cellIndex % mapView.mapCols * mapView.cellWidth + mapView.cellWidth / 2;
                    }
                    return false;

            }

            return false;
        } else {
            // Only x is set from the direction. With cellWidth 24 and column 10, direction 0 gives
            // 240 - 5 = 235, direction 1 gives 240 + 31 = 271, and other directions give 240. The
            // call never reports a landing.
            BattleField.player.posX = cellIndex % mapView.mapCols * mapView.cellWidth - (direction == 0 ? 5 : direction == 1 ? -31 : 0);
            return false;
        }
    }

    /**
     * 根据主角所在单元格刷新场景
     */
    public final void refreshTile() {

        // 获得主角所在单元格的物块编号
        int tileId = mapView.getCellVisibleId(BattleField.player.mapCell);
        // A negative visible id leaves the stage as it is; any other id is passed to
        // game.setStage.
        if (tileId < 0) {
            return;
        }
        // 根据物块编号决定场景
        game.setStage(tileId);

    }

    /**
     * 判断矩形是否与可视区域相交
     *
     * @param x X坐标
     * @param y Y坐标
     * @param width 宽度
     * @param height 高度
     * @return boolean
     */
    public final boolean isRectVisible(final int x, final int y, final int width, final int height) {
        // Uses the static camera and view, so the result is the same whichever instance is asked.
        return overlapsRect(x, y, width, height);
    }

    /**
     * 取得镜头坐标X
     *
     * @param value 坐标X
     * @return int
     */
    public final int toScreenX(final int value) {
        return worldToScreenX(value);
    }

    /**
     * 取得镜头坐标Y
     *
     * @param value 坐标Y
     * @return int
     */
    public final int toScreenY(final int value) {
        return worldToScreenY(value);
    }

    /**
     * 取得可视区域的左上角X坐标
     *
     * @return int
     */
    public final int getViewX() {
        return viewX;
    }

    /**
     * 取得可视区域的左上角Y坐标
     *
     * @return int
     */
    public final int getViewY() {
        return viewY;
    }

    /**
     * 取得可视区域宽度
     *
     * @return int
     */
    public final int getViewWidth() {
        return viewWidth;
    }

    /**
     * 取得可视区域高度
     *
     * @return int
     */
    public final int getViewHeight() {
        return viewHeight;
    }

    /**
     * 取得镜头X坐标
     *
     * @return int
     */
    public final int getCameraX() {
        return cameraX;
    }

    /**
     * 取得镜头Y坐标
     *
     * @return int
     */
    public final int getCameraY() {
        return cameraY;
    }

    /**
     * 地图取得某层的物块编号
     *
     * @param objectIndex 物块编号
     */
    public final void updateObjectState(final int objectIndex) {
        // 地图取得某层的物块编号
        mapView.updateObjectState(objectIndex);
    }

    /**
     * 自由绘制地图图块
     *
     * @param worldX 地图X偏移
     * @param worldY 地图Y偏移
     * @param objectIndex 物块编号
     */
    public final void drawObjectCell(final int worldX, final int worldY, final int objectIndex) {
        mapView.drawObjectCell(worldX, worldY, objectIndex);
    }

    /**
     * 判断矩形是否与可视区域相交
     *
     * @param x X坐标
     * @param y Y坐标
     * @param width 宽度
     * @param height 高度
     */
    public static boolean overlapsRect(final int x, final int y, final int width, final int height) {
        // The overlap test is strict, so a rectangle that only touches a view edge is not counted.
        // Example with cameraX 400 and width 640: x 1000, width 50 gives 600 < 640, so it is
        // visible, while x 1040 gives 640 < 640, so it is not.
        return (x - cameraX + width > viewX) && (x - cameraX < viewX + viewWidth)
                && (y - cameraY < viewY + viewHeight)
                && (y - cameraY + height > viewY);
    }

    /**
     * 取得镜头坐标X
     *
     * @param value 坐标X
     * @return int
     */
    public static int worldToScreenX(final int value) {
        // Screen coordinates are world coordinates minus the camera; viewX is not subtracted, and
        // setViewport keeps it at 0.
        return value - cameraX;
    }

    /**
     * 取得镜头坐标Y
     *
     * @param value 坐标Y
     * @return int
     */
    public static int worldToScreenY(final int value) {
        return value - cameraY;
    }

    /**
     * 取得地图图片包
     *
     * @throws IOException
     */
    public static void loadMapAssets() throws IOException {
        // 装载地图数据
        mapData = new ImageLoader("mapdata", 85, 0);
        // The map data loader is only opened, while each image loader below is opened and then
        // fully loaded with loadAll. getBank serves these loaders and release disposes the image
        // ones.
        mapData.open();
        // 装载地图图片
        mapTiles = new ImageLoader("mappics", 201, 201, false);
        mapTiles.open();
        mapTiles.loadAll();
        mapTilesMedium = new ImageLoader("mappicm", 47, 47, false);
        mapTilesMedium.open();
        mapTilesMedium.loadAll();
        mapTilesSmall = new ImageLoader("mappicb", 13, 13, false);
        mapTilesSmall.open();
        mapTilesSmall.loadAll();
        // 装载地图方向键图片
        mapDirectionHints = new ImageLoader("mapdh", 7, 7, false);
        mapDirectionHints.open();
        mapDirectionHints.loadAll();
    }

    /**
     * 装载地图上的主角图片
     *
     * @throws IOException
     */
    public static void loadRoleAssets() throws IOException {
        // 装载主角大图片
        roleSpritesLarge = new ImageLoader("rolepics", 115, 230, false);
        // The first count given to each role loader (115, 151 and 31) is the number of images
        // preloadSprites walks for the large and medium sets.
        roleSpritesLarge.open();
        roleSpritesLarge.loadAll();
        // 装载主角中图片
        roleSpritesMedium = new ImageLoader("rolepicm", 151, 302, false);
        roleSpritesMedium.open();
        roleSpritesMedium.loadAll();
        // 装载主角小图片
        roleSpritesSmall = new ImageLoader("rolepicb", 31, 62, false);
        roleSpritesSmall.open();
        roleSpritesSmall.loadAll();
    }

    /**
     * 取得地图某种图包
     *
     * @param type 类型
     * @param index 位置
     * @return ImageLoader
     */
    public final ImageLoader getBank(final int type, final int index) {
        // Type 2 picks a map tile loader and type 3 a role loader by index 0 to 2. Types 0, 4 and
        // 5 share the map data loader and type 6 is the direction hints. Unknown types or indexes
        // return null, as does any loader before its load method has run.
        switch (type) {
            default:
                return null;
            case 2:
                if (index == 0) {
                    return mapTiles;
                } else if (index == 1) {
                    return mapTilesMedium;
                } else if (index == 2) {
                    return mapTilesSmall;
                }
                return null;
            case 0:
            case 4:
            case 5:
                return mapData;
            case 3:
                if (index == 0) {
                    return roleSpritesLarge;
                } else if (index == 1) {
                    return roleSpritesMedium;
                } else if (index == 2) {
                    return roleSpritesSmall;
                }
                return null;
            case 6:
                return mapDirectionHints;
        }
    }

    /**
     * 加载某种精灵
     *
     * @param index 位置
     */
    private static void preloadSprites(final int index) {
        // Index 0 loads the large images and index 1 the medium ones. Other indexes, or a loader
        // that was never created, load nothing.
        if (index == 0 && roleSpritesLarge != null) {
            for (int i = 0; i < 115; i++) {
                roleSpritesLarge.loadImage(i);
            }
        }

        if (index == 1 && roleSpritesMedium != null) {
            for (int i = 0; i < 151; i++) {
                roleSpritesMedium.loadImage(i);
            }
        }
    }

    /**
     * 取得图包可用的隔离图片
     *
     * @param type 资源类型
     * @return int
     */
    public final int getResourceBase(final int type) {
        // Each known type maps to a fixed base number; types 1 and any unknown type give 0.
        switch (type) {
            default:
                return 0;
            case 0:
                return 16;
            case 3:
                return 53;
            case 2:
                return 69;
            case 1:
                return 0;
        }
    }

    /**
     * 判断X坐标处的主角是否到达地图左右边界
     *
     * @param x X坐标
     * @param width 主角宽度
     * @return boolean
     */
    private boolean isAtEdge(final int x, final int width) {
        // The margin is half the width plus one, and touching a bound counts as reaching it.
        // Example: width 30 gives a margin of 16, so with mapLeft 1680 any x up to 1696 is at the
        // edge.
        final int halfWidth = width / 2 + 1;
        if (x - halfWidth <= mapLeft) {
            return true;
        }
        if (x + halfWidth >= mapRight) {
            return true;
        }
        return false;
    }

}
