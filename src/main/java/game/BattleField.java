package game;

import engine.core.canvas.GameCanvas;
import engine.core.image.ImageLoader;
import game.actor.Actor;
import game.actor.UnitFactory;
import javax.microedition.lcdui.Image;

public final class BattleField {
   public int state;
   private int lastKey = -1;
   private int lastAction = -1;
   GameScreen core;
   GameView view;
   public static Actor player;
   private Actor[] sprites;
   private int hasLeftContinue = 0;
   private int blinkTick = 0;
   private int blinkPhase = 0;
   private long startTime = 0L;
   private boolean transitionDone = true;
   private boolean paused = false;
   public static int facing = 0;
   public static int shakeTarget = 0;
   private static int sharedCount = 0;
   private int animFrame = 0;
   private boolean isRightSide;
   private int holdCounter = 0;
   private int cooldown = 0;
   private int frameCount = 0;
   private boolean autoMode = false;
   private int effectCounter = 0;
   private int effectType = 0;
   private int effectDelay = 0;
   private boolean pendingFlag = false;
   private int animPhase = 0;
   private int jumpStep = 0;
   public int score2 = 0;
   private boolean iconVisible = false;
   private int frame = 0;
   private int frameDivisor = 1;
   private String introText = "按右软键用“金手指”变身超级忍者";
   private byte[] fontData;
   public boolean dead = false;
   private int animFrame2;
   private int dialogTimer;
   private int rankValue = 0;
   private static int killCount = 0;
   private int slideX = 0;
   private int animStep = 0;
   private int waveTick = 0;
   private int digitSpacing = 10;
   private int[] jumpSpeeds = new int[]{96, 83, 71, 59, 47, 36, 27, 18, 11, 4, 0};
   private int animState = -1;
   private int animTick = 0;
   private int targetScore = 0;
   private int flashTick = 0;
   private int introPhase = 0;
   private int introY = 10;
   private int blinkToggle = 0;
   public static int cameraX = 0;
   public static int bonusLevel = 0;
   private int countdown = 0;
   private int[] angleTable = new int[]{240, 220, 145, 180, 120, 170};
   private static int[] frameIndices = new int[]{53, 54, 57, 61, 62, 65};
   private static boolean allowPress = true;
   private static int missCount = 0;
   public static boolean soundOn = true;
   private static boolean triggered = false;
   private static ImageLoader frames = null;
   public int hp = 0;
   private int messageTimer = 0;
   private int[] stepLengths = new int[]{20, 10, 10, 10, 10, 10, 10, 20, 20, 8, 9, 40, 40};
   private int scrollOffset = 0;
   private static int fade = 20;
   private static int bob = 0;
   private static int bobDivisor = 2;
   private String[] dialogTextA = new String[]{
      "...父亲他", "与某人决斗被打败了", "为什么而战.然后战死", "我却不得而知", "在父亲死后第二天", "我在父亲的房间", "发现了给我的信", "龙儿：", "父亲这就去决斗", "如果我一去不归", "你要将我们隼家", "", "家传的龙之剑带上", "去找美国的考古学者", "沃尔特.史密斯", "", "坚强的活下去", "", "父亲", "", "我一定会为你报仇", "",
   };
   private int[] dialogSpeakers = new int[]{11, 11, 11, 11, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 1, 1, 3, 3};
   private static int typeCount = 0;
   private static String typeText = "";
   private static int typeSpeed = 1;
   private int clipInset = 160;
   private int replays = 0;
   private String[] dialogTextB = new String[]{
      "杀死我父亲的是", "你这小子？", "杀死...?哼", "的确决斗过", "但你父亲", "还活着...", "什么！你这小子现在还", "胡说八道！", "不是胡说八道...", "", "从这儿往前走", "你就会知道", "这个世上的...地狱", "",
   };
   private int messageDelay = 20;
   private String[] captions = new String[]{
      "敌人究竟是", "什么来历?", "他们盯上了我,", "这是可以肯定的!", "是谁?", "是个女人?", "这里已经安全了,", "快点离开这里吧!", "嗯，但是...", "在离开之前...", "太大意了!你究竟", "是谁?这又是哪...", "麻醉已经失效?", "醒过来了吗?", "我要告诉你一个", "遗憾的消息，", "你在寻找的", "考古学者", "沃尔塔-史密斯", "已经被杀了。", "什么!?", "", "一个自称邪鬼王", "的男人，占领了", "史密斯调查的", "古代神殿.", "他们企图释放", "封印在神殿中的", "古代邪神.", "不过，破解封印的", "钥匙在我这里.", "", "......", "", "邪像一共有两尊,", "我手上的这尊,", "是影之邪神像.", "而另一尊", "光之邪神像已经", "被邪鬼王的手下", "马尔斯抢夺走了!", "", "......", "", "在褐色月亮闪耀时,", "光和影即变形为", "复活暗之王...", "这是神殿中", "调查出的信息.", "", "你到底是什么人?", "", "我是CIA", "特殊机构的人", "我希望你", "把光之邪神像", "抢夺回来.", "", "如果我说", "我不愿意呢?", "你一定会去的,", "因为与你父亲", "决斗的人就是", "邪鬼王的手下:", "玛尔斯。", "", "什么!?", "",
   };
   private int[] alignments = new int[]{0, 0, 0, 0, -1, -1, -1, -1, 1, 1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, 1, 1, -1, -1, -1, -1, -1, -1, 1, 1, -1, -1, -1, -1, -1, -1, 1, 1, -1, -1, -1, -1, -1, -1, 1, 1};
   private int panel = 0;
   private int pulse = 0;
   private static boolean gameOver = false;
   public static boolean paused2 = false;
   private static int pressStartTime = 0;
   private static boolean dashing = false;
   public static boolean running = true;
   private int[] enemyTypes;
   private int[] enemyIds;
   public int[] enemyX2;
   public int[] enemyY2;
   public int[] enemyStates;
   private int[] shotTimer;
   private boolean flashDone = false;
   private int[] orbitAngle;
   private int[] orbitFrame;
   private int[] orbitX;
   private int[] orbitY;
   private int baseX;
   private int baseY;
   private int scale = 1;
   private int tick = 0;
   private int posX;
   private int posY;
   private int animFrame3;
   private int direction;
   private int throwStep = 15;
   private int bounceCount = 0;
   private int limitX = 60;
   private int secondY = 0;
   private int airTime = 0;
   private int velocityY = 0;
   private int borderHeight = 5;
   private int introTick = 0;
   private int lives = 3;
   private int energy = 1;
   private int bonusPoints = 100;
   private int score = 0;
   private int roundTime = 180;
   private int bonusType = -1;
   private int[] buttonRects = new int[]{67, 350, 60, 202, 2227, 376, 115, 376, 62, 350, 355, 40, 355, 40, 132, 324, 58, 324, 58, 324, 3080, 351, 298, 351, 58, 324, 61, 276, 298, 351, 58, 324};
   private int[] buttonSizes = new int[]{2, 2, 12, 12, 2, 12, 12, 2, 2, 2, 12, 12, 2, 2, 12, 2};
   private int[] buttonTypes = new int[]{0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0};
   private Image[] images = null;
   private int bannerFrame = 0;
   private int bannerStep = 1;
   public static boolean bannerShown = false;
   private int yOffset = 0;
   private int stageOffset = 1;
   private static long elapsedMillis = 0L;
   private static long lastStartMs = 0L;
   private static boolean firstFrame = true;
   private static long levelStartMs = 0L;
   private static long elapsed = 0L;
   private static boolean firstRun = true;
   private boolean forceRestart = false;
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
   private int[] frontTypes = new int[]{11, 4, 8, 3, 12};
   private int[] backTypes = new int[]{5, 6, 2, 7, 9};
   private int[] mapWidths = new int[]{1709, 1959, 1680, 1960};
   private int[] mapHeights = new int[]{147, 131, 321, 321};

   /**
    * The constructor only queues state 0; the first applyPendingState call performs the real
    * setup.
    */
   public BattleField(GameScreen core) {
      this.core = core;
      int start = 0;
      BattleField self = this;
      this.requestState(start, true);
   }

   /**
    * Returns static and instance fields to their starting values, then drops every loaded
    * resource. Several fields are set twice, and the second write is the one that sticks.
    */
   public final void reset() {
      facing = 0;
      shakeTarget = 0;
      cameraX = 0;
      bonusLevel = 0;
      countdown = 0;
      allowPress = true;
      missCount = 0;
      soundOn = true;
      this.core.menuRowIndex = 0;
      this.hp = 0;
      this.messageTimer = 0;
      this.scrollOffset = 0;
      this.animPhase = 0;
      this.jumpStep = 0;
      this.slideX = 0;
      this.animStep = 0;
      this.waveTick = 0;
      this.digitSpacing = 10;
      this.animState = -1;
      this.animTick = 0;
      this.targetScore = 0;
      this.introPhase = 0;
      this.introY = 10;
      this.blinkToggle = 0;
      cameraX = 0;
      bonusLevel = 0;
      countdown = 0;
      allowPress = true;
      missCount = 0;
      soundOn = true;
      triggered = false;
      this.hp = 0;
      this.messageTimer = 0;
      this.scrollOffset = 0;
      fade = 20;
      bob = 0;
      bobDivisor = 2;
      pressStartTime = 0;
      this.bannerFrame = 0;
      this.bannerStep = 1;
      this.yOffset = 0;
      this.stageOffset = 1;
      int start = 0;
      BattleField self = this;
      // This only queues state 0; nothing changes until applyPendingState runs.
      this.requestState(start, true);
      if (this.sprites != null) {
         for(int i = 0; i < this.sprites.length; ++i) {
            if (this.sprites[i] != null) {
               this.sprites[i] = null;
            }
         }
      }

      this.sprites = null;
      if (player != null) {
         player = null;
      }

      // The view is released and dropped here, whereas releaseResources releases it but keeps the
      // reference.
      if (this.view != null) {
         this.view.release();
         this.view = null;
      }

      // The shared actor renderer is destroyed here; releaseResources only clears it.
      if (Actor.renderer != null) {
         Actor.renderer.destroy();
         Actor.renderer = null;
      }

      if (frames != null) {
         frames.dispose();
         frames = null;
      }

      if (this.images != null) {
         for(int i = 0; i < this.images.length; ++i) {
            this.images[i] = null;
         }

         this.images = null;
      }
   }

   /**
    * Stops sounds and drops the per-level enemy, spawn, orbit and effect arrays. After this, the
    * arrays must be rebuilt before any of them is used again.
    */
   private void releaseResources() {
      this.cooldown = 0;
      this.animPhase = 0;
      this.jumpStep = 0;
      killCount = 0;
      // Both sound players are static on GameScreen and may not have been created yet, so each is
      // checked for null first.
      if (GameScreen.effectsSound != null) {
         GameScreen.effectsSound.stop();
      }

      if (GameScreen.musicSound != null) {
         GameScreen.musicSound.stop();
      }

      if (Actor.renderer != null) {
         Actor.renderer.clear();
      }

      if (frames != null) {
         frames.dispose();
         frames = null;
      }

      if (this.images != null) {
         for(int i = 0; i < this.images.length; ++i) {
            this.images[i] = null;
         }

         this.images = null;
      }

      if (this.view != null) {
         this.view.release();
      }

      if (this.enemies != null) {
         for(int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i] != null) {
               this.enemies[i] = null;
            }
         }
      }

      // Several parallel per-enemy arrays are nulled together so none is left with a stale length
      // next to a rebuilt partner. actorTimers, scoreHistory, actorDirs and actorFlags are public
      // and are not cleared here.
      this.enemies = null;
      this.enemyTypes = null;
      this.enemyIds = null;
      this.enemyX2 = null;
      this.enemyY2 = null;
      this.enemyStates = null;
      this.shotTimer = null;
      this.orbitAngle = null;
      this.orbitFrame = null;
      this.orbitX = null;
      this.orbitY = null;
      this.spawnKinds = null;
      this.spawnXs = null;
      this.spawnYs = null;
      this.spawnLanes = null;
      this.spawnDelays = null;
      this.spawnDone = null;
      this.slotInUse = null;
      this.slotIndex = null;
      this.ageTicks = null;
      this.stateTicks = null;
      this.retryTicks = null;
      this.actorHp = null;
      this.effectTypes = null;
      this.enemyX = null;
      this.enemyY = null;
      this.effectFacing = null;
      this.effectFrames = null;
      this.effectActive = null;
      this.effectVelocityY = null;
   }

   // Switches to the requested state: tears down what the old state used, then sets up the new one.
   public final void applyPendingState() {
      // A negative lastAction means no switch is pending; requestState stores a state number here
      // and this method clears it back to -1 once consumed.
      if (this.lastAction >= 0) {
         // Canvas updates are paused while resources are released and reloaded, and each path
         // below resumes them before setup starts.
         GameCanvas.pause();
         // lastKey keeps the state being left, so the teardown switch below and the state 8 setup
         // can tell where the switch came from.
         this.lastKey = this.state;
         this.state = this.lastAction;
         this.lastAction = -1;
         // transitionDone is always true after requestState, so this branch is only taken if
         // something else clears the flag; it then skips both teardown and setup for this switch
         // once.
         if (!this.transitionDone) {
            this.transitionDone = true;
         } else {
            BattleField self = this;
            switch(this.lastKey) {
            case 2:
               stopPlay();
               GameCanvas.resume();
               break;
            case 3:
            case 6:
            case 7:
            default:
               break;
            case 4:
            case 5:
            case 8:
               // The cutscene states 4, 5 and 8 each open the shared "juqing" loader, so leaving
               // any of them closes and drops it, and clears the sprites and the dialog counters
               // that index into it.
               if (frames != null) {
                  frames.close();
                  frames.dispose();
                  frames = null;
                  self.sprites = null;
                  self.messageTimer = 0;
                  self.hp = 0;
                  System.gc();
               }

               // Only leaving state 8 releases the core assets, because only entering state 8
               // loads them.
               if (self.lastKey == 8) {
                  self.core.releaseAssets();
               }
            }

            // The canvas offset is reset before setup so the new state does not start with the
            // previous state's scroll.
            GameCanvas.offset = 0;
            GameCanvas.resume();
            switch(this.state) {
            case 1:
               this.introPhase = 0;
               this.introY = 10;
               this.blinkToggle = 0;
               this.countdown = 0;
               return;
            case 2:
               this.core.playMusicForPage();
               System.out.println("play");
               restartTimer();
               return;
            case 3:
            case 6:
            case 9:
            case 10:
            case 11:
            default:
               return;
            case 4:
               this.startTime = System.currentTimeMillis();
               this.replays = 0;
               GameCanvas.play(GameScreen.loadSound("cover"), false);
               fade = 20;
               bob = 0;

               // A failed load is swallowed and frames stays null; the teardown above already
               // copes with a null loader.
               try {
                  frames = new ImageLoader("juqing", 30, 30);
               } catch (Exception ignored) {
               }

               // The two sprites are created only once; if they survive from an earlier entry, the
               // method leaves the switch without returning and falls through to the end.
               if (this.sprites == null) {
                  this.sprites = new Actor[2];

                  for(int i = 0; i < 2; ++i) {
                     this.sprites[i] = UnitFactory.create(1);
                     // Both sprites start in state 2 at position 0,0, and the scene code later
                     // moves them.
                     this.sprites[i].setState(2, 0);
                     this.sprites[i].posX = 0;
                     this.sprites[i].posY = 0;
                  }

                  return;
               }
               break;
            case 5:
               GameCanvas.play(GameScreen.loadSound("jq_2"));
               this.panel = 0;

               try {
                  frames = new ImageLoader("juqing", 30, 30);
               } catch (Exception ignored) {
               }

               this.messageTimer = 0;
               this.hp = 0;
               return;
            case 7:
               GameCanvas.play(GameScreen.loadSound("jq_2"));

               try {
                  frames = new ImageLoader("juqing", 30, 30);
               } catch (Exception ignored) {
               }

               this.placeCursor(320, 180, 11, 0);
               this.slideX = 0;
               return;
            case 8:
               this.core.releaseImages();
               // The ending theme is skipped when coming from state 2 or 12: state 12 already
               // started it on entry, and state 2 is left through stopPlay.
               if (this.lastKey != 2 && this.lastKey != 12) {
                  GameCanvas.play(GameScreen.loadSound("end"), false);
               }

               // Progress is saved and everything unlocked only outside trial mode and only with
               // lives left, so reaching state 8 with zero lives unlocks nothing.
               if (!GameScreen.trialMode && this.lives > 0) {
                  GameScreen.unlockAllFlag = true;
                  this.core.saveProgress();
               }

               // slideX is set to the 320-pixel screen width while assets load, then set back to 0
               // for the slide-in.
               this.slideX = 320;
               this.core.loadAssets();

               try {
                  frames = new ImageLoader("juqing", 30, 30);
               } catch (Exception ignored) {
               }

               this.slideX = 0;
               this.animStep = 0;
               return;
            case 12:
               // Entering state 12 needs player to be non-null; otherwise this throws, so a
               // session must have created the player first.
               player.setFlag(0, false);
               GameCanvas.play(GameScreen.loadSound("end"), false);
               this.holdCounter = 0;
               return;
            }
         }
      }
   }

   public final void setState(int newState) {
      this.requestState(newState, true);
   }

   // Only records the next state; applyPendingState performs the switch.
   public final void requestState(int next, boolean restart) {
      // Both setState and the constructor pass restart as true, but the value is never read here;
      // every request looks the same to applyPendingState.
      this.transitionDone = true;
      // A later request made before applyPendingState runs replaces this one, so only the most
      // recent request is applied.
      this.lastAction = next;
   }

}
