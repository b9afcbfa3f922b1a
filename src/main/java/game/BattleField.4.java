package game;

import javax.microedition.lcdui.Graphics;
import game.actor.Actor;
import engine.core.gfx.GfxUtil;
import engine.core.ui.GameCanvas;
import engine.core.ui.TextUtil;

public final class BattleField {
    // === 游戏状态 ===
    public int state;
    private int lastKey = -1;
    private int lastAction = -1;

    // === 核心引用 ===
    GameScreen core;
    MapController view;
    public static Actor player;
    private Actor[] actorPool;

    // === 按键与对话 ===
    private int hasLeftContinue = 0;                 // 当前按下的虚拟按键位标
    private int blinkTick = 0;
    private int blinkPhase = 0;
    private int animFrame = 0;                       // 等待玩家应答的对话类型
    private boolean isRightSide;
    private int holdCounter = 0;
    private int cooldown = 0;
    private int frameCount = 0;
    private boolean autoMode = false;
    private int effectCounter = 0;
    private int effectType = 0;
    private int effectDelay = 0;
    private boolean dashActive = false;
    private int animPhase = 0;
    private int jumpStep = 0;

    // === 剧情对话 ===
    public int score2 = 0;
    private String introText = "按右软键用“金手指”变身超级忍者";
    private byte[] fontData;                         // 文字分行表

    public boolean dead = false;
    private int animFrame2;
    private int dialogTimer;
    private int gameScore = 0;
    private static int killCount = 0;                // 击杀数
    private int introPhase = 0;
    private int introY = 10;
    private int blinkToggle = 0;
    public static int cameraX = 0;
    public static int bonusLevel = 0;
    private int countdown = 0;
    private int[] angleTable = {240, 220, 145, 180, 120, 170};
    public static boolean soundOn = true;
    public int hp = 0;
    private int messageTimer = 0;
    private int messageDelay = 20;
    public static boolean paused2 = false;
    private static boolean running = false;
    public static boolean tipsEnabled = true;

    // === 拾取物 ===
    private int[] enemyTypes;
    private int[] enemyIds;
    public int[] enemyPosX;
    public int[] enemyPosY;
    public int[] enemyStates;

    private int lives = 3;
    private int energy = 1;
    private int bonusPoints = 100;
    private int levelScore = 0;
    private int roundTime = 180;
    private int bonusType = -1;
    private int[] buttonRects = {67, 350, 60, 202, 2227, 376, 115, 376, 62, 350, 355, 40, 355, 40, 132, 324, 58, 324, 58, 324,
            3080, 351, 298, 351, 58, 324, 61, 276, 298, 351, 58, 324};
    private int[] buttonSizes = {2, 2, 12, 12, 2, 12, 12, 2, 2, 2, 12, 12, 2, 2, 12, 2};
    private int[] buttonTypes = {0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0};

    private static long elapsedMillis = 0L;
    private static long lastStartMs = 0L;
    private static boolean firstFrame = true;
    private boolean forceRestart = false;

    // === 敌人管理 ===
    public Actor[] enemies;
    public int[] actorHp;
    public int[] actorTimers;
    public int[] actorDirs;
    public int[] actorFlags;

    // === 子弹 ===
    private int[] effectTypes;
    private int[] enemyX;
    private int[] enemyY;
    private int[] effectDirs;
    private int[] effectFrames;
    private int[] effectActive;


    public final void render(Graphics graphics) {
        // Play time only accumulates while no dialog is open and after the first frame.
        // lastStartMs is reset every frame, so time spent behind a dialog is never counted.
        if (!core.dialogShown && !firstFrame) {
            elapsedMillis += System.currentTimeMillis() - lastStartMs;
            lastStartMs = System.currentTimeMillis();
        }
        if (core.timeStopped) {
            pauseTimer();
            // While time is stopped the remaining seconds may go below zero. Example: roundTime
            // 180 with elapsedMillis 181000 gives -1, so the round restarts at 1 second with
            // elapsedMillis set back to 0.
            if (roundTime - elapsedMillis / 1000L < 0L) {
                roundTime = 1;
                elapsedMillis = 0L;
            }
        } else {
            resumeTimer();
        }
        // The "continue in this level" confirm (animFrame 2) takes the key before any state runs.
        // The method returns either way, so no state is drawn on a frame while that dialog is up.
        if (animFrame == 2 && core.dialogShown) {
            switch (GameCanvas.pressedKey) {
                case -7:
                    core.closeDialog();
                    advanceWave();
                    setState(8);
                    animFrame = 0;
                    break;
                case -6:
                    core.closeDialog();
                    core.openPage(5, 6);
                    animFrame = 0;
                    return;
                default:
                    break;
            }
            return;
        }
        switch (this.state) {
            case 1: {
                dialogTimer = 0;
                if (introPhase == 1) {
                    // The countdown first climbs by 2 per frame and is clamped at 50. It is then
                    // bumped to 51 so that onKeyAction(0) fires exactly once.
                    if (countdown <= 50) {
                        countdown += 2;
                        if (countdown > 50) {
                            countdown = 50;
                        }
                        if (countdown == 50) {
                            onKeyAction(0);
                            countdown = 51;
                        }
                    } else {
                        // After 50 the countdown rises by 1 per frame. The scene steps 1 to 5 fire
                        // on the exact values 60, 70, 80, 90 and 95, so the step size must stay 1
                        // or some steps will be missed.
                        if (countdown == 60) {
                            if (GameScreen.demoMode) {
                                placeCursor(1840, 323, 2, 0);
                            } else {
                                int idx = getFrameOffset(cameraX, bonusLevel);
                                // buttonRects holds x,y pairs, so entry idx starts at idx*2; for
                                // example, idx 3 reads elements 6 and 7. buttonSizes and
                                // buttonTypes are indexed by idx directly.
                                placeCursor(buttonRects[idx << 1], buttonRects[(idx << 1) + 1], buttonSizes[idx], buttonTypes[idx]);
                            }
                            view.enterScene(cameraX, bonusLevel, 1);
                        }
                        if (countdown == 70) {
                            view.enterScene(cameraX, bonusLevel, 2);
                        }
                        if (countdown == 80) {
                            view.enterScene(cameraX, bonusLevel, 3);
                        }
                        if (countdown == 90) {
                            view.enterScene(cameraX, bonusLevel, 4);
                        }
                        if (countdown == 95) {
                            view.enterScene(cameraX, bonusLevel, 5);
                        }
                        countdown++;
                    }
                }
                GameCanvas.resetTouchAreas(0);
                if (!GameScreen.demoMode) {
                    // Worlds 0 and 3 show only the world number. The other worlds also show the
                    // stage number.
                    if (cameraX != 0 && cameraX != 3) {
                        drawSignedValue(cameraX + 1, bonusLevel + 1, 350, introY - 9 - 20, 0);
                    } else {
                        drawValueTag(cameraX + 1, 350, introY - 9 - 20, 0);
                    }
                }
                GameScreen.smallImages.select(34);
                GfxUtil.drawTiled(GameScreen.smallImages.current, 0, introY - 9, 640);
                GfxUtil.drawTiled(GameScreen.smallImages.current, 0, 360 - introY, 640);
                drawIconNumber(lives - 1, 320, 360 - introY + 20);
                GameScreen.smallImages.select(33);
                graphics.drawImage(GameScreen.smallImages.current, 315, 360 - introY + 20 - 4, 24);
                if (introPhase == 0) {
                    // The top and bottom bars slide in by 20 per frame from 10. The value passes
                    // 175 at 190, is clamped back to 175, and phase 1 starts.
                    introY += 20;
                    if (introY > 175) {
                        introPhase = 1;
                        introY = 175;
                        break;
                    }
                } else if (introPhase == 1) {
                    GameScreen.smallImages.select(35 + blinkToggle % 2);
                    // The loading strip grows with the countdown. For example, a countdown of 50
                    // draws 640*50/100 = 320 pixels.
                    GfxUtil.drawTiled(GameScreen.smallImages.current, 0, 175, 640 * countdown / 100);
                    if (blinkToggle < 40 && (core.unlocked || GameScreen.demoMode)) {
                        fontData = TextUtil.splitLines(introText, 620, 3);
                        String widthStr = introText;
                        int y = 360 - (graphics.getFont().getHeight() << 1) - 5;
                        byte[] info = fontData;
                        int x2 = 0;
                        // fontData[0] is the line count and the following entries are line
                        // lengths. Each line starts at the sum of the earlier lengths. For
                        // example, {2, 10, 6} yields substrings 0..10 and 10..16, and the end is
                        // clamped to the string length.
                        for (int idx = 0; idx < info[0]; idx++) {
                            x2 = idx == 0 ? 0 : x2 + info[idx];
                            int x3 = (idx + 1 >= info[0] ? widthStr.length() : x2 + info[idx + 1]);
                            if (x3 >= widthStr.length()) {
                                x3 = widthStr.length();
                            }
                            if (x2 < x3) {
                                graphics.setFont(Constants.font);
                                String st = widthStr.substring(x2, x3);
                                // Four copies offset by one pixel form an outline. The centred
                                // copy drawn last sits on top in a different colour.
                                graphics.setColor(10058);
                                graphics.drawString(st, 321, (26 * idx) + y + 1, 17);
                                graphics.setColor(10058);
                                graphics.drawString(st, 319, (26 * idx) + y + 1, 17);
                                graphics.setColor(10058);
                                graphics.drawString(st, 321, (26 * idx) + y - 1, 17);
                                graphics.setColor(10058);
                                graphics.drawString(st, 319, (26 * idx) + y - 1, 17);
                                graphics.setColor(16777069);
                                graphics.drawString(st, 320, (26 * idx) + y, 17);
                            }
                        }
                    }
                    blinkToggle++;
                    blinkToggle %= 2;
                    if (countdown >= 100) {
                        paused2 = false;
                        core.resetInput();
                        if (core.hasSave) {
                            setState(2);
                            if (bonusLevel == 0) {
                                // angleTable is indexed by cameraX and has 6 entries, so cameraX
                                // must stay within 0..5. The value is a length in seconds, since
                                // elapsedMillis is divided by 1000 when it is compared.
                                roundTime = angleTable[cameraX];
                                startTimer();
                                break;
                            }
                            resumeTimer();
                            break;
                        }
                        setState(2);
                        if (bonusLevel == 0) {
                            roundTime = angleTable[cameraX];
                            startTimer();
                            break;
                        }
                        resumeTimer();
                    }
                }
                return;
            }
            case 2: {
                // Without the unlock or demo mode, bonusPoints never starts a frame below 10.
                if (!core.unlocked && !GameScreen.demoMode && this.bonusPoints < 10) {
                    this.bonusPoints = 10;
                }
                if (core.timeStopped && roundTime - elapsedMillis / 1000L < 0L) {
                    roundTime = 1;
                    elapsedMillis = 0L;
                }
                // The vertical offset jumpStep is applied only when animPhase % 8 == 2. The map,
                // enemies and sprites must all get the same offset or they drift apart.
                view.scrollY(0, animPhase % 8 == 2 ? jumpStep : 0);
                updateEnemies(0, animPhase % 8 == 2 ? jumpStep : 0);
                updateProjectiles();
                applyEffect(effectType);
                player.draw(true);
                refreshSprites(0, animPhase % 8 == 2 ? jumpStep : 0);
                // When the map is narrower than the view, the sides are masked evenly. For
                // example, a map width of 500 gives two black bars of 70 pixels each.
                if (view.mapRight - view.mapLeft < MapController.viewWidth) {
                    int mapWidth = view.mapRight - view.mapLeft;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, (640 - mapWidth) / 2, 360);
                    graphics.fillRect(640 - (640 - mapWidth) / 2, 0, (640 - mapWidth) / 2, 360);
                }
                drawHud(graphics);
                drawActors(graphics, false);
                drawBanner(graphics);
                // 主角与拾取物的判定
                if (player != null) {
                    switch (player.getState()) {
                        case 7:
                            if (player.getFrame() > 0) {
                                // The attack box is 56x44 in front of the player and flips with
                                // direction. Attack state 8 reaches 6 pixels further than state 7.
                                // Nothing is hit on frame 0 of either attack.
                                for (int i = 0; i < enemyTypes.length; i++) {
                                    if (enemyStates[i] == 0 && hitsTrap(player.x + (player.getDirection() == 0 ? 20 : -66),
                                            player.y - 52, 56, 44, i)) {
                                        startDying(i);
                                    }
                                }
                            }
                            break;
                        case 8:
                            if (player.getFrame() > 0) {
                                for (int i = 0; i < enemyTypes.length; i++) {
                                    if (enemyStates[i] == 0 && hitsTrap(player.x + (player.getDirection() == 0 ? 26 : -70),
                                            player.y - 52, 56, 44, i)) {
                                        startDying(i);
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Effect 1 uses an 84x84 box centred on the player, which hits on every side.
                    if (player.hasEffect(1)) {
                        for (int i = 0; i < enemyTypes.length; i++) {
                            if (enemyStates[i] == 0 && hitsTrap(player.x - 42, player.y - 72, 84, 84, i)) {
                                startDying(i);
                            }
                        }
                    }
                    // Only items in state 4 or 1 can be picked up. The test point is 10 pixels
                    // above the item's base and must lie strictly inside the player's box.
                    for (int i = 0; i < enemyTypes.length; i++) {
                        if (enemyStates[i] == 4 || enemyStates[i] == 1) {
                            int left = player.x - player.getWidth() / 2;
                            int top = player.y - player.getHeight();
                            int width = player.getWidth();
                            int height = player.getHeight();
                            if (enemyPosX[i] > left && enemyPosX[i] < left + width
                                    && enemyPosY[i] - 10 > top && enemyPosY[i] - 10 < top + height) {
                                switch (enemyTypes[i]) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 4:
                                        bonusType = enemyTypes[i];
                                        setAnimState(5);
                                        break;
                                    case 3:
                                        if (player.getState() != 1 && player.getState() != 2) {
                                            startPlay();
                                            break;
                                        }
                                        player.setState(17, player.getDirection());
                                        break;
                                    case 5:
                                        bonusPoints += 10;
                                        setAnimState(4);
                                        break;
                                    case 6:
                                        bonusPoints += 5;
                                        setAnimState(4);
                                        break;
                                    case 7:
                                        // The score before the addition is passed on, and
                                        // levelScore then grows by the item's value.
                                        setPendingState(levelScore);
                                        levelScore += 500;
                                        break;
                                    case 8:
                                        setPendingState(levelScore);
                                        levelScore += 1000;
                                        break;
                                    case 9:
                                        energy += 3;
                                        // Energy is capped at 10. For example, 9 + 3 becomes 10.
                                        if (energy > 10) {
                                            energy = 10;
                                        }
                                        setAnimState(3);
                                        break;
                                    default:
                                        break;
                                }
                                if (!GameScreen.demoMode) {
                                    view.mapView.setVisible(enemyIds[i], false);
                                }
                                // State 2 marks the item as taken, so it cannot be collected again
                                // on later frames.
                                enemyStates[i] = 2;
                            }
                        }
                    }
                }
                // 主角攻击敌人与子弹
                if (player != null && enemies != null) {
                    switch (player.getState()) {
                        case 7:
                            if (player.getFrame() > 0) {
                                for (int i = 0; i < enemies.length; i++) {
                                    // Enemies in states 5 and 6 are skipped, so an enemy is never
                                    // damaged again while in those states.
                                    if (enemies[i] != null && enemies[i].getState() != 6 && enemies[i].getState() != 5
                                            && hitsEnemy(player.x + (player.getDirection() == 0 ? 20 : -66), player.y - 52,
                                            56, 44, i)) {
                                        damageEnemy(i);
                                    }
                                }
                                for (int i = 0; i < effectFrames.length; i++) {
                                    if (effectActive[i] == 1 && hitsProjectile(player.x + (player.getDirection() == 0 ? 20 : -66),
                                            player.y - 52, 56, 44, i)) {
                                        destroyProjectile(i);
                                    }
                                }
                            }
                            break;
                        case 8:
                            if (player.getFrame() > 0) {
                                for (int i = 0; i < enemies.length; i++) {
                                    if (enemies[i] != null && enemies[i].getState() != 6 && enemies[i].getState() != 5
                                            && hitsEnemy(player.x + (player.getDirection() == 0 ? 26 : -70), player.y - 52,
                                            56, 44, i)) {
                                        damageEnemy(i);
                                    }
                                }
                                for (int i = 0; i < effectFrames.length; i++) {
                                    if (effectActive[i] == 1 && hitsProjectile(player.x + (player.getDirection() == 0 ? 26 : -70),
                                            player.y - 52, 56, 44, i)) {
                                        destroyProjectile(i);
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    if (player.hasEffect(1)) {
                        for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i] != null && enemies[i].getState() != 6 && enemies[i].getState() != 5
                                    && hitsEnemy(player.x - 42, player.y - 72, 84, 84, i)) {
                                damageEnemy(i);
                            }
                        }
                        for (int i = 0; i < effectFrames.length; i++) {
                            if (effectActive[i] == 1 && hitsProjectile(player.x - 42, player.y - 72, 84, 84, i)) {
                                destroyProjectile(i);
                            }
                        }
                    }
                }
                // 敌人与子弹对主角的接触伤害
                contact: {
                    if (enemies != null) {
                        if (canBeHit()) {
                            // Hits land only once cooldown reaches 20. The counter grows each
                            // frame while enemies exist, and state 11 sets it to 20 so the player
                            // can be hit at once.
                            if (cooldown >= 20) {
                                for (int i = 0; i < enemies.length; i++) {
                                    if (enemies[i] != null && enemies[i].getState() != 6 && enemies[i].getState() != 5) {
                                        switch (enemies[i].kind) {
                                            case 13:
                                            case 14:
                                                // Kinds 13 and 14 use a box as wide as the enemy
                                                // plus 20 and 75 pixels tall. Other kinds use a
                                                // 20-pixel square around their position.
                                                if (Math.abs(player.x - enemies[i].x) <= (enemies[i].getWidth() + 20) / 2
                                                        && Math.abs(player.y - enemies[i].y) <= 75) {
                                                    if (player.getState() == 1) {
                                                        // In state 1 the player keeps facing the same way.
                                                        // Otherwise the knockback direction points away from
                                                        // the enemy.
                                                        player.setState(14, player.getDirection());
                                                    } else {
                                                        player.setState(14, player.x >= enemies[i].x ? 1 : 0);
                                                    }
                                                    break contact;
                                                }
                                                break;
                                            default: {
                                                int dx = Math.abs(player.x - enemies[i].x);
                                                if (dx <= 20 && Math.abs(player.y - enemies[i].y)
                                                        <= (player.getState() == 5 ? enemies[i].range - 20 : 20)) {
                                                    switch (enemies[i].kind) {
                                                        // Kinds 5 and 12 end the contact check on touch
                                                        // without setting the hit state.
                                                        case 5:
                                                        case 12:
                                                            break;
                                                        default:
                                                            if (player.getState() == 1) {
                                                                player.setState(14, player.getDirection());
                                                            } else {
                                                                player.setState(14, player.x >= enemies[i].x ? 1 : 0);
                                                            }
                                                            break;
                                                    }
                                                    break contact;
                                                }
                                                break;
                                            }
                                        }
                                        // An attacking enemy (state 4, phase above 1) also reaches
                                        // the player up to reach pixels on its facing side. For
                                        // kinds 3 and 11 the reach stays 0, so this test cannot
                                        // match.
                                        if (enemies[i].getState() == 4 && enemies[i].phase > 1) {
                                            int reach = 0;
                                            switch (enemies[i].kind) {
                                                case 2:
                                                case 6:
                                                case 9:
                                                    reach = 80;
                                                    break;
                                                case 3:
                                                case 11:
                                                    reach = 0;
                                                    break;
                                                case 4:
                                                    reach = 80;
                                                    break;
                                                case 14:
                                                    reach = 100;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (enemies[i].facing == 1 && player.x >= enemies[i].x - reach
                                                    && player.x < enemies[i].x
                                                    && Math.abs(player.y - enemies[i].y) <= 20) {
                                                if (player.getState() == 1) {
                                                    player.setState(14, player.getDirection());
                                                } else {
                                                    player.setState(14, player.x >= enemies[i].x ? 1 : 0);
                                                }
                                                break contact;
                                            }
                                            if (enemies[i].facing == 0 && player.x <= enemies[i].x + reach
                                                    && player.x > enemies[i].x
                                                    && Math.abs(player.y - enemies[i].y) <= 20) {
                                                if (player.getState() == 1) {
                                                    player.setState(14, player.getDirection());
                                                    break contact;
                                                }
                                                player.setState(14, player.x >= enemies[i].x ? 1 : 0);
                                                break contact;
                                            }
                                        }
                                    }
                                }
                                for (int i = 0; i < effectTypes.length; i++) {
                                    if (effectActive[i] == 1 && Math.abs(player.x - enemyX[i]) <= 25
                                            && Math.abs(player.y - player.getHeight() / 2 - enemyY[i]) <= 35) {
                                        // A projectile pushes the player away from its travel
                                        // direction and is removed at once, so it cannot hit
                                        // twice.
                                        player.setState(14, effectDirs[i] == 1 ? 0 : 1);
                                        effectActive[i] = 0;
                                        effectFrames[i] = 0;
                                        break contact;
                                    }
                                }
                            }
                        } else {
                            // While the player cannot be hit, touching projectiles are cancelled
                            // instead. State 8 is skipped by the outer switch, so only state 7
                            // gives the value 2 rather than 0.
                            for (int i = 0; i < effectTypes.length; i++) {
                                if (effectActive[i] == 1) {
                                    switch (player.getState()) {
                                        case 8:
                                        case 12:
                                            break;
                                        default:
                                            if (Math.abs(player.x - enemyX[i]) <= 25
                                                    && Math.abs(player.y - player.getHeight() / 2 - enemyY[i]) <= 35) {
                                                if (player.getState() != 7 && player.getState() != 8) {
                                                    effectActive[i] = 0;
                                                } else {
                                                    effectActive[i] = 2;
                                                }
                                                effectFrames[i] = 0;
                                            }
                                            break;
                                    }
                                }
                            }
                        }
                        cooldown++;
                    }
                }
                if (dashActive && (player.getState() == 2 || player.getState() == 1)) {
                    player.setState(9, player.getDirection());
                }
                // The ending starts only after scene 4 is done and at least 10 kills. effectDelay
                // 0 is the first frame, where the effect is set once.
                if ((player.getState() == 11 || player.getState() == 9) && MapController.scene4Done && killCount >= 10) {
                    if (effectDelay == 0) {
                        autoMode = true;
                        effectType = 11;
                        effectCounter = 0;
                    }
                    effectDelay++;
                    // The ending runs until 30 frames have passed. A listed key may cut it short,
                    // but only after 20 frames.
                    if (effectDelay >= 30 || (GameCanvas.pressedKey == -6 || GameCanvas.pressedKey == -7
                            || GameCanvas.pressedKey == -5 || GameCanvas.pressedKey == 53
                            || GameCanvas.pressedKey == 103) && effectDelay > 20) {
                        autoMode = false;
                        effectCounter = 0;
                        setStage(13);
                    }
                }
                drawTutorial(graphics);
                // 死亡与复活处理
                revive: {
                    if (player != null) {
                        if (core.unlocked) {
                            forceRestart = false;
                        }
                        if (core.dialogShown) {
                            // Revive dialogs consume the key and skip the rest of the death
                            // handling for that frame.
                            if (animFrame == 1) {
                                switch (GameCanvas.pressedKey) {
                                    case -7:
                                        core.closeDialog();
                                        requestState(1);
                                        animFrame = 0;
                                        break;
                                    case -6:
                                        core.closeDialog();
                                        core.openPage(5, 6);
                                        animFrame = 0;
                                        break;
                                    default:
                                        break;
                                }
                                break revive;
                            }
                            if (animFrame == 3) {
                                switch (GameCanvas.pressedKey) {
                                    case -7:
                                        core.closeDialog();
                                        requestState(1);
                                        animFrame = 0;
                                        break;
                                    case -6:
                                        core.closeDialog();
                                        // forceRestart is reset whenever the game is unlocked, so
                                        // it can only stay true without the unlock.
                                        forceRestart = true;
                                        requestState(1);
                                        animFrame = 0;
                                        break;
                                    default:
                                        break;
                                }
                                break revive;
                            }
                        }
                        switch (player.getState()) {
                            case 6:
                            case 12:
                                if (isOutOfLives()) {
                                    player.setAnimation(0, false);
                                    if (!GameScreen.demoMode) {
                                        if (core.reviveOwned) {
                                            if (core.reviveArmed && core.unlocked) {
                                                // Any pressedKey other than 268435455 counts as a
                                                // press and revives the player. Until then, a tip is
                                                // shown once.
                                                if (GameCanvas.pressedKey != 268435455) {
                                                    requestState(1);
                                                    break;
                                                }
                                                if (!core.promptShown) {
                                                    core.showTip("按任意键", "原地复活", -1);
                                                }
                                                break;
                                            }
                                            // Without an armed revive, the player waits 40 frames,
                                            // then restarts and resets the counter.
                                            holdCounter++;
                                            if (holdCounter >= 40) {
                                                requestState(1);
                                                holdCounter = 0;
                                            }
                                            break;
                                        }
                                        // On the last life, a confirm dialog is opened once. Its
                                        // key is handled above with animFrame 1.
                                        if (lives <= 1) {
                                            if (!core.dialogShown) {
                                                animFrame = 1;
                                                core.showConfirm("是否原地复活？", true);
                                            }
                                            isRightSide = true;
                                            break;
                                        }
                                        holdCounter++;
                                        if (holdCounter >= 40) {
                                            requestState(1);
                                            holdCounter = 0;
                                        }
                                        break;
                                    }
                                    holdCounter++;
                                    if (holdCounter >= 40) {
                                        requestState(1);
                                        holdCounter = 0;
                                    }
                                }
                                break;
                            case 10:
                                player.setAnimation(0, false);
                                if (!GameScreen.demoMode) {
                                    // Without the unlock or an owned revive, falling into state 10
                                    // always asks for a revive through animFrame 3.
                                    if (!core.unlocked && !core.reviveOwned) {
                                        if (!core.dialogShown) {
                                            animFrame = 3;
                                            core.showConfirm("是否原地复活？", true);
                                        }
                                        break;
                                    }
                                    if (core.reviveOwned) {
                                        if (core.reviveArmed) {
                                            if (GameCanvas.pressedKey != 268435455) {
                                                requestState(1);
                                                break;
                                            }
                                            if (!core.promptShown) {
                                                core.showTip("按任意键", "原地复活", -1);
                                            }
                                            break;
                                        }
                                        isRightSide = true;
                                        holdCounter++;
                                        if (holdCounter >= 40) {
                                            requestState(1);
                                            holdCounter = 0;
                                        }
                                        break;
                                    }
                                    if (lives <= 1) {
                                        animFrame = 1;
                                        if (!core.dialogShown) {
                                            core.showConfirm("是否原地复活？", true);
                                        }
                                        break;
                                    }
                                    holdCounter++;
                                    if (holdCounter >= 40) {
                                        requestState(1);
                                        holdCounter = 0;
                                    }
                                    break;
                                }
                                holdCounter++;
                                if (holdCounter >= 40) {
                                    requestState(1);
                                    holdCounter = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                frameCount++;
                // 虚拟按键
                hasLeftContinue = 0;
                if (GameCanvas.pressedKey == 49 || GameCanvas.heldKey == 49) {
                    hasLeftContinue |= 4;
                }
                if (GameCanvas.pressedKey == 51 || GameCanvas.heldKey == 51) {
                    hasLeftContinue |= 0x10;
                }
                if (GameCanvas.pressedKey == 50 || GameCanvas.heldKey == 50) {
                    hasLeftContinue |= 8;
                }
                if (GameCanvas.pressedKey == 52 || GameCanvas.heldKey == 52) {
                    hasLeftContinue |= 0x20;
                }
                if (GameCanvas.pressedKey == 54 || GameCanvas.heldKey == 54) {
                    hasLeftContinue |= 0x40;
                }
                if (GameCanvas.pressedKey == 53 || GameCanvas.heldKey == 53) {
                    hasLeftContinue |= 2;
                }
                if (GameCanvas.pressedKey == 56 || GameCanvas.heldKey == 56) {
                    hasLeftContinue |= 1;
                }
                // While any pad key is down, blinkTick advances every 2 frames. Highlights show
                // only on even ticks, which makes them blink.
                if (hasLeftContinue > 0) {
                    blinkPhase++;
                    if (blinkPhase >= 2) {
                        blinkPhase = 0;
                        blinkTick++;
                    }
                }
                GameScreen.smallImages.select(67);
                graphics.drawImage(GameScreen.smallImages.current, 0, 360, 36);
                // The pad is anchored to the bottom edge, so every touch area is placed relative
                // to the image height.
                int padTop = 360 - GameScreen.smallImages.current.getHeight();
                GameCanvas.addRepeatArea(49, 0, padTop, 40, 39);
                GameCanvas.addRepeatArea(50, 40, padTop, 41, 32);
                GameCanvas.addRepeatArea(51, 81, padTop, 42, 38);
                GameCanvas.addRepeatArea(52, 0, padTop + 39, 38, 41);
                GameCanvas.addRepeatArea(54, 83, padTop + 37, 40, 45);
                if ((hasLeftContinue >> 2 & 1) == 1 && blinkTick % 2 == 0) {
                    GameScreen.smallImages.select(69);
                    GameCanvas.drawTransformed(GameScreen.smallImages.current, 20, padTop + 18, 1);
                }
                if ((hasLeftContinue >> 3 & 1) == 1 && blinkTick % 2 == 0) {
                    GameScreen.smallImages.select(68);
                    GameCanvas.drawTransformed(GameScreen.smallImages.current, 40, padTop + 1, 5);
                }
                if ((hasLeftContinue >> 4 & 1) == 1 && blinkTick % 2 == 0) {
                    GameScreen.smallImages.select(69);
                    GameCanvas.drawTransformed(GameScreen.smallImages.current, 72, padTop + 17, 3);
                }
                if ((hasLeftContinue >> 5 & 1) == 1 && blinkTick % 2 == 0) {
                    GameScreen.smallImages.select(68);
                    GameCanvas.drawTransformed(GameScreen.smallImages.current, 2, padTop + 39, 0);
                }
                if ((hasLeftContinue >> 6 & 1) == 1 && blinkTick % 2 == 0) {
                    GameScreen.smallImages.select(68);
                    GameCanvas.drawTransformed(GameScreen.smallImages.current, 86, padTop + 39, 2);
                }
                GameScreen.smallImages.select(70 + ((hasLeftContinue & 1) == 1 && blinkTick % 2 == 0 && player.getState() != 12 ? 1 : 0));
                int width = GameScreen.smallImages.current.getWidth();
                int height = GameScreen.smallImages.current.getHeight();
                graphics.drawImage(GameScreen.smallImages.current, 640 - width, 360, 40);
                GameCanvas.addTapArea(56, 640 - (width << 1), 360 - (height << 1), width, height << 1);
                // In state 12 an extra tap area for key 8 is placed on the pad.
                if (player.getState() == 12) {
                    GameCanvas.addTapArea(56, 41, padTop + 83, 39, 40);
                    if ((hasLeftContinue & 1) == 1 && blinkTick % 2 == 0) {
                        GameScreen.smallImages.select(68);
                        GameCanvas.drawTransformed(GameScreen.smallImages.current, 40, padTop + 85, 7);
                    }
                }
                GameScreen.smallImages.select(72 + ((hasLeftContinue >> 1 & 1) == 1 && blinkTick % 2 == 0 ? 1 : 0));
                graphics.drawImage(GameScreen.smallImages.current, 640, 300, 40);
                GameCanvas.addRepeatArea(53, 640 - width, 360 - (height << 1) + 5, width, height << 1);
                // Without the unlock, passing x 2400 in the first world pauses the clock and opens
                // a page instead of continuing.
                if (player.x > 2400 && !core.unlocked && cameraX == 0) {
                    if (!core.timeStopped) {
                        pauseTimer();
                    }
                    animFrame = 0;
                    core.openPage(1, 6);
                    return;
                }
                if (core.bonusOwned && core.bonusActive) {
                    // An active bonus rolls a random type only if none is set yet.
                    if (bonusType < 0) {
                        bonusType = GameCanvas.random(0, 3);
                    }
                }
                if (core.healOwned && core.healActive) {
                    this.bonusPoints = 100;
                }
                // animFrame2 cycles through 0..7, and each of the four images is shown for two
                // frames.
                animFrame2++;
                if (animFrame2 > 7) {
                    animFrame2 = 0;
                }
                switch (animFrame2) {
                    case 0:
                    case 1:
                        GameScreen.smallImages.select(79);
                        break;
                    case 2:
                    case 3:
                        GameScreen.smallImages.select(81);
                        break;
                    case 4:
                    case 5:
                        GameScreen.smallImages.select(82);
                        break;
                    case 6:
                    case 7:
                        GameScreen.smallImages.select(80);
                        break;
                    default:
                        break;
                }
                // The extra button is drawn and made tappable only when unlocked or in demo mode.
                if (!core.unlocked && !GameScreen.demoMode) {
                    break;
                }
                graphics.drawImage(GameScreen.smallImages.current, 420, 360, 36);
                GameCanvas.addTapArea(-7, 420, 310, 30, 50);
                return;
            }
            case 3:
                pauseTimer();
                view.scrollY(0, 0);
                core.drawPause(graphics);
                return;
            case 4:
                drawMain(graphics);
                switch (GameCanvas.pressedKey) {
                    case -7:
                        hp = 46;
                        beginStory(0, 0);
                        setRank(1);
                        return;
                    default:
                        core.drawSoftKeys(graphics, 2);
                        return;
                }
            case 5:
                drawEpilogue(graphics);
                switch (GameCanvas.pressedKey) {
                    case -7:
                        hp = 27 + (captions.length - 12) * 3;
                        setRank(1);
                        return;
                    default:
                        core.drawSoftKeys(graphics, 2);
                        return;
                }
            case 6:
                view.scrollY(0, animPhase % 8 == 2 ? jumpStep : 0);
                updateSprites(0, animPhase % 8 == 2 ? jumpStep : 0, false);
                if (player.getState() != 2) {
                    player.setState(2, 1);
                }
                applyPhysics();
                player.update();
                player.draw(true);
                drawIntro(graphics);
                return;
            case 7: {
                GameCanvas.resetTouchAreas(0);
                // Each caption step normally lasts 20 frames. Step 0 and steps divisible by 3
                // (except 21) last 10 frames.
                messageDelay = hp == 0 ? 10 : hp != 21 && hp % 3 == 0 ? 10 : 20;
                caption: {
                    // Steps 1..20 come in groups of three. hp % 3 == 1 types line (hp/3)*2. hp % 3
                    // == 2 redraws that line and types the next one. hp % 3 == 0 is a 5-frame gap.
                    // For example, hp 7 types line 4, and hp 8 shows line 4 and types line 5.
                    if (hp > 0 && hp <= 20) {
                        drawPanel(graphics, 130, 4);
                        switch (hp % 3) {
                            case 0:
                                messageDelay = 5;
                                break caption;
                            case 1:
                                break;
                            case 2:
                                graphics.setColor(16777215);
                                if (hp % 3 == 2) {
                                    drawTypedText(320, 267, 17);
                                } else {
                                    graphics.drawString(dialogTextB[((hp / 3) << 1) + 1], 320, 267, 17);
                                }
                                // An empty line shortens its step to a single frame.
                                if (dialogTextB[((hp / 3) << 1) + 1].length() == 0) {
                                    messageDelay = 1;
                                }
                                break;
                            default:
                                break caption;
                        }
                        graphics.setColor(16777215);
                        if (hp % 3 == 1) {
                            drawTypedText(320, 238, 17);
                        } else {
                            graphics.drawString(dialogTextB[(hp / 3) << 1], 320, 238, 17);
                        }
                        if (dialogTextB[(hp / 3) << 1].length() == 0) {
                            messageDelay = 1;
                        }
                    } else if (hp > 20) {
                        drawPanel(graphics, 130, 3);
                        graphics.setColor(16777215);
                        drawTypedText(320, 238, 17);
                    }
                }
                // Step 20 always lasts 20 frames, whatever was set above.
                if (hp == 20) {
                    messageDelay = 20;
                }
                messageTimer++;
                if (messageTimer > messageDelay) {
                    messageTimer = 0;
                    hp++;
                    if (hp > 0 && hp <= 20) {
                        switch (hp % 3) {
                            case 1:
                                setText(dialogTextB[(hp / 3) << 1], 1);
                                break;
                            case 2:
                                setText(dialogTextB[((hp / 3) << 1) + 1], 1);
                                break;
                            default:
                                break;
                        }
                    } else if (hp > 20) {
                        setText("......", 1);
                    }
                    if (hp == 19) {
                        resetFade();
                    }
                    // The story leaves for the result screen once hp passes 21. The right soft key
                    // jumps there directly.
                    if (hp > 21) {
                        setState(8);
                    }
                }
                switch (GameCanvas.pressedKey) {
                    case -7:
                        hp = 21;
                        setState(8);
                        return;
                    default:
                        core.drawSoftKeys(graphics, 2);
                        return;
                }
            }
            case 8:
                // The result counts as won only with lives left, fewer than 100 kills and time
                // remaining.
                drawResult(graphics, lives > 0 && killCount < 100 && roundTime - elapsedMillis / 1000L > 0L);
                return;
            case 9:
                view.scrollY(0, 0);
                GfxUtil.fillAlpha(0, 0, 640, 360, 0, 39);
                if (!core.timeMagicOwned) {
                    if (!core.dialogShown) {
                        core.showTitledConfirm("游戏超时", "是否开启“时之幻术”", true);
                        animFrame = 4;
                    } else {
                        isRightSide = false;
                    }
                } else {
                    GfxUtil.fillAlpha(0, 130, 640, 100, 1850475, 90);
                    GfxUtil.drawTiled(GameScreen.smallImages.select(34), 0, 121, 640);
                    GfxUtil.drawTiled(GameScreen.smallImages.select(34), 0, 230, 640);
                    graphics.setColor(16777215);
                    graphics.drawString("游戏超时！", 320, 168, 17);
                    if (dialogTimer > 30) {
                        isRightSide = false;
                        setState(8);
                        dialogTimer = 0;
                    }
                    dialogTimer++;
                }
                core.resetInput();
                if (core.dialogShown && animFrame == 4) {
                    switch (GameCanvas.pressedKey) {
                        case -7:
                            core.closeDialog();
                            setState(8);
                            animFrame = 0;
                            break;
                        case -6:
                            core.closeDialog();
                            core.openPage(6, 6);
                            animFrame = 0;
                            return;
                        default:
                            break;
                    }
                    return;
                }
                switch (GameCanvas.pressedKey) {
                    case -7:
                        update();
                        break;
                    case -6: {
                        if (core.timeMagicOwned) {
                            if (!core.timeStopped) {
                                resetLevel(0);
                                onKeyAction2(0);
                                setRank(1);
                                return;
                            }
                            break;
                        }
                        core.openPage(6, 6);
                        if (bonusLevel == 0) {
                            roundTime = angleTable[cameraX];
                            startTimer();
                            return;
                        }
                        resumeTimer();
                        return;
                    }
                    default:
                        break;
                }
                return;
            case 10:
                GameCanvas.resetTouchAreas(0);
                return;
            case 11: {
                GameCanvas.resetTouchAreas(0);
                core.resetInput();
                // With no lives left, the save and restart steps are skipped.
                if (lives <= 0) {
                    setState(8);
                    break;
                }
                resetTimer();
                MapController.scene2Done = false;
                MapController.scene5Done = false;
                MapController.scene4Done = false;
                // Progress is saved only outside demo mode. savedSlot is stored one-based.
                if (!GameScreen.demoMode) {
                    GameScreen.savedSlot = cameraX + 1;
                    GameScreen.savedStage = bonusLevel;
                    if (!GameScreen.levelCleared[cameraX]) {
                        GameScreen.levelCleared[cameraX] = true;
                    }
                    core.saveProgress();
                }
                // gameScore 1 restarts the level intro from a zero countdown. gameScore 0 goes to
                // world 0's story, to world 3 stage 0's epilogue, or straight on.
                if (gameScore == 1) {
                    if (view == null) {
                        view = new MapController(this);
                    }
                    view.setViewport(0, 0, 640, 360);
                    setState(1);
                    countdown = 0;
                }
                if (gameScore == 0) {
                    if (cameraX == 0) {
                        setState(4);
                    } else if (cameraX == 3 && bonusLevel == 0) {
                        setState(5);
                    } else {
                        setRank(1);
                    }
                }
                cooldown = 20;
                running = false;
                return;
            }
            case 12:
                view.scrollY(0, animPhase % 8 == 2 ? jumpStep : 0);
                updateEnemies(0, animPhase % 8 == 2 ? jumpStep : 0);
                updateProjectiles();
                applyEffect(effectType);
                refreshSprites(0, animPhase % 8 == 2 ? jumpStep : 0);
                drawHud(graphics);
                drawActors(graphics, false);
                drawBanner(graphics);
                // Same revive flow as on death, but advanceWave restarts the level instead.
                if (core.reviveOwned) {
                    if (core.reviveArmed && core.unlocked) {
                        if (GameCanvas.pressedKey != 268435455) {
                            advanceWave();
                            return;
                        }
                        if (!core.promptShown) {
                            core.showTip("按任意键", "原关卡复活", -1);
                            return;
                        }
                        break;
                    }
                    isRightSide = true;
                    holdCounter++;
                    if (holdCounter >= 40) {
                        advanceWave();
                        holdCounter = 0;
                        return;
                    }
                    break;
                }
                if (lives <= 1) {
                    animFrame = 2;
                    if (!core.dialogShown) {
                        core.showConfirm("是否原关卡复活？", true);
                        return;
                    }
                    break;
                }
                holdCounter++;
                if (holdCounter >= 40) {
                    advanceWave();
                    holdCounter = 0;
                    return;
                }
                break;
            case 31:
                view.scrollY(0, 0);
                core.drawHelp(graphics);
                break;
            default:
                break;
        }
    }
}
