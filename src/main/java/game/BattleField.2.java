package game;

import app.core.ui.GameCanvas;
import game.actor.Actor;

/**
 * Per-frame game logic for one battle: key handling, jump and fall physics, skill casting, spawn
 * triggers and camera follow. Almost everything runs only while state is 2; velocityX, velocityY
 * and player are static, so all instances share them.
 */
public final class BattleField {
  public int state;
  private int firstIndex = -1;
  private int secondIndex = -1;
  GameScreen screen;
  MapController view;
  public static Actor player;
  private boolean skillCast = false;
  public static int velocityY = 0;
  public static int velocityX = 0;
  private static int riseSpeed = 0;
  private int frameCount = 0;
  private int stepCount = 0;
  private boolean finished = false;
  public int score = 0;
  public boolean halted = false;
  public static int stageIndex = 0;
  public static int levelIndex = 0;
  private static boolean halveOnFall = false;
  public int points = 0;
  private static boolean airControlLocked = false;
  public static boolean sharedFlag = false;
  private static boolean keepCamera = false;
  public int[] itemX;
  public int[] itemY;
  private int castX;
  private int castY;
  private int castDir;
  private int throwSpeed = 15;
  private int bounceCount = 0;
  private int throwY;
  private int energy = 100;
  private int timeLimit = 180;
  private int selectedSkill = -1;
  private static long elapsedMillis = 0L;
  private int[] spawnKinds;
  private int[] spawnXs;
  private int[] spawnSides;
  private boolean[] spawnActive;
  private boolean[] spawnTriggered;
  public Actor[] enemies;
  public int[] enemyStates;
  public int[] enemyTimers;

  /**
   * Handles actions keyed off GameCanvas.pressedKey. Does nothing while halted or while the
   * screen's dialog is open, so a key pressed under a dialog is not acted on here.
   */
  public final void update() {
    if (this.halted) {
      return;
    }
    if (this.screen.dialogOpen) {
      return;
    }
    switch (this.state) {
      case 2:
        if (!isOutOfLives()) {
          int key = GameCanvas.pressedKey;
          // Wall actions. In state 5 keys 53/103 switch to state 8 unless effect 1 is running. In
          // states 6 and 12, a jump key pointing away from the current direction launches with
          // velocityX 10 or -10 and velocityY -15.
          switch (player.getState()) {
            case 5:
              switch (key) {
                case 53:
                case 103:
                  if (!player.hasEffect(1)) {
                    player.setState(8, player.getDirection());
                  }
                  break;
                default:
                  break;
              }
              break;
            case 6:
            case 12:
              switch (key) {
                case 49:
                case 114:
                  if (player.getDirection() == 0) {
                    velocityX = -10;
                    velocityY = -15;
                    player.setState(5, 1);
                    break;
                  }
                  // Only state 6, not 12, takes the other branch: it shifts posX by 24 toward the
                  // pressed side and enters state 18.
                  if (player.getState() == 6 && player.getDirection() == 1) {
                    player.posX += 24;
                    player.setState(18, 1);
                  }
                  break;
                case 51:
                case 121:
                  if (player.getDirection() == 1) {
                    velocityY = -15;
                    velocityX = 10;
                    player.setState(5, 0);
                    break;
                  }
                  if (player.getState() == 6 && player.getDirection() == 0) {
                    player.posX -= 24;
                    player.setState(18, 0);
                  }
                  break;
                default:
                  break;
              }
              break;
            default:
              break;
          }

          // Reads pressedKey again because the block above may have changed the player state, and
          // each block checks the state as it is now.
          key = GameCanvas.pressedKey;
          switch (player.getState()) {
            case 1:
            case 2:
              switch (key) {
                case 53:
                case 103:
                  player.setState(7, player.getDirection());
                  break;
                default:
                  break;
              }
              break;
            default:
              break;
          }

          key = GameCanvas.pressedKey;
          switch (player.getState()) {
            case 2:
            case 5:
              switch (key) {
                case 56:
                case 98:
                  {
                    // a skill can only be cast while no effect is running
                    boolean ready = true;
                    // Effect indices 0..4 are checked. Effect 1 is started by skill 4 and 2..4 by
                    // skills 0..2, so one running skill blocks casting another.
                    for (int i = 0; i < 5; i++) {
                      if (player.hasEffect(i)) {
                        new StringBuffer().append("effect : ").append(i).toString();
                        ready = false;
                        break;
                      }
                    }
                    // selectedSkill starts at -1, so nothing is cast until a skill is chosen.
                    // Skill 0 costs 3 energy; skills 1, 2 and 4 cost 5; skill 3 has no energy
                    // check. Failing the check shows a message and leaves energy unchanged.
                    if (ready && selectedSkill >= 0) {
                      switch (selectedSkill) {
                        case 0:
                          if (energy >= 3) {
                            // A cast from state 2 changes the pose, while a cast from state 5
                            // keeps it, so the jump arc carries on.
                            if (player.getState() == 2) {
                              player.setState(15, player.getDirection());
                            }
                            player.startEffect(2, true);
                            energy -= 3;
                            int dir = player.getDirection();
                            castX = player.posX + player.offsetX;
                            castY = player.posY + player.offsetY;
                            // Direction 1 maps to -1 and any other direction to +1, so a cast
                            // facing direction 0 goes toward larger x.
                            castDir = dir == 1 ? -1 : 1;
                            startPlay();
                            skillCast = true;
                            break;
                          }
                          screen.showMessage("\u5fcd\u529b\u4e0d\u591f",
                              "\u65e0\u6cd5\u53d1\u52a8\u5fcd\u672f\uff01", 20);
                          break;
                        case 1:
                          if (energy >= 5) {
                            if (player.getState() == 2) {
                              player.setState(15, player.getDirection());
                            }
                            player.startEffect(3, true);
                            energy -= 5;
                            int dir = player.getDirection();
                            castX = 0;
                            castY = 0;
                            castDir = dir == 1 ? -1 : 1;
                            startPlay();
                            // Set after startPlay, so the value startPlay sees is not this one.
                            // Example: castDir -1 gives throwSpeed -20.
                            throwSpeed = 20 * castDir;
                            bounceCount = 0;
                            throwY = player.posY + player.offsetY - 10;
                            skillCast = true;
                            break;
                          }
                          screen.showMessage("\u5fcd\u529b\u4e0d\u591f",
                              "\u65e0\u6cd5\u53d1\u52a8\u5fcd\u672f\uff01", 20);
                          break;
                        case 2:
                          if (energy >= 5) {
                            if (player.getState() == 2) {
                              player.setState(16, player.getDirection());
                            }
                            player.startEffect(4, true);
                            energy -= 5;
                            setupBurst(player.getDirection() == 1 ? -1 : 1,
                                player.getState() == player.getState());
                            skillCast = true;
                            break;
                          }
                          screen.showMessage("\u5fcd\u529b\u4e0d\u591f",
                              "\u65e0\u6cd5\u53d1\u52a8\u5fcd\u672f\uff01", 20);
                          break;
                        case 3:
                          if (player.getState() != 1 && player.getState() != 2) {
                            castSpecial();
                          } else {
                            player.setState(17, player.getDirection());
                          }
                          skillCast = true;
                          break;
                        case 4:
                          if (energy >= 5) {
                            // Skill 4 can only start during state 5; in any other state the tip is
                            // shown and no energy is spent.
                            if (player.getState() == 5) {
                              player.startEffect(1, true);
                              energy -= 5;
                              skillCast = true;
                              break;
                            }
                            screen.showTip("\u8df3\u8dc3\u4e2d\u65b9\u53ef\u53d1\u52a8\uff01", 20);
                            break;
                          }
                          screen.showMessage("\u5fcd\u529b\u4e0d\u591f",
                              "\u65e0\u6cd5\u53d1\u52a8\u5fcd\u672f\uff01", 20);
                          break;
                        default:
                          break;
                      }
                      // In random-skill mode a successful cast rerolls selectedSkill with
                      // GameCanvas.random(0, 3). skillCast is cleared whether or not a cast
                      // happened.
                      if (screen.skillUnlockedC && screen.randomSkillOn) {
                        if (skillCast) {
                          selectedSkill = GameCanvas.random(0, 3);
                        }
                        skillCast = false;
                      }
                    }
                    break;
                  }
                default:
                  break;
              }
              break;
            default:
              break;
          }
        }

        // Reached whenever state is 2, even when isOutOfLives() is true, so key -7 can still open
        // the pause page and -6 can still request state 3 then.
        switch (GameCanvas.pressedKey) {
          case -7:
            // Pausing needs either pauseAllowed or teamMode, and is refused while a dialog is
            // open. The timer is paused before the page request so that page does not use up the
            // time limit.
            if (!this.screen.pauseAllowed && !GameScreen.teamMode || this.screen.dialogOpen) {
              return;
            }
            this.screen.loadSettings();
            pauseTimer();
            this.screen.lastPage = 6;
            this.screen.requestPage(31);
            return;
          case -6:
            requestState(3, true);
            return;
          default:
            return;
        }
      default:
        break;
    }
  }

  /**
   * Handles a key event for movement, jumping, air steering, climbing and view panning. Does
   * nothing while halted or outside state 2.
   */
  public final void handleKey(int key) {
    if (halted) {
      return;
    }

    switch (this.state) {
      case 2:
        if (!isOutOfLives()) {
          int moveKey = key;

          // 268435455 marks that no key is held
          if (GameCanvas.heldKey == 268435455
              && !GameScreen.hasOpenFile()
              && player.getState() == 1) {
            player.setState(2, player.getDirection());
          }

          int keyGroup;
          // Group 0 is negative key codes, group 1 is digit or letter action keys, group 2 is
          // 56/98, and -1 is anything else. For an unrecognised key the direction keys still held
          // choose the move: left, 52 or 102, wins over right, 54 or 104.
          switch (key) {
            case -7:
            case -6:
            case -5:
            case -4:
            case -3:
            case -2:
            case -1:
              keyGroup = 0;
              break;
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 102:
            case 103:
            case 104:
            case 114:
            case 116:
            case 121:
              keyGroup = 1;
              break;
            case 56:
            case 98:
              keyGroup = 2;
              break;
            default:
              keyGroup = -1;
              break;
          }

          if (keyGroup == -1) {
            if (!screen.isKeyDown(52) && !screen.isKeyDown(102)) {
              if (screen.isKeyDown(54) || screen.isKeyDown(104)) {
                moveKey = 54;
              }
            } else {
              moveKey = 52;
            }
          } else if (keyGroup == 0) {
            if (player.getState() == 1) {
              GameCanvas.heldKey = 268435455;
            }
          } else if (keyGroup == 2 && player.getState() == 1) {
            player.setState(2, player.getDirection());
            GameCanvas.heldKey = 268435455;
            GameCanvas.holdTime = 0;
          }

          // Movement applies only in states 1 and 2. handleInput takes 2 for keys 50/116, 1 for
          // left, 0 for right and 3 for keys 56/98.
          switch (moveKey) {
            case 50:
            case 116:
              switch (player.getState()) {
                case 1:
                case 2:
                  handleInput(2);
                  break;
                default:
                  break;
              }
              break;
            case 52:
            case 102:
              switch (player.getState()) {
                case 1:
                case 2:
                  handleInput(1);
                  break;
                default:
                  break;
              }
              break;
            case 54:
            case 104:
              switch (player.getState()) {
                case 1:
                case 2:
                  handleInput(0);
                  break;
                default:
                  break;
              }
              break;
            case 56:
            case 98:
              switch (player.getState()) {
                case 1:
                case 2:
                  handleInput(3);
                  break;
                default:
                  break;
              }
              break;
            default:
              break;
          }

          int jumpKey = key;

          switch (player.getState()) {
            case 1:
            case 2:
              // An up key (50 or 116) while left is held becomes a left jump (49), and while right
              // is held a right jump (51); left is checked first.
              if (jumpKey == 50 || jumpKey == 116) {
                if (!screen.isKeyDown(52) && !screen.isKeyDown(102)) {
                  if (screen.isKeyDown(54) || screen.isKeyDown(104)) {
                    jumpKey = 51;
                  }
                } else {
                  jumpKey = 49;
                }
              }

              switch (jumpKey) {
                case 49:
                case 114:
                  // Side jumps clear airControlLocked and halveOnFall; the straight jump leaves
                  // both as they were. Every jump starts at velocityY -20 with riseSpeed 20 and
                  // velocityX -7, 0 or 7.
                  airControlLocked = false;
                  halveOnFall = false;
                  velocityX = -7;
                  riseSpeed = 20;
                  velocityY = -20;
                  player.setState(3, 1);
                  break;
                case 50:
                case 116:
                  velocityX = 0;
                  riseSpeed = 20;
                  velocityY = -20;
                  player.setState(3, player.getDirection());
                  break;
                case 51:
                case 121:
                  airControlLocked = false;
                  halveOnFall = false;
                  velocityX = 7;
                  riseSpeed = 20;
                  velocityY = -20;
                  player.setState(3, 0);
                  break;
                default:
                  break;
              }
              break;
            case 5:
              // steering while in the air
              if (!airControlLocked) {
                // Steering takes the held direction only when the event key is 268435455, which
                // marks no key held.
                if (jumpKey == 268435455) {
                  if (!screen.isKeyDown(52) && !screen.isKeyDown(102)) {
                    if (screen.isKeyDown(54) || screen.isKeyDown(104)) {
                      jumpKey = 54;
                    }
                  } else {
                    jumpKey = 52;
                  }
                }
                switch (jumpKey) {
                  case -4:
                  case 54:
                  case 104:
                    // Pushing against the current drift stops horizontal motion. A second push
                    // from zero drift then gives speed 7 that way, so turning round in the air
                    // takes two presses.
                    if (velocityX < 0) {
                      velocityX = 0;
                      break;
                    }
                    if (velocityX == 0) {
                      velocityX = 7;
                      player.setDirection(0);
                    }
                    break;
                  case -3:
                  case 52:
                  case 102:
                    if (velocityX > 0) {
                      velocityX = 0;
                      break;
                    }
                    if (velocityX == 0) {
                      velocityX = -7;
                      player.setDirection(1);
                    }
                    break;
                  default:
                    break;
                }
              }
              break;
            // In state 12, moveRole(true) runs when the jump key matches the facing, or for the
            // straight-up key; keys 56/98 call moveRole(false). player.reset() follows every
            // moveRole call.
            case 12:
              switch (jumpKey) {
                case 49:
                case 114:
                  if (player.getDirection() == 1) {
                    this.view.moveRole(true);
                    player.reset();
                  }
                  break;
                case 50:
                case 116:
                  this.view.moveRole(true);
                  player.reset();
                  break;
                case 51:
                case 121:
                  if (player.getDirection() == 0) {
                    this.view.moveRole(true);
                    player.reset();
                  }
                  break;
                case 56:
                case 98:
                  this.view.moveRole(false);
                  player.reset();
                  break;
                default:
                  break;
              }
              break;
            default:
              break;
          }

          switch (key) {
            case -4:
              this.view.shiftView(10, 0);
              break;
            case -3:
              this.view.shiftView(-10, 0);
              break;
            case -2:
              this.view.shiftView(0, 10);
              break;
            case -1:
              this.view.shiftView(0, -10);
              break;
            default:
              break;
          }
        }
        // Once no arrow key (-1..-4) is held, the manual view shift decays back. This check also
        // runs outside the out-of-lives guard.
        if (GameCanvas.heldKey != -3
            && GameCanvas.heldKey != -4
            && GameCanvas.heldKey != -2
            && GameCanvas.heldKey != -1
            && MapController.isShifted()) {
          view.decayShift();
        }
        break;
      default:
        break;
    }
  }

  /**
   * Frame step: physics, player update, spawns, tile code, camera and time limit in state 2;
   * camera only in state 6; player update only in state 8.
   */
  public final void tick() {
    if (halted) {
      return;
    }

    switch (state) {
      case 2:
        if (player != null) {
          applyPhysics();
          player.update();

          if (GameScreen.teamMode) {
            spawnRandom(100);
          } else if (MapController.tutorialMode) {
            spawnRandom(10);
          } else if (this.view.spawnEnabled && spawnKinds != null
              && !MapController.spawnBlocked && !MapController.spawnSuspended) {
            for (int i = 0; i < spawnKinds.length; i++) {
              // Bit 1 of spawnSides arms a trigger 320 left of spawnXs[i] and bit 2 one 320 right
              // of it. Each window is 19 px wide (posX strictly within ±10). Example: spawnXs[i] =
              // 1000 fires the left trigger for posX 671..689.
              if ((spawnSides[i] & 1) == 1) {
                if (player.posX > spawnXs[i] - 320 - 10
                    && player.posX < spawnXs[i] - 320 + 10) {
                  if (!spawnActive[i] && !spawnTriggered[i]) {
                    spawnLane(i, 1);
                    // spawnTriggered is never cleared here, so each trigger fires at most once.
                    // Leaving the window only resets spawnActive.
                    spawnTriggered[i] = true;
                  }
                } else {
                  spawnActive[i] = false;
                }
              }
              if ((spawnSides[i] & 2) == 2) {
                if (player.posX > spawnXs[i] + 320 - 10
                    && player.posX < spawnXs[i] + 320 + 10) {
                  if (!spawnActive[i] && !spawnTriggered[i]) {
                    spawnLane(i, 0);
                    spawnTriggered[i] = true;
                  }
                } else {
                  spawnActive[i] = false;
                }
              }
            }
          }

          int code;
          if ((code = this.view.mapView.tileAt(player.posX, player.posY)) != -1) {
            if (player.kind != code) {
              player.kind = code;
            }
            this.view.refreshTile();
          }
        }

        if (this.view != null) {
          // In state 2 the camera only re-centres once the player's screen x leaves 213..426.
          if (player.getState() == 2
              && (MapController.toScreenX(player.posX) < 213
                  || MapController.toScreenX(player.posX) > 426)) {
            this.view.updateCamera(player.posX, player.posY - 70, true, true);
          }

          // The third argument makes the camera follow, except in states 2, 18, 4 and 14 or while
          // keepCamera is set. A manual shift forces it to follow anyway.
          this.view.updateCamera(
              player.posX,
              player.posY - 70,
              !keepCamera
                  && player.getState() != 2
                  && player.getState() != 18
                  && player.getState() != 4
                  && player.getState() != 14
                  || MapController.isShifted(),
              true);

          if (player.getState() == 5 && player.getFrame() > 1) {
            keepCamera = false;
          }
        }

        // time is up
        if (!GameScreen.teamMode && timeLimit - elapsedMillis / 1000L <= 0L
            && !screen.timerDisabled) {
          requestState(9, true);
          return;
        }
        break;
      case 6:
        if (this.view != null) {
          this.view.updateCamera(player.posX, player.posY - 70, true, true);
        }
        break;
      case 8:
        if (player != null) {
          player.update();
          return;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Moves the player by the current velocity for states that have motion: rising, falling,
   * knockback, climbing and state 18 animation.
   */
  private void applyPhysics() {
    switch (player.getState()) {
      case 3:
        if (player.getFrame() >= 1) {
          player.posY -= riseSpeed;
          return;
        }
        break;
      case 4:
        return;
      case 5:
        // Gravity adds 2 per tick, and the horizontal speed is halved once when the fall starts if
        // halveOnFall is set. Example: velocityX 7 becomes 3 by integer division.
        if ((velocityY += 2) >= 2 && halveOnFall) {
          velocityX /= 2;
          halveOnFall = false;
        }

        // Fall speed is capped at 20 per tick, which is equal to the jump's starting rise speed.
        if (velocityY > 20) {
          velocityY = 20;
        }

        // landed
        if (this.view.isOnGround()) {
          halveOnFall = false;
          return;
        }

        if (player.getState() != 5) {
          halveOnFall = false;
        }

        player.posY += velocityY;
        player.posX += velocityX;
        return;
      case 7:
        return;
      case 8:
        if ((velocityY += 2) > 20) {
          velocityY = 20;
        }

        if (!this.view.isOnGround()) {
          player.posY += velocityY;
          player.posX += velocityX;
        }
        break;
      case 14:
        {
          // The direction is flipped only for the duration of the tryClimb probe. A result of -1
          // flips it back and stops; 0 keeps it flipped and leaves the switch; 1 or more flips it
          // back, moves 10 px opposite the original direction and lifts 5 px.
          player.setDirection(player.getDirection() == 0 ? 1 : 0);

          int res;
          if ((res = this.view.tryClimb(10 * (player.getDirection() == 0 ? 1 : -1))) < 1) {
            if (res == -1) {
              player.setDirection(player.getDirection() == 0 ? 1 : 0);
              return;
            }
            break;
          }
          player.setDirection(player.getDirection() == 0 ? 1 : 0);
          player.posX += 10 * (player.getDirection() == 0 ? -1 : 1);
          player.posY -= 5;
          return;
        }
      case 18:
        this.view.stepAnimation(player.getFrame());
        return;
      default:
        break;
    }
  }

  /**
   * An item's box spans x ± 10 and from y - 29 up to y, with all edges exclusive.
   */
  private boolean hitsItem(int x, int y, int width, int height, int index) {
    if (itemX[index] + 10 > x && itemX[index] - 10 < x + width
        && itemY[index] > y && itemY[index] - 29 < y + height) {
      return true;
    }
    return false;
  }

  /**
   * Type 12 uses a box centred vertically around posY + 30. Other types use the sprite's
   * bottom-anchored height with a 10 px inset. Both narrow the width by 10 px on each side.
   */
  private boolean hitsEnemy(int x, int y, int width, int height, int index) {
    switch (enemies[index].type) {
      case 12:
        if (enemies[index].posX + enemies[index].width / 2 - 10 > x
            && enemies[index].posX - enemies[index].width / 2 + 10 < x + width
            && enemies[index].posY + 30 - enemies[index].height / 2 > y
            && enemies[index].posY + 30 - enemies[index].height / 2 < y + height) {
          return true;
        }
        break;
      default:
        if (enemies[index].posX + enemies[index].width / 2 - 10 > x
            && enemies[index].posX - enemies[index].width / 2 + 10 < x + width
            && enemies[index].posY - 10 > y
            && enemies[index].posY - enemies[index].height + 10 < y + height) {
          return true;
        }
        break;
    }
    return false;
  }
}
