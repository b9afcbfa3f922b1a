package game;

import game.actor.Actor;
import game.actor.UnitFactory;
import engine.core.gfx.GameCanvas;
import level.map.GameMap;

public final class BattleField
{
    GameScreen core;
    MapController view;
    
    public static Actor player;

    private Actor[] sprites;
    private int hasLeftContinue=0;
    private int blinkTick=0;
    private int holdCounter=0;
    private int cooldown=0;
    private boolean autoMode=false;
    private int effectDelay=0;
    private boolean resetPending=false;
    public int score2=0;
    private static int killCount=0;

    public static int cameraX=0;
        public static int bonusLevel=0;
        public static boolean soundOn=true; 
        public int hp=0;
        private static boolean gameOver=false;
        public static boolean paused2=false;
        public static boolean running=true;
        public int[] enemyX2; 
        public int[] enemyY2;
        public int[] enemyStates;
        private int lives=3;
        private int energy=1;
        private int bonusPoints=100;
        private int score=0;
        private int bonusType=-1;

    public static boolean bannerShown=false;
    
    private static long elapsedMillis=0L;
    private static long lastStartMs=0L;
    private static boolean firstFrame=true;
    private static long levelStartMs=0L;
    private static long elapsed=0L;
    private static boolean firstRun=true;
    private boolean forceRestart=false;

    private int[] spawnKinds;
    private int[] spawnXs;
    private int[] spawnYs;
    private int[] spawnLanes;
    private int[] spawnDelays;
    private boolean[] spawnDone;
    private boolean[] slotInUse;
    public Actor[] enemies;
    private int[] slotIndex;
    private int[] ageTicks;
    private int[] stateTicks;
    private int[] retryTicks;
    public int[] actorHp;
    public int[] actorTimers;
    public int[] scoreHistory;
    public int[] actorDirs;
    public int[] actorFlags;
    private int[] effectTypes;
    private int[] enemyX;
    private int[] enemyY;
    private int[] effectFacing;
    private int[] effectFrames;
    private int[] effectActive;
    private int[] effectVelocityY;
    private int[] frontTypes={11,4,8,3,12};
    private int[] backTypes={5,6,2,7,9};
    private int[] mapWidths={1709,1959,1680,1960};
    private int[] mapHeights={147,131,321,321};

    /**
     * firstFrame true means the clock is stopped; elapsedMillis only grows on pause, so the
     * running span is added separately.
     */
    private static void resetTimer(){
        BattleField.elapsedMillis=0L;
        BattleField.firstFrame=true;
        BattleField.lastStartMs=System.currentTimeMillis();
    }
    
    /**
     * The guard keeps a second pause from adding the same span twice.
     */
    public static void pauseTimer(){
        if(!BattleField.firstFrame){
            BattleField.elapsedMillis+=System.currentTimeMillis()-BattleField.lastStartMs;
            BattleField.firstFrame=true;
        }
    }
    
    /**
     * Only restarts the clock when stopped, so repeated resumes do not move lastStartMs forward
     * and lose time.
     */
    public static void resumeTimer(){
        if(BattleField.firstFrame){
            BattleField.firstFrame=false;
            BattleField.lastStartMs=System.currentTimeMillis();
        }
    }
    
    /**
     * Clears the level clock; flag 0 is set on the player, so player must not be null here.
     */
    public static void startPlay(){
        BattleField.firstRun=false;
        BattleField.elapsed=0L;
        BattleField.levelStartMs=System.currentTimeMillis();
        BattleField.player.setFlag(0,true);
    }

    /**
     * Adds the span since levelStartMs; calling it twice without startPlay or restartTimer counts
     * that span again.
     */
    public static void stopPlay(){
        BattleField.firstRun=true;
        BattleField.elapsed+=System.currentTimeMillis()-BattleField.levelStartMs;
    }
    
    public static void restartTimer(){
        BattleField.levelStartMs=System.currentTimeMillis();
        BattleField.firstRun=false;
    }

    /**
     * Auto mode and the kill count are cleared first; only choice 1 turns auto mode back on.
     */
    public final void selectAction(int paramInt){
        GameScreen.autoMode=false;
        killCount=0;
        switch(paramInt){
            case 0:
                setSelection(BattleField.cameraX,0);return;
            case 1:
                killCount=0;
                GameScreen.autoMode=true;
                setSelection(4,2);return;
            case 2:
                setSelection(BattleField.cameraX,0);return;
            case 3:
                // Choice 3 resumes at bonusLevel only when a continue exists and was chosen; every
                // other path goes to level 0.
                if(this.core.hasContinue){
                    if(this.core.continueChosen){
                        setSelection(BattleField.cameraX,BattleField.bonusLevel);return;
                    }
                    setSelection(BattleField.cameraX,0);return;
                }
                setSelection(BattleField.cameraX,0);
        }
    }

    /**
     * Mode 0 is a full new game, 1 refills energy and halves bonusPoints after a lost life, 2 only
     * repeats the shared reset.
     */
    public final void resetMode(int paramInt){
        if(player!=null){
            player.setFlag(3,false);
            player.setFlag(0,false);
            player.setFlag(2,false);
            player.setFlag(4,false);
            player.setFlag(1,false);
        }
        this.resetPending=false;
        killCount=0;
        MapController.scene2Done=false;
        MapController.scene5Done=false;
        MapController.scene4Done=false;
        this.effectDelay=0;
        switch(paramInt){
            case 0:
                this.lives=3;
                this.energy=10;
                this.bonusPoints=0;
                this.bonusType=-1;
                // Auto mode plays with a single life.
                if(GameScreen.autoMode)this.lives=1;
                this.score=0;
                resetTimer();return;
            case 1:
                this.energy=10;
                this.bonusPoints/=2;
                this.bonusType=-1;return;
            case 2:
                if(player!=null){
                    player.setFlag(3,false);
                    player.setFlag(0,false);
                    player.setFlag(2,false);
                    player.setFlag(4,false);
                    player.setFlag(1,false);
                }
                killCount=0;
                MapController.scene2Done=false;
                MapController.scene5Done=false;
                MapController.scene4Done=false;
        }
    }

    private void advanceTick(int paramInt){
        this.energy-=1;
        // Energy at zero costs a life; forceRestart is decided here before advanceWave reads it.
        if(this.energy<=0){
            if((!GameScreen.autoMode)&&(this.core.hasContinue)&&(this.core.continueChosen))this.forceRestart=true;
            advanceWave();
        }
    }

    // Uses up one life; restarts, continues or ends the game depending on what remains
    private void advanceWave(){
        this.lives-=1;
        if(this.forceRestart){
            // A forced restart refills lives to 3 when they run out, so the game never ends on
            // that path.
            if(this.lives<1)this.lives=3;
            this.core.playMusicForPage();
            this.energy=10;
            paused2=false;
            this.bonusPoints=0;
            // States 6 and 12 are left alone; any other state becomes state 2.
            if((player.getState()!=6)&&(player.getState()!=12))player.setState(2,0);
            this.forceRestart=false;
            return;
        }
        if(this.lives<=0){
            if(!GameScreen.autoMode){
                if(this.core.hasContinue){
                    // Continuing restores three lives and returns before the end state is
                    // requested.
                    if(this.core.continueChosen){
                        setSelection(BattleField.cameraX,BattleField.bonusLevel);
                        resetMode(1);
                        this.lives=3;
                        setRank(1);
                        return;
                    }
                    setSelection(BattleField.cameraX,0);
                }else{
                    setSelection(BattleField.cameraX,0);
                }
            }
            // With no lives left and no continue taken, the battle ends by requesting state 8;
            // auto mode skips level selection.
            int state = 8;
            requestState(state, true);
            return;
        }
        // With lives left, the level is reselected the same way as choice 3 and play resumes.
        selectAction(3);
        resetMode(1);
        setRank(1);
    }
    
    /**
     * States 1-4 and 13 always count as fighting; state 5 counts only while the game is not over.
     */
    public final boolean isFightState(){
        switch(player.getState()){
            case 1:case 2:case 3:case 4:case 13:
                return true;
            case 5:
                return!BattleField.gameOver;
        }
        return false;
    }
    
    public final void initUnits(){
        // Slot arrays are created once and reused; each call only clears them.
        if(this.enemies==null){
            this.enemies=new Actor[10];
            this.slotIndex=new int[10];
            this.ageTicks=new int[10];
            this.stateTicks=new int[10];
            this.retryTicks=new int[10];
            this.actorHp=new int[10];
            this.actorTimers=new int[10];
            this.scoreHistory=new int[10];
            this.actorDirs=new int[10];
            this.actorFlags=new int[10];
        }
        for(int i=0;i<this.enemies.length;i++){
            this.enemies[i]=null;
            this.slotIndex[i]=-1;
            this.ageTicks[i]=0;
            this.stateTicks[i]=0;
            this.retryTicks[i]=0;
            this.actorHp[i]=0;
            this.actorTimers[i]=0;
            this.scoreHistory[i]=0;
            this.actorDirs[i]=0;
            this.actorFlags[i]=0;
        }
        // Effect arrays may already exist from loadEnemies; they are created only when missing,
        // then cleared.
        if(this.effectActive==null)initEnemies();
        for(int i=0;i<this.effectFrames.length;i++){
            this.effectTypes[i]=0;
            this.enemyX[i]=0;
            this.enemyY[i]=0;
            this.effectFacing[i]=0;
            this.effectFrames[i]=0;
            this.effectActive[i]=0;
            this.effectVelocityY[i]=0;
        }
    }
    
    private void initEnemies(){
        this.effectTypes=new int[10];
        this.enemyX=new int[10];
        this.enemyY=new int[10];
        this.effectFacing=new int[10];
        this.effectFrames=new int[10];
        this.effectActive=new int[10];
        this.effectVelocityY=new int[10];
    }
    
    public final void loadEnemies(){
        int[] enemyFlags=GameMap.getFlags();
        int enemyCount=0;
        // Counts map entries of type 3 that are active and not flagged by bit 15
        for(int i=0;i<enemyFlags.length;i++){
            // Bit 15 set excludes an entry from spawning regardless of its type or active state.
            if(((enemyFlags[i]>>15)&0x1)!=1){
                if((GameMap.active[i])&&(GameMap.getTypes()[i]==3))enemyCount++;
            }
        }
        // Recreates the effect arrays, discarding any active effects.
        initEnemies();
        this.spawnKinds=new int[enemyCount];
        this.spawnXs=new int[enemyCount];
        this.spawnYs=new int[enemyCount];
        this.spawnDone=new boolean[enemyCount];
        this.slotInUse=new boolean[enemyCount];
        this.spawnLanes=new int[enemyCount];
        this.spawnDelays=new int[enemyCount];
        int m=0;
        // Fills entries in map order, so spawn index m is the position among qualifying entries,
        // not the map index k; slotIndex later stores this m.
        for(int k=0;k<enemyFlags.length;k++){
            if(((enemyFlags[k]>>15)&0x1)!=1){
                if((GameMap.active[k])&&(GameMap.getTypes()[k]==3)){
                    this.spawnKinds[m]=GameMap.kinds[k];
                    this.spawnLanes[m]=GameMap.lanes[k];
                    this.spawnXs[m]=GameMap.getXs()[k];
                    this.spawnYs[m]=GameMap.getYs()[k];
                    this.spawnDone[m]=false;
                    this.slotInUse[m]=false;
                    this.spawnDelays[m]=0;
                    m++;
                }
            }
        }
    }
    
    private void setUnitSize(int paramInt){
        // Sets the cell size per unit level; a level outside 2..14 keeps the factory default.
        switch(this.enemies[paramInt].level){
            case 2:this.enemies[paramInt].setCell(44,72);return;
            case 3:this.enemies[paramInt].setCell(60,78);return;
            case 4:this.enemies[paramInt].setCell(50,74);return;
            case 5:this.enemies[paramInt].setCell(70,70);return;
            case 6:this.enemies[paramInt].setCell(50,70);return;
            case 7:this.enemies[paramInt].setCell(50,70);break;
            case 8:this.enemies[paramInt].setCell(50,70);return;
            case 9:this.enemies[paramInt].setCell(44,72);return;
            case 10:this.enemies[paramInt].setCell(50,70);return;
            case 11:this.enemies[paramInt].setCell(56,68);return;
            case 12:this.enemies[paramInt].setCell(60,60);return;
            case 13:this.enemies[paramInt].setCell(50,100);return;
            case 14:this.enemies[paramInt].setCell(70,80);return;
        }
    }

    private void spawnRandom(int paramInt){
        // loadEnemies sets up the spawn and effect arrays, not enemies, so slot storage is still
        // created lazily by addUnit.
        if(this.enemies==null)loadEnemies();
        if(paramInt==10){
            int o=0;
                for(int j=0;j<this.enemies.length;j++){
                if(this.enemies[j]!=null)o++;
            }
            // Once live units plus kills reach ten, no more are added in this mode; killCount is
            // cleared by selectAction and resetMode.
            if(o+killCount>=10)return;
            if(o<3){
                // Picks one of the four spawn points; mapWidths and mapHeights hold four entries,
                // so the index must stay within 0..3.
                int p=GameCanvas.getBank(0,3);
                if(p<=1){
                    // Points 0 and 2 spawn facing 0, points 1 and 3 facing 1.
                    addUnit(8,this.mapWidths[p],this.mapHeights[p],p==0?0:1);
                } else addUnit(GameCanvas.getBank(0, 1)==0?7:6
                        ,this.mapWidths[p],this.mapHeights[p],
                        p==2?0:1);
            }
        }else{
            int o=0;
            for(int j=0;j<this.enemies.length;j++){
                if(this.enemies[j]!=null)o++;
            }
            // Outside mode 10 at most four units are alive at once, with no kill limit.
            if(o<4){
                int p=GameCanvas.getBank(0,3);
                if(p<=1) addUnit(pickType(p),
                    this.mapWidths[p],this.mapHeights[p],p==0?0:1);
                else addUnit(pickType(p),
                    this.mapWidths[p],this.mapHeights[p],p==2?0:1);
            }
        }
    }
     
    private int pickType(int idx){
        // Spawn points 0 and 1 draw from frontTypes, 2 and 3 from backTypes; the upper bound is
        // length-1 so the draw stays inside the array.
        if(idx<=1)return this.frontTypes[GameCanvas.getBank(0,this.frontTypes.length-1)];
        return this.backTypes[GameCanvas.getBank(0,this.backTypes.length-1)];
    }
    
    public final void spawnUnit(int paramInt1,int paramInt2,int paramInt3,int paramInt4){
        if(this.enemies==null){
            this.enemies=new Actor[10];
            this.slotIndex=new int[10];this.ageTicks=new int[10];
            this.stateTicks=new int[10];this.retryTicks=new int[10];
            this.actorHp=new int[10];this.actorTimers=new int[10];
            this.scoreHistory=new int[10];this.actorDirs=new int[10];
            this.actorFlags=new int[10];
        }
        // Always overwrites slot 0, replacing any unit already there, unlike addUnit which looks
        // for a free slot.
        this.enemies[0]=UnitFactory.getResourceBase(paramInt1);
         this.enemies[0].posX=paramInt3;this.enemies[0].posY=paramInt4;
         // stateTicks starts at 1 here but at 0 in addUnit and spawnLane.
         this.ageTicks[0]=0;this.stateTicks[0]=1;
         this.retryTicks[0]=0;
         setUnitSize(0);
         this.enemies[0].setState(1,0);
         this.enemies[0].maxWait=10;
    }
    
    private void addUnit(int paramInt1,int paramInt2,int paramInt3,int paramInt4){
        if(this.enemies==null){
            this.enemies=new Actor[10];
            this.slotIndex=new int[10];
            this.ageTicks=new int[10];
            this.stateTicks=new int[10];
            this.retryTicks=new int[10];
            this.actorHp=new int[10];
            this.actorTimers=new int[10];
            this.scoreHistory=new int[10];
            this.actorDirs=new int[10];
            this.actorFlags=new int[10];
        }
        for(int i=0;i<this.enemies.length;i++){
            if(this.enemies[i]==null){
                this.enemies[i]=UnitFactory.getResourceBase(paramInt1);
                this.enemies[i].posX=paramInt2;
                this.enemies[i].posY=paramInt3;
                this.ageTicks[i]=0;
                this.stateTicks[i]=0;
                this.retryTicks[i]=0;
                setUnitSize(i);
                // Levels 10, 13 and 14 start in state 2, all other listed levels in state 1; a
                // level outside 2..14 gets no initial state.
                switch(this.enemies[i].level){
                    case 2:case 3:case 4:case 5:
                        case 6:case 7:case 8:case 9:
                        case 11:case 12:
                            this.enemies[i].setState(1,paramInt4);return;
                    case 10:case 13:case 14:
                        this.enemies[i].setState(2,paramInt4);
                }
                return;
            }
       }
    }

    private void spawnLane(int paramInt1,int paramInt2){
        this.cooldown=20;
        if(this.enemies==null){
            this.enemies=new Actor[10];
            this.slotIndex=new int[10];
            this.ageTicks=new int[10];
            this.stateTicks=new int[10];
            this.retryTicks=new int[10];
            this.actorHp=new int[10];
            this.actorTimers=new int[10];
            this.scoreHistory=new int[10];
            this.actorDirs=new int[10];
            this.actorFlags=new int[10];
        }
        // Takes the first empty slot; when all ten are in use nothing is spawned and the cooldown
        // is still set.
        for(int i=0;i<this.enemies.length;i++){
            if(this.enemies[i]==null){
                // Map kinds are offset by 20 from the ids UnitFactory takes, e.g. a stored kind of
                // 27 builds unit 7.
                this.enemies[i]=UnitFactory.getResourceBase(this.spawnKinds[paramInt1]-20);
                this.enemies[i].posX=this.spawnXs[paramInt1];
                this.enemies[i].posY=this.spawnYs[paramInt1];
                // Records which spawn entry filled this slot; -1 in slotIndex means the unit did
                // not come from the map.
                this.slotIndex[i]=paramInt1;
                this.ageTicks[i]=0;
                this.stateTicks[i]=0;
                this.retryTicks[i]=0;
                setUnitSize(i);
                switch(this.enemies[i].level){
                    case 2:case 3:case 4:case 5:
                        case 6:case 7:case 8:case 9:
                        case 11:case 12:
                            this.enemies[i].setState(1,paramInt2);return;
                    case 10:case 13:case 14:
                        this.enemies[i].setState(2,paramInt2);
                }
                return;
            }
        }
    }

    // True when the player stands within this unit's attack range in the direction it faces
    private boolean canAttack(int paramInt){
        if(isFightState()){
            int range=0;
            switch(this.enemies[paramInt].level){
                case 2:case 9:range=40;break;
                case 3:case 7:case 8:case 11:range=200;break;
                case 4:range=60;break;
                case 6:range=60;break;
                case 13:range=180;break;
                case 14:range=100;break;
            }
            // Facing 1 hits a player 0..range to its left, facing 0 one 1..range to its right;
            // both require rows within 20. A level with no listed range gets 0, so facing 1 only
            // reaches a player at the same x.
            if((this.enemies[paramInt].direction==1)&&(this.enemies[paramInt].posX-BattleField.player.posX<=range)&&(this.enemies[paramInt].posX-BattleField.player.posX>=0)&&(Math.abs(this.enemies[paramInt].posY-BattleField.player.posY)<=20))return true;
            if((this.enemies[paramInt].direction==0)&&(this.enemies[paramInt].posX-BattleField.player.posX>=-range)&&(this.enemies[paramInt].posX-BattleField.player.posX<0)&&(Math.abs(this.enemies[paramInt].posY-BattleField.player.posY)<=20))return true;
      }
      return false;
    }

    /**
     * Uses the first inactive effect slot; when all ten are active the effect is dropped.
     */
    private void addEnemy(int type,int x,int y,int facing){
        for(int i=0;i<this.effectTypes.length;i++){
            if(this.effectActive[i]==0){
                this.effectTypes[i]=type;
                this.effectFrames[i]=0;
                this.effectFacing[i]=facing;
                this.effectActive[i]=1;
                this.enemyX[i]=x;
                this.enemyY[i]=y;
                // Type 3 starts with an upward velocity drawn between 5 and 15, stored negative.
                if(type==3)this.effectVelocityY[i]=(-GameCanvas.getBank(5,15));
                return;
            }
        }
    }
}
