package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import engine.core.gfx.GfxUtil;
import engine.core.canvas.GameCanvas;
import game.actor.Actor;

public final class BattleField{
	public  int state;
	GameScreen core;
	MapController view;
	public static Actor player;
	private int animFrame = 0;
	private int frameNumber = 0;
	private boolean showFlash = false;
	private int attack = 0;
	private int attackColor = 0;
	private int screenFlash = 0;
	private boolean ovr = false;
	private int animPhase = 0;
	public int score2 = 0;//教程步骤
	private boolean iconVisible = false;
	private int frame = 0,frameDivisor = 1;
	public boolean dead = false;
	private static int dieNum = 0;
	public static int cameraX = 0;
	public static int boss2 = 0;
	public static boolean wp = true;
	public int boss3 = 0;
	public static boolean pausing = false;
	public static boolean isPause = true;
	private int[] dropType;
	public int[] dropX,dropY;
	public int[] dropState;//2=空闲,4=使用中
	private int[] dropTimer;
	private int score = 0;//得分
	private int bonusType = -1;
	private Image[] images = null;
	private int bannerFrame = 0;
	private int bannerStep = 1;
	public static boolean bannerShown = false;
	public Actor[] enemies;
	public int[] actorTimers;
	private int[] enemyType;
	private int[] enemyX,enemyY;
	private int[] enemyTimer;
	private int[] enemyId;

	private void handleEnemyTurn(int i) {
		// Score is awarded before the state change below, so every listed stats value scores even
		// when a boss survives the hit; unlisted values score nothing.
		switch(enemies[i].stats) {
		case 2:
		case 6:
		case 9:
			score+=100;
			break;
		case 3:
		case 7:
		case 11:
			score+=200;
			break;
		case 4:
			score+=200;
			break;
		case 5:
		case 12:
			score+=200;
			break;
		case 8:
			score+=500;
			break;
		case 10:
			score+=500;
			break;
		}
		switch(enemies[i].stats) {
		// Stats 13 and 14 take one point of maxHp on enemies[0] at most once every 11 ticks of
		// frameNumber, and only die when the enemy's own maxHp reaches zero.
		case 13:
		case 14:
			if(frameNumber>10) {
				enemies[0].maxHp--;
				frameNumber=0;
				enemies[0].startFlash();
			}
			if(enemies[i].maxHp <= 0) {
				// Returning here skips the break, so the boss kill ends the stage with 2000 points
				// and no drop.
				score += 2000;
				enemies[i].setState(5, enemies[i].orientation);
				ovr=true;
				return;
			}
			break;
		default:
			enemies[i].setState(5, enemies[i].orientation);
			if(MapController.killMode) {
				//击杀满10个结束
				if(++dieNum >= 10) {
					// All five player flags are cleared before clearStage() so no stale player
					// state is carried into the cleared stage.
					player.setFlag(3, false);
					player.setFlag(0, false);
					player.setFlag(2, false);
					player.setFlag(1, false);
					player.setFlag(4, false);
					clearStage();
					ovr=true;
					return;
				}
				break;
			}
			if(GameScreen.upFirst) {
				dieNum++;
				if(GameCanvas.rand(0, 10) <= 10) {
					int posX = enemies[i].macroX;
					// Drop X is clamped to 20 pixels inside the view bounds so a kill at the map
					// edge never spawns a pickup off screen; Y is left as is.
					if(posX < view.leftBound + 20)
						posX = view.leftBound + 20;
					if(posX > view.rightBound - 20)
						posX = view.rightBound - 20;
					int posY = enemies[i].macroY;
					// The drop arrays are built lazily on the first kill that needs them.
					if(this.dropState == null) {
						this.initArrays();
					}
					//在空闲位置生成掉落物
					for(int j=0; j < this.dropState.length; j++) {
						if(this.dropState[j] == 2) {
							this.dropType[j] = GameCanvas.rand(0, 9);
							this.dropX[j] = posX;
							this.dropY[j] = posY;
							this.dropTimer[j] = 0;
							this.dropState[j] = 4;
							return;
						}
					}
				}
			}
			break;
		}
	}
	
	private boolean collidesWithEnemy(int collX, int collW, int collY, int collH, int j) {
		// Each enemy type uses its own half-size box around (enemyX, enemyY): type 0/1 is 12 by 5,
		// types 2 and 4 are 15 by 15, type 3 is 10 by 10. X edges use strict comparison and Y
		// edges inclusive, so a box only touching horizontally does not collide. Unknown types
		// never collide.
		switch(this.enemyType[j]) {
		case 0:
		case 1:
		{
			if(this.enemyX[j] + 12 > collX && this.enemyX[j] - 12 < collX + collW
					&& this.enemyY[j] + 5 >= collY && this.enemyY[j] - 5 <= collY + collH) {
				return true;
			}
			return false;
		}
		case 2:
		{
			if(this.enemyX[j] + 15 > collX && this.enemyX[j] - 15 < collX + collW
					&& this.enemyY[j] + 15 >= collY && this.enemyY[j] - 15 <= collY + collH) {
				return true;
			}
			return false;
		}
		case 3:
		{
			if(this.enemyX[j] + 10 > collX && this.enemyX[j] - 10 < collX + collW
					&& this.enemyY[j] + 10 >= collY && this.enemyY[j] - 10 <= collY + collH) {
				return true;
			}
			return false;
		}
		case 4:
		{
			if(this.enemyX[j] + 15 > collX && this.enemyX[j] - 15 < collX + collW
					&& this.enemyY[j] + 15 >= collY && this.enemyY[j] - 15 <= collY + collH) {
				return true;
			}
			return false;
		}
		}
		return false;
	}
	
	private void resetEnemy(int i) {
		// Slot state 2 marks the enemy slot free, the same value dropState uses for an idle slot.
		this.enemyId[i] = 2;
		this.enemyTimer[i] = 0;
	}
	
	private void advanceAnimPhase() {
		// Zero means idle; any positive phase cycles 1..7 then wraps to 0, so the animation stops
		// by itself after one round.
		if(animPhase > 0) {
			animPhase++;
			animPhase %= 8;
		}
	}
	
	private void drawBanner(Graphics g) {
		// The banner appears only once the camera has reached 3 and the flag is set.
		if(cameraX < 3 || !bannerShown)
			return;
		this.loadImages();
		// bannerFrame bounces between 0 and 2, so images must hold at least three entries; e.g.
		// 0,1,2,1,0,1...
		bannerFrame += bannerStep;
		if(bannerFrame <= 0 || bannerFrame >= 2) {
			bannerStep = -bannerStep;
		}
		g.drawImage(images[bannerFrame], -110, 50, Graphics.TOP|Graphics.LEFT);
	}
	
	/**
	 * The screen is filled red on even counts only, giving a blink; with i = 5 that is six ticks,
	 * three of them red, after which the flash turns off.
	 */
	private void blinkColor(int i) {
		if(showFlash) {
			if(attack % 2 == 0) {
				GameCanvas.fillScreen(0xff0000);
			}
			attack ++;
			if(attack > i) {
				attack = 0;
				showFlash = false;
			}
		}
	}

	private void drawTutorial(Graphics g) {
		// The tutorial runs only while cameraX is 0 or less.
		if(BattleField.cameraX > 0) 
			return;
		if(this.iconVisible) {
			GameScreen.smallImages.getImage(40);
			GfxUtil.drawClip(GameScreen.smallImages.image,55,55,
					0,frame%2*15,87,15,17);
			frame++;
			if (frame>20) {
				frame = 0;
				iconVisible = false;
			}
		}
		if(core.dialogOpen && this.animFrame==0) {
			// lastKey 268435455 means no answer yet, so the dialog stays open; it is the same
			// value written to currentKey after each bubble.
			switch(GameCanvas.lastKey) {
			case 268435455: return;
			case -6:
			case -5:
			case 53:
			case 103:
				GameScreen.hintWalk = true;
				GameScreen.hintAttack = true;
				GameScreen.hintLamp = true;
				GameScreen.hintSkill = true;
				core.hideDialog();
				// The soft keys, 5 and 103 start the tutorial at step 1 with every hint armed; any
				// other key skips to step 11 with all hints off.
				this.score2 = 1;
				return;
			default://开始进入游戏
				GameScreen.hintWalk = false;
				GameScreen.hintAttack = false;
				GameScreen.hintLamp = false;
				GameScreen.hintSkill = false;
				this.iconVisible = false;
				core.hideDialog();
				this.score2 = 11;
				return;
			}
		}
		// score2 above 10 means the tutorial is over; both the skip path and step -1 set it to 11.
		if(this.score2 > 10) {
			return;//结束教程
		}
		// New tips are only queued while no bubble is showing, so only one hint is on screen at a
		// time.
		if(!core.bubbleVisible) {
			//主角状态和教程文字
			switch(this.score2) {
			case -1:
				core.showTip("当前版本，主角无敌", -1);
				this.score2 = 11;
				this.frame = 0;
				break;
			case 0: core.showDialog("是否开启教程？", false);
			    // Each step forces player state 2 and resets frame so the bubble animation starts
			    // from its first image.
			    player.setState(2, player.getDirection());
		        this.frame = 0;
			    break;
			case 1: //行走提示
				core.showBubble("按4、6键行走",-1,1);
		        player.setState(2, player.getDirection());
		        this.dead = true;
			    this.frame = 0;
		        GameCanvas.currentKey=268435455;
			    break;
			case 2: //跳跃提示
				core.showBubble("按1、2、3键跳跃",-1,2);
		        player.setState(2, player.getDirection());
		        this.dead = true;
			    this.frame = 0;
		        GameCanvas.currentKey=268435455;
			    break;
			case 3: 
				// Step 3 is held back while the player is in state 5.
				if(player.getState()!=5){
					core.showBubble("按方向键浏览地图",-1,3);
			        player.setState(2, player.getDirection());
			        this.dead = true;
				    this.frame = 0;
			        GameCanvas.currentKey=268435455;
				}
				break;
			}
			//主角移动
			if(GameScreen.hintWalk && player.getState() == 6) {
				core.showBubble("",-1,4);
		        GameScreen.hintWalk=false;
			    this.frame = 0;
		        GameCanvas.currentKey=268435455;
			} 
			//攻击敌人
			if(GameScreen.hintAttack && this.enemies != null) {
				for(int i=0; i < this.enemies.length; i++) {
					// An enemy counts as visible once its screen X lies between 10 and 630.
					if(this.enemies[i] != null
							&& MapController.worldToScreenX(this.enemies[i].macroX) >= 10
							&& this.view.toScreenX(this.enemies[i].macroX) <= 630) {
						GameScreen.hintAttack = false;
						core.showBubble("按5键攻击敌人！",-1,5);
				        this.dead = true;
					    this.frame = 0;
				        GameCanvas.currentKey=268435455;
						return;
					}
				}
			}
			if(GameScreen.hintLamp) {
				// The lamp hint fires once the right edge of the view passes world X 957, near the
				// lamp drawn at X 938 in bubble case 6.
				if(MapController.cameraX + MapController.viewWidth > 957) {
					GameScreen.hintLamp = false;
					core.showBubble("路灯可被击落！",-1,6);
			        this.dead = true;
				    this.frame = 0;
			        GameCanvas.currentKey=268435455;
				}
			}
			//忍术
			if(GameScreen.hintSkill) {
				if(this.bonusType > -1) {
					GameScreen.hintSkill = false;
					core.showBubble("按下发动忍术",-1,8);
			        this.dead = true;
				    this.frame = 0;
			        GameCanvas.currentKey=268435455;
				    // For bonus type 4 the icon is not shown and the remaining checks run on.
				    if(this.bonusType != 4) {
				    	this.iconVisible = true;
				    	return;
				    }
				}
			}
		}
		if(core.bubbleVisible && core.bubbleRowIndex > -1) {
			// bubbleRowIndex picks the animation that matches the hint number passed to
			// showBubble.
			switch(core.bubbleRowIndex) {
			case 1: //行走
			{
				int doubleJumpDX = 10;
				int doubleJumpDY = 45;
				this.frameDivisor = 2;
				// With frameDivisor 2 the image index is 54 or 55 and the offset steps 0 or 2
				// pixels, since frame resets once frame/2 exceeds 1.
				GameScreen.smallImages.getImage(54 + this.frame / this.frameDivisor);
				g.drawImage(GameScreen.smallImages.image,
						MapController.worldToScreenX(player.macroX - doubleJumpDX) 
						+ (this.frame / frameDivisor << 1),
						 MapController.worldToScreenY(player.macroY - doubleJumpDY),
						  Graphics.RIGHT | Graphics.TOP);
				GameCanvas.drawMirrored(GameScreen.smallImages.image,
						MapController.worldToScreenX(player.macroX + doubleJumpDX)
						- (this.frame / frameDivisor << 1), 
						MapController.worldToScreenY(player.macroY - doubleJumpDY), 
						Graphics.LEFT | Graphics.TOP);

				g.drawImage(GameScreen.smallImages.getImage(52),
						MapController.worldToScreenX(player.macroX - doubleJumpDX - 16) 
						+ (this.frame / frameDivisor << 1),
						 MapController.worldToScreenY(player.macroY - doubleJumpDY + 6),
						  Graphics.RIGHT | Graphics.TOP);
				g.drawImage(GameScreen.smallImages.getImage(50), 
						MapController.worldToScreenX(player.macroX + doubleJumpDX + 16)
						- (this.frame / frameDivisor << 1),
						MapController.worldToScreenY(player.macroY - doubleJumpDY + 6),
						Graphics.LEFT | Graphics.TOP );
				this.frame++;
				if(this.frame / this.frameDivisor > 1) {
					this.frame = 0;
				}
				break;
			}
			case 2: //跳跃
			{
				this.frameDivisor = 2;
				int mapY = view.toScreenY(player.macroY
						- player.cellY);
				int screenPlayX =  MapController.worldToScreenX(player.macroX) + 5;
				int hitw = 10;
				int hith = 10;

				int animH = this.frame / this.frameDivisor << 1;
				int animW = this.frame / this.frameDivisor << 1;
				GameScreen.smallImages.getImage(54 + this.frame / this.frameDivisor);
				GameCanvas.drawRotated(GameScreen.smallImages.image,
						screenPlayX - hitw, mapY - hith - 27 - animW,
								5);
				GameCanvas.drawTransformed(GameScreen.smallImages.getImage(62 + this.frame / this.frameDivisor), 
						screenPlayX - hitw - animH, mapY - animW,
						Graphics.BOTTOM | Graphics.RIGHT,2);
				GameCanvas.drawTransformed(GameScreen.smallImages.getImage(62 + this.frame / this.frameDivisor), 
						screenPlayX + hitw + animH, mapY - animW,
						Graphics.BOTTOM | Graphics.LEFT,0);

				g.drawImage(GameScreen.smallImages.getImage(48), 
						screenPlayX + hitw + 12,
						mapY - hith - 8 - animW,
						Graphics.LEFT | Graphics.TOP );
				g.drawImage(GameScreen.smallImages.getImage(46), 
						screenPlayX - hitw - 12 - animH,
						mapY - hith - 8 - animW,
						Graphics.RIGHT | Graphics.TOP);
				g.drawImage(GameScreen.smallImages.getImage(47), 
						screenPlayX - 1 + animH,
						mapY - hith - 5 - animW,
						Graphics.HCENTER | Graphics.BOTTOM );


				this.frame++;
				if(this.frame / this.frameDivisor > 1) {
					this.frame = 0;
				}
				break;
			}
			case 3: //方向键
			{
				this.frameDivisor = 2;
				
				int mapY = view.toScreenY(player.macroY
						- player.cellY / 2);
				int screenPlayX = MapController.worldToScreenX(player.macroX) + 5;

				// frame/2 runs 0..3 here, so the arrows shift 0,3,0,3 pixels while the centre
				// cycles images 59 to 61.
				int animW = this.frame / this.frameDivisor % 2 * 3;
				int arr = this.frame / frameDivisor%2*3;
				switch (this.frame / this.frameDivisor) {
				case 0:
					g.drawImage(GameScreen.smallImages.getImage(59), screenPlayX,mapY,Graphics.HCENTER | Graphics.VCENTER);
					break;
				case 1:
					g.drawImage(GameScreen.smallImages.getImage(59), screenPlayX, mapY, 3);
					g.drawImage(GameScreen.smallImages.getImage(60), screenPlayX, mapY, 3);
					break;
				case 2:
					g.drawImage(GameScreen.smallImages.getImage(60), screenPlayX, mapY,3);
					g.drawImage(GameScreen.smallImages.getImage(61), screenPlayX, mapY,3);
					break;
				case 3:
					g.drawImage(GameScreen.smallImages.getImage(59), screenPlayX, mapY, 3);
					g.drawImage(GameScreen.smallImages.getImage(60), screenPlayX, mapY,3);
					break;
				
				}
				GameScreen.smallImages.getImage(53);
				g.drawImage(GameScreen.smallImages.image,
						screenPlayX,
						mapY - player.cellY / 2 - animW,
						Graphics.BOTTOM|Graphics.HCENTER);
				GameCanvas.drawFlipped(GameScreen.smallImages.image,
						screenPlayX,
						mapY + player.cellY / 2 + animW,
						Graphics.TOP | Graphics.HCENTER);

				GameCanvas.drawTransformed(GameScreen.smallImages.image,
						screenPlayX - 35-arr,
						mapY,
						Graphics.RIGHT | Graphics.VCENTER,6);
				GameCanvas.drawTransformed(GameScreen.smallImages.image,
						screenPlayX + 35+arr,
						mapY,
						Graphics.LEFT | Graphics.VCENTER,5);
				this.frame++;
				if(this.frame / this.frameDivisor > 3) {
					this.frame = 0;
				}
				break;
			}
			case 4:
			{
				int imgW = 40;
				this.frameDivisor = 2;
				int screenHitY = view.toScreenY(player.macroY - player.cellY);
				screenHitY += imgW;

				int hitX = MapController.worldToScreenX(player.macroX);
				hitX += 20;
				if(player.getDirection() == 0) {
					// Facing direction 0 moves the hint 40 pixels to the left of the player.
					hitX -= imgW;
				}

				int animW = this.frame / frameDivisor << 1;
				int animH = this.frame / frameDivisor << 1;

				if(player.getDirection() == 1) {
					GameCanvas.drawTransformed(GameScreen.smallImages.getImage(62 + this.frame / this.frameDivisor), 
							hitX + 10 + animW,
							screenHitY - animH,
							Graphics.BOTTOM | Graphics.LEFT,0);
					g.drawImage(GameScreen.smallImages.getImage(48), 
							hitX + 10 + 12 + animW,
							screenHitY - 18 - animH,
							Graphics.LEFT | Graphics.TOP);
				} else {
					GameCanvas.drawTransformed(GameScreen.smallImages.getImage(62 + this.frame / this.frameDivisor), 
							hitX - 10 - animW,
							screenHitY - animH,
							Graphics.BOTTOM | Graphics.RIGHT,2);
					g.drawImage(GameScreen.smallImages.getImage(46), 
							hitX - 10 - 12 - animW,
							screenHitY - 18 - animH,
							Graphics.RIGHT | Graphics.TOP);
				}

				this.frame++;
				if(this.frame / this.frameDivisor > 1) {
					this.frame = 0;
				}

				break;
			}
		
			case 5: //敌人
			{
				this.frameDivisor = 2;
				int screenY = view.toScreenY(player.macroY - player.cellY);
				// The enemy hint is drawn 40 world units on the side the player is not facing.
				int w = player.getDirection() == 1? -1 : 1;
				int screenX = MapController.worldToScreenX(player.macroX + w * 40);
				GameScreen.smallImages.getImage(56);
				GameCanvas.drawRegion(GameScreen.smallImages.image, screenX, screenY, 
						this.frame / this.frameDivisor * 26, 0, 26, 20);
				g.drawImage(GameScreen.smallImages.getImage(49), 
						screenX + 7, 
						screenY + this.frame / this.frameDivisor * 3,
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(GameScreen.smallImages.getImage(58), screenX + 12 + 10, screenY + 3, Graphics.BOTTOM | Graphics.RIGHT);
				GameCanvas.drawMirrored(GameScreen.smallImages.getImage(58), screenX + 12 - 10, screenY + 3, Graphics.BOTTOM | Graphics.LEFT);

				this.frame++;
				if(this.frame / this.frameDivisor > 1) {
					this.frame = 0;
				}
				break;
			}
			case 6: //路灯
				// The red circle grows from radius 5 to 30 in steps of 5, then restarts at 5, so
				// it never has zero size.
				if(this.frame < 5) {
					this.frame = 5;
				}
				g.setColor(0xff0000);
				g.drawArc(MapController.worldToScreenX(938 - this.frame),
						view.toScreenY(230) - this.frame,
						this.frame << 1, this.frame << 1,
						0, 360);

				this.frame += 5;
				if(this.frame > 30) {
					this.frame = 5;
				}
				break;
			case 7:
				this.frameDivisor = 2;

				GameScreen.smallImages.getImage(56);
				// Case 7 draws at fixed screen coordinates rather than following the player.
				GameCanvas.drawRegion(GameScreen.smallImages.image,
						320, 
						100, 
						this.frame / this.frameDivisor * 26,
						0,
						26,20);
				g.drawImage(GameScreen.smallImages.getImage(51), 320, 140 + this.frame / this.frameDivisor * 3,Graphics.TOP | Graphics.HCENTER );

				this.frame++;
				if(this.frame / this.frameDivisor > 1) {
					this.frame = 0;
				}
				break;
			}
		}
	}
}
