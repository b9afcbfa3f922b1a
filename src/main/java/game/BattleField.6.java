package game;

import engine.core.display.GameCanvas;
import engine.core.gfx.GfxUtil;
import engine.core.resource.ImageLoader;
import javax.microedition.lcdui.Graphics;
import game.actor.Actor;

public final class BattleField {
   private Actor[] sprites;
   public int state;
   GameController controller;
   private long startTime = 0L;
   public int score2 = 0;
   public static int cameraX = 0;
   private static ImageLoader frames = null;
   public int hp = 0;
   private int messageTimer = 0;
   /**
    * This holds per-step frame delays indexed by hp. Steps beyond the table use 20.
    */
   private int[] stepLengths = new int[]{20, 10, 10, 10, 10, 10, 10, 20, 20, 8, 9, 40, 40};
   private static int fade = 20;
   private static int bob = 0;
   private static int bobDivisor = 2;
   /**
    * This holds the panel type per dialog index. drawMain reads it at 4 + 2 * group.
    */
   private int[] dialogSpeakers = new int[]{11, 11, 11, 11, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 1, 1, 3, 3};
   private static int typeCount = 0;
   private static String typeText = "";
   private static int typeSpeed = 1;
   private int clipInset = 160;
   private int replays = 0;
   private int messageDelay = 20;
   private int panel = 0;
   private int pulse = 0;
   public static boolean running = true;
   public int[] enemyX2;
   public int[] actorDirs;
   public int[] actorFlags;

   private void drawPanel(Graphics g, int panelY, int type) {
      switch(type) {
      case 0:
         // A clip inset of 160 leaves a centred window 320 pixels wide, from 160 to 480.
         g.setClip(this.clipInset, 0, 640 - (this.clipInset << 1), 360);
         g.setColor(2061);
         g.fillRect(0, panelY, 640, 98);
         // Anchor 20 is TOP|LEFT. The panel image is placed with its left edge at the centre line.
         g.drawImage(frames.load(29), 320, panelY, 20);
         g.setClip(0, 0, 640, 360);
         return;
      case 1:
         this.drawTitle(g, panelY);
         frames.load(1);
         g.drawImage(frames.current, 320, panelY, 17);
         if(this.hp >= 44 && this.state == 4) {
            fadeOut(0, panelY, 640, 198);
         }
         break;
      case 2:
         frames.load(2);
         g.drawImage(frames.current, 320, panelY, 17);
         int curX2 = 320 - frames.getWidth(2) / 2;
         int curY2 = panelY;
         // For the first three bob steps a fixed frame is drawn. After that, frame 28 slides right
         // 5 pixels per call inside a 219 by 98 clip, and each call advances bob.
         switch(bob / bobDivisor) {
         case 0:
         case 2:
            frames.load(26);
            GameCanvas.graphics.drawImage(frames.current, curX2 + 57, curY2 + 39, 20);
            break;
         case 1:
            frames.load(27);
            GameCanvas.graphics.drawImage(frames.current, curX2 + 46, curY2 + 27, 20);
            break;
         default:
            GameCanvas.graphics.setClip(curX2, curY2, 219, 98);
            if(53 + bob * 5 < 640) {
               frames.load(28);
               GameCanvas.graphics.drawImage(frames.current, curX2 + 53 + bob * 5, curY2 + 40, 20);
            }

            GameCanvas.graphics.setClip(0, 0, 640, 360);
         }

         ++bob;
         break;
      case 3:
         this.drawTitle(g, panelY);
         frames.load(3);
         // Anchor 33 is BOTTOM|HCENTER, so the image sits on the panel's bottom edge at panelY +
         // 98.
         g.drawImage(frames.current, 320, panelY + 98, 33);
         break;
      case 4:
         frames.load(10);
         g.drawImage(frames.current, 320, panelY, 17);
         if(this.hp == 20 && this.state == 7) {
            fadeOut(0, panelY, 640, 198);
         }
         break;
      case 5:
         this.drawTitle(g, panelY);
         return;
      case 6:
         this.drawTitle(g, panelY);
         frames.load(3);
         // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT. These keep the figures inside the
         // clip window at either side.
         g.drawImage(frames.current, 0 + this.clipInset, panelY + 98, 36);
         frames.load(6);
         g.drawImage(frames.current, 610 - this.clipInset, panelY + 98, 40);
         break;
      case 7:
         this.drawTitle(g, panelY);
         frames.load(3);
         g.drawImage(frames.current, 0 + this.clipInset, panelY + 98, 36);
         frames.load(6);
         g.drawImage(frames.current, 610 - this.clipInset, panelY + 98, 40);
         frames.load(8);
         g.drawImage(frames.current, 610 - this.clipInset - frames.getFrameWidth(6) + 9, panelY + 98, 40);
         break;
      case 8:
         this.drawTitle(g, panelY);
         frames.load(3);
         g.drawImage(frames.current, 0 + this.clipInset, panelY + 98, 36);
         break;
      case 9:
         this.drawTitle(g, panelY);
         frames.load(5);
         g.drawImage(frames.current, 577 - this.clipInset, panelY + 98, 36);
         break;
      case 10:
         this.drawTitle(g, panelY);
         frames.load(5);
         g.drawImage(frames.current, 577 - this.clipInset, panelY + 98, 36);
         frames.load(6);
         GameCanvas.drawMirrored(frames.current, 0 + this.clipInset, panelY + 98, 36);
         break;
      case 11:
         this.drawPanel(g, panelY, 0);
         this.drawScrollingBand(g, 0, panelY);

         // Sprite 0 is turned to face direction 4 and sprite 1 is unflipped before painting, so
         // both face each other in this panel.
         for(int i = 0; i < 2; ++i) {
            if(i == 0) {
               this.sprites[0].setDirection(4);
            } else {
               this.sprites[1].setFlipped(false);
            }

            this.sprites[i].paint();
         }

         if(this.hp == 20) {
            fadeOut(0, panelY, 640, 198);
         }
      }

   }

   private static void resetFade() {
      fade = 20;
   }

   /**
    * Each call raises fade by 40 up to 255, so a fade finishes in about six frames. The alpha is
    * scaled to a 0 to 99 range: fade 20 gives 7 and fade 255 gives 99.
    */
   private static void fadeOut(int x, int y, int w, int h) {
      GameCanvas.graphics.setClip(0, 0, 640, 360);
      // Only y is used from the arguments; the band always spans 640 by 198.
      GfxUtil.fillAlphaRect(0, y, 640, 198, 0, fade * 100 / 256);
      fade += 40;
      if(fade > 255) {
         fade = 255;
      }

   }

   private static void setText(String text, int letterTime) {
      typeText = text;
      typeCount = 0;
      typeSpeed = 1;
   }

   /**
    * Each frame reveals typeSpeed more characters and is clamped to the text length, so a finished
    * line stays fully shown.
    */
   private static void drawTypedText(int x, int y, int anchor) {
      typeCount += typeSpeed;
      if(typeCount > typeText.length()) {
         typeCount = typeText.length();
      }

      GameCanvas.graphics.drawSubstring(typeText, 0, typeCount, x, y, anchor);
   }

   private void drawMain(Graphics g) {
      GameCanvas.clearScreen(0);
      // Steps past the end of stepLengths fall back to a 20-frame delay, so the table only needs
      // entries for the early steps.
      if(this.hp >= this.stepLengths.length) {
         this.messageDelay = 20;
      } else {
         this.messageDelay = this.stepLengths[this.hp];
      }

      if(this.hp >= 12 && this.hp <= 20) {
         this.drawPanel(g, 130, 11);
         if(this.hp % 2 != 0) {
            g.setColor(16777215);
            drawTypedText(320, 238, 17);
         }
      }

      // steps 21..47 show two dialog lines per three steps
      if(this.hp >= 21 && this.hp <= 47) {
         int tmp1 = (this.hp - 21) / 3;
         int tmp2 = (this.hp - 21) % 3;
         int crashSize;
         // The cases fall through on purpose. On the third step of a group the second line is
         // typed and the first is redrawn whole, and the panel is always drawn. For example, hp 23
         // gives tmp1 0 and tmp2 2: line 5 is typed, line 4 is shown static and the panel is
         // drawn.
         switch(tmp2) {
         case 2:
            g.setColor(16777215);
            crashSize = 4 + (tmp1 << 1) + 1;
            if(tmp2 == 2) {
               drawTypedText(320, 267, 17);
            } else {
               g.drawString(this.dialogTextA[crashSize], 320, 267, 17);
            }

            // An empty line drops the delay to one frame so the sequence skips past it almost at
            // once.
            if(this.dialogTextA[crashSize].length() == 0) {
               this.messageDelay = 1;
            }
         case 1:
            g.setColor(16777215);
            crashSize = 4 + (tmp1 << 1);
            if(tmp2 == 1) {
               drawTypedText(320, 238, 17);
            } else {
               g.drawString(this.dialogTextA[crashSize], 320, 238, 17);
            }

            if(this.dialogTextA[crashSize].length() == 0) {
               this.messageDelay = 1;
            }
         case 0:
            // The speaker table uses the same index as the first line of the pair, so both lines
            // of a pair share one panel.
            this.drawPanel(g, 130, this.dialogSpeakers[4 + (tmp1 << 1)]);
            if(tmp2 == 0) {
               // The first step of each group only shows the panel, so it is held for just 5
               // frames.
               this.messageDelay = 5;
            }
         }
      }

      if(this.hp == 44) {
         this.messageDelay = 20;
      }

      int top;
      switch(this.hp) {
      case 0:
         frames.load(0);
         g.drawImage(frames.current, 320, 130, 17);
         frames.load(29);
         g.drawImage(frames.current, 300, 130, 20);
         frames.load(11);
         // This slide is capped at 56 pixels. The timer grows by 5 per frame, so the step ends
         // after the timer passes 200, about 41 frames.
         top = this.messageTimer;
         if(top > 56) {
            top = 56;
         }

         g.setClip(this.clipInset, 0, 640 - (this.clipInset << 1), 360);
         g.drawImage(frames.current, this.clipInset + top, 228, 40);
         g.setClip(0, 0, 640, 360);
         this.messageTimer += 5;
         if(this.messageTimer > 200) {
            ++this.hp;
            this.messageTimer = 0;
         }

         return;
      case 1:
         this.drawTitle(g, 130);
         frames.load(24);
         g.drawImage(frames.current, 642 - this.clipInset, 228, 40);
         break;
      case 2:
         this.drawTitle(g, 130);
         frames.load(22);
         GameCanvas.drawTransformed(frames.current, -2 + this.clipInset, 228, 36, 2);
         break;
      case 3:
         this.drawPanel(g, 130, 0);
         this.drawScrollingBand(g, 5, 130);
         // The action and start position are set only once, when the action changes, so later
         // frames keep the sprite where it is.
         if(this.sprites[0].getAction() != 1) {
            this.sprites[0].setAction(1, 1);
            this.sprites[0].x = 390;
            this.sprites[0].y = 216;
         }

         this.sprites[0].setDirection(4);
         this.sprites[0].paint();
         break;
      case 4:
         this.drawPanel(g, 130, 0);
         this.drawScrollingBand(g, -5, 130);
         if(this.sprites[1].getAction() != 1) {
            this.sprites[1].setAction(1, 0);
            this.sprites[1].x = 250;
            this.sprites[1].y = 216;
         }

         this.sprites[1].setFlipped(true);
         this.sprites[1].paint();
         break;
      case 5:
         frames.load(13);
         // messageTimer / 2 % 2 flips every two frames, choosing the source row 0 or 99 and the
         // matching frame, which gives a two-frame flicker.
         GfxUtil.drawRegion(frames.current, 320, 130, 0, this.messageTimer / 2 % 2 * 99, 320, 99, 17);
         frames.load(24 + this.messageTimer / 2 % 2);
         g.setClip(this.clipInset, 0, 640 - (this.clipInset << 1), 360);
         if(this.messageTimer / 2 % 2 == 0) {
            g.drawImage(frames.current, 645 - this.clipInset, 230, 40);
         } else {
            g.drawImage(frames.current, 640 - this.clipInset, 229, 40);
         }

         g.setClip(0, 0, 640, 360);
         break;
      case 6:
         frames.load(13);
         GfxUtil.drawRegion(frames.current, 320, 130, 0, this.messageTimer / 2 % 2 * 99, 320, 99, 17);
         frames.load(22 + this.messageTimer / 2 % 2);
         g.setClip(this.clipInset, 0, 640 - (this.clipInset << 1), 360);
         if(this.messageTimer / 2 % 2 == 0) {
            GameCanvas.drawTransformed(frames.current, -5 + this.clipInset, 230, 36, 2);
         } else {
            GameCanvas.drawTransformed(frames.current, 0 + this.clipInset, 229, 36, 2);
         }

         g.setClip(0, 0, 640, 360);
         break;
      case 7:
         this.drawPanel(g, 130, 0);
         this.drawScrollingBand(g, 5, 130);
         if(this.sprites[0].getAction() != 1) {
            this.sprites[0].setAction(1, 1);
            this.sprites[0].x = 370;
            this.sprites[0].y = 216;
         }

         g.setClip(this.clipInset, 0, 640 - (this.clipInset << 1), 360);
         this.sprites[0].setDirection(4);
         this.sprites[0].paint();
         // The sprite moves 10 pixels per frame after drawing, so the next frame shows it further
         // along.
         this.sprites[0].x -= 10;
         g.setClip(0, 0, 640, 360);
         break;
      case 8:
         this.drawPanel(g, 130, 0);
         this.drawScrollingBand(g, -5, 130);
         if(this.sprites[1].getAction() != 1) {
            this.sprites[1].setAction(1, 0);
            this.sprites[1].x = 270;
            this.sprites[1].y = 216;
         }

         g.setClip(this.clipInset, 0, 640 - (this.clipInset << 1), 360);
         this.sprites[1].setFlipped(false);
         this.sprites[1].paint();
         this.sprites[1].x += 10;
         g.setClip(0, 0, 640, 360);
         break;
      case 9:
         this.drawPanel(g, 130, 11);
         this.sprites[1].x += 10;
         this.sprites[0].x -= 10;
         break;
      case 10:
         // The white flash is drawn only while messageTimer is 3.
         if(this.messageTimer >= 3 && this.messageTimer < 4) {
            g.setClip(this.clipInset, 0, 640 - (this.clipInset << 1), 360);
            g.setColor(16777215);
            g.fillRect(0, 130, 640, 100);
            g.setClip(0, 0, 640, 360);
         }
         break;
      case 11:
         this.drawPanel(g, 130, 11);
         if(this.messageTimer % 4 == 0) {
            ++this.sprites[1].x;
            --this.sprites[0].x;
         }
      }

      ++this.messageTimer;
      if(this.messageTimer > this.messageDelay) {
         this.messageTimer = 0;
         ++this.hp;
         // Step 12 starts the sound, and the sequence may not pass it until 19000 ms after
         // startTime. The counter is pulled back, so the step repeats until that time has passed.
         if(this.hp == 12 && System.currentTimeMillis() - this.startTime < 19000L) {
            --this.hp;
            return;
         }

         // Reaching step 9 sends the sequence back to step 7 up to three times, replaying the
         // charge with both sprites on action 2.
         if(this.replays < 3 && this.hp == 9) {
            this.hp = 7;
            ++this.replays;
            this.sprites[0].setAction(2, 1);
            this.sprites[1].setAction(2, 1);
         }

         // This is the step after any replay redirect, so the position setup below sees the
         // corrected step.
         int backY = this.hp;
         // All frames are released on entering step 7. Any later load must reload what it draws.
         if(this.hp == 7) {
            frames.releaseAll();
         }

         if(this.hp == 12) {
            GameCanvas.stopSound();
            GameCanvas.playSound(GameScreen.loadSound("letter"), false);
            this.startTime = System.currentTimeMillis();
         }

         // Odd steps 13 to 19 type dialogTextA[(hp - 13) / 2]. For example, 13 gives index 0 and
         // 19 gives index 3, while even steps only hold the text.
         if(this.hp >= 12 && this.hp <= 20 && this.hp % 2 != 0) {
            setText(this.dialogTextA[(this.hp - 13) / 2], 1);
         }

         if(this.hp >= 21 && this.hp <= 47) {
            int tmpY = (this.hp - 21) / 3;
            // Offset 1 types the first line of the pair and offset 2 types the second. Offset 0
            // only shows the panel, matching the drawing switch above.
            top = (this.hp - 21) % 3;
            if(top == 1) {
               setText(this.dialogTextA[4 + (tmpY << 1)], 1);
            }

            if(top == 2) {
               setText(this.dialogTextA[4 + (tmpY << 1) + 1], 1);
            }
         }

         switch(backY) {
         case 9:
            this.sprites[0].x = 410;
            this.sprites[1].x = 230;
            break;
         case 11:
            this.sprites[0].x = 300;
            this.sprites[1].x = 340;
            this.sprites[0].setAction(9, 1);
            this.sprites[1].setAction(9, 0);
            break;
         case 12:
            this.sprites[1].setAction(10, 0);
            break;
         // Entering step 40 restarts the fade from 20, so the fade at step 44 begins dim.
         case 40:
            fade = 20;
         }

         // Past step 47 the sequence stays at 47 until 46000 ms after the step-12 start time, and
         // only then ends with setSelection and setRank.
         if(this.hp > 47) {
            if(System.currentTimeMillis() - this.startTime >= 46000L) {
               this.setSelection(0, 0);
               this.setRank(1);
               return;
            }

            this.hp = 47;
         }
      }

   }

   /**
    * This returns the x for an alignment: -1 is the left margin inside the inset, 0 is the centre
    * and 1 is the right margin. Any other value gives 0.
    */
   private int xForAlign(int a) {
      switch(a) {
      case -1:
         return 10 + this.clipInset;
      case 0:
         return 320;
      case 1:
         return 630 - this.clipInset;
      default:
         return 0;
      }
   }

   // text anchor for an alignment: left, centered or right
   private static int sizeForAlign(int a) {
      switch(a) {
      case -1:
         return 20;
      case 0:
         return 17;
      case 1:
         return 24;
      default:
         return 0;
      }
   }

   /**
    * This adds delay each frame and moves to the next step only once the timer exceeds limit. With
    * advance(10, 49) the timer reads 0, 10 and so on up to 50, so the step lasts 5 frames.
    */
   private void advance(int delay, int limit) {
      this.messageTimer += delay;
      if(this.messageTimer > limit) {
         this.messageTimer = 0;
         ++this.hp;
         this.updateSegments();
      }

   }

   /**
    * pane is the first caption index for this block, and start is the block's first step. Every
    * three steps use two captions, the same layout as the dialog in drawMain, and the fall-through
    * is intended.
    */
   private void drawLines(Graphics g, int start, int pane, int bandType, int bandY) {
      int t0 = (this.hp - start) / 3;
      int t1 = (this.hp - start) % 3;
      int tmp = pane;
      switch(t1) {
      case 2:
         g.setColor(16777215);
         if(t1 == 2) {
            drawTypedText(this.xForAlign(this.alignments[tmp + (t0 << 1) + 1]), 267, sizeForAlign(this.alignments[tmp + (t0 << 1) + 1]));
         } else {
            g.drawString(this.captions[tmp + (t0 << 1) + 1], this.xForAlign(this.alignments[tmp + (t0 << 1) + 1]), 267, sizeForAlign(this.alignments[tmp + (t0 << 1) + 1]));
         }

         if(this.captions[tmp + (t0 << 1) + 1].length() == 0) {
            this.messageDelay = 1;
         }
      case 1:
         g.setColor(16777215);
         if(t1 == 1) {
            drawTypedText(this.xForAlign(this.alignments[tmp + (t0 << 1)]), 238, sizeForAlign(this.alignments[tmp + (t0 << 1)]));
         } else {
            g.drawString(this.captions[tmp + (t0 << 1)], this.xForAlign(this.alignments[tmp + (t0 << 1)]), 238, sizeForAlign(this.alignments[tmp + (t0 << 1)]));
         }

         if(this.captions[tmp + (t0 << 1)].length() == 0) {
            this.messageDelay = 1;
         }
      case 0:
         this.drawPanel(g, 130, bandType);
         if(t1 == 0) {
            this.messageDelay = 5;
         }
         break;
      default:
      }
   }

   private void drawEpilogue(Graphics g) {
      GameCanvas.clearScreen(0);
      this.messageDelay = 20;
      if(this.hp >= 2 && this.hp <= 7) {
         this.drawLines(g, 2, 0, 3, 130);
      }

      if(this.hp >= 10 && this.hp <= 18) {
         this.drawLines(g, 10, 4, 6, 130);
      }

      if(this.hp >= 24 && this.hp <= 25) {
         // hp is only 24 or 25 here, so tmp1 is always 0 and captions 10 and 11 are used.
         int tmp1 = (this.hp - 24) / 3;
         int tmp2 = (this.hp - 24) % 3;
         switch(tmp2) {
         case 1:
            g.setColor(16777215);
            if(tmp2 == 1) {
               drawTypedText(this.xForAlign(this.alignments[10 + (tmp1 << 1) + 1]), 267, sizeForAlign(this.alignments[10 + (tmp1 << 1) + 1]));
            } else {
               g.drawString(this.captions[10 + (tmp1 << 1) + 1], this.xForAlign(this.alignments[10 + (tmp1 << 1) + 1]), 267, sizeForAlign(this.alignments[10 + (tmp1 << 1) + 1]));
            }
         }

         g.setColor(16777215);
         if(tmp2 == 0) {
            drawTypedText(this.xForAlign(this.alignments[10 + (tmp1 << 1)]), 238, sizeForAlign(this.alignments[10 + (tmp1 << 1)]));
         } else {
            g.drawString(this.captions[10 + (tmp1 << 1)], this.xForAlign(this.alignments[10 + (tmp1 << 1)]), 238, sizeForAlign(this.alignments[10 + (tmp1 << 1)]));
         }

         this.drawPanel(g, 130, 9);
      }

      if(this.hp >= 27 && this.hp < 112) {
         this.drawLines(g, 27, 12, 10, 130);
         if(this.hp >= 43 && this.hp <= 50) {
            // image revealed and hidden again from the middle outwards
            g.setClip(0, 179 - this.panel, 640, this.panel << 1);
            frames.load(9);
            g.drawImage(frames.current, 320, 179, 3);
            g.setClip(0, 0, 640, 360);
            if(this.hp <= 47) {
               if(this.panel < 49) {
                  this.panel += 5;
               }
            } else if(this.hp <= 50 && this.panel > 0) {
               this.panel -= 5;
            }
         }
      }

      switch(this.hp) {
      case 0:
         this.drawPanel(g, 130, 5);
         g.setColor(0);
         // These black bars shrink from 49 pixels toward the centre line at 179 as the timer
         // rises, opening the panel.
         g.fillRect(0, 130, 640, 49 - this.messageTimer);
         g.fillRect(0, 179 + this.messageTimer, 640, 49 + this.messageTimer);
         this.advance(10, 49);
         return;
      case 1:
         this.drawPanel(g, 130, 5);
         frames.load(3);
         g.setClip(this.clipInset, 0, 640 - (this.clipInset << 1), 360);
         g.drawImage(frames.current, 640 - this.messageTimer - this.clipInset, 228, 36);
         g.setClip(0, 0, 640, 360);
         this.advance(30, 160 + frames.getWidth(3) / 2);
         return;
      case 8:
         this.drawPanel(g, 130, 5);
         frames.load(3);
         g.setClip(this.clipInset, 0, 640 - (this.clipInset << 1), 360);
         // The image slides left from the centre until the timer passes 160 minus half its width.
         g.drawImage(frames.current, 320 - frames.getWidth(3) / 2 - this.messageTimer, 228, 36);
         g.setClip(0, 0, 640, 360);
         this.advance(20, 160 - frames.getWidth(3) / 2);
         return;
      case 9:
         this.drawPanel(g, 130, 8);
         frames.load(6);
         g.setClip(this.clipInset, 0, 640 - (this.clipInset << 1), 360);
         g.drawImage(frames.current, 640 - this.messageTimer - this.clipInset, 228, 36);
         g.setClip(0, 0, 640, 360);
         // This limit depends on the clip inset. With the inset at 160 it is the frame width minus
         // 130.
         this.advance(10, 30 + frames.getFrameWidth(6) - this.clipInset);
         return;
      case 19:
         this.drawPanel(g, 130, 7);
         // This step counts its own frames. It flashes white on even frames after frame 5 and
         // moves on after frame 10.
         ++this.messageTimer;
         if(this.messageTimer > 5) {
            if(this.messageTimer % 2 == 0) {
               g.setClip(this.clipInset, 0, 640 - (this.clipInset << 1), 360);
               g.setColor(16777215);
               g.fillRect(0, 130, 640, 98);
               g.setClip(0, 0, 640, 360);
            }

            if(this.messageTimer > 10) {
               this.messageTimer = 0;
               ++this.hp;
               this.updateSegments();
            }
         }
         return;
      case 21:
         g.setColor(16777215);
         g.drawString("\u4e00\u6bb5\u65f6\u95f4\u540e...", 320, 168, 17);
         break;
      case 22:
         this.drawPanel(g, 130, 5);
         g.setColor(0);
         g.fillRect(0, 130, 640, 49 - this.messageTimer);
         g.fillRect(0, 179 + this.messageTimer, 640, 49 + this.messageTimer);
         this.advance(10, 49);
         // The overlay alpha drops by 15 every two frames. Once it would fall below 100, pulse
         // resets to 20, which gives 255 - 150 = 105, so the pulse repeats between 105 and 255.
         GfxUtil.fillAlphaRect(0, 130, 640, 98, 10, (255 - this.pulse / 2 * 15) * 100 / 256);
         ++this.pulse;
         if(255 - this.pulse / 2 * 15 < 100) {
            this.pulse = 20;
         }
         return;
      case 23:
         this.drawPanel(g, 130, 5);
         frames.load(5);
         g.setClip(this.clipInset, 0, 640 - (this.clipInset << 1), 360);
         g.drawImage(frames.current, 640 - this.messageTimer - this.clipInset, 228, 36);
         g.setClip(0, 0, 640, 360);
         this.advance(5, frames.getWidth(6));
         return;
      case 26:
         this.drawPanel(g, 130, 9);
         frames.load(6);
         g.setClip(this.clipInset, 0, 640 - (this.clipInset << 1), 360);
         GameCanvas.drawMirrored(frames.current, this.messageTimer + this.clipInset, 228, 40);
         g.setClip(0, 0, 640, 360);
         this.advance(20, frames.getFrameWidth(6));
         return;
      default:
         break;
      }

      ++this.messageTimer;
      if(this.messageTimer > this.messageDelay) {
         this.messageTimer = 0;
         ++this.hp;
         this.updateSegments();
         // The epilogue ends with setRank once step 112 is reached.
         if(this.hp >= 112) {
            this.setRank(1);
         }
      }

   }

}
