/*
 * A state-driven sprite actor: setState, when the board accepts it, picks a run of image indices,
 * a speed and a facing, and per-tick calls then step a frame counter through that run. update
 * steps most states; reset steps only the looping states 1, 6 and 12. One-shot runs finish by
 * calling setState themselves: 3, 8 and 14 go to 5, 9 goes to 11, and 4, 7, 13, 15, 16 and 17 go
 * to 2. draw renders the current image around the renderer's pivot and then always calls the
 * board's updateSkills.
 */
package app.sprite;

import game.BattleField;
import game.MapController;
import game.actor.Actor;

/**
 * Every animated state shows image baseFrame + frame / frameDivisor. frameDivisor is how many
 * ticks each image stays on screen, frameLimit is how many images the run has, and frame counts
 * ticks until frame / frameDivisor reaches frameLimit.
 */
public final class SpriteAnimation extends Actor {

   /**
    * Set once by the constructor. Every state change is checked against it, and it gets
    * updateSkills on every draw.
    */
   private BattleField board;

   /**
    * Until the first accepted setState, the animation fields keep their initial values.
    */
   public SpriteAnimation(BattleField board) {
      this.board = board;
      this.type = 2;
      player = this;
   }

   /**
    * Nothing changes unless the board accepts the event through acceptState. If it refuses, the
    * previous state, frame counter and image all stay as they were.
    */
   public final void setState(int state, int direction) {
      if(this.board.acceptState(state, direction)) {
         this.state = state;
         this.frame = 0;
         this.currentFrame = 0;
         // Every case sets currentFrame to baseFrame, so the new run's first image shows at once,
         // before any tick. flip becomes 2 for direction 1 and 0 for direction 0; any other
         // direction keeps the old flip. An accepted state with no case here, such as 0 or 19, is
         // stored with frame and currentFrame at 0 and nothing else changed; update and reset then
         // never advance it, and draw renders nothing for it.
         switch(state) {
         case 1:
            this.baseFrame = 244;
            this.frameLimit = 0;
            this.frameDivisor = 1;
            this.direction = direction;
            if(this.direction == 1) {
               this.flip = 2;
            } else if(this.direction == 0) {
               this.flip = 0;
            }

            this.currentFrame = this.baseFrame;
            // State 1 runs images 244 to 249, one per tick, and is stepped only by reset.
            this.frameLimit = 6;
            return;
         case 2:
            this.baseFrame = 254;
            this.frameLimit = 0;
            this.frameDivisor = 2;
            this.direction = direction;
            if(this.direction == 1) {
               this.flip = 2;
            } else if(this.direction == 0) {
               this.flip = 0;
            }

            this.currentFrame = this.baseFrame;
            // State 2 runs 254 to 261, two ticks each, so one loop takes 16 ticks. Most one-shot
            // runs return here.
            this.frameLimit = 8;
            return;
         case 3:
            this.baseFrame = 128;
            this.frameDivisor = 1;
            this.direction = direction;
            if(this.direction == 1) {
               this.flip = 2;
            } else if(this.direction == 0) {
               this.flip = 0;
            }

            this.currentFrame = this.baseFrame;
            // State 3 shows 128 and 129 once, then update moves it to state 5.
            this.frameLimit = 2;
            return;
         case 4:
            this.baseFrame = 128;
            this.frameDivisor = 2;
            this.direction = direction;
            if(this.direction == 1) {
               this.flip = 2;
            } else if(this.direction == 0) {
               this.flip = 0;
            }

            this.currentFrame = this.baseFrame;
            // A limit of 1 with a divisor of 2 holds image 128 for two ticks before update
            // switches to state 2.
            this.frameLimit = 1;
            return;
         case 5:
            // Starts at 130 when direction is 0 and at 133 otherwise. update recomputes it on
            // every tick.
            this.baseFrame = direction == 0?130:133;
            this.frameDivisor = 1;
            this.direction = direction;
            if(this.direction == 1) {
               this.flip = 2;
            } else if(this.direction == 0) {
               this.flip = 0;
            }

            this.currentFrame = this.baseFrame;
            this.frameLimit = 4;
            return;
         case 6:
         // States 6 and 12 share the run 206 to 209 and differ only in draw offsets. Both are
         // stepped by reset.
         case 12:
            this.baseFrame = 206;
            this.frameDivisor = 2;
            this.direction = direction;
            if(this.direction == 1) {
               this.flip = 2;
            } else if(this.direction == 0) {
               this.flip = 0;
            }

            this.currentFrame = this.baseFrame;
            this.frameLimit = 4;
            return;
         case 7:
            this.baseFrame = 0;
            this.frameDivisor = 1;
            this.direction = direction;
            if(this.direction == 1) {
               this.flip = 2;
            } else if(this.direction == 0) {
               this.flip = 0;
            }

            this.currentFrame = this.baseFrame;
            this.frameLimit = 4;
            return;
         case 8:
            this.baseFrame = 134;
            this.frameDivisor = 1;
            this.direction = direction;
            if(this.direction == 1) {
               this.flip = 2;
            } else if(this.direction == 0) {
               this.flip = 0;
            }

            this.currentFrame = this.baseFrame;
            this.frameLimit = 4;
            return;
         case 9:
            this.baseFrame = 224;
            this.frameLimit = 0;
            this.frameDivisor = 2;
            this.direction = direction;
            if(this.direction == 1) {
               this.flip = 2;
            } else if(this.direction == 0) {
               this.flip = 0;
            }

            this.currentFrame = this.baseFrame;
            // State 9 runs 224 to 230, two ticks each, and then moves to state 11, which loops 32
            // and 33.
            this.frameLimit = 7;
            return;
         case 10:
            this.baseFrame = 46;
            this.frameDivisor = 2;
            this.direction = direction;
            if(this.direction == 1) {
               this.flip = 2;
            } else if(this.direction == 0) {
               this.flip = 0;
            }

            this.currentFrame = this.baseFrame;
            this.frameLimit = 2;
            return;
         case 11:
            this.baseFrame = 32;
            this.frameLimit = 0;
            this.frameDivisor = 2;
            this.direction = direction;
            if(this.direction == 1) {
               this.flip = 2;
            } else if(this.direction == 0) {
               this.flip = 0;
            }

            this.currentFrame = this.baseFrame;
            this.frameLimit = 2;
            return;
         case 13:
            this.baseFrame = 166;
            this.frameDivisor = 1;
            this.direction = direction;
            if(this.direction == 1) {
               this.flip = 2;
            } else if(this.direction == 0) {
               this.flip = 0;
            }

            this.currentFrame = this.baseFrame;
            this.frameLimit = 2;
            return;
         case 14:
            this.baseFrame = 22;
            this.frameDivisor = 2;
            this.direction = direction;
            if(this.direction == 1) {
               this.flip = 2;
            } else if(this.direction == 0) {
               this.flip = 0;
            }

            this.currentFrame = this.baseFrame;
            this.frameLimit = 2;
            return;
         case 15:
            this.baseFrame = 93;
            this.frameDivisor = 1;
            this.direction = direction;
            if(this.direction == 1) {
               this.flip = 2;
            } else if(this.direction == 0) {
               this.flip = 0;
            }

            this.currentFrame = this.baseFrame;
            this.frameLimit = 4;
            return;
         case 16:
            this.baseFrame = 97;
            this.frameDivisor = 1;
            this.direction = direction;
            if(this.direction == 1) {
               this.flip = 2;
            } else if(this.direction == 0) {
               this.flip = 0;
            }

            this.currentFrame = this.baseFrame;
            this.frameLimit = 5;
            return;
         case 17:
            this.baseFrame = 106;
            this.frameDivisor = 2;
            this.direction = direction;
            if(this.direction == 1) {
               this.flip = 2;
            } else if(this.direction == 0) {
               this.flip = 0;
            }

            this.currentFrame = this.baseFrame;
            // State 17 runs 106 to 116 at two ticks each, so it lasts 22 ticks before update fires
            // startOrbit.
            this.frameLimit = 11;
            return;
         case 18:
            this.baseFrame = direction == 0?130:133;
            this.frameDivisor = 1;
            this.direction = direction;
            if(this.direction == 1) {
               this.flip = 2;
            } else if(this.direction == 0) {
               this.flip = 0;
            }

            this.currentFrame = this.baseFrame;
            // Like state 5, but with three images.
            this.frameLimit = 3;
            return;
         }
      }

   }

   /**
    * States 1, 6 and 12 fall to default here because reset steps them instead. Calling both
    * methods on the same tick would therefore not double-step any state.
    */
   public final void update() {
      super.update();
      switch(this.state) {
      case 2:
      case 11:
         ++this.frame;
         if(this.frame / this.frameDivisor >= this.frameLimit) {
            this.frame = 0;
         }

         // Worked example for state 2 (base 254, divisor 2, limit 8): ticks with frame 1 to 15
         // show 254 up to 261. At frame 16, 16 / 2 = 8 reaches the limit, so frame goes back to 0
         // and 254 shows again.
         this.currentFrame = this.baseFrame + this.frame / this.frameDivisor;
         return;
      case 3:
         ++this.frame;
         if(this.frame / this.frameDivisor >= this.frameLimit) {
            this.frame = 0;
            // If the board refuses state 5, frame is already 0 and the fields still describe state
            // 3, so the run replays from 128 and the switch is tried again at its end. If the
            // board accepts, the next line reads the new baseFrame with frame 0, so state 5's
            // first image shows on this same tick. Every chained case below behaves the same way.
            this.setState(5, this.direction);
         }

         this.currentFrame = this.baseFrame + this.frame / this.frameDivisor;
         return;
      case 4:
         ++this.frame;
         if(this.frame / this.frameDivisor >= this.frameLimit) {
            this.frame = 0;
            this.setState(2, this.direction);
         }

         this.currentFrame = this.baseFrame + this.frame / this.frameDivisor;
         return;
      case 5:
         // Recomputing baseFrame on every tick lets a change in flag 1 switch between the 130/133
         // and 250/253 runs mid-loop, without calling setState.
         this.baseFrame = this.direction == 0?130:133;
         if(this.getFlag(1)) {
            this.baseFrame = this.direction == 0?250:253;
         }

         ++this.frame;
         if(this.frame / this.frameDivisor >= this.frameLimit) {
            this.frame = 0;
         }

         this.currentFrame = this.baseFrame + this.frame / this.frameDivisor;
         if(this.direction == 1) {
            // Direction 1 counts down from the base: 133, 132, 131, 130, or 253 down to 250 when
            // flag 1 is set. Both facings therefore cover the same four images. A direction other
            // than 0 or 1 takes base 133 and counts up, 133 to 136.
            this.currentFrame = this.baseFrame - this.frame / this.frameDivisor;
            return;
         }
         break;
      case 7:
         ++this.frame;
         if(this.frame / this.frameDivisor >= this.frameLimit) {
            this.frame = 0;
            this.setState(2, this.direction);
         }

         this.currentFrame = this.baseFrame + this.frame / this.frameDivisor;
         return;
      case 8:
         ++this.frame;
         if(this.frame / this.frameDivisor >= this.frameLimit) {
            this.frame = 0;
            this.setState(5, this.direction);
         }

         this.currentFrame = this.baseFrame + this.frame / this.frameDivisor;
         return;
      case 9:
         ++this.frame;
         if(this.frame / this.frameDivisor >= this.frameLimit) {
            // Here setState comes before the reset of frame. The order has no effect: an accepted
            // setState already zeroes frame, and the next line zeroes it if the board refuses.
            this.setState(11, this.direction);
            this.frame = 0;
         }

         this.currentFrame = this.baseFrame + this.frame / this.frameDivisor;
         return;
      case 10:
         ++this.frame;
         if(this.frame / this.frameDivisor >= this.frameLimit) {
            // hold on the last frame
            this.frame = this.frameLimit * this.frameDivisor - 1;
         }

         // With a limit of 2 and a divisor of 2, frame is clamped to 3, and 46 + 3 / 2 = 47. That
         // last image stays until something else calls setState.
         this.currentFrame = this.baseFrame + this.frame / this.frameDivisor;
         return;
      case 13:
         ++this.frame;
         if(this.frame / this.frameDivisor >= this.frameLimit) {
            this.frame = 0;
            this.setState(2, this.direction);
         }

         this.currentFrame = this.baseFrame + this.frame / this.frameDivisor;
         return;
      case 14:
         ++this.frame;
         if(this.frame / this.frameDivisor >= this.frameLimit) {
            this.frame = 0;
            // The facing is inverted: a state 14 run that ends with direction 1 enters state 5
            // with direction 0 and flip 0. If the board refuses, state 14 replays with its old
            // direction.
            this.setState(5, this.direction == 1?0:1);
         }

         this.currentFrame = this.baseFrame + this.frame / this.frameDivisor;
         return;
      case 15:
      case 16:
         ++this.frame;
         if(this.frame / this.frameDivisor >= this.frameLimit) {
            // States 15 and 16 share this branch but keep the base and limit that setState gave
            // them: 15 shows 93 to 96, and 16 shows 97 to 101.
            this.setState(2, this.direction);
            this.frame = 0;
         }

         this.currentFrame = this.baseFrame + this.frame / this.frameDivisor;
         return;
      case 17:
         ++this.frame;
         if(this.frame / this.frameDivisor >= this.frameLimit) {
            // startOrbit runs only once, on the tick this run completes, and it runs before the
            // move to state 2, whether or not that move is accepted.
            BattleField.startOrbit();
            this.setState(2, this.direction);
            this.frame = 0;
         }

         this.currentFrame = this.baseFrame + this.frame / this.frameDivisor;
         break;
      case 18:
         // Unlike state 5, flag 1 is ignored. Direction 0 loops 130, 131, 132, and direction 1
         // loops 133, 132, 131.
         this.baseFrame = this.direction == 0?130:133;
         ++this.frame;
         if(this.frame / this.frameDivisor >= this.frameLimit) {
            this.frame = 0;
         }

         this.currentFrame = this.baseFrame + this.frame / this.frameDivisor;
         if(this.direction == 1) {
            this.currentFrame = this.baseFrame - this.frame / this.frameDivisor;
            return;
         }
         break;
      default:
         return;
      }

   }

   /**
    * super.reset runs first. Then the looping states use the same wrap rule as update, and every
    * other state is left untouched here.
    */
   public final void reset() {
      super.reset();
      switch(this.state) {
      case 1:
         ++this.frame;
         if(this.frame / this.frameDivisor >= this.frameLimit) {
            this.frame = 0;
         }

         this.currentFrame = this.baseFrame + this.frame / this.frameDivisor;
         return;
      case 6:
      case 12:
         ++this.frame;
         if(this.frame / this.frameDivisor >= this.frameLimit) {
            this.frame = 0;
         }

         // A divisor of 2 and a limit of 4 give images 206 to 209, each held for two reset calls,
         // an 8-call cycle.
         this.currentFrame = this.baseFrame + this.frame / this.frameDivisor;
         return;
      default:
      }
   }

   /**
    * Only states 1 to 18 render. The image drawn is whatever currentFrame the last setState,
    * update or reset left.
    */
   public final void draw(boolean world) {
      int xOffset = 0;
      int yOffset = 0;
      switch(this.state) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
         // State 6 shifts x by one pixel once BattleField.cameraX reaches 3: -1 when flip is 2,
         // otherwise +1. State 12 adds 20 to y.
         if(this.state == 6 && BattleField.cameraX >= 3) {
            xOffset = this.flip == 2?-1:1;
         }

         if(this.state == 12) {
            yOffset = 20;
         }

         // setFrame is called before the width and pivot are read, so the size and anchor below
         // are taken after the frame is chosen.
         renderer.setFrame(this.currentFrame);
         if(this.flip == 2) {
            // When flip is 2, the x pivot is measured from the right edge. With width 32 and
            // pivotX 10, the unflipped draw uses posX - 10 and originX 6, while the flipped draw
            // uses posX - 22 and originX -6. originY is the same in both branches.
            this.originX = -(renderer.getWidth() - renderer.getPivotX()) + renderer.getWidth() / 2;
            this.originY = -renderer.getPivotY() + renderer.getHeight() / 2;
            // When world is true, posX and posY are world coordinates and are converted to
            // screen coordinates. When it is false, they are used as screen coordinates directly.
            if(world) {
               renderer.drawFrame(MapController.worldToScreenX(this.posX) - (renderer.getWidth() - renderer.getPivotX()) + xOffset, MapController.worldToScreenY(this.posY) - renderer.getPivotY() + yOffset, 20, this.flip, -1);
            } else {
               renderer.drawFrame(this.posX - (renderer.getWidth() - renderer.getPivotX()) + xOffset, this.posY - renderer.getPivotY() + yOffset, 20, this.flip, -1);
            }
         } else {
            this.originX = -renderer.getPivotX() + renderer.getWidth() / 2;
            this.originY = -renderer.getPivotY() + renderer.getHeight() / 2;
            if(world) {
               renderer.drawFrame(MapController.worldToScreenX(this.posX) - renderer.getPivotX() + xOffset, MapController.worldToScreenY(this.posY) - renderer.getPivotY() + yOffset, 20, this.flip, -1);
            } else {
               renderer.drawFrame(this.posX - renderer.getPivotX() + xOffset, this.posY - renderer.getPivotY() + yOffset, 20, this.flip, -1);
            }
         }
      // There is no break above, so every recognised state falls through to this line. updateSkills
      // therefore runs on every draw, including for states that draw nothing.
      default:
         this.board.updateSkills();
      }
   }
}
