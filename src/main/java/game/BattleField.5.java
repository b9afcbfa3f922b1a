package game;

import engine.core.canvas.GameCanvas;
import engine.core.gfx.GfxUtil;
import engine.core.image.ImageLoader;
import javax.microedition.lcdui.Graphics;
import game.actor.Actor;
import app.sprite.SpriteAnimation;

public final class BattleField {
   
   GameScreen core;
   MapController view;
   public static Actor player = null;
   private int hasLeftContinue = 0;
   private int blinkTick = 0;
   public static int facing = 0;
   public static int shakeTarget = 0;
   private static int riseSpeed = 0;
   private boolean isRightSide;
   
   private int cooldown = 0;
   private boolean locked = false;
   public int score2 = 0;
   public boolean dead = false;
   private int rankValue = 0;
   private static int killCount = 0;
   private int slideX = 0;
   private int animStep = 0;
   private int waveTick = 0;
   private int digitSpacing = 10;
   private int[] jumpSpeeds = new int[] {
	   96, 83, 71, 59, 47, 36, 27, 18, 11, 4, 0
   };
   private int animState = -1;
   private int animTick = 0;
   private int targetScore = 0;
   private int flashTick = 0;
   public static int cameraX = 0;
   public static int bonusLevel = 0;
   private int countdown = 0;
   private int[] angleTable = new int[] {
	   240, 220, 145, 180, 120, 170
   };
   private static int frameIndices[] = new int[] {
	   53,54,57,61,62,65
   };
   private static boolean inputEnabled = true;
   private static int blockedSteps = 0;
   public static boolean soundOn = true;
   private static boolean triggered = false;
   private static ImageLoader frames = null;
   public int hp = 0;
   private int scrollOffset = 0;
   private int clipInset = 160;
   public static boolean paused2 = false;
   public static boolean running = true;
   private boolean flashDone = false;
   private int lives = 3;
   private int energy = 1;
   private int bonusPoints = 100;
   public int state;
   private int score = 0;
   private int roundTime = 180;
   private int bonusType = -1;
   private static long elapsedMillis = 0L;
   private static boolean firstFrame = true;
   public Actor[] enemies;
   
   public int[] scoreHistory;
   
   private void updateBestScore() {
      // Only a strictly higher score is stored and saved. A tie leaves the saved value and skips
      // the save call.
      if (GameScreen.savedCoins < this.score) {
         GameScreen.savedCoins = this.score;
         this.core.saveProgress();
      }

   }
   
   private void drawResult(Graphics graphics, boolean flag) {
      GameCanvas.setPalette(2080);
      this.core.drawIntroFrame(this.waveTick / 2);
      ++this.waveTick;
      this.waveTick %= 34;
      int boxHeight;
      int top;
      if (GameScreen.showingResult) {
         // An extra 34-pixel row is added for the bonus line shown at 100 kills or more. Two rows
         // give 34 * 2 + 10 = 78 pixels.
         boxHeight = 34 * (2 + (killCount >= 100 ? 1 : 0)) + 10;
         GfxUtil.fillAlphaRect(0, (360 - boxHeight) / 2, 640, boxHeight, 1850475, 90);
         GfxUtil.tileHorizontal(GameScreen.smallImages.select(34), 0, (360 - boxHeight) / 2 - 9, 640);
         GfxUtil.tileHorizontal(GameScreen.smallImages.select(34), 0, (360 - boxHeight) / 2 + boxHeight, 640);
         // 180 - boxHeight / 2 equals the box's top edge on the 360-pixel-high screen, so the text
         // lines up with the filled rectangle.
         top = 180 - boxHeight / 2;
         GameScreen.drawOutlinedText(graphics, "杀敌：" + killCount + "！", 320, top + 10, 17, 11599614, 17020);
         GameScreen.drawOutlinedText(graphics, "评价：" + (killCount <= 24 ? "小忍":(killCount <= 50 ? "下忍" :(killCount <= 75 ? "中忍" : (killCount <= 99 ? "上忍" : "超忍")))), 320, top + 10 + 34, 17, 11599614, 17020);
         if (killCount >= 100) GameScreen.drawOutlinedText(graphics, "你太牛了！", 320, top + 10 + 68, 17, 11599614, 17020);
         GameScreen.drawTopText("从头再来", 16777215);
         GameScreen.drawBottomText("返回菜单", 16777215);
         int js;
         switch (GameCanvas.lastKey) {
            case -7:
               // The best score is updated before reset() is called, so the comparison uses this
               // round's score.
               this.updateBestScore();
               this.reset();
               this.core.requestPage(2);
               break;
            case -6:
               js = 1;
               this.selectAction(js);
               this.resetMode(0);
               this.setRank(1);
               return;
         }

         return;
      } else {
         // There are two base rows, one more when the score ties or beats the record (for the
         // message row), and two more for the closing lines when flag is set.
         boxHeight = 34 * ((flag?2:0) + (this.score >= GameScreen.savedCoins ? 3 : 2)) + 10;
         GfxUtil.fillAlphaRect(0, (360 - boxHeight) / 2, 640, boxHeight, 1850475, 90);
         GfxUtil.tileHorizontal(GameScreen.smallImages.select(34), 0, (360 - boxHeight) / 2 - 9, 640);
         GfxUtil.tileHorizontal(GameScreen.smallImages.select(34), 0, (360 - boxHeight) / 2 + boxHeight, 640);
         top = 180 - boxHeight / 2;
         GameScreen.drawOutlinedText(graphics, "最高分：" + GameScreen.savedCoins, 320, top + 10, 17, 11599614, 17020);
         GameScreen.drawOutlinedText(graphics, "得分：" + this.score, 320, top + 10 + 34, 17, 11599614, 17020);
         GameScreen.drawOutlinedText(graphics, this.score > GameScreen.savedCoins ? "恭喜你，打破记录！" : (this.score == GameScreen.savedCoins ? "恭喜你，与记录持平！" : ""), 320, top + 10 + 68, 17, 11599614, 17020);
         if (flag) {
            // These rows move down by one when the record message row is present, so they never
            // overlap it.
            GameScreen.drawOutlinedText(graphics, "欲知后事，",320, top + 10 + 34 * (2 + (this.score >= GameScreen.savedCoins ? 1 : 0)), 17, 11599614, 17020);
            GameScreen.drawOutlinedText(graphics, "敬请期待续作！",320, top + 10 + 34 * (3 + (this.score >= GameScreen.savedCoins ? 1 : 0)), 17, 11599614, 17020);
         }
         
         if (!flag) {
            if (this.core.skillUnlockedE && this.isRightSide) {
               GameScreen.drawTopText("继续挑战", 16777215);
            } else if (this.core.skillUnlockedF && !this.isRightSide) {
               GameScreen.drawTopText("继续挑战", 16777215);
            } else {
               GameScreen.drawTopText("从头再来", 16777215);
            }

            GameScreen.drawBottomText("返回菜单", 16777215);
            switch (GameCanvas.lastKey) {
            case -7:
               this.updateBestScore();
               this.reset();
               this.core.requestPage(2);
               break;
            case -6:
               this.updateBestScore();
               if (this.core.skillUnlockedE && this.isRightSide) {
                  this.setSelection(cameraX, bonusLevel);
               } else if (this.core.skillUnlockedF && !this.isRightSide) {
                  this.setSelection(cameraX, bonusLevel);
                  // roundTime is reloaded from angleTable by cameraX, so cameraX must stay within
                  // 0..5 here.
                  this.roundTime = this.angleTable[cameraX];
               } else {
                  this.selectAction(2);
               }

               this.resetMode(0);
               this.setRank(1);
               return;
            }
            return;
         } else {
            GameScreen.drawBottomText("返回菜单", 16777215);
            switch (GameCanvas.lastKey) {
            case -7:
               this.updateBestScore();
               this.reset();
               this.core.requestPage(2);
            default:
            	break;
            }
         }

         // the ending banner slides in from both sides in two steps
         switch(animStep - 20){
         case 0:
             frames.select(16);
             graphics.drawImage(frames.current, 320 - this.slideX, 20, 24);

             frames.select(17);
             graphics.drawImage(frames.current, 320 + this.slideX, 20, 20);

             // slideX drops by 20 each frame. Starting from 0, stage 0 ends after three frames (0,
             // -20, -40, then -60), and slideX is then reset to 320 for the next stage.
             this.slideX -= 20;
             if(this.slideX < -40){
            	 GameCanvas.setPalette(0xffffff);
                 this.slideX = 320;
                 this.animStep++;
             }
             break;
         case 1:
             frames.select(16);
             graphics.drawImage(frames.current, 320, 20, 24);

             frames.select(17);
             graphics.drawImage(frames.current, 320, 20, 20);

             frames.select(15);
             graphics.drawImage(frames.current, 320 - this.slideX, 20, 24);

             frames.select(18);
             graphics.drawImage(frames.current, 320 + this.slideX, 20, 20);
             this.slideX -= 20;
             // Stage 1 slides the second pair in from 320 until it meets the center. That takes 17
             // frames at 20 pixels each before stage 2 holds the final layout.
             if(this.slideX < 0){
         		GameCanvas.setPalette(0xffffff);
         		this.slideX = 320;
         		this.animStep++;
             }
             break;
         case 2:
             frames.select(19);
             graphics.drawImage(frames.current, 320, 8, 17);
             frames.select(16);
             graphics.drawImage(frames.current, 320, 20, 24);

             frames.select(17);
             graphics.drawImage(frames.current, 320, 20, 20);

             frames.select(15);
             graphics.drawImage(frames.current, 320 -  40, 20, 24);

             frames.select(18);
             graphics.drawImage(frames.current, 320 +  40, 20, 20);

             break;
         default:
             break;
         }

         if(this.animStep < 20){
             this.animStep++;
         }

      }
   }
   
   private void drawIconNumber(int value, int x, int y) {
	   GameScreen.smallImages.select(32);
	   GameCanvas.drawRegion(GameScreen.smallImages.current, x, y, 36, 0, 9, 10);
	   GameCanvas.drawRegion(GameScreen.smallImages.current, x + 12, y, value * 9, 0, 9, 10);
   }
   
   // draws the remaining time as mm:ss at a fixed position
   private void drawTimer(int time, int sx, int sy) {
      int seconds = time;
      int y = 2;
      int x = 297;
      // When the timed mode is on and the round time is used up, the passed value is ignored and
      // the clock is pinned at 00:01, so it never shows zero or a negative time.
      if(core.timedMode && roundTime - BattleField.elapsedMillis / 1000L <= 0L)  seconds = 1;
      int minutes = seconds / 60;
      int rest = seconds % 60;
      GameScreen.smallImages.select(45);
      // Each glyph is a 9-pixel cell in the strip, and offset 90 is the eleventh cell, used as the
      // separator. For example, 125 seconds gives minutes 2 and rest 5, drawn as 02:05.
      GameCanvas.drawRegion(GameScreen.smallImages.current, x, y, minutes / 10 * 9, 0, 9, 13);
      x += this.digitSpacing;
      GameCanvas.drawRegion(GameScreen.smallImages.current, x, y, minutes % 10 * 9, 0, 9, 13);
      x += this.digitSpacing;
      GameCanvas.drawRegion(GameScreen.smallImages.current, x, y, 90, 0, 9, 13);
      x += this.digitSpacing;
      GameCanvas.drawRegion(GameScreen.smallImages.current, x, y, rest / 10 * 9, 0, 9, 13);
      x += this.digitSpacing;
      GameCanvas.drawRegion(GameScreen.smallImages.current, x, y, rest % 10 * 9, 0, 9, 13);
   }
   
   private void drawScoreDigits(int value, int sx, int sy) {
      GameScreen.smallImages.select(44);
      sx += 48;

      for(int k = 0; k < 6; ++k) {
         // Exactly six digits are drawn, right to left, starting at sx + 48. Each glyph is 8
         // pixels wide (value % 10 << 3), so higher digits are dropped and short values get
         // leading zeros. For example, 1234 shows as 001234.
         GfxUtil.drawRegion(GameScreen.smallImages.current, sx, 2, value % 10 << 3, 0, 8, 11, 24);
         value /= 10;
         sx -= 8;
      }

   }
   
   private void drawCountDigits(int value, int sx, int sy) {
      // The digit count comes from the decimal string, so drawing starts at the rightmost slot and
      // steps left. For example, 37 has length 2, so the first digit drawn is the 7, at sx + 9.
      int length = (new StringBuffer()).append("").append(value).toString().length();
      sx += (length - 1) * 9;

      for(int k = 0; k < length; ++k) {
         GfxUtil.drawRegion(GameScreen.smallImages.select(27), sx, sy, 9 * (value % 10), 0, 9, 11, 20);
         value /= 10;
         sx -= 9;
      }

   }
   
   public final void drawSignedValue(int value, int subValue, int sx, int sy, int shift){
		GameScreen.coverImages.select(48);
		// The tag background shifts one more glyph to the left when a sub value is drawn, to fit
		// the extra digit and separator.
		GfxUtil.drawRegion(GameScreen.coverImages.current, sx - 9 * (subValue < 0 ? 2 : 3) - shift, sy - 1, 0, 0, 32, 16, 24);
		if(subValue >= 0){
			GfxUtil.drawRegion(GameScreen.smallImages.select(27), sx, sy + 1, subValue * 9 , 0, 9, 11, 24);
			sx -= 9;
			GfxUtil.drawRegion(GameScreen.smallImages.select(27), sx, sy + 1, 90 , 0, 9, 11, 24);
			sx -= 9;
		}
		GfxUtil.drawRegion(GameScreen.smallImages.select(27), sx, sy + 1, value * 9 , 0, 9, 11, 24);
		// A sub value from -10 to -1 draws only a separator to the left of the main value.
		if(subValue < 0 && subValue >= -10){
			sx -= 12;
			GfxUtil.drawRegion(GameScreen.smallImages.select(27), sx, sy + 1, 90 , 0, 9, 11, 24);
		}
	}
   
   private void drawValueTag(int value, int sx, int sy, int shift) {
      GameScreen.coverImages.select(48);
      GfxUtil.drawRegion(GameScreen.coverImages.current, sx - 27 + 7, sy - 1, 0, 0, 32, 16, 24);
      GfxUtil.drawRegion(GameScreen.smallImages.select(27), sx - 9, sy + 1, value * 9, 0, 9, 11, 24);
   }
   
   private void setAnimState(int i) {
      this.animState = i;
      this.animTick = 0;
   }
   
   private void setPendingState(int i) {
      this.targetScore = i;
      this.setAnimState(2);
   }
   
   private void drawHud(Graphics graphics) {
	   GameScreen.smallImages.select(41);
	   graphics.drawImage(GameScreen.smallImages.current, -3, 4, 20);
	   // While animState matches an element's code, that element draws only on odd ticks and so
	   // blinks. The codes are 0 for lives, 1 for the timer, 3 for energy, 4 for bonus points and
	   // 5 for the bonus icon.
	   if(bonusType >= 0 && (animState != 5 || animTick % 2 != 0)){
		   GameScreen.smallImages.select(12 + bonusType);
		   graphics.drawImage(GameScreen.smallImages.current, 54, 44, 3);
	   }
	   if(bonusType != 4 && flashTick > 0){
		   flashTick = 0;
		   flashDone = true;
	   }	
	   // The flash plays at most once per bonus. Once flashTick passes 40, flashDone stays set,
	   // and switching to another bonus also marks it done.
	   if(bonusType == 4 && bonusType == 4 && !flashDone){
		   GameScreen.smallImages.select(74);
		   GfxUtil.drawRegion(GameScreen.smallImages.current, 55, 55, 0, (flashTick % 2) * 15, 92, 15, 17);
		   if(flashTick > 40){
			  flashTick = 0;
			  flashDone  = true;
		   }
		   flashTick++;
	   }
	   // The lives counter shows lives - 1.
	   if(animState != 0 || animTick % 2 != 0) drawIconNumber(lives - 1, 63, 19);
	   
	   if(animState != 1 || animTick % 2 != 0) {
		   if(!GameScreen.showingResult){
			   if(core.skillUnlockedF){
				   if(core.timedMode) {
					   firstFrame = true;
					   drawTimer(roundTime - (int)BattleField.elapsedMillis / 1000, 297, 2);
				   }else{
					   if(roundTime - (int)BattleField.elapsedMillis / 1000 >= 0){
						   drawTimer(roundTime - (int)BattleField.elapsedMillis / 1000, 297, 2);
					   } else {
						   drawTimer(0, 297, 2);
					   }
				   }
			   }else{
				   if(roundTime - (int)BattleField.elapsedMillis / 1000 >= 0){
					   drawTimer(roundTime - (int)BattleField.elapsedMillis / 1000, 297, 2);
				   } else {
					   drawTimer(0, 297, 2);
				   }
			   }
		   }else{
			   drawTimer(0, 297, 2);
		   }
	   }
	   
	   if(!GameScreen.showingResult){
		   if(animState != 2) {
			   drawScoreDigits(score, 584, 2);
		   } else {
			   // State 2 counts the displayed score up by 100 per frame, clamps it to the real
			   // score and then ends the state. For example, going from 0 to 250 takes three
			   // frames: 100, 200, 250.
			   if(targetScore < score){
				   targetScore += 100;
				   if(targetScore >= score){
					   targetScore = score;
					   setAnimState(-1);
				   }
			   }
			   drawScoreDigits(targetScore, 584, 2);
		   }
	   }
	   
	   if(MapController.scene4Done){
		   GameScreen.smallImages.select(6);
		   graphics.drawImage(GameScreen.smallImages.current, 578, 16, 20);
		   // In this scene the counter shows how many of 10 kills remain.
		   drawCountDigits(10 - killCount, 612, 20);
	   } else {
		   if(GameScreen.showingResult){ 
			   GameScreen.smallImages.select(5);
			   graphics.drawImage(GameScreen.smallImages.current, 588, 5, 20);
			   drawCountDigits(killCount, 598, 21);
		   } else {
			   // Camera positions 0 and 3 show a single value. The others also show bonusLevel + 1
			   // as a second value.
			   if(cameraX == 0 || cameraX == 3){
				   drawValueTag(cameraX + 1, 638, 15,0);
			   } else {
				   drawSignedValue(cameraX + 1, bonusLevel + 1, 638 ,15, 0);
			   }
		   }
	   }
	   
	   

		if (animState != 3 || animTick % 2 != 0) {
			int level = energy, y = 25, x = 62;
			// The level is clamped to 0..10 to match the 11 entries of jumpSpeeds. The bar width
			// is 96 - jumpSpeeds[level], so level 0 gives 0 pixels and level 10 gives the full 96.
			if (level < 0) level = 0;
			if (level > 10) level = 10;
			GameScreen.smallImages.select(31);
			GameCanvas.drawRegion(GameScreen.smallImages.current, x, y, 0, 0, 96
					- jumpSpeeds[level], 9);
		}

		if (animState != 4 || animTick % 2 != 0) {
			int points = bonusPoints, y = 42, x = 65;
			if (points < 0) points = 0;
			if (points > 100) points = 100;
			GameScreen.smallImages.select(42);
			// Points are clamped to 0..100 and scaled to a 48-pixel bar. For example, 50 points
			// draws 24 pixels.
			GameCanvas.drawRegion(GameScreen.smallImages.current, x, y, 0, 0, points * 48 / 100, 9);
		}
		// State 2 is excluded because the score count-up ends itself. Other blink states end after
		// 10 ticks.
		if(animState >= 0 && animState != 2){
			++this.animTick;
			if(this.animTick > 10) this.setAnimState(-1);
		}
		
		if (MapController.scene2Done){
			int gauge = 0;
			if(enemies[0] != null){
				gauge = enemies[0].maxWait;
			}
			GameScreen.smallImages.select(3);
			graphics.drawImage(GameScreen.smallImages.current, 490, 80, 40);
			GameScreen.smallImages.select(4);
			graphics.drawImage(GameScreen.smallImages.current, 640, 80, 40);
			graphics.setColor(0);
			// The black bar covers the missing part of the gauge, anchored at the right edge. A
			// gauge of 10 covers nothing, while a gauge of 4 covers 88 pixels starting at x 550.
			graphics.fillRect(638 - (10 - gauge)*147/10 , 71, (10 - gauge)*147/10, 7);
		}
		
		if(MapController.scene5Done){
			int gauge = 0;
			if(enemies[0] != null){
				gauge = enemies[0].maxWait;
			}
			GameScreen.smallImages.select(2);
			graphics.drawImage(GameScreen.smallImages.current, 460, 80, 40);
			GameScreen.smallImages.select(4);
			graphics.drawImage(GameScreen.smallImages.current, 610, 80, 40);
			graphics.setColor(0);
			// This is the same bar as above, moved 30 pixels left to match the shifted frame
			// images.
			graphics.fillRect(638 - (10 - gauge)*147/10 - 30 , 71, (10 - gauge)*147/10, 7);
		}
   }
   
   private void placeCursor(int sx, int sy, int w, int h) {
	   // The player sprite is created lazily the first time it is placed.
	   if(BattleField.player == null) BattleField.player = new SpriteAnimation(this);
	   BattleField.player.setCell(50, 70);
	   BattleField.player.setState(w, h);
	   BattleField.player.posX = sx;
	   BattleField.player.posY = sy;
	}
   
   public final void setRank(int rank){
	   this.rankValue = rank;
	   this.requestState(11, true);
   }

   public final void onKeyAction(int i) {
      this.view.enterScene(cameraX, bonusLevel,0);
   }
   
   public static int getFrameOffset(int index,int offset){
	   // The table starts at 53, so index 0 with offset 0 returns 0, and later entries are
	   // relative to it.
	   return frameIndices[index] + offset - 53;
   }
   
   public final void setSelection(int camX ,int bonus) {
	   cameraX = camX;
	   bonusLevel = bonus;
   }
   
   public final void resetCountdown(){
	   countdown = 51;
   }
   
   private void handleInput(int key){
	   	  if(!view.canMoveInState(key)) return;
		  // Both flags are set just above, so the checks on them below always pass within this
		  // call.
		  inputEnabled = true;
		  soundOn = true;
		  if (!view.resolveRoleMove(key, player.posX, player.posY)) {
	      if(player.getState() == 2 && player.getDirection() != key){
	    	  player.setState(2,key);
	      }
	      if(player.getState() == 1){
	    	  player.setState(2,player.getDirection());
	      }
	      if(soundOn){
	    	  // after several blocked moves the player is pushed back and up
	    	  if(view.checkStandingOn() == 1) {
			  // When standing on type 1, the fourth blocked move in a row triggers the knockback.
			  // Otherwise it takes the sixth, with a larger rise (30 instead of 12).
			  if(++BattleField.blockedSteps > 3) {
				  triggered = true;
				  shakeTarget = player.getDirection() == 1?-7:7;
			  	  riseSpeed = 12;
			  	  facing = -12;
			  	  player.setState(3,player.getDirection()); 
			    }
	    	  } else
	    	  if(++BattleField.blockedSteps > 5){
	    		  shakeTarget = player.getDirection() == 1?-7:7;
		  		  riseSpeed = 30;
		  		  facing = -20;
		  		  player.setState(3,player.getDirection());
	    	  }
	      }
		  } else {
		  // A successful move clears the blocked-move streak.
		  blockedSteps = 0;
		  if (inputEnabled) {
			   switch (key) {
			   case 0:
			   case 1:
				        // Pressing the same direction again while already moving that way resets
				        // the player.
				        if (player.isAtDirection(1,key)) player.reset();
				        else player.setState(1, key);
				        break;
			   }
		  }
		  }
   }
   
   private void drawScrollingBand(Graphics graphics, int step, int y) {
	   // The clip keeps a clipInset margin on each side. With 160, only the middle 320 pixels
	   // show.
	   graphics.setClip(clipInset, 0, 640 - (clipInset << 1),360);
      frames.select(12);
      int i = scrollOffset;
      // The 229-pixel tile is repeated to the right and left of scrollOffset so the clipped band
      // stays covered as the offset grows each frame.
      while(i + 229 < 640){
    	  i += 229;
    	  graphics.drawImage(frames.current, i, y + 98, 36);
      }
      i = scrollOffset;
	  while(i>0){
		  i -= 229;
		  graphics.drawImage(frames.current, i, y + 98, 36);
	  }
      graphics.drawImage(frames.current, scrollOffset, y + 98, 36);
      scrollOffset += step;
      graphics.setClip(0, 0, 640, 360);
   }
   
   private void drawTitle(Graphics graphics, int i) {
      frames.select(14);
      graphics.drawImage(frames.current, 320, i, 17);
   }
}
