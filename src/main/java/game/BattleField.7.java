package game;

import engine.core.display.GameCanvas;
import engine.core.graphics.GfxUtil;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import game.actor.Actor;

public final class BattleField {
    public int state;
    private int lastKey = -1;
    private int lastAction = -1;
    
    MapController view;
    public static Actor player;
    
	public static int slideState = 0;
	public static int dx = 0;
	private int enemyCnt = 0; 
	private int attackAni = 0; 
	private int stateTime = 0;
	private int jumpStep = 0;
	public int score = 0;
	public boolean statusFlag = false;
	public static int bonusLevel = 0;
	public int hp=0;
	private static boolean sliding = false;
	public static boolean paused=false;
	private static int down_y = 0;
	private static boolean dashing=false;
	public static boolean running=true; 
	private int[] unitTypes;
	private int[] unitType2;
	public int[] unitHp;
	public int[] unitFaceRight2;
	public int[] unitHp2;
	private int[] unitAttackTime;
	private int[] orbitAngles;
	private int[] orbitFrames;
	private int[] burstX;
	private int[] burstY;
	private int burstOriginX;
	private int burstOriginY;
    private int burstDir = 1;
    private int burstStep = 0;
    private int shotX;
    private int shotY;
    private int shotFrame;
    private int shotDir;
    private int boomerangSpeed = 15;
    private int boomerangTurns = 0;
    private int boomerangRange = 60;
    private int boomerangY = 0;
    private int boomerangTicks = 0;
    private int boomerangDy = 0;
    private int letterboxHeight = 5;
    private int introFrame = 0;
    private int lives = 1;
    private Image[] images = null;
	public static boolean ai = false;
	 private int hudOffset = 0;
	 private static long last_time = 0;
	 private static long chapter_time=0;
	 private static boolean flag=true; 
	 public  Actor[] enemies;
	 public  int[] stateFlags;
	private int[] skillX;
	private int[] skillStates;
	
	
	private void playSegment(int n, int off) {
        // Each stage spans three hp values from base n: offset 0 shows nothing, 1 shows entry
        // off+2q, 2 shows entry off+2q+1. Example: hp 8 with n 2 gives q 2, r 0, so no text; hp 9
        // gives r 1 and entry off+4.
        int q = (this.hp - n) / 3, r = (this.hp - n) % 3;
        if (r == 1) this.setText(dialogTexts[off + (q << 1)], 1);
        if (r == 2) this.setText(dialogTexts[off + (q << 1) + 1], 1);
    }
	
    /**
     * Picks the dialog line for the current hp. The ranges keep indices inside dialogTexts: 2..7
     * reads entries 0..3, 10..18 reads 4..9, 24..25 reads 10..11, and 27 and up read from 12.
     */
    private void updateSegments() {
        if (this.hp >= 2 && this.hp <= 7) this.playSegment(2, 0);
        if (this.hp >= 10 && this.hp <= 18) this.playSegment(10, 4);
        if (this.hp >= 24 && this.hp <= 25) {
            // Unlike playSegment, this range shows text at r 0 and r 1. q is always 0 for hp 24 or
            // 25, so only entries 10 and 11 are used.
            int q = (this.hp - 24) / 3, r = (this.hp - 24) % 3;
            switch (r) {
                case 0:
                    this.setText(dialogTexts[10 + (q << 1)], 1);
                    break;
                case 1:
                    this.setText(dialogTexts[10 + (q << 1) + 1], 1);
                    break;
                default:
                    break;
            }
        }

        if (this.hp >= 27 && this.hp < 112) this.playSegment(27, 12);

    }
	
	
	/**
	 * Returns false when the event was fully handled here by a state change, true when default
	 * handling should go on. Flag 1 is always cleared first, whatever the event.
	 */
	public final boolean  tappingEvents(int keyEvent, int keyCode) {
	    if(player.getFlag(1)) {
	    	player.setFlag(1, false);
	    }
	    switch(keyEvent){
	        case 4:
		           // Releasing during a slide either ends the game, when no lives are left, or
		           // leaves the slide. keyCode 1 maps to direction 0 and anything else to 1.
		           if (sliding) {
		               if (lives <= 0) {
		                   GameCanvas.stop();
		                   GameCanvas.play(GameScreen.loadText("end"), false);
		                   player.setState(10, keyCode);
		                   return false;
		               }
		               sliding=false;
		               player.setState(4,keyCode==1?0:1);
		               return false;
		           }
		          // A fall of more than 72 units since the press recorded down_y picks a landing
		          // step by 24-unit bands. Example: a 240-unit fall gives L 7, so jumpStep is 8.
		          if(player.posY-down_y>72){
	    	        int L = (player.posY -down_y-72)/24;
	                if(L >= 0 && L < 6){
	                   jumpStep = 6;
	               }else if(L >= 6 && L < 12){ 
	                   jumpStep = 8;
	               }else{
	                   jumpStep = 10;
	               }
	    	            player.setState(13, player.getDirection());
		            stateTime = 1;
		            return false;
		          }
	            break;	       
		case 5:
			 if(player.getState()==18){
				dashing = true; 
		     }
			// Records the press height so the release can measure how far the player fell.
			down_y=player.posY;
	        if(player.getState()==14){
				sliding=true;
				// The slide speed is 7 units per tick in the facing direction, and the slide
				// starts 4 units higher.
				dx = player.getDirection()==1?7:-7;
	            player.posY -= 4;
	            slideState=1;
			}else sliding=false;     

	        running = (dx != 0);
		break;
		case 6:
		case 12:
			if(keyEvent==6){
				player.setState(12,keyCode);
	            enemyCnt = 0; 
	            return false; 
	        }	 
	            enemyCnt = 0; 
		break;
		case 14:
			attackAni=0;
			// Costs two lives, so one life goes to zero or below at once; paused follows the
			// remaining count.
			player.posY-=24;		
			lives -= 2;
			paused =  (lives <= 0);
			break;
		default:
			break;
		}
		return true;
	}

	private boolean isOutOfLives() {
		return lives<=0;
	}

	 /**
	  * Placeholder arrays of 10. Every slot has unitHp2 of 2, which drawUnits skips, so nothing is
	  * drawn before loadUnits runs.
	  */
	 public final void initArrays(){
		unitTypes = new int[10];
		unitType2 = new int[10];
		unitHp = new int[10];
		unitFaceRight2 = new int[10];
		unitHp2 = new int[10];
		unitAttackTime = new int[10];
		for(int i=0; i<unitHp2.length; i++){
			unitHp2[i] = 2;
		}
	 }
     

	 /**
	  * Two passes over the map cells: the first counts the active cells of kind 1 or 3 that do not
	  * have bit 15 set, and the second fills arrays sized to that count. Both passes must use the
	  * same filter, or j runs past the arrays. unitHp and unitFaceRight2 hold the x and y
	  * positions of each unit, offset by +10 and +29, despite their names.
	  */
	 public final void loadUnits(){
		int[] indices = view.mapView.gameMap.getCellData();
		int i,j;
		int count = 0;
		for (i = 0; i < indices.length; i++) {
			if ((indices[i] >> 15 & 1) != 1 && view.mapView.gameMap.active[i]) {
				switch (view.mapView.gameMap.kinds[i]) {
				case 1 :
				case 3 :
					count++;
					break;
				default:
					break;
				}
			}
		}
		unitTypes = new int[count];
		unitType2 = new int[count];
		unitHp = new int[count];
		unitFaceRight2 = new int[count];
		unitHp2 = new int[count];
		unitAttackTime = new int[count];

		j = 0;
		for (i = 0; i < indices.length; i++) {
			if ((indices[i] >> 15 & 1) != 1 && view.mapView.gameMap.active[i]) {
				switch (view.mapView.gameMap.kinds[i]) {
				case 1:
				case 3:
					unitTypes[j] = view.mapView.gameMap.iconIds[i];
					unitType2[j] = i;
					unitHp2[j] = 0;
					unitAttackTime[j] = 0;
					unitHp[j] = view.mapView.gameMap.getCellX()[i]+10;
					unitFaceRight2[j] =view.mapView.gameMap.getCellY()[i]+29;
					j++;
					break;
				default:
					break;
				}
			}
		}

	}


	/**
	 * Puts the unit into state 3, the burst animation, and clears its cell unless the map is
	 * locked.
	 */
	private void startDying(int index){
		unitHp2[index]=3;
		unitAttackTime[index]=0;
		if(!GameScreen.mapLocked) view.mapView.setCellActive(unitType2[index],false);
	}

	/**
	 * Per-unit states in unitHp2: 2 is not drawn, 0 is idle and not drawn here, 3 is bursting, 4
	 * is falling, and 1 is landed and animating. A burst runs through four two-tick frames and
	 * then goes to state 4.
	 */
	private void drawUnits(int xOffset, int yOffset){
		if(unitTypes==null)return;
		int j;
		for(j=0; j<unitHp2.length; j++){
			if(unitHp2[j]!=2){
				if(unitHp2[j]!=0){
					if(unitHp2[j]==3){
						if(unitAttackTime[j]/2>1){	
							drawUnitIcon(unitTypes[j] ,unitHp[j],unitFaceRight2[j]+yOffset);
						}
						Actor.renderer.setFrame(200+unitAttackTime[j]/2);
						Actor.renderer.draw(0+ view.toScreenX(unitHp[j])-Actor.renderer.getAnchorX(),MapController.worldToScreenY(unitFaceRight2[j]-14)-Actor.renderer.getAnchorY()+yOffset,0);
						unitAttackTime[j]++;
						if(unitAttackTime[j]/2>3){
							unitAttackTime[j]=0;
							unitHp2[j]=4;
						}
					}else{
						if(unitHp2[j]==4){
							// Each tick without landing moves the unit down 10 units. Once it
							// lands it moves to state 1 and its timer restarts.
							if(!view.updateSpriteFall(j)){
								unitFaceRight2[j] += 10;
							}else{
								unitHp2[j]=1;
								unitAttackTime[j]=0;
							}
							drawUnitIcon(unitTypes[j],0+unitHp[j],yOffset+unitFaceRight2[j]);
						
						}
						if(unitHp2[j]==1){
							 int pp = 0;
				                // A small bob of 0, -1, -2, -1 units across the four two-tick
				                // frames.
				                switch (unitAttackTime[j] / 2) {
				                    case 1:
				                        pp = -1;
				                        break;
				                    case 2:
				                        pp = -2;
				                        break;
				                    case 3:
				                        pp = -1;
				                        break;
				                    default:
				                        break;
				                }
				            drawUnitIcon(unitTypes[j],0+ unitHp[j], yOffset+unitFaceRight2[j] + pp);
							Actor.renderer.setFrame(34+unitAttackTime[j]/2);
							Actor.renderer.draw(MapController.worldToScreenX(0+ unitHp[j] -Actor.renderer.getAnchorX()), MapController.worldToScreenY(unitFaceRight2[j] + yOffset - Actor.renderer.getAnchorY()), 0);
							unitAttackTime[j]++;
							if(unitAttackTime[j]/2>3){
								unitAttackTime[j]=0;
							}
						}
					}
				}
			}
		}
	}
	
	private void drawUnitIcon(int unitId, int v,int j) {
		GameScreen.smallImages.select(22);
        GameCanvas.graphics.drawImage(GameScreen.smallImages.image, MapController.worldToScreenX(v), MapController.worldToScreenY(j),  33);
        GameScreen.smallImages.select(12 + unitId);
        GameCanvas.graphics.drawImage(GameScreen.smallImages.image, MapController.worldToScreenX(v), MapController.worldToScreenY(j) - 10, 3 );
	}
	
	
	/**
	 * Draws num_particles sprites spaced evenly on a circle. Angles advance 15 degrees per call
	 * for 6 particles and 30 degrees otherwise, and the trig values are fixed-point scaled by
	 * 1024, which is why the result is shifted right by 10. Only particles on screen test for
	 * hits. type_index must be 0..2.
	 */
	private void drawOrbit(int orbit_x, int orbit_y, int radius, int num_particles, int type_index){
		if(orbitAngles==null){
			orbitAngles = new int[3];
			orbitFrames = new int[3];
		}
		 int orbit_step = 360 / num_particles;
		 int f3;
         if(num_particles==6){
        	 f3=15;
         }else{
        	f3=30;
         }
		for (int i = 0; i < num_particles; i++) { 			 
			 int x = orbit_x - (GameCanvas.cosine((orbit_step * i + f3 * orbitAngles[type_index])% 360)* (radius) >> 10) - 13;
			 int y = orbit_y - (GameCanvas.sine((orbit_step * i + f3 * orbitAngles[type_index])% 360)* (radius) >> 10) - 44;
			Actor.renderer.setFrame(73+orbitFrames[type_index]);
			if(MapController.overlapsRect(x,y,Actor.renderer.getWidth(), Actor.renderer.getHeight())){
	        	Actor.renderer.draw(MapController.worldToScreenX(x), MapController.worldToScreenY(y), 0);
				
	        	int c2=y;
	        	int g2=x;
				if (unitTypes != null) {	
					for (int j = 0; j < unitTypes.length; j++) {
						if (unitHp2[j] == 0 && hitsTrap(g2, c2,30,36,j)) {
							startDying(j);
						}																	
					}
				}
	        	if(enemies!=null){
                    for (int z=0;z<enemies.length;z++) {
                        if (enemies[z]!=null&&enemies[z].getState()!=6&&enemies[z].getState()!=5&&hitsEnemy(g2, c2,30,36,z)) {
                        	handleEnemyTurn(z);
                        }
                    }
                }
	        	if(skillX!=null){
	        		for (int k = 0; k < skillX.length; k++) {
						if(skillStates[k]==1&& collidesWithEnemy(g2, c2,30,36,k)){
							 resetEnemy(k);
						}
					}
	        	}

			}

		}
		orbitFrames[type_index]++;
		orbitFrames[type_index] %= 4;
		orbitAngles[type_index]++;	
	}
	/**
	 * Resets every orbit and places the burst origin ahead of the player in direction s, pushed 20
	 * units further when d is true.
	 */
	private void setupBurst(int s,boolean d){
		if(orbitAngles==null){
			orbitAngles = new int[3];
			orbitFrames = new int[3];
		}
		for (int i = 0; i < 3; i++) {
			orbitAngles[i] = 0;
			orbitFrames[i] = 0;
		}
		burstX= new int[3];
		burstY= new int[3];
		burstDir=s;		 
		burstOriginX = player.posX + player.originX  + burstDir*(player.getHeight()/2+(d?20:0));
		burstOriginY = player.posY + player.originY ;
		burstStep = 0;
	}
	private void adjustSpeed(){
			if(shotDir<0){
				shotX-=20;
			}else{
				shotX+=20;
			}
			if(player.getState()==2)shotY-=30;
			if(player.getState()==5){
				if(slideState>=0){
					shotY+=10;
					return;
				}
				shotY-=10;
			}
		}

	public final void update2() {
	    if(player.getFlag(0)){	
			drawOrbit(player.posX + player.originX,player.posY + player.originY, 50, 6, 0);
	    	// Flag 0 runs for about 12 seconds of accumulated time and then turns off. The time
	    	// only accumulates while flag is false.
	    	if(!flag) {
	    		chapter_time =chapter_time +System.currentTimeMillis()- last_time;
	    		last_time = System.currentTimeMillis();
	    		if (chapter_time / 1000 >=12) {
	            player.setFlag(0,false);
	            }
	    	}		
		}	
	    if(player.getFlag(4)){
	    	// The orbit radius grows by 10 each step and is capped at 30.
	    	int spacing = 5 + burstStep * 10;
			int oa = spacing > 30 ? 30: spacing;
			for (int i = 0; i < 3; i++) {
				burstX[i] = burstOriginX+ 15 * burstStep* burstDir;
				burstY[i] = burstOriginY - (5 + i * 10) * burstStep;
				drawOrbit(burstX[i], burstY[i], oa, 3, i);
			}
			burstStep++;
			// Ends the burst once its first orbit leaves the screen's x range of -50..690.
			if(MapController.worldToScreenX(burstX[0])>=690 || MapController.worldToScreenX(burstX[0])<=-50) {
                player.setFlag(4, false);
            }
	   }
	    if(player.getFlag(2)){
			Actor.renderer.setFrame(38+shotFrame);
			if(MapController.overlapsRect(shotX-Actor.renderer.getAnchorX(),shotY-Actor.renderer.getAnchorY(),Actor.renderer.getWidth(), Actor.renderer.getHeight())){
			   if(shotDir>0){
			    	Actor.renderer.draw(MapController.worldToScreenX(shotX)-Actor.renderer.getAnchorX(), MapController.worldToScreenY(shotY)-Actor.renderer.getAnchorY(), 0); 
		        }else{
		        	Actor.renderer.draw(MapController.worldToScreenX(shotX)-(Actor.renderer.getWidth()-Actor.renderer.getAnchorX()), MapController.worldToScreenY(shotY)-Actor.renderer.getAnchorY(), 2); 
		        }
	        	if(unitTypes!=null){	
					for (int j = 0; j < unitTypes.length; j++) {
							// The hit box trails the shot: it sits 30 units behind when the shot
							// moves right and 10 behind when it moves left. Each hit ends the
							// shot.
							if (unitHp2[j] == 0 && hitsTrap(shotX-(shotDir==1?30:10), shotY-10,40,40,j)) {
								startDying(j);
							    player.setFlag(2,false);
							}																			
					}
				}
	        	if(enemies!=null){
                    for (int z=0;z<enemies.length;z++) {
                        if (enemies[z]!=null&&enemies[z].getState()!=6&&enemies[z].getState()!=5&&hitsEnemy(shotX-(shotDir==1?30:10), shotY-10,40,40,z)) {
                        	handleEnemyTurn(z);
                            player.setFlag(2,false);  
                        }
                    }
                }
	        	if(skillX!=null){
	        		for (int k = 0; k < skillX.length; k++) {
						if(skillStates[k]==1&&collidesWithEnemy(shotX-(shotDir==1?30:10), shotY-10,40,40,k)){
							 resetEnemy(k);	
							 player.setFlag(2,false);
						}
					}			
	        	}
			}	
			shotFrame++;
			if(shotFrame>3) shotFrame=0;
			shotX += shotDir * 15;
								
			if (MapController.worldToScreenX(shotX)>650 || MapController.worldToScreenX(shotX)<-10)
			{		
				player.setFlag(2,false);
		    }
		}

	 // shotX is an offset from the player's x, so the boomerang follows the player horizontally.
	 // Unlike the straight shot, it keeps flying after it hits an enemy.
	 if(player.getFlag(3)){
			int px = player.posX + player.originX;		
		
			Actor.renderer.setFrame(42+shotFrame);
			if(MapController.overlapsRect(px+shotX-Actor.renderer.getAnchorX(),boomerangY+shotY-Actor.renderer.getAnchorY(),Actor.renderer.getWidth(), Actor.renderer.getHeight())){
			   if(boomerangSpeed>0){
			    	Actor.renderer.draw(MapController.worldToScreenX(px+shotX)-Actor.renderer.getAnchorX(), MapController.worldToScreenY(boomerangY+shotY)-Actor.renderer.getAnchorY(), 0); 
		        }else{
		        	Actor.renderer.draw(MapController.worldToScreenX(px+shotX)-(Actor.renderer.getWidth()-Actor.renderer.getAnchorX()), MapController.worldToScreenY(boomerangY+shotY)-Actor.renderer.getAnchorY(), 2); 
		        }
	        	if(unitTypes!=null){
					for (int j = 0; j < unitTypes.length; j++) {
							if (unitHp2[j] == 0 && hitsTrap(player.posX + player.originX+shotX-(boomerangSpeed>0?30:10), boomerangY+shotY-10,40,40,j)) {
								startDying(j);
							    player.setFlag(3,false);
							}																			
					}
				}
	        	if(enemies!=null){
                    for (int z=0;z<enemies.length;z++){
                        if(enemies[z]!=null&&enemies[z].getState()!=6&&enemies[z].getState()!=5&&hitsEnemy(player.posX + player.originX+shotX-(boomerangSpeed>0?30:10), boomerangY+shotY-10,40,40,z)) {
                        	handleEnemyTurn(z);
                        }
                    }
                }
	        	if(skillX!=null){
	        		for (int k = 0; k < skillX.length; k++) {
						if(skillStates[k]==1&&collidesWithEnemy(player.posX + player.originX+shotX-(boomerangSpeed>0?30:10),boomerangY+shotY-10,40,40,k)){
							 resetEnemy(k);	
						}
					}			
	        	}
	 
	        // caught again by the player after at least one turn
            if(boomerangTurns>=1&& 
                	Math.abs(px+shotX-(player.posX + player.originX))<=10&& 
                	Math.abs(boomerangY+shotY-(player.posY + player.originY))<=20){
                player.setFlag(3,false);
                return;	
		        }
		}
			shotFrame++;
			if(shotFrame>3) shotFrame=0;
			
			// The boomerang slows by 2 per tick once it is beyond ±boomerangRange, so it reverses
			// direction. Its speed is clamped to ±20.
			shotX += boomerangSpeed;
			int toVec=boomerangSpeed>=0?1:-1,vec=shotX>=0?1:0;
			if(shotX>=boomerangRange)boomerangSpeed-=2;
			if(shotX<=-boomerangRange)boomerangSpeed+=2;

			boomerangY+=boomerangDy;
			int toVec2=boomerangSpeed>=0?1:-1;
			// On each reversal it steers toward the player's height: it snaps to that height when
			// within 30 units, and otherwise drifts 2 units per tick.
			if(toVec2!=toVec) {
				boomerangTurns++;
				boomerangTicks=0;
				if(Math.abs(player.posY + player.originY-boomerangY)<=30) {
					boomerangY=player.posY + player.originY;
					boomerangDy=0;
				}else if(player.posY + player.originY>boomerangY) boomerangDy=2;
				else boomerangDy=-2;
			}
			if((shotX>=0?1:0)!=vec) {
				boomerangTicks=0;
			}
			if(boomerangSpeed>20) boomerangSpeed=20;
			if(boomerangSpeed<-20)boomerangSpeed=-20;
			boomerangTicks++;

			// It disappears after six reversals even if the player never catches it.
			if(boomerangTurns>=6){
			    player.setFlag(3,false);

		    }
		}
		}
	
	
	/**
	 * The letterbox bars grow 10 units per frame to 60. The text starts only after that. Each text
	 * phase lasts 20 two-frame steps, and state 2 is requested at step 40.
	 */
	private void drawIntro(Graphics g){
		g.setColor(0);
		g.fillRect(0, 0, 640, letterboxHeight);
		g.fillRect(0, 360-letterboxHeight, 640, letterboxHeight);
		letterboxHeight+=10;
		if(letterboxHeight>60){
			letterboxHeight=60;
		}
		if(letterboxHeight!=60) return;
			g.setColor(0xffffff);
			if(introFrame/2 == 0 && introFrame%2 == 0){		
		        this.setText("邪神像",1);
			}
			if(introFrame/2 < 20){
				drawTypedText(320,2,17);
			}

			if(introFrame/2 == 20 && introFrame%2 == 0){ 

				this.setText("不能让马尔斯得到！",1);
			}
		    if(introFrame/2 >= 20){
				g.setColor(0xffffff);
				g.drawString("邪神像",320,2,17);				
				drawTypedText(320,31,17);
			}
		
				
		    introFrame++;
			if(introFrame/2>=40){
				requestState(2,true);
			}
	}
	
	
	public final void setStage(int o){
		int p;
		// Maps stages 1..16 to a group and an index within the group. Example: stage 7 gives group
		// 2, index 2, which is 2 + (2<<16).
		if(o>=1 && o<=16){
			o=o-1;
			// low 16 bits: group, high 16 bits: index within the group
			switch(o + 1){
				case 1 : p = 0;break;
				case 2 :case 3 :case 4 :p = 1+((o+1-2)<<16);break;
				case 5 :case 6 :case 7 : case 8 :p = 2+((o+1-5)<<16);break;
				case 9 :p = 3;break;
				case 10 :case 11 :case 12 :p = 4+((o+1-10)<<16);break;
				case 13 :case 14 :case 15 :case 16 :p = 5+((o+1-13)<<16);break;
				default:p=0;break;
			}
			setSelection(p&0xFFFF,(p>>16)&0xFFFF);
			resetMode(2);
			setRank(0);
		}else{
			switch(o){
				case 17 :
					this.requestState(7, true);
					break;
				default:break;
			}
		}
		// state becomes 10 for every input, including stages that are not handled.
		this.state = 10;
	}
	
	public final void loadImages(){
		// Builds these images once, only from bonus level 3 upward.
		if(bonusLevel >= 3 && images==null){
			images = new Image[3];
			images[0]=GfxUtil.createImage(175, 140, 310, 0xffffff, 80, 130);
			images[1]=GfxUtil.createImage(175, 140, 310, 0xffffff, 80, 120);
			images[2]=GfxUtil.createImage(175, 140, 310, 0xffffff, 80, 110);
		}
	}	 

	  private void drawHud(Graphics g, boolean j){
		     GameScreen.smallImages.select(37);
		     g.drawImage(GameScreen.smallImages.image, 318, 358-hudOffset, 36);
		     GameCanvas.drawButton(-6, 305, 330, 30, 30); 
		}
}
