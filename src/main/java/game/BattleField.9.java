package game;

import engine.core.util.GameCanvas;
import game.actor.Actor;

/**
 * Holds the battle state: the enemy actors with their per-slot counters, the projectile pool, and
 * shared static flags such as the player, camera and pause state.
 */
public final class BattleField {
    GameScreen core;
    MapController view;
    public static Actor player;
    private int cooldown = 0;
    private boolean autoMode = false;
    private int effectCounter = 0;
    private int effectType = 0;
    public int score2 = 0;
    public boolean dead = false;
    public static int cameraX = 0;
    public static int bonusLevel = 0;
    public static boolean soundOn = true;
    public int hp = 0;
    public static boolean paused2 = false;
    public int[] enemyX2;
    public int[] enemyStates;
    private int energy = 1;
    private int roundTime = 180;
    public static boolean bannerShown = false;
    private static long elapsedMillis = 0;
    private boolean[] slotInUse;
    public Actor[] enemies;
    private int[] slotIndex;
    private int[] ageTicks;
    private int[] stateTicks;
    private int[] retryTicks;
    public int[] actorHp;
    public int[] actorTimers;
    private int[] effectTypes;
    private int[] enemyX;
    private int[] enemyY;
    private int[] effectFacing;
    private int[] effectFrames;
    private int[] effectActive;
    private int[] effectVelocityY;

    // Draws the enemies and, when updateLogic is set, runs their behaviour and moves and draws the projectiles
    private void updateSprites(int offsetX, int offsetY, boolean updateLogic) {
        // With no enemy array, nothing is drawn and no projectile is moved or drawn either,
        // because the early return skips the projectile passes below.
        if (this.enemies == null) {
            return;
        }
        for (int order = 0; order < this.enemies.length; order++) {
            if (this.enemies[order] != null) {
                this.enemies[order].draw(true);
                if (updateLogic) {
                    this.enemies[order].update();
                    // Enemies that leave the visible area are removed
                    if (this.enemies[order].getState() != 5 && this.enemies[order].getState() != 6
                            && this.enemies[order].level != 14 && this.enemies[order].level != 13) {
                        // Horizontal culling starts only after 50 updates. This gives a newly
                        // placed enemy time to walk into view before it can be dropped.
                        if (this.ageTicks[order] >= 50) {
                            // The horizontal keep zone is cameraX - 640 to cameraX + 1280, further
                            // limited by the map edges. For example, with cameraX = 1000 an enemy
                            // is kept while its body overlaps 360..2280.
                            if ((this.enemies[order].posX + this.enemies[order].cellX <= MapController.cameraX - 640
                                    || this.enemies[order].posX + this.enemies[order].cellX <= this.view.mapLeft
                                    || this.enemies[order].posX - this.enemies[order].cellX >= MapController.cameraX + 1280
                                    || this.enemies[order].posX - this.enemies[order].cellX >= this.view.mapRight)) {
                                this.enemies[order].setState(6, this.enemies[order].getDirection());
                            }
                        }
                        this.ageTicks[order]++;
                        // The vertical check has no age grace. An enemy whose feet are at or above
                        // the camera top, or whose head is 360 or more below it, is removed on the
                        // same tick.
                        if (this.enemies[order].posY <= MapController.cameraY
                                || this.enemies[order].posY - this.enemies[order].cellY >= MapController.cameraY + 360) {
                            this.enemies[order].setState(6, this.enemies[order].getDirection());
                        }
                    }
                    // State 6 is the removal marker. The slot becomes null here, so the level
                    // switch below must not run for it, which the continue ensures.
                    if (this.enemies[order].getState() == 6) {
                        this.enemies[order] = null;
                        if (!GameScreen.noRespawn && !MapController.scene2Done && !MapController.scene5Done
                                && !MapController.scene4Done) {
                            // The spawn slot is released only while respawning is allowed and none
                            // of the scene flags is set. Otherwise the slot stays in use, so the
                            // enemy does not come back.
                            this.slotInUse[this.slotIndex[order]] = false;
                        }
                        // The counters are cleared so that the next enemy placed at this index
                        // starts its timers from zero.
                        this.ageTicks[order] = 0;
                        this.stateTicks[order] = 0;
                        this.retryTicks[order] = 0;
                        continue;
                    }
                    switch (this.enemies[order].level) {
                        case 2:
                        case 6:
                        case 7:
                        case 9:
                            // This is the walking speed per tick: 3 for levels 2 and 9, 6 for
                            // level 6, and 8 for level 7. The same step is passed to tryMoveSprite
                            // so the collision probe matches the move.
                            int step = 3;
                            if (this.enemies[order].level == 6) {
                                step = 6;
                            }
                            if (this.enemies[order].level == 7) {
                                step = 8;
                            }
                            switch (this.enemies[order].getState()) {
                                case 1:
                                    if (this.view.tryMoveSprite(this.enemies[order].direction, order, step, false)) {
                                        // An attack starts when the target is in reach, or at
                                        // random when the roll exceeds 90 for level 7 and 95 for
                                        // the other levels. This makes level 7 the most
                                        // trigger-happy.
                                        if (this.canAttack(order)
                                                || GameCanvas.randomInt(0, 100) > ((this.enemies[order].level == 7) ? 90 : 95)) {
                                            // stateTicks runs through 0..10, so a new attack
                                            // starts at most once every 11 ticks. On the ticks in
                                            // between, the enemy keeps walking.
                                            if (this.stateTicks[order] == 0) {
                                                this.enemies[order].setState(4, this.enemies[order].direction);
                                            } else {
                                                this.enemies[order].posX = (this.enemies[order].posX
                                                        + ((this.enemies[order].direction == 1) ? -step : step));
                                            }
                                            this.stateTicks[order]++;
                                            if (this.stateTicks[order] > 10) {
                                                this.stateTicks[order] = 0;
                                            }
                                        } else {
                                            this.enemies[order].posX = (this.enemies[order].posX
                                                    + ((this.enemies[order].direction == 1) ? -step : step));
                                        }
                                        break;
                                    }
                                    // When the way ahead is blocked, the enemy turns around.
                                    // Direction 1 means facing left, as the negative step above
                                    // shows.
                                    this.enemies[order].setState(1, (this.enemies[order].direction == 1) ? 0 : 1);
                                    break;
                                case 4:
                                    if (this.enemies[order].level == 7) {
                                        switch (this.enemies[order].getFrame()) {
                                            case 1:
                                                // Level 7 fires a type 0 projectile on attack frame
                                                // 1. It starts 20 px ahead of the body at half its
                                                // height.
                                                addEnemy(0,
                                                        this.enemies[order].posX
                                                        + ((this.enemies[order].direction == 1) ? -20 : 20),
                                                        this.enemies[order].posY - this.enemies[order].getCellY() / 2,
                                                        this.enemies[order].direction);
                                                break;
                                        }
                                    }
                                    break;
                            }
                            break;
                        case 10:
                            // Level 10 always turns to face the player before its state logic
                            // runs. The turn goes through state 2, which is standing.
                            if (player.posX > this.enemies[order].posX
                                    && this.enemies[order].direction == 1) {
                                this.enemies[order].setState(2, 0);
                            } else if (player.posX < this.enemies[order].posX
                                    && this.enemies[order].direction == 0) {
                                this.enemies[order].setState(2, 1);
                            }
                            switch (this.enemies[order].getState()) {
                                case 1:
                                    // Within 120 px of the player, level 10 stops walking and
                                    // stands. Beyond 120 px, states 2 and 4 switch back to walking
                                    // if the way is clear.
                                    if (Math.abs(player.posX - this.enemies[order].posX) < 120) {
                                        this.enemies[order].setState(2,
                                                (player.posX > this.enemies[order].posX) ? 0 : 1);
                                        break;
                                    }
                                    if (this.view.tryMoveSprite(this.enemies[order].direction, order, 5, false)) {
                                        this.enemies[order].posX = (this.enemies[order].posX
                                                + ((this.enemies[order].direction == 1) ? -1 : 1) * 3);
                                        break;
                                    }
                                    this.enemies[order].setState(2, this.enemies[order].direction);
                                    break;
                                case 2:
                                    if (Math.abs(player.posX - this.enemies[order].posX) > 120
                                            && this.view.tryMoveSprite(this.enemies[order].direction, order, 5, false)) {
                                        this.enemies[order].setState(1,
                                                (player.posX > this.enemies[order].posX) ? 0 : 1);
                                        break;
                                    }
                                    this.stateTicks[order]++;
                                    // This counter cycles 0..20, so level 10 starts one attack
                                    // every 21 standing ticks. On all other ticks it only re-faces
                                    // the player.
                                    if (this.stateTicks[order] > 20) {
                                        this.stateTicks[order] = 0;
                                    }
                                    if (this.stateTicks[order] == 1) {
                                        this.enemies[order].setState(4,
                                                (player.posX > this.enemies[order].posX) ? 0 : 1);
                                        break;
                                    }
                                    this.enemies[order].setState(2,
                                            (player.posX > this.enemies[order].posX) ? 0 : 1);
                                    break;
                                case 4:
                                    if (Math.abs(player.posX - this.enemies[order].posX) > 120
                                            && this.view.tryMoveSprite(this.enemies[order].direction, order, 5, false)) {
                                        this.enemies[order].setState(1,
                                                (player.posX > this.enemies[order].posX) ? 0 : 1);
                                        break;
                                    }
                                    // Shots leave on frame 4 and frame 12 only. The frame/2 test
                                    // picks frames 4–5 and 12–13, and the even-frame test keeps
                                    // just one shot per pair.
                                    if ((this.enemies[order].frame / 2 == 2
                                            || this.enemies[order].frame / 2 == 6)
                                            && this.enemies[order].frame % 2 == 0) {
                                        addEnemy(3,
                                                this.enemies[order].posX
                                                + ((this.enemies[order].direction == 0) ? 15 : -15),
                                                this.enemies[order].posY - 64, this.enemies[order].direction);
                                    }
                                    // Once frame/2 reaches 7 (frames 14–15), the attack ends and
                                    // the enemy goes back to standing.
                                    if (this.enemies[order].frame / 2 == 7) {
                                        this.enemies[order].setState(2, this.enemies[order].getDirection());
                                    }
                                    break;
                            }
                            break;
                        case 11:
                        case 3:
                            switch (this.enemies[order].getState()) {
                                case 1:
                                    // Levels 3 and 11 switch to aiming when they are on screen
                                    // (screen x from 20 to below 620) and within 20 px of the
                                    // player's height.
                                    if (isFightState()) {
                                        if (MapController.worldToScreenX(this.enemies[order].posX) >= 20
                                                && MapController.worldToScreenX(this.enemies[order].posX) < 620
                                                && Math.abs(this.enemies[order].posY - player.posY) <= 20) {
                                            this.enemies[order].setState(2, this.enemies[order].getDirection());
                                            break;
                                        }
                                        // Turning toward the player is throttled by retryTicks.
                                        // The enemy may reverse only after at least 10 ticks since
                                        // the last turn, which stops it flipping every frame.
                                        if (this.enemies[order].posX - player.posX > 100
                                                && this.enemies[order].direction == 0
                                                && this.retryTicks[order] >= 10) {
                                            this.retryTicks[order] = 0;
                                            this.enemies[order].setState(1, 1);
                                        }
                                        if (this.enemies[order].posX - player.posX < -100
                                                && this.enemies[order].direction == 1
                                                && this.retryTicks[order] >= 10) {
                                            this.retryTicks[order] = 0;
                                            this.enemies[order].setState(1, 0);
                                        }
                                        if (this.view.tryMoveSprite(this.enemies[order].direction, order, 3, true)) {
                                            this.enemies[order].posX = (this.enemies[order].posX
                                                    + ((this.enemies[order].direction == 1) ? -3 : 3));
                                        } else if (Math.abs(this.enemies[order].posY - player.posY) > 20
                                                && this.view.isWallClear(this.enemies[order].posX,
                                                        this.enemies[order].posY, this.enemies[order].direction)) {
                                            this.enemies[order].posX = (this.enemies[order].posX
                                                    + ((this.enemies[order].direction == 1) ? -20 : 20));
                                            this.enemies[order].setState(3, this.enemies[order].direction);
                                        } else if (this.retryTicks[order] >= 10) {
                                            this.retryTicks[order] = 0;
                                            this.enemies[order].setState(1,
                                                    (this.enemies[order].direction == 1) ? 0 : 1);
                                        }
                                        // retryTicks grows on every chase tick and is reset only
                                        // when a turn happens.
                                        this.retryTicks[order]++;
                                        break;
                                    }
                                    if (this.view.tryMoveSprite(this.enemies[order].direction, order, 3, true)) {
                                        this.enemies[order].posX = (this.enemies[order].posX
                                                + ((this.enemies[order].direction == 1) ? -3 : 3));
                                        break;
                                    }
                                    this.enemies[order].setState(1,
                                            (this.enemies[order].direction == 1) ? 0 : 1);
                                    break;
                                case 2:
                                    // Outside the fight state, aiming is dropped and the enemy
                                    // goes back to patrolling.
                                    if (!isFightState()) {
                                        this.enemies[order].setState(1, this.enemies[order].getDirection());
                                        break;
                                    }
                                    if (Math.abs(this.enemies[order].posY - player.posY) <= 20
                                            && MapController.worldToScreenX(this.enemies[order].posX) >= 20
                                            && MapController.worldToScreenX(this.enemies[order].posX) < 620) {
                                        if (canAttack(order)) {
                                            // This counter cycles 0..20, so an in-range shooter
                                            // attacks once every 21 ticks.
                                            if (this.stateTicks[order] == 0) {
                                                this.enemies[order].setState(4, this.enemies[order].direction);
                                            }
                                            this.stateTicks[order]++;
                                            if (this.stateTicks[order] > 20) {
                                                this.stateTicks[order] = 0;
                                            }
                                            break;
                                        }
                                        if (this.enemies[order].direction == 1
                                                && player.posX > this.enemies[order].posX) {
                                            this.enemies[order].setState(2, 0);
                                        }
                                        if (this.enemies[order].direction == 0
                                                && player.posX < this.enemies[order].posX) {
                                            this.enemies[order].setState(2, 1);
                                        }
                                        break;
                                    }
                                    this.enemies[order].setState(1, this.enemies[order].getDirection());
                                    break;
                                case 3:
                                    // State 3 is falling. Each tick the enemy moves 3 px forward
                                    // and 15 px down, until tryMoveSpriteDown reports ground and
                                    // walking resumes.
                                    if (this.view.tryMoveSpriteDown(this.enemies[order].direction, order)) {
                                        this.enemies[order].setState(1, this.enemies[order].direction);
                                        break;
                                    }
                                    this.enemies[order].posX = (this.enemies[order].posX
                                            + ((this.enemies[order].direction == 1) ? -3 : 3));
                                    this.enemies[order].posY += 15;
                                    break;
                                case 4:
                                    if (this.enemies[order].frame == 2) {
                                        // The projectile type and muzzle offset depend on level.
                                        // Level 3 fires type 1 from (28, -47) and level 11 fires
                                        // type 4 from (50, -40), with x mirrored when facing left.
                                        // The 0 values are never reached, because only levels 3
                                        // and 11 enter this case.
                                        addEnemy((this.enemies[order].level == 3) ? 1
                                                : ((this.enemies[order].level == 11) ? 4 : 0),
                                                this.enemies[order].posX
                                                + (((this.enemies[order].level == 3) ? 28
                                                : ((this.enemies[order].level == 11) ? 50 : 0)))
                                                * ((this.enemies[order].direction == 0) ? 1 : -1),
                                                this.enemies[order].posY
                                                - (((this.enemies[order].level == 3) ? 47
                                                : ((this.enemies[order].level == 11) ? 40 : 0))),
                                                this.enemies[order].direction);
                                    }
                                    break;
                            }
                            break;
                        case 4:
                            switch (this.enemies[order].getState()) {
                                case 1:
                                    if (isFightState()) {
                                        // Level 4 is a melee enemy. It engages within 60 px
                                        // horizontally, in place of the ranged enemies'
                                        // screen-window test.
                                        if (Math.abs(this.enemies[order].posX - player.posX) < 60) {
                                            if (canAttack(order)) {
                                                if (this.stateTicks[order] == 0) {
                                                    this.enemies[order].setState(4, this.enemies[order].direction);
                                                }
                                                this.stateTicks[order]++;
                                                // The counter cycles 0..3, so melee strikes repeat
                                                // every 4 ticks, much faster than the ranged
                                                // enemies.
                                                if (this.stateTicks[order] > 3) {
                                                    this.stateTicks[order] = 0;
                                                }
                                                break;
                                            }
                                            // Level 4 faces the player only when they share a row
                                            // (height difference under 20). On other rows it keeps
                                            // its course so it can look for a drop.
                                            if (Math.abs(this.enemies[order].posY - player.posY) < 20) {
                                                if (this.enemies[order].direction == 1
                                                        && player.posX > this.enemies[order].posX) {
                                                    this.enemies[order].setState(1, 0);
                                                }
                                                if (this.enemies[order].direction == 0
                                                        && player.posX < this.enemies[order].posX) {
                                                    this.enemies[order].setState(1, 1);
                                                }
                                            }
                                            if (this.view.tryMoveSprite(this.enemies[order].direction, order, 3,
                                                    true)) {
                                                this.enemies[order].posX = (this.enemies[order].posX
                                                        + ((this.enemies[order].direction == 1) ? -3 : 3));
                                                break;
                                            }
                                            if (Math.abs(this.enemies[order].posY - player.posY) > 20
                                                    && this.view.isWallClear(this.enemies[order].posX,
                                                            this.enemies[order].posY,
                                                            this.enemies[order].direction)) {
                                                this.enemies[order].posX = (this.enemies[order].posX
                                                        + ((this.enemies[order].direction == 1) ? -20 : 20));
                                                this.enemies[order].setState(3, this.enemies[order].direction);
                                                break;
                                            }
                                            this.enemies[order].setState(1,
                                                    (this.enemies[order].direction == 1) ? 0 : 1);
                                            break;
                                        }
                                        if (this.enemies[order].posX - player.posX > 60
                                                && this.enemies[order].direction == 0
                                                && this.retryTicks[order] >= 10) {
                                            this.retryTicks[order] = 0;
                                            this.enemies[order].setState(1, 1);
                                        }
                                        if (this.enemies[order].posX - player.posX < -60
                                                && this.enemies[order].direction == 1
                                                && this.retryTicks[order] >= 10) {
                                            this.retryTicks[order] = 0;
                                            this.enemies[order].setState(1, 0);
                                        }
                                        if (this.view.tryMoveSprite(this.enemies[order].direction, order, 3, true)) {
                                            this.enemies[order].posX = (this.enemies[order].posX
                                                    + ((this.enemies[order].direction == 1) ? -3 : 3));
                                        } else if (Math.abs(this.enemies[order].posY - player.posY) > 20
                                                && this.view.isWallClear(this.enemies[order].posX,
                                                        this.enemies[order].posY, this.enemies[order].direction)) {
                                            this.enemies[order].posX = (this.enemies[order].posX
                                                    + ((this.enemies[order].direction == 1) ? -20 : 20));
                                            this.enemies[order].setState(3, this.enemies[order].direction);
                                        } else if (this.retryTicks[order] >= 10) {
                                            this.retryTicks[order] = 0;
                                            this.enemies[order].setState(1,
                                                    (this.enemies[order].direction == 1) ? 0 : 1);
                                        }
                                        this.retryTicks[order]++;
                                        break;
                                    }
                                    if (this.view.tryMoveSprite(this.enemies[order].direction, order, 3, true)) {
                                        this.enemies[order].posX = (this.enemies[order].posX
                                                + ((this.enemies[order].direction == 1) ? -3 : 3));
                                        break;
                                    }
                                    this.enemies[order].setState(1,
                                            (this.enemies[order].direction == 1) ? 0 : 1);
                                    break;
                                case 3:
                                    if (this.view.tryMoveSpriteDown(this.enemies[order].direction, order)) {
                                        this.enemies[order].setState(1, this.enemies[order].direction);
                                        break;
                                    }
                                    this.enemies[order].posX = (this.enemies[order].posX
                                            + ((this.enemies[order].direction == 1) ? -3 : 3));
                                    this.enemies[order].posY += 15;
                                    break;
                            }
                            break;
                        case 5:
                            switch (this.enemies[order].getState()) {
                                case 1:
                                    if (Math.abs(player.posX - this.enemies[order].posX) <= 50
                                            && Math.abs(player.posY - this.enemies[order].posY) <= 10) {
                                        // The grab needs the fight state and cooldown of at least
                                        // 20. It puts the player into state 14.
                                        if (isFightState() && this.cooldown >= 20) {
                                            if (this.stateTicks[order] == 0) {
                                                // A walking player (state 1) keeps their own facing.
                                                // In any other state, the player is turned to face
                                                // opposite to the enemy.
                                                if (player.getState() == 1) {
                                                    player.setState(14, player.getDirection());
                                                } else {
                                                    player.setState(14,
                                                            (this.enemies[order].direction == 1) ? 0 : 1);
                                                }
                                            }
                                            this.stateTicks[order]++;
                                            // The counter cycles 0..10, so the grab is reapplied
                                            // once every 11 ticks while the player stays within
                                            // reach.
                                            if (this.stateTicks[order] > 10) {
                                                this.stateTicks[order] = 0;
                                            }
                                            this.view.updateSprite(order);
                                            break;
                                        }
                                        this.view.updateSprite(order);
                                        break;
                                    }
                                    this.view.updateSprite(order);
                                    break;
                            }
                            break;
                        case 12:
                            switch (this.enemies[order].getState()) {
                                case 1:
                                    if (Math.abs(player.posX - this.enemies[order].posX) <= 30
                                            && Math.abs(player.posY - player.cellY + 30 - this.enemies[order].posY) <= 10) {
                                        if (isFightState() && this.cooldown >= 20) {
                                            if (this.stateTicks[order] == 0) {
                                                if (player.getState() == 1) {
                                                    player.setState(14, player.getDirection());
                                                } else {
                                                    player.setState(14,
                                                            (this.enemies[order].direction == 1) ? 0 : 1);
                                                }
                                            }
                                            this.stateTicks[order]++;
                                            // The counter cycles 0..5, so the level 12 grab
                                            // repeats every 6 ticks.
                                            if (this.stateTicks[order] > 5) {
                                                this.stateTicks[order] = 0;
                                            }
                                            this.view.steerSprite(order);
                                            break;
                                        }
                                        this.view.steerSprite(order);
                                        break;
                                    }
                                    this.view.steerSprite(order);
                                    break;
                            }
                            break;
                        case 8:
                            switch (this.enemies[order].getState()) {
                                case 1:
                                    if (this.view.tryMoveSprite(this.enemies[order].direction, order, 6, true)) {
                                        if (this.canAttack(order)
                                                || GameCanvas.randomInt(0, 100) > 90) {
                                            if (this.stateTicks[order] == 0) {
                                                this.enemies[order].setState(4, this.enemies[order].direction);
                                            } else {
                                                this.enemies[order].posX = (this.enemies[order].posX
                                                        + ((this.enemies[order].direction == 1) ? -6 : 6));
                                            }
                                            this.stateTicks[order]++;
                                            if (this.stateTicks[order] > 10) {
                                                this.stateTicks[order] = 0;
                                            }
                                            break;
                                        }
                                        this.enemies[order].posX = (this.enemies[order].posX
                                                + ((this.enemies[order].direction == 1) ? -6 : 6));
                                        break;
                                    }
                                    // Blocked: jump
                                    this.enemies[order].posY = this.enemies[order].posY - 24;
                                    this.actorHp[order] = -15;
                                    this.enemies[order].setState(3, this.enemies[order].direction);
                                    break;
                                case 7:
                                case 8:
                                    // States 7 and 8 lift 5 px per tick while the sprite is
                                    // reported on the ground. Otherwise the same jump as above
                                    // starts.
                                    if (this.view.isSpriteOnGround(order)) {
                                        this.enemies[order].posY = this.enemies[order].posY - 5;
                                        break;
                                    }
                                    this.enemies[order].posY = this.enemies[order].posY - 24;
                                    this.actorHp[order] = -15;
                                    this.enemies[order].setState(3, this.enemies[order].direction);
                                    break;
                                case 4:
                                    // Level 8 fires a type 0 projectile on attack frame 1, 20 px
                                    // ahead at half its height, the same as level 7.
                                    if (this.enemies[order].getFrame() == 1) {
                                        addEnemy(0, this.enemies[order].posX
                                                + ((this.enemies[order].direction == 1) ? -20 : 20),
                                                this.enemies[order].posY - this.enemies[order].getCellY() / 2,
                                                this.enemies[order].direction);
                                    }
                                    break;
                                case 3:
                                    // In the air: apply vertical speed and gravity
                                    if (!this.view.moveSprite(this.enemies[order].direction, order)) {
                                        this.enemies[order].posY = this.enemies[order].posY
                                                + this.actorHp[order];
                                        this.enemies[order].posX = this.enemies[order].posX
                                                + (((this.enemies[order].direction == 1) ? -1 : 1) << 2);
                                        this.actorHp[order] = this.actorHp[order] + 2;
                                        if (this.actorHp[order] > 10) {
                                            this.actorHp[order] = 10;
                                        }
                                    }
                                    break;
                            }
                            break;
                        case 13:
                            switch (this.enemies[order].getState()) {
                                case 1:
                                    // Level 13 tries to hold a 90..100 px gap from the player.
                                    // Outside that band it walks 2 px per tick toward the band.
                                    if (Math.abs(this.enemies[order].posX - player.posX) < 90
                                            || Math.abs(this.enemies[order].posX - player.posX) > 100) {
                                        if (Math.abs(this.enemies[order].posX - player.posX) < 90
                                                && this.enemies[order].posX <= this.view.mapLeft + 40) {
                                            this.enemies[order].setState(2, 0);
                                            break;
                                        }
                                        // dirSign is -1 (move left) while the enemy is right of
                                        // the point 90 px left of the player. tryMoveSpriteWide
                                        // gets the matching direction: 1 for left, 0 for right.
                                        int dirSign = (this.enemies[order].posX > player.posX - 90) ? -1 : 1;
                                        if (this.view.tryMoveSpriteWide(dirSign == -1 ? 1 : 0, order, 2)) {
                                            this.enemies[order].posX = this.enemies[order].posX + (dirSign << 1);
                                            break;
                                        }
                                        this.enemies[order].setState(2, 0);
                                        break;
                                    }
                                    this.enemies[order].setState(2, 0);
                                    break;
                                case 2:
                                    // Level 13 attacks only from inside the 90..100 band, or when
                                    // it is cornered at the left edge. The counter cycles 0..30,
                                    // giving one attack per 31 ticks.
                                    if (Math.abs(this.enemies[order].posX - player.posX) >= 90
                                            && Math.abs(this.enemies[order].posX - player.posX) <= 100
                                            || Math.abs(this.enemies[order].posX - player.posX) < 90
                                            && this.enemies[order].posX <= this.view.mapLeft + 40) {
                                        if (this.stateTicks[order] == 0) {
                                            this.enemies[order].setState(4, this.enemies[order].direction);
                                        }
                                        this.stateTicks[order]++;
                                        if (this.stateTicks[order] > 30) {
                                            this.stateTicks[order] = 0;
                                        }
                                        break;
                                    }
                                    this.enemies[order].setState(1, 0);
                                    break;
                                case 4:
                                    // Level 13 fires a type 2 projectile on frame 13, from 40 px
                                    // right and 38 px up, always facing right (0).
                                    if (this.enemies[order].getFrame() == 13) {
                                        addEnemy(2, this.enemies[order].posX + 40,
                                                this.enemies[order].posY - 38, 0);
                                    }
                                    break;
                                case 5:
                                    // Each tick in state 5 adds 1000 to the static elapsedMillis,
                                    // so the comparison counts ticks as seconds. With roundTime
                                    // 180, the stage switch happens on the 181st tick.
                                    // elapsedMillis is shared by all instances and never reset
                                    // here.
                                    if ((elapsedMillis += 1000L) / 1000L > this.roundTime) {
                                        this.autoMode = false;
                                        this.effectCounter = 0;
                                        setStage(17);
                                        break;
                                    }
                                    // Until then, auto mode runs with effect type 3, and
                                    // effectCounter is cleared on every tick.
                                    this.autoMode = true;
                                    this.effectCounter = 0;
                                    this.effectType = 3;
                                    break;
                            }
                            break;
                        case 14:
                            switch (this.enemies[order].getState()) {
                                case 1:
                                    if (this.view.tryMoveSpriteWide(this.enemies[order].direction, order, 3)) {
                                        // Level 14 alternates between attacking (when the counter
                                        // is 0) and standing (other ticks) while in reach. The
                                        // counter cycles 0..10.
                                        if (this.canAttack(order)) {
                                            if (this.stateTicks[order] == 0) {
                                                this.enemies[order].setState(4, this.enemies[order].direction);
                                            } else {
                                                this.enemies[order].setState(2, this.enemies[order].direction);
                                            }
                                            this.stateTicks[order]++;
                                            if (this.stateTicks[order] > 10) {
                                                this.stateTicks[order] = 0;
                                            }
                                            break;
                                        }
                                        this.enemies[order].posX = (this.enemies[order].posX
                                                + ((this.enemies[order].direction == 1) ? -3 : 3));
                                        break;
                                    }
                                    this.enemies[order].setState(1,
                                            (this.enemies[order].direction == 1) ? 0 : 1);
                                    break;
                                case 2:
                                    if (this.canAttack(order)) {
                                        if (this.stateTicks[order] == 0) {
                                            this.enemies[order].setState(4, this.enemies[order].direction);
                                        }
                                        this.stateTicks[order]++;
                                        if (this.stateTicks[order] > 10) {
                                            this.stateTicks[order] = 0;
                                        }
                                        break;
                                    }
                                    this.enemies[order].setState(1, this.enemies[order].direction);
                                    break;
                                case 5:
                                    // This uses the same shared tick count as level 13, but leads
                                    // to stage 9 instead of 17.
                                    if ((elapsedMillis += 1000L) / 1000L > this.roundTime) {
                                        this.autoMode = false;
                                        this.effectCounter = 0;
                                        setStage(9);
                                        break;
                                    }
                                    this.autoMode = true;
                                    this.effectCounter = 0;
                                    this.effectType = 3;
                                    break;
                            }
                            break;
                    }
                }
            }
        }
        // Move projectiles; those leaving the visible area are switched off
        if (updateLogic && this.effectFrames != null) {
            for (int order = 0; order < this.effectTypes.length; order++) {
                if (this.effectActive[order] != 0) {
                    // Projectiles live only inside the 640 × 360 camera view plus a 10 px margin.
                    // Once outside, they are switched off for good.
                    if (this.enemyX[order] > MapController.cameraX - 10
                            && this.enemyX[order] < MapController.cameraX + 640 + 10
                            && this.enemyY[order] > MapController.cameraY - 10
                            && this.enemyY[order] < MapController.cameraY + 360 + 10) {
                        // Only flying projectiles (state 1) move. State 2 is the hit animation,
                        // which stays in place.
                        if (this.effectActive[order] == 1) {
                            switch (this.effectTypes[order]) {
                                case 0:
                                case 1:
                                    this.enemyX[order] = (this.enemyX[order]
                                            + ((this.effectFacing[order] == 1) ? -10 : 10));
                                    break;
                                case 2:
                                    // Type 2 always travels right and down at (10, 3) per tick,
                                    // whatever its facing.
                                    this.enemyX[order] = this.enemyX[order] + 10;
                                    this.enemyY[order] = this.enemyY[order] + 3;
                                    break;
                                case 3:
                                    this.enemyX[order] = (this.enemyX[order]
                                            + ((this.effectFacing[order] == 1) ? -4 : 4));
                                    // Type 3 is lobbed. It moves 4 px per tick horizontally, and
                                    // its vertical speed grows by 2 every tick.
                                    this.enemyY[order] = this.enemyY[order] + this.effectVelocityY[order];
                                    this.effectVelocityY[order] = this.effectVelocityY[order] + 2;
                                    break;
                                case 4:
                                    this.enemyX[order] = (this.enemyX[order]
                                            + ((this.effectFacing[order] == 1) ? -6 : 6));
                                    break;
                            }
                        }
                    } else {
                        this.effectActive[order] = 0;
                    }
                }
            }
        }
        // The offsets are copied once. All projectile draws below add them to the converted screen
        // position.
        int tmpY = offsetY;
        int tmpX = offsetX;
        // Draw projectiles (1) and their hit animations (2)
        if (updateLogic && this.effectFrames != null) {
            for (int order = 0; order < this.effectTypes.length; order++) {
                if (this.effectActive[order] != 0) {
                    if (this.effectActive[order] == 2) {
                        // The hit animation shows frames 200..203, each held for 2 ticks. After 8
                        // ticks, the slot is freed by setting both the counter and the state to 0.
                        Actor.renderer.setFrame(200 + this.effectFrames[order] / 2);
                        Actor.renderer.drawFrame(tmpX + this.view.toScreenX(this.enemyX[order])
                                - Actor.renderer.getPivotX(),
                                tmpY + MapController.worldToScreenY(this.enemyY[order])
                                        - Actor.renderer.getPivotY(),
                                0);
                        this.effectFrames[order]++;
                        if (this.effectFrames[order] / 2 > 3) {
                            this.effectFrames[order] = 0;
                            this.effectActive[order] = 0;
                        }
                    } else if (this.effectActive[order] == 1) {
                        switch (this.effectTypes[order]) {
                            case 0:
                                // Animated projectile types loop 4 frames, with the counter
                                // wrapping at 3. Type 1 is a single static frame.
                                Actor.renderer.setFrame(38 + this.effectFrames[order] % 4);
                                this.effectFrames[order]++;
                                if (this.effectFrames[order] > 3) {
                                    this.effectFrames[order] = 0;
                                }
                                break;
                            case 1:
                                Actor.renderer.setFrame(92);
                                break;
                            case 2:
                                Actor.renderer.setFrame(190 + this.effectFrames[order] % 4);
                                this.effectFrames[order]++;
                                if (this.effectFrames[order] > 3) {
                                    this.effectFrames[order] = 0;
                                }
                                break;
                            case 3:
                                Actor.renderer.setFrame(53 + this.effectFrames[order] % 4);
                                this.effectFrames[order]++;
                                if (this.effectFrames[order] > 3) {
                                    this.effectFrames[order] = 0;
                                }
                                break;
                            case 4:
                                Actor.renderer.setFrame(4 + this.effectFrames[order] % 4);
                                this.effectFrames[order]++;
                                if (this.effectFrames[order] > 3) {
                                    this.effectFrames[order] = 0;
                                }
                                break;
                        }
                        // Facing 0 draws normally from the pivot. Facing 1 mirrors the frame (draw
                        // flag 2) and measures the pivot from the right edge so the sprite stays
                        // centred on its position.
                        if (this.effectFacing[order] == 0) {
                            Actor.renderer.drawFrame(tmpX + this.view.toScreenX(this.enemyX[order])
                                    - Actor.renderer.getPivotX(),
                                    tmpY + MapController.worldToScreenY(this.enemyY[order])
                                            - Actor.renderer.getPivotY(),
                                    0);
                        } else {
                            Actor.renderer.drawFrame(tmpX + this.view.toScreenX(this.enemyX[order])
                                    - (Actor.renderer.getWidth() - Actor.renderer.getPivotX()),
                                    tmpY + MapController.worldToScreenY(this.enemyY[order])
                                            - Actor.renderer.getPivotY(),
                                    2);
                        }
                    }
                }
            }
        }
    }
    /**
     * scrollX is not used. Logic runs only while the player is not dead. Once dead, the enemies
     * are still drawn but frozen, and projectiles are neither moved nor drawn.
     */
    private void refreshSprites(int scrollX, int scrollY) {
        updateSprites(0, scrollY, !dead);
    }
    /**
     * Puts the player back at a fixed map position (2203, 358), standing and facing right, with
     * energy set to 10.
     */
    public final void resetPlayer() {
        player.posX = 2203;
        player.posY = 358;
        player.setState(2, 0);
        this.energy = 10;
    }
}
