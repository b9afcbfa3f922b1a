/*
 * Runs one battle as a state machine keyed by the int field state. requestState only records a
 * target, and applyPendingState later closes what the old state opened and sets up the new one. In
 * play (state 2), handleKey turns key events into walking, jumping and map shifts, and update
 * casts skills from pressedKey. tick applies jump physics, spawns enemies and moves the camera,
 * and render draws the scene while settling hits, pickups, contact damage and revives. The other
 * states run the level intro, the typed cutscene dialog driven by storyStep and messageTimer, and
 * the pause, time-up and result screens. player, the two velocities, cameraX (used as the level
 * index), stageIndex and the round clock are static, so every instance and the other game classes
 * share them.
 */
package game;

import app.core.base.TextUtil;
import app.core.gfx.GfxUtil;
import app.core.res.ImageLoader;
import app.core.ui.GameCanvas;
import app.sprite.SpriteAnimation;
import game.actor.Actor;
import game.actor.UnitFactory;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the battle state: the enemy actors with their per-slot counters, the projectile pool, and
 * shared static flags such as the player, camera and pause state.
 * Per-frame game logic for one battle: key handling, jump and fall physics, skill casting, spawn
 * triggers and camera follow. Almost everything runs only while state is 2; velocityX, velocityY
 * and player are static, so all instances share them.
 */
public final class BattleField {
   // === 游戏状态 ===
   public int state;
   /**
    * Starts at -1 and only gets a real value once applyPendingState has performed a switch.
    */
   private int previousState = -1;
   /**
    * Holds the requested state until applyPendingState consumes it. requestState can be called
    * several times in one frame, and only the last request survives.
    */
   private int nextState = -1;

   // === 核心引用 ===
   GameScreen core;
   /**
    * Map controller used for walking, collision, camera follow, scene entry and map drawing. reset
    * releases it and sets it to null, so play and cutscene code that calls it needs a new
    * controller first; state 11 builds one when it is missing.
    */
   MapController view;
   /**
    * Static, so every BattleField and any class reading BattleField.player sees the same actor.
    * placePlayer creates it on first use and reset drops it.
    */
   public static Actor player;
   /**
    * The two actors drawn in the prologue. They are created on entering state 4 and set to null
    * when any cutscene state that opened the shared loader is left.
    */
   private Actor[] sprites;

   // === 按键与对话 ===
   private int padKeysDown = 0;
   /**
    * Advanced once every two frames while any pad bit is set; the pressed-key highlights are drawn
    * only on even values, so a held key blinks.
    */
   private int blinkTick = 0;
   private int blinkPhase = 0;
   /**
    * Time the prologue started, reset again at step 12; drawPrologue compares it with 19000 ms and
    * 46000 ms to hold the sequence until the music has played long enough.
    */
   private long startTime = 0L;
   /**
    * When false, applyPendingState only sets it back to true and skips both the teardown and setup
    * switches. requestState sets it to true.
    */
   private boolean transitionDone = true;
   /**
    * Set by any successful cast in update. It is cleared only when both skillUnlockedC and
    * skillUnlockedI hold, and in that case it triggers a random reroll of selectedSkill.
    */
   private boolean skillCast = false;
   /**
    * Vertical speed in world units per tick. Negative values rise. applyPhysics adds 2 per tick in
    * states 5 and 8 and clamps it at 20.
    */
   public static int velocityY = 0;
   /**
    * Horizontal speed per tick while airborne. Jumps start it at -7, 0 or 7, back jumps at -10 or
    * 10, and air steering can zero or flip it.
    */
   public static int velocityX = 0;
   /**
    * Units the player rises per tick during the jump start state 3, once its frame index reaches
    * 1. Normal jumps use 20 and the forced hops in handleInput use 12 or 30.
    */
   private static int riseSpeed = 0;
   /**
    * Tells which confirm dialog is open. 1 and 3 ask about reviving in place, 2 asks about
    * restarting the level, 4 is the time-up prompt, and 0 is used for the tutorial question.
    */
   private int animFrame = 0;
   /**
    * Set to true by the death flows and to false by the time-up screen. drawResult uses it to
    * choose between the two "continue" paths and the plain restart.
    */
   private boolean isRightSide;
   /**
    * Frames counted in a death state. In most paths, reaching 40 costs one energy point (or a life
    * in state 12) and restarts the count.
    */
   private int holdCounter = 0;
   /**
    * Frames since the player was last hit. Contact damage from enemies needs at least 20, so
    * acceptState(14) zeroes it and spawns and level starts set it to 20.
    */
   private int cooldown = 0;
   /**
    * Incremented once per state 2 frame. hitEnemy only lets a hit on kinds 13 and 14 take a point
    * once it exceeds 10, and then zeroes it.
    */
   private int frameCount = 0;
   /**
    * Red screen flash driven by blinkColor: while active, the screen is filled red on even counter
    * values until the counter passes screenFlashLength.
    */
   private boolean screenFlashActive = false;
   private int screenFlashCounter = 0;
   private int screenFlashLength = 0;
   /**
    * Frames counted since the kill-10 stage finished. Frame 0 starts the flash, and setStage(13)
    * follows after 30 frames, or after 20 if a confirm key is pressed.
    */
   private int effectDelay = 0;
   /**
    * Set when a boss dies or the tenth kill lands in the kill-10 mode. While set, a standing or
    * walking player is switched to state 9, and resetMode clears it.
    */
   private boolean stageCleared = false;
   /**
    * 0 means no landing shake. acceptState sets it to 1, and advanceShakePhase then steps it
    * through 2..7 back to 0.
    */
   private int shakePhase = 0;
   /**
    * Vertical pixel shift applied to the map, items and enemies on the shake frame. acceptState
    * picks 6, 8 or 10 from the fall height.
    */
   private int shakeOffset = 0;

   // === 剧情对话 ===
   public int tutorialStep = 0;
   private boolean iconVisible = false;
   /**
    * Animation counter shared by every tutorial hint drawing. Each hint resets it, and each
    * drawing wraps it at its own limit.
    */
   private int frame = 0;
   /**
    * Frames per animation step for the hint drawings; each hint case sets it to 2.
    */
   private int frameDivisor = 1;
   /**
    * Shown under the level intro when skillUnlockedA or continueFlag holds. It is wrapped by
    * TextUtil.wrap with a 620 width and a limit of 3.
    */
   private String introText = "按右软键用“金手指”变身超级忍者";
   /**
    * Wrap result for introText: entry 0 is the line count and the following entries are line
    * lengths, read by the outlined-text loop in render state 1.
    */
   private byte[] introLines;
   /**
    * When true, update, handleKey and tick return at once, and refreshSprites draws enemies
    * without running their logic. The tutorial sets it while a hint bubble is up.
    */
   public boolean halted = false;
   /**
    * Four-image animation counter for the extra button drawn at x 420 in state 2.
    */
   private int extraButtonFrame;
   /**
    * Frames shown on the time-up banner; past 30, the game moves to the result state 8.
    */
   private int dialogTimer;
   /**
    * Mode passed to startLevel and read by state 11. 1 replays the level intro, and 0 first offers
    * the story for level 0 or the epilogue for level 3 stage 0.
    */
   private int rankValue = 0;
   /**
    * Static kill counter. It drives the kill-10 finish, the continue-mode HUD count and rank, and
    * the won check on the result screen, and resetMode and selectAction zero it.
    */
   private static int killCount = 0;
   /**
    * Banner slide distance on the result screen. It shrinks by 20 per frame and resets to 320
    * between slide phases.
    */
   private int slideX = 0;
   /**
    * Result screen frame counter. It counts up to 20 first, and then 20, 21 and 22 select the
    * three banner phases.
    */
   private int animStep = 0;
   /**
    * Wraps over 0..33, so drawResult passes drawIntroFrame a value from 0 to 16.
    */
   private int waveTick = 0;
   /**
    * Pixel step between the five cells of the mm:ss timer.
    */
   private int digitSpacing = 10;
   /**
    * Pixels cut from the 96-pixel energy bar for each energy level 0..10.
    */
   private int[] energyBarGaps = new int[]{96, 83, 71, 59, 47, 36, 27, 18, 11, 4, 0};
   /**
    * Which HUD element is blinking: -1 none, 0 lives, 1 timer, 2 score count-up, 3 energy bar, 4
    * bonusPoints bar, 5 skill icon. The element is hidden on even animTick values.
    */
   private int animState = -1;
   /**
    * Frames the current HUD blink has run. drawHud ends blinks other than the count-up after 11
    * frames.
    */
   private int animTick = 0;
   /**
    * Score shown during the count-up. drawHud raises it by 100 per frame until it reaches score.
    */
   private int shownScore = 0;
   /**
    * Frames the skill 4 prompt has blinked in drawHud, up to 41.
    */
   private int flashTick = 0;
   /**
    * Level intro phase: 0 while the two bands move apart and 1 while the progress countdown runs.
    */
   private int introPhase = 0;
   /**
    * Distance of the intro bands from the top and bottom edges. It grows by 20 per frame and stops
    * at 175.
    */
   private int introY = 10;
   /**
    * Alternates 0 and 1 during intro phase 1 to flip the progress bar image between 35 and 36.
    */
   private int blinkToggle = 0;
   /**
    * Despite the name, used as the level number: it indexes timeLimits and sceneStarts, picks
    * level-specific rules, and is shown as cameraX + 1. It must stay in 0..5.
    */
   public static int cameraX = 0;
   /**
    * Stage within the current level. It is shown as stageIndex + 1 for levels other than 0 and 3,
    * and only stage 0 reloads the full time limit.
    */
   public static int stageIndex = 0;
   /**
    * Intro progress from 0 to 100. At 50 the scene loads, 60 to 95 run enterScene phases 1..5, and
    * 100 starts play.
    */
   private int countdown = 0;
   /**
    * Time limit in seconds for each level, indexed by cameraX.
    */
   private int[] timeLimits = new int[]{240, 220, 145, 180, 120, 170};
   /**
    * Start of each level's run in the scene tables, relative to 53 (see sceneIndex).
    */
   private static int[] sceneStarts = new int[]{53, 54, 57, 61, 62, 65};
   private static boolean allowPress = true;
   /**
    * Count of consecutive walk attempts that walkRole refused. handleInput forces a hop when it
    * passes 3 or 5, and a successful step resets it.
    */
   private static int blockedMoves = 0;
   public static boolean soundOn = true;
   /**
    * When set, velocityX is halved once in state 5 as soon as velocityY reaches 2 or more, which
    * shortens the forced hop from handleInput.
    */
   private static boolean halveOnFall = false;
   /**
    * Shared image loader for the cutscene states and the result banner. It is created on entering
    * states 4, 5, 7 and 8, and closed when they are left.
    */
   private static ImageLoader frames = null;
   /**
    * Current cutscene step. Each cutscene maps steps to images, motion and typed text, and
    * messageTimer advances it.
    */
   public int storyStep = 0;
   /**
    * Frames spent on the current story step, compared against messageDelay, or used as a motion
    * distance by the moving panels.
    */
   private int messageTimer = 0;
   /**
    * This holds per-step frame delays indexed by storyStep. Steps beyond the table use 20.
    */
   private int[] stepLengths = new int[]{20, 10, 10, 10, 10, 10, 10, 20, 20, 8, 9, 40, 40};
   /**
    * X origin of the repeating band in drawScrollingBand; each call moves it by the step argument.
    */
   private int scrollOffset = 0;
   /**
    * Darkness input for fadeOut. It starts at 20 and gains 40 per call, capped at 255.
    */
   private static int fade = 20;
   /**
    * Animation counter for panel type 2; it grows by one per draw and is divided by bobDivisor.
    */
   private static int bob = 0;
   private static int bobDivisor = 2;
   /**
    * Prologue text. Entries 0..3 are typed one per odd step from 13 to 19, and entries from 4 on
    * are read in pairs by the three-step dialog groups of steps 21..47.
    */
   private String[] dialogTextA = new String[]{
      "...父亲他", "与某人决斗被打败了", "为什么而战.然后战死", "我却不得而知", "在父亲死后第二天", "我在父亲的房间", "发现了给我的信", "龙儿：", "父亲这就去决斗", "如果我一去不归", "你要将我们隼家", "", "家传的龙之剑带上", "去找美国的考古学者", "沃尔特.史密斯", "", "坚强的活下去", "", "父亲", "", "我一定会为你报仇", "",
   };
   /**
    * This holds the panel type per dialog index. drawPrologue reads it at 4 + 2 * group.
    */
   private int[] dialogSpeakers = new int[]{11, 11, 11, 11, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 1, 1, 3, 3};
   /**
    * Typewriter state shared by all cutscenes: setText loads typeText and zeroes typeCount, and
    * drawTypedText reveals typeSpeed more characters per call.
    */
   private static int typeCount = 0;
   private static String typeText = "";
   private static int typeSpeed = 1;
   /**
    * Width of the black margins kept by cutscene clips on both sides. With 160, the clip spans x
    * 160 to 480.
    */
   private int clipInset = 160;
   /**
    * How many times the prologue has looped back from step 9 to step 7, capped at 3.
    */
   private int replays = 0;
   /**
    * Text for state 7, read in pairs: storyStep / 3 * 2 gives the first line and the next index
    * gives the second.
    */
   private String[] dialogTextB = new String[]{
      "杀死我父亲的是", "你这小子？", "杀死...?哼", "的确决斗过", "但你父亲", "还活着...", "什么！你这小子现在还", "胡说八道！", "不是胡说八道...", "", "从这儿往前走", "你就会知道", "这个世上的...地狱", "",
   };
   /**
    * Frames to wait before storyStep advances. Each cutscene sets it every frame, and a blank line
    * shortens it to 1.
    */
   private int messageDelay = 20;
   /**
    * Epilogue captions. Each index also selects an entry in alignments, and both arrays have 68
    * entries.
    */
   private String[] captions = new String[]{
      "敌人究竟是", "什么来历?", "他们盯上了我,", "这是可以肯定的!", "是谁?", "是个女人?", "这里已经安全了,", "快点离开这里吧!", "嗯，但是...", "在离开之前...", "太大意了!你究竟", "是谁?这又是哪...", "麻醉已经失效?", "醒过来了吗?", "我要告诉你一个", "遗憾的消息，", "你在寻找的", "考古学者", "沃尔塔-史密斯", "已经被杀了。", "什么!?", "", "一个自称邪鬼王", "的男人，占领了", "史密斯调查的", "古代神殿.", "他们企图释放", "封印在神殿中的", "古代邪神.", "不过，破解封印的", "钥匙在我这里.", "", "......", "", "邪像一共有两尊,", "我手上的这尊,", "是影之邪神像.", "而另一尊", "光之邪神像已经", "被邪鬼王的手下", "马尔斯抢夺走了!", "", "......", "", "在褐色月亮闪耀时,", "光和影即变形为", "复活暗之王...", "这是神殿中", "调查出的信息.", "", "你到底是什么人?", "", "我是CIA", "特殊机构的人", "我希望你", "把光之邪神像", "抢夺回来.", "", "如果我说", "我不愿意呢?", "你一定会去的,", "因为与你父亲", "决斗的人就是", "邪鬼王的手下:", "玛尔斯。", "", "什么!?", "",
   };
   /**
    * Horizontal placement per caption: -1 left, 0 centered, 1 right, turned into x and anchor by
    * xForAlign and anchorForAlign.
    */
   private int[] alignments = new int[]{0, 0, 0, 0, -1, -1, -1, -1, 1, 1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, 1, 1, -1, -1, -1, -1, -1, -1, 1, 1, -1, -1, -1, -1, -1, -1, 1, 1, -1, -1, -1, -1, -1, -1, 1, 1};
   /**
    * Half-height of the clip that reveals image 9 in epilogue steps 43..50. It grows by 5 up to 50
    * and then shrinks back by 5 to 0.
    */
   private int panel = 0;
   /**
    * Drives the fading tint of epilogue step 22; see the loop there.
    */
   private int pulse = 0;
   /**
    * Set when a jump starts from the hit state 14. While set, air steering is ignored, state 5 is
    * not a fighting state, and a landing either ends the game or leaves the slide.
    */
   private static boolean airControlLocked = false;
   /**
    * Set by acceptState when a hit leaves energy at 0 or below. It is cleared at level start and
    * by a forced restart in loseLife.
    */
   public static boolean outOfEnergy = false;
   /**
    * Player y when state 5 was entered. acceptState(4) subtracts it from the landing y to size the
    * landing shake.
    */
   private static int fallStartY = 0;
   /**
    * Set when state 5 starts from state 18. While set, the camera does not follow, and tick clears
    * it once the state 5 animation passes frame 1.
    */
   private static boolean dashing = false;
   /**
    * Whether the latest airborne start had horizontal speed.
    */
   public static boolean running = true;

   // === 拾取物 ===
   private int[] itemTypes;
   /**
    * Map object index of each item, so hideObject can clear it from the object layer once it is
    * broken or collected.
    */
   private int[] itemCells;
   public int[] itemX;
   public int[] itemY;
   public int[] itemStates;
   private int[] itemTicks;
   private boolean flashDone = false;
   /**
    * Per-orbit animation state for drawOrbit. Three slots exist: slot 0 for the orbit skill, and
    * slots 0..2 for the three burst rings.
    */
   private int[] orbitAngle;
   private int[] orbitFrame;
   private int[] orbitX;
   private int[] orbitY;
   /**
    * Burst origin in world units, fixed by setupBurst at cast time.
    */
   private int baseX;
   private int baseY;
   /**
    * +1 or -1, the horizontal sign the burst rings drift in.
    */
   private int burstDirection = 1;
   /**
    * Ticks since the burst started; it scales both ring drift and ring radius.
    */
   private int burstTick = 0;
   /**
    * For the straight shot (flag 2) these are absolute world coordinates. For the boomerang (flag
    * 3), shotX is an offset from the player origin and shotY is added to boomerangY.
    */
   private int shotX;
   private int shotY;
   private int shotFrame;
   private int shotDirection;
   /**
    * Boomerang step per tick. It is set to ±20 at cast, changes by 2 per tick once past
    * boomerangRange, and is clamped to ±20.
    */
   private int boomerangSpeed = 15;
   /**
    * Direction reversals of the boomerang. After 1 it can be caught, and at 6 it disappears.
    */
   private int bounceCount = 0;
   /**
    * Offset from the player beyond which the boomerang starts to turn back.
    */
   private int boomerangRange = 60;
   /**
    * Boomerang base y in world units. It starts 10 above the player origin and drifts by
    * boomerangDriftY.
    */
   private int boomerangY = 0;
   private int airTime = 0;
   /**
    * Vertical drift per tick after a reversal: 0 when within 30 of the player's height, otherwise
    * ±2 toward it.
    */
   private int boomerangDriftY = 0;
   /**
    * Height of the black bars in the state 6 intro. It grows by 10 per frame up to 60, and text
    * only starts once it reaches 60.
    */
   private int borderHeight = 5;
   /**
    * Frames of the state 6 intro text. Every two frames count as one step, and 40 steps lead to
    * state 2.
    */
   private int introTick = 0;
   /**
    * Shown on the HUD as lives - 1, so the 3 lives of a new game show as 2.
    */
   private int lives = 3;
   /**
    * Energy from 0 to 10. A hit costs 2 through acceptState, and loseEnergy costs 1. At 0 or below
    * the player cannot act, and loseEnergy then takes a life.
    */
   private int energy = 1;
   /**
    * Points spent by skills (3 or 5 each). Items add 5 or 10, and the HUD bar clamps the shown
    * value to 0..100.
    */
   private int bonusPoints = 100;
   /**
    * Score from kills and items. updateBestScore compares it with the stored high score.
    */
   private int score = 0;
   /**
    * Seconds allowed for the round, compared with elapsedMillis / 1000.
    */
   private int roundTime = 180;
   /**
    * -1 while no skill is held, otherwise the skill 0..4 matching the pickup type that set it. HUD
    * image 12 + selectedSkill shows it.
    */
   private int selectedSkill = -1;
   /**
    * x,y start pairs, one pair per scene index from sceneIndex.
    */
   private int[] startPositions = new int[]{67, 350, 60, 202, 2227, 376, 115, 376, 62, 350, 355, 40, 355, 40, 132, 324, 58, 324, 58, 324, 3080, 351, 298, 351, 58, 324, 61, 276, 298, 351, 58, 324};
   /**
    * Player state and direction to start in for each scene index.
    */
   private int[] startStates = new int[]{2, 2, 12, 12, 2, 12, 12, 2, 2, 2, 12, 12, 2, 2, 12, 2};
   private int[] startDirections = new int[]{0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * Three banner images built by loadImages. drawBanner cycles through them.
    */
   private Image[] images = null;
   /**
    * Banner image index bouncing between 0 and 2, and the step (+1 or -1) that moves it.
    */
   private int bannerFrame = 0;
   private int bannerStep = 1;
   /**
    * Public switch that drawBanner needs, besides level 3 or later.
    */
   public static boolean bannerShown = false;
   /**
    * Raises the pause button image by this many pixels; the touch area stays fixed.
    */
   private int yOffset = 0;
   private int stageOffset = 1;
   /**
    * Round clock. elapsedMillis holds the banked milliseconds, lastStartMs is when the running
    * span began, and clockStopped tells whether a span is running.
    */
   private static long elapsedMillis = 0L;
   private static long lastStartMs = 0L;
   private static boolean clockStopped = true;
   /**
    * Clock for the orbit skill (flag 0), which updateSkills ends after 12 seconds. elapsed is
    * banked time, levelStartMs is the span start, and firstRun stops accumulation while true.
    */
   private static long levelStartMs = 0L;
   private static long elapsed = 0L;
   private static boolean firstRun = true;
   /**
    * When true, loseLife revives in place with full energy instead of costing a level restart;
    * loseLife clears it again.
    */
   private boolean forceRestart = false;
   /**
    * Map-placed spawn triggers, one entry per spawn object found by loadEnemies: kind code,
    * position, trigger-side bits, delay and the two trigger guards.
    */
   private int[] spawnKinds;
   private int[] spawnXs;
   private int[] spawnYs;
   private int[] spawnSides;
   private int[] spawnDelays;
   private boolean[] spawnDone;
   private boolean[] slotInUse;

   // === 敌人管理 ===
   public Actor[] enemies;
   /**
    * Spawn entry that filled each enemy slot, or -1. updateSprites uses it to free that entry's
    * slotInUse when the enemy is removed.
    */
   private int[] slotIndex;
   /**
    * Ticks since each enemy spawned; off-screen removal only starts after 50 ticks.
    */
   private int[] ageTicks;
   /**
    * Per-enemy cadence counter. The enemy behaviour code uses it to space attacks, starting one
    * only when it is 0 and wrapping it after a kind-specific limit.
    */
   private int[] stateTicks;
   /**
    * Ticks since a chasing enemy last turned; it needs at least 10 before turning toward the
    * player again.
    */
   private int[] retryTicks;
   /**
    * Vertical speed of a jumping kind 8 enemy.
    */
   public int[] enemyVelocityY;
   public int[] wanderX;
   public int[] wanderY;
   public int[] wanderTicks;
   public int[] wanderRange;

   // === 子弹 ===
   private int[] effectTypes;
   private int[] effectX;
   private int[] effectY;
   private int[] effectFacing;
   private int[] effectFrames;
   private int[] effectStates;
   private int[] effectVelocityY;
   /**
    * Enemy kinds spawned at spawn points 0 and 1 in the random spawn modes; backTypes serves
    * points 2 and 3.
    */
   private int[] frontTypes = new int[]{11, 4, 8, 3, 12};
   private int[] backTypes = new int[]{5, 6, 2, 7, 9};
   /**
    * Four fixed world spawn points used by spawnRandom; x and y pair up by index.
    */
   private int[] spawnPointXs = new int[]{1709, 1959, 1680, 1960};
   private int[] spawnPointYs = new int[]{147, 131, 321, 321};

   /**
    * Keeps a reference to the screen and requests state 0. The field state is still its default 0
    * until applyPendingState runs.
    */
   public BattleField(GameScreen core) {
      this.core = core;
      this.requestState(0, true);
   }

   /**
    * Returns the static battle values and the cutscene counters to their defaults, requests state
    * 0, and releases the player, the map controller, the shared renderer, the cutscene loader and
    * the banner images. After it, player and view are null, so nothing that reads them may run
    * before a scene is set up again.
    */
   public final void reset() {
      velocityY = 0;
      velocityX = 0;
      cameraX = 0;
      stageIndex = 0;
      countdown = 0;
      allowPress = true;
      blockedMoves = 0;
      soundOn = true;
      this.core.menuRowIndex = 0;
      this.storyStep = 0;
      this.messageTimer = 0;
      this.scrollOffset = 0;
      this.shakePhase = 0;
      this.shakeOffset = 0;
      this.slideX = 0;
      this.animStep = 0;
      this.waveTick = 0;
      this.digitSpacing = 10;
      this.animState = -1;
      this.animTick = 0;
      this.shownScore = 0;
      this.introPhase = 0;
      this.introY = 10;
      this.blinkToggle = 0;
      cameraX = 0;
      stageIndex = 0;
      countdown = 0;
      allowPress = true;
      blockedMoves = 0;
      soundOn = true;
      halveOnFall = false;
      this.storyStep = 0;
      this.messageTimer = 0;
      this.scrollOffset = 0;
      fade = 20;
      bob = 0;
      bobDivisor = 2;
      fallStartY = 0;
      this.bannerFrame = 0;
      this.bannerStep = 1;
      this.yOffset = 0;
      this.stageOffset = 1;
      // This only records state 0 as pending; the switch happens at the next applyPendingState.
      this.requestState(0, true);
      // Each cutscene sprite slot is cleared before the array itself is dropped.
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

      if (this.view != null) {
         // The controller is released before the reference is dropped, so it can free its
         // resources.
         this.view.release();
         this.view = null;
      }

      if (Actor.renderer != null) {
         // Actor.renderer is static and draws items, skills and projectiles for every actor. Here
         // it is disposed and nulled, while releaseResources only clears it.
         Actor.renderer.dispose();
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
    * Stops the two menu sounds, clears the renderer but keeps it, and drops the cutscene loader,
    * the banner images, the enemy slots and the item, orbit, spawn and projectile arrays. Unlike
    * reset, it keeps player and the view reference, so a level can be rebuilt with the same
    * controller.
    */
   private void releaseResources() {
      this.cooldown = 0;
      this.shakePhase = 0;
      this.shakeOffset = 0;
      killCount = 0;
      // Each sound handle is checked for null first, since either may never have been loaded.
      if (GameScreen.selectSound != null) {
         GameScreen.selectSound.stop();
      }

      if (GameScreen.moveSound != null) {
         GameScreen.moveSound.stop();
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

      // The controller is released but the reference is kept, unlike reset, which also nulls it.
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
      // next to a rebuilt partner. wanderX, wanderY, wanderTicks and wanderRange are public
      // and are not cleared here.
      this.enemies = null;
      this.itemTypes = null;
      this.itemCells = null;
      this.itemX = null;
      this.itemY = null;
      this.itemStates = null;
      this.itemTicks = null;
      this.orbitAngle = null;
      this.orbitFrame = null;
      this.orbitX = null;
      this.orbitY = null;
      this.spawnKinds = null;
      this.spawnXs = null;
      this.spawnYs = null;
      this.spawnSides = null;
      this.spawnDelays = null;
      this.spawnDone = null;
      this.slotInUse = null;
      this.slotIndex = null;
      this.ageTicks = null;
      this.stateTicks = null;
      this.retryTicks = null;
      this.enemyVelocityY = null;
      this.effectTypes = null;
      this.effectX = null;
      this.effectY = null;
      this.effectFacing = null;
      this.effectFrames = null;
      this.effectStates = null;
      this.effectVelocityY = null;
   }

   // Switches to the requested state: tears down what the old state used, then sets up the new one.
   public final void applyPendingState() {
      // A negative nextState means no switch is pending; requestState stores a state number here
      // and this method clears it back to -1 once consumed.
      if (this.nextState >= 0) {
         // The canvas is paused while the state fields change and resumed once the old state's
         // teardown is done.
         GameCanvas.pause();
         // previousState keeps the state being left, so the teardown switch below and the state 8 setup
         // can tell where the switch came from.
         this.previousState = this.state;
         this.state = this.nextState;
         this.nextState = -1;
         // A false flag turns this pass into a no-op apart from re-arming it; the state has
         // already been swapped above.
         if (!this.transitionDone) {
            this.transitionDone = true;
         } else {
            switch(this.previousState) {
            case 2:
               // Leaving play banks the orbit skill's running time, so time spent in menus does
               // not count toward its 12 seconds.
               pauseOrbitTimer();
               GameCanvas.resume();
               break;
            case 3:
            case 6:
            default:
               break;
            case 4:
            case 5:
            case 7:
            case 8:
               // The cutscene states 4, 5, 7 and 8 each open the shared "juqing" loader, so leaving
               // any of them closes and drops it, and clears the sprites and the dialog counters
               // that index into it.
               if (frames != null) {
                  frames.close();
                  frames.dispose();
                  frames = null;
                  this.sprites = null;
                  this.messageTimer = 0;
                  this.storyStep = 0;
                  // Asks the VM to collect the dropped images at once.
                  System.gc();
               }

               // The intro assets loaded on entering state 8 are released only when state 8 itself
               // is left.
               if (this.previousState == 8) {
                  this.core.releaseIntroAssets();
               }
            }

            // Clears the canvas scroll offset so the new state draws from the origin.
            GameCanvas.offset = 0;
            GameCanvas.resume();
            switch(this.state) {
            case 1:
               // Restarts the level intro: the bands start 10 pixels from the edges and the
               // countdown starts at 0.
               this.introPhase = 0;
               this.introY = 10;
               this.blinkToggle = 0;
               this.countdown = 0;
               return;
            case 2:
               // Entering play starts the page music and restarts the orbit clock from now,
               // pairing with the pauseOrbitTimer call on leaving.
               this.core.playMusicForPage();
               System.out.println("play");
               resumeOrbitTimer();
               return;
            case 3:
            case 6:
            case 9:
            case 10:
            case 11:
            default:
               return;
            case 4:
               // Entering the prologue records its start time, resets the loop counter, plays the
               // cover sound and resets the fade and bob counters.
               this.startTime = System.currentTimeMillis();
               this.replays = 0;
               GameCanvas.playSound(GameScreen.loadSound("cover"), false);
               fade = 20;
               bob = 0;

               // A failing loader is swallowed and leaves frames null, so the prologue runs
               // without its images.
               try {
                  frames = new ImageLoader("juqing", 30, 30);
               } catch (Exception ignored) {
               }

               // The two prologue actors are only built when missing. Both paths leave the switch,
               // so the outcome is the same either way.
               if (this.sprites == null) {
                  this.sprites = new Actor[2];

                  for(int i = 0; i < 2; ++i) {
                     // Both actors come from UnitFactory kind 1 and start in state 2 at the
                     // origin; drawPrologue positions them later.
                     this.sprites[i] = UnitFactory.create(1);
                     this.sprites[i].setState(2, 0);
                     this.sprites[i].posX = 0;
                     this.sprites[i].posY = 0;
                  }

                  return;
               }
               break;
            case 5:
               GameCanvas.playMusic(GameScreen.loadSound("jq_2"));
               // Resets the reveal height used by epilogue steps 43..50.
               this.panel = 0;

               try {
                  frames = new ImageLoader("juqing", 30, 30);
               } catch (Exception ignored) {
               }

               this.messageTimer = 0;
               this.storyStep = 0;
               return;
            case 7:
               GameCanvas.playMusic(GameScreen.loadSound("jq_2"));

               try {
                  frames = new ImageLoader("juqing", 30, 30);
               } catch (Exception ignored) {
               }

               // State 7 places the player at (320, 180) in state 11 facing direction 0 before its
               // dialog runs.
               this.placePlayer(320, 180, 11, 0);
               this.slideX = 0;
               return;
            case 8:
               // The battle images are released before the result screen's intro assets are
               // loaded.
               this.core.releaseImages();
               // The ending theme is skipped when coming from state 2 or 12: state 12 already
               // started it on entry, and state 2 is left through pauseOrbitTimer.
               if (this.previousState != 2 && this.previousState != 12) {
                  GameCanvas.playSound(GameScreen.loadSound("end"), false);
               }

               // A finish outside continue mode with lives left sets unlockAllFlag and saves
               // progress.
               if (!GameScreen.continueFlag && this.lives > 0) {
                  GameScreen.unlockAllFlag = true;
                  this.core.saveProgress();
               }

               // slideX is set back to 0 below after the assets load, and animStep restarts, so
               // drawResult counts to 20 before its banner phases.
               this.slideX = 320;
               this.core.loadIntroAssets();

               try {
                  frames = new ImageLoader("juqing", 30, 30);
               } catch (Exception ignored) {
               }

               this.slideX = 0;
               this.animStep = 0;
               return;
            case 12:
               // The level-restart prompt state ends the orbit skill, plays the ending sound and
               // restarts the revive hold counter.
               player.setFlag(0, false);
               GameCanvas.playSound(GameScreen.loadSound("end"), false);
               this.holdCounter = 0;
               return;
            }
         }
      }
   }

   /**
    * Immediate form of requestState; the switch still happens only at the next applyPendingState.
    */
   public final void setState(int newState) {
      this.requestState(newState, true);
   }

   // Only records the next state; applyPendingState performs the switch.
   public final void requestState(int next, boolean restart) {
      // Re-arms the teardown for the next applied switch.
      this.transitionDone = true;
      this.nextState = next;
   }


  /**
   * Handles the key in pressedKey once per frame during play: context jumps from states 6 and 12,
   * the attack, skill casting and the pause and menu keys. It does nothing while halted or while a
   * dialog is open, and nothing in any state other than 2.
   */
  public final void update() {
    if (this.halted) {
      return;
    }
    // While a dialog is open, its own key handling in render reads pressedKey instead.
    if (this.core.dialogOpen) {
      return;
    }
    // Only state 2 is handled; every other state falls through to the default branch and does
    // nothing.
    switch (this.state) {
      case 2:
        // With energy at 0 or below, only the pause and menu keys below stay active.
        if (!isOutOfEnergy()) {
          // Key codes here are character codes: each digit key 49..56 is paired with a letter
          // code, for example 53 ('5') with 103 ('g').
          int key = GameCanvas.pressedKey;
          // In the air (state 5), the attack key starts the air attack state 8, unless skill 4
          // (flag 1) is running.
          switch (player.getState()) {
            case 5:
              switch (key) {
                case 53:
                case 103:
                  if (!player.getFlag(1)) {
                    player.setState(8, player.getDirection());
                  }
                  break;
                default:
                  break;
              }
              break;
            // From states 6 and 12, key 1 facing direction 0 launches a back jump to the left:
            // velocity (-10, -15) and state 5 facing 1. Facing 1 in state 6 instead moves the
            // player 24 left and enters state 18.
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
                  if (player.getState() == 6 && player.getDirection() == 1) {
                    player.posX += 24;
                    player.setState(18, 1);
                  }
                  break;
                case 51:
                case 121:
                  // Mirror of the case above: key 3 facing direction 1 jumps right with velocity
                  // (10, -15). Facing 0 in state 6 moves the player 24 right into state 18.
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

          // Each block reads the player's state again, so a switch made by the block above is what
          // the next block sees.
          key = GameCanvas.pressedKey;
          switch (player.getState()) {
            case 1:
            case 2:
              switch (key) {
                case 53:
                case 103:
                  // Walking or standing plus the attack key starts the ground attack state 7,
                  // keeping the facing.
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
          // Skills can only be cast while standing (state 2) or in the air (state 5).
          switch (player.getState()) {
            case 2:
            case 5:
              switch (key) {
                case 56:
                case 98:
                  {
                    // a skill can only be cast while no effect is running
                    boolean ready = true;
                    for (int i = 0; i < 5; i++) {
                      if (player.getFlag(i)) {
                        ready = false;
                        break;
                      }
                    }
                    // selectedSkill starts at -1, so nothing is cast until a skill is chosen.
                    // Skill 0 costs 3 bonusPoints; skills 1, 2 and 4 cost 5; skill 3 has no bonusPoints
                    // check. Failing the check shows a message and leaves bonusPoints unchanged.
                    if (ready && selectedSkill >= 0) {
                      switch (selectedSkill) {
                        case 0:
                          if (bonusPoints >= 3) {
                            // Standing casts switch to the casting pose 15; an airborne cast keeps
                            // state 5 so the jump continues.
                            if (player.getState() == 2) {
                              player.setState(15, player.getDirection());
                            }
                            // Flag 2 marks the straight shot; updateSkills moves and draws it each
                            // frame until it hits or leaves the screen.
                            player.setFlag(2, true);
                            bonusPoints -= 3;
                            // The shot starts at the player's origin point in world units before
                            // offsetCastStart moves it ahead.
                            shotX = player.posX + player.originX;
                            shotY = player.posY + player.originY;
                            // Facing direction 1 means moving toward smaller x, so the shot
                            // travels with sign -1.
                            shotDirection = player.getDirection() == 1 ? -1 : 1;
                            offsetCastStart();
                            skillCast = true;
                            break;
                          }
                          // Not enough bonusPoints: a message is shown for 20 frames, and no flag
                          // or points change.
                          core.showMessage("\u5fcd\u529b\u4e0d\u591f",
                              "\u65e0\u6cd5\u53d1\u52a8\u5fcd\u672f\uff01", 20);
                          break;
                        case 1:
                          if (bonusPoints >= 5) {
                            if (player.getState() == 2) {
                              player.setState(15, player.getDirection());
                            }
                            // Flag 3 marks the boomerang, handled in updateSkills.
                            player.setFlag(3, true);
                            bonusPoints -= 5;
                            // For the boomerang, shotX and shotY are offsets from the player, so
                            // they start at 0 before offsetCastStart shifts them by 20 forward and
                            // by 30 or 10 vertically.
                            shotX = 0;
                            shotY = 0;
                            shotDirection = player.getDirection() == 1 ? -1 : 1;
                            offsetCastStart();
                            // Set after offsetCastStart, which moves the start point and does not read it.
                            // Example: shotDirection -1 gives boomerangSpeed -20.
                            boomerangSpeed = 20 * shotDirection;
                            bounceCount = 0;
                            // boomerangY is an absolute world y 10 units above the player origin;
                            // shotY is added to it when drawing.
                            boomerangY = player.posY + player.originY - 10;
                            skillCast = true;
                            break;
                          }
                          core.showMessage("\u5fcd\u529b\u4e0d\u591f",
                              "\u65e0\u6cd5\u53d1\u52a8\u5fcd\u672f\uff01", 20);
                          break;
                        case 2:
                          if (bonusPoints >= 5) {
                            if (player.getState() == 2) {
                              player.setState(16, player.getDirection());
                            }
                            // Flag 4 marks the three-ring burst; setupBurst fixes its origin and
                            // resets the ring counters.
                            player.setFlag(4, true);
                            bonusPoints -= 5;
                            setupBurst(player.getDirection() == 1 ? -1 : 1,
                                player.getState() == player.getState());
                            skillCast = true;
                            break;
                          }
                          core.showMessage("\u5fcd\u529b\u4e0d\u591f",
                              "\u65e0\u6cd5\u53d1\u52a8\u5fcd\u672f\uff01", 20);
                          break;
                        case 3:
                          // The orbit skill costs nothing. In the air it starts at once; on the
                          // ground, state 17 is set and startOrbit is not called here.
                          if (player.getState() != 1 && player.getState() != 2) {
                            startOrbit();
                          } else {
                            player.setState(17, player.getDirection());
                          }
                          skillCast = true;
                          break;
                        case 4:
                          if (bonusPoints >= 5) {
                            // Skill 4 can only start during state 5; in any other state the tip is
                            // shown and no bonusPoints are spent.
                            if (player.getState() == 5) {
                              // Flag 1 gives the 84x84 attack area around the player that render
                              // checks. acceptState clears it on the next state change, so it
                              // lasts until the jump ends.
                              player.setFlag(1, true);
                              bonusPoints -= 5;
                              skillCast = true;
                              break;
                            }
                            core.showTip("\u8df3\u8dc3\u4e2d\u65b9\u53ef\u53d1\u52a8\uff01", 20);
                            break;
                          }
                          core.showMessage("\u5fcd\u529b\u4e0d\u591f",
                              "\u65e0\u6cd5\u53d1\u52a8\u5fcd\u672f\uff01", 20);
                          break;
                        default:
                          break;
                      }
                      // With both unlocks, a successful cast draws a new skill from 0..3, so the
                      // player never runs out of a skill to use.
                      if (core.skillUnlockedC && core.skillUnlockedI) {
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

        // Reached whenever state is 2, even when isOutOfEnergy() is true, so key -7 can still open
        // the pause page and -6 can still request state 3 then.
        switch (GameCanvas.pressedKey) {
          case -7:
            // Pausing needs either skillUnlockedA or continueFlag, and is refused while a dialog is
            // open. The timer is paused before the page request so that page does not use up the
            // time limit.
            if (!this.core.skillUnlockedA && !GameScreen.continueFlag || this.core.dialogOpen) {
              return;
            }
            // The pause page is opened through core with lastPage 6, and the round clock is
            // stopped first.
            this.core.loadSettings();
            pauseTimer();
            this.core.lastPage = 6;
            this.core.requestPage(31);
            return;
          case -6:
            // Requests state 3, which render draws as the pause menu over the map.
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
   * Handles one key event during play: keeps the walking state in step with held keys, groups the
   * key, turns direction keys into handleInput calls, and starts jumps, air steering, state 12
   * moves and map shifts. Map shifts decay back whenever no shift key is held.
   */
  public final void handleKey(int key) {
    if (halted) {
      return;
    }

    switch (this.state) {
      case 2:
        if (!isOutOfEnergy()) {
          // moveKey may be replaced by a held direction key below, so the key event itself stays
          // available for the jump logic.
          int moveKey = key;

          // 268435455 marks that no key is held
          if (GameCanvas.heldKey == GameCanvas.NONE
              && !GameScreen.anyKeyDown()
              && player.getState() == 1) {
            player.setState(2, player.getDirection());
          }

          // Group 0 is the negative codes, group 1 the jump and direction digits with their letter
          // pairs, group 2 key 8 and its pair, and -1 anything else, including no key.
          int keyGroup;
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

          // With no recognised key, a held 4 (or its letter) keeps walking left, and otherwise a
          // held 6 keeps walking right. Left wins when both are held.
          if (keyGroup == -1) {
            if (!core.isKeyDown(52) && !core.isKeyDown(102)) {
              if (core.isKeyDown(54) || core.isKeyDown(104)) {
                moveKey = 54;
              }
            } else {
              moveKey = 52;
            }
          } else if (keyGroup == 0) {
            // A negative key while walking drops the held key, so walking stops on the next frame.
            if (player.getState() == 1) {
              GameCanvas.heldKey = GameCanvas.NONE;
            }
          } else if (keyGroup == 2 && player.getState() == 1) {
            // Key 8 while walking stands the player still and clears the hold, so the cast in
            // update starts from state 2, which the skill checks require.
            player.setState(2, player.getDirection());
            GameCanvas.heldKey = GameCanvas.NONE;
            GameCanvas.holdTime = 0;
          }

          // Direction codes for handleInput: key 2 gives 2, key 4 gives 1 (left), key 6 gives 0
          // (right) and key 8 gives 3. Only walking or standing players move.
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

          // A separate copy of the key lets key 2 become a side jump when a direction is also
          // held.
          int jumpKey = key;

          switch (player.getState()) {
            case 1:
            case 2:
              // Key 2 with 4 held becomes 49 (jump left), and with 6 held becomes 51 (jump right).
              // For example, holding 6 and pressing 2 gives a right jump at velocity 7.
              if (jumpKey == 50 || jumpKey == 116) {
                if (!core.isKeyDown(52) && !core.isKeyDown(102)) {
                  if (core.isKeyDown(54) || core.isKeyDown(104)) {
                    jumpKey = 51;
                  }
                } else {
                  jumpKey = 49;
                }
              }

              switch (jumpKey) {
                case 49:
                case 114:
                  // Side jumps clear the air lock and fall halving, start at ±7 horizontally with
                  // riseSpeed 20 and velocityY -20, and face the jump direction.
                  airControlLocked = false;
                  halveOnFall = false;
                  velocityX = -7;
                  riseSpeed = 20;
                  velocityY = -20;
                  player.setState(3, 1);
                  break;
                case 50:
                case 116:
                  // A straight jump keeps the current facing and has no horizontal speed.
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
                // With no key event, a held direction key steers instead.
                if (jumpKey == GameCanvas.NONE) {
                  if (!core.isKeyDown(52) && !core.isKeyDown(102)) {
                    if (core.isKeyDown(54) || core.isKeyDown(104)) {
                      jumpKey = 54;
                    }
                  } else {
                    jumpKey = 52;
                  }
                }
                // Steering against the motion first stops it, and a second press moves at 7 the
                // other way and turns the player. For example, flying left at -7, pressing 6 gives
                // 0 and then 7.
                switch (jumpKey) {
                  case -4:
                  case 54:
                  case 104:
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
            // In state 12, keys 1 and 3 only act when facing the matching side, key 2 acts either
            // way, and key 8 calls moveRole(false). Each successful case resets the player
            // afterwards.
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

          // The four negative codes shift the map view by 10 pixels: -4 right, -3 left, -2 down,
          // -1 up.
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
        // When none of the four shift keys is held and the view is shifted, decayShift moves it
        // back. This runs even when the player is out of energy.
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
   * Per-frame simulation: during play it applies physics, updates the player, spawns enemies by
   * mode, tracks the map cell, moves the camera and checks the time limit. State 6 only moves the
   * camera and state 8 only updates the player.
   */
  public final void tick() {
    if (halted) {
      return;
    }

    switch (state) {
      case 2:
        // Player logic and spawning are skipped while there is no player, but the camera code
        // below still reads it.
        if (player != null) {
          applyPhysics();
          player.update();

          // Continue mode uses random spawns with mode 100, and the kill-10 stage uses mode 10.
          // Otherwise the map triggers are used, but only once the camera has moved and outside
          // the two boss scenes.
          if (GameScreen.continueFlag) {
            spawnRandom(100);
          } else if (MapController.level4Scene2Done) {
            spawnRandom(10);
          } else if (this.view.cameraMoved && spawnKinds != null
              && !MapController.level2Scene3Done && !MapController.level5Scene3Done) {
            // Each trigger with bit 1 fires when the player is within 10 of a point 320 left of
            // the spawn x, and bit 2 uses a point 320 to the right. For example, spawn x 1000
            // fires at player x 671..689.
            for (int i = 0; i < spawnKinds.length; i++) {
              if ((spawnSides[i] & 1) == 1) {
                if (player.posX > spawnXs[i] - 320 - 10
                    && player.posX < spawnXs[i] - 320 + 10) {
                  if (!spawnDone[i] && !slotInUse[i]) {
                    spawnFromEntry(i, 1);
                    // slotInUse is never cleared here, so each trigger fires at most once.
                    // Leaving the window only resets spawnDone.
                    slotInUse[i] = true;
                  }
                } else {
                  // Leaving the window re-arms spawnDone. updateSprites clears slotInUse when the
                  // spawned enemy is removed in a normal level, so the trigger can fire again
                  // after that.
                  spawnDone[i] = false;
                }
              }
              if ((spawnSides[i] & 2) == 2) {
                if (player.posX > spawnXs[i] + 320 - 10
                    && player.posX < spawnXs[i] + 320 + 10) {
                  if (!spawnDone[i] && !slotInUse[i]) {
                    // Approaching from the right spawns the enemy facing direction 0, toward
                    // larger x; bit 1 spawns it facing 1.
                    spawnFromEntry(i, 0);
                    slotInUse[i] = true;
                  }
                } else {
                  spawnDone[i] = false;
                }
              }
            }
          }

          int code;
          // -1 means the player is on no map cell. Any other code is stored on the player and the
          // tile is refreshed.
          if ((code = this.view.mapView.getCellAt(player.posX, player.posY)) != -1) {
            if (player.mapCell != code) {
              player.mapCell = code;
            }
            this.view.refreshTile();
          }
        }

        if (this.view != null) {
          // A standing player outside the middle third of the 640-pixel view (x 213..426)
          // recentres the camera at once, 70 units above the feet.
          if (player.getState() == 2
              && (MapController.worldToScreenX(player.posX) < 213
                  || MapController.worldToScreenX(player.posX) > 426)) {
            this.view.updateCamera(player.posX, player.posY - 70, true, true);
          }

          // The third argument makes the camera follow, except in states 2, 18, 4 and 14 or while
          // dashing is set. A manual shift forces it to follow anyway.
          this.view.updateCamera(
              player.posX,
              player.posY - 70,
              !dashing
                  && player.getState() != 2
                  && player.getState() != 18
                  && player.getState() != 4
                  && player.getState() != 14
                  || MapController.isShifted(),
              true);

          // A dash from state 18 stops blocking the camera once the airborne animation passes
          // frame 1.
          if (player.getState() == 5 && player.getFrame() > 1) {
            dashing = false;
          }
        }

        // time is up
        if (!GameScreen.continueFlag && roundTime - elapsedMillis / 1000L <= 0L
            && !core.skillUnlockedL) {
          // Out of time moves to the time-up state 9; the return skips the rest of this tick.
          requestState(9, true);
          return;
        }
        break;
      case 6:
        // During the state 6 intro, the camera follows the player every frame.
        if (this.view != null) {
          this.view.updateCamera(player.posX, player.posY - 70, true, true);
        }
        break;
      case 8:
        // On the result screen, the player is only animated; no physics or spawning runs.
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
   * Moves the player for the states that carry their own motion: the jump rise, gravity and
   * landing in the air, the hit slide and the state 18 rise. Other states leave the position
   * alone.
   */
  private void applyPhysics() {
    switch (player.getState()) {
      case 3:
        // The rise starts at frame 1, so frame 0 plays the crouch in place.
        if (player.getFrame() >= 1) {
          player.posY -= riseSpeed;
          return;
        }
        break;
      // States 4 and 7 hold the position; their motion, if any, comes from elsewhere.
      case 4:
        return;
      case 5:
        // Gravity adds 2 per tick. A jump starting at -20 reaches 2 after 11 ticks, and if
        // halveOnFall is set, velocityX is then halved once, for example from 7 to 3.
        if ((velocityY += 2) >= 2 && halveOnFall) {
          velocityX /= 2;
          halveOnFall = false;
        }

        // Falls are capped at 20 per tick.
        if (velocityY > 20) {
          velocityY = 20;
        }

        // landed
        if (this.view.updateRolePhysics()) {
          // A landing leaves the position unchanged for this tick and drops the pending halving.
          halveOnFall = false;
          return;
        }

        // updateRolePhysics can change the state without landing. The halving is then dropped, but
        // the move below still runs.
        if (player.getState() != 5) {
          halveOnFall = false;
        }

        // Position moves after the landing check, so each tick tests the ground before stepping.
        player.posY += velocityY;
        player.posX += velocityX;
        return;
      case 7:
        return;
      case 8:
        // The air attack uses the same gravity and cap but no halving, and stops moving once
        // landed.
        if ((velocityY += 2) > 20) {
          velocityY = 20;
        }

        if (!this.view.updateRolePhysics()) {
          player.posY += velocityY;
          player.posX += velocityX;
        }
        break;
      // The hit slide moves against the facing; see the comment inside. A probe result of 0 ends
      // the tick with the direction still flipped.
      case 14:
        {
          // The direction is flipped only for the duration of the tryMoveRole probe. A result of -1
          // flips it back and stops; 0 keeps it flipped and leaves the switch; 1 or more flips it
          // back, moves 10 px opposite the original direction and lifts 5 px.
          player.setDirection(player.getDirection() == 0 ? 1 : 0);

          int res;
          if ((res = this.view.tryMoveRole(10 * (player.getDirection() == 0 ? 1 : -1))) < 1) {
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
      // The rise from state 18 is driven by the map controller frame by frame.
      case 18:
        this.view.handleRise(player.getFrame());
        return;
      default:
        break;
    }
  }

  /**
   * Tests a box against an item's area, which is 20 wide centered on itemX and 29 tall ending at
   * itemY. The comparisons are strict, so touching edges do not count. For example, an item at x
   * 100 overlaps a box from 85 that is 10 wide, since 110 > 85 and 90 < 95.
   */
  private boolean hitsItem(int x, int y, int width, int height, int index) {
    if (itemX[index] + 10 > x && itemX[index] - 10 < x + width
        && itemY[index] > y && itemY[index] - 29 < y + height) {
      return true;
    }
    return false;
  }

  /**
   * Tests a box against an enemy's area, which is centered on posX with half-width cellX/2 shrunk
   * by 10 on each side.
   */
  private boolean hitsEnemy(int x, int y, int width, int height, int index) {
    switch (enemies[index].unitKind) {
      case 12:
        // Kind 12 instead uses a single y, posY + 30 - cellY/2, which must lie strictly inside the
        // box vertically.
        if (enemies[index].posX + enemies[index].cellX / 2 - 10 > x
            && enemies[index].posX - enemies[index].cellX / 2 + 10 < x + width
            && enemies[index].posY + 30 - enemies[index].cellY / 2 > y
            && enemies[index].posY + 30 - enemies[index].cellY / 2 < y + height) {
          return true;
        }
        break;
      default:
        // Default area: vertically from posY - cellY + 10 to posY - 10. For example, a kind 2
        // enemy (44x72) at x 500 is hittable from x 488 to 512.
        if (enemies[index].posX + enemies[index].cellX / 2 - 10 > x
            && enemies[index].posX - enemies[index].cellX / 2 + 10 < x + width
            && enemies[index].posY - 10 > y
            && enemies[index].posY - enemies[index].cellY + 10 < y + height) {
          return true;
        }
        break;
    }
    return false;
  }

	/**
	 * Applies a player hit to enemy slot i: adds score, then either damages the boss slot or puts
	 * the enemy into dying state 5. In the kill-10 stage it counts the kill and may end the stage,
	 * and in continue mode it drops a random item.
	 */
	private void hitEnemy(int i) {
		// Score is awarded before the state change below, so every listed level value scores even
		// when a boss survives the hit; unlisted values score nothing.
		switch(enemies[i].unitKind) {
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
		switch(enemies[i].unitKind) {
		// Kinds 13 and 14 take one point of hitPoints on enemies[0] at most once every 11 ticks of
		// frameCount, and only die when the enemy's own hitPoints reaches zero.
		case 13:
		case 14:
			// For example, with frameCount 11, a hit takes enemies[0] from 10 to 9 points and
			// resets frameCount, so the next damage needs 11 more frames.
			if(frameCount>10) {
				enemies[0].hitPoints--;
				frameCount=0;
				enemies[0].startFlash();
			}
			if(enemies[i].hitPoints <= 0) {
				score += 2000;
				enemies[i].setState(5, enemies[i].direction);
				stageCleared=true;
				return;
			}
			break;
		default:
			// Dying state 5 makes every other hit, contact and removal check skip the enemy.
			enemies[i].setState(5, enemies[i].direction);
			if(MapController.level4Scene2Done) {
				//击杀满10个结束
				if(++killCount >= 10) {
					// All five player flags are cleared before initUnits() so no stale player
					// state is carried into the cleared stage.
					player.setFlag(3, false);
					player.setFlag(0, false);
					player.setFlag(2, false);
					player.setFlag(1, false);
					player.setFlag(4, false);
					initUnits();
					stageCleared=true;
					return;
				}
				break;
			}
			// Continue mode counts every kill, and the item drop below only happens in this mode.
			if(GameScreen.continueFlag) {
				killCount++;
				if(GameCanvas.random(0, 10) <= 10) {
					int posX = enemies[i].posX;
					// The drop is kept 20 units inside the map edges, so it cannot fall outside
					// the playable area.
					if(posX < view.mapLeft + 20)
						posX = view.mapLeft + 20;
					if(posX > view.mapRight - 20)
						posX = view.mapRight - 20;
					int posY = enemies[i].posY;
					// Continue mode may have no map items, so the 10 empty slots are created on
					// first use.
					if(this.itemStates == null) {
						this.initArrays();
					}
					//在空闲位置生成掉落物
					for(int j=0; j < this.itemStates.length; j++) {
						// The first free slot (state 2) gets a random type 0..9 and starts falling
						// in state 4. With every slot busy, nothing drops.
						if(this.itemStates[j] == 2) {
							this.itemTypes[j] = GameCanvas.random(0, 9);
							this.itemX[j] = posX;
							this.itemY[j] = posY;
							this.itemTicks[j] = 0;
							this.itemStates[j] = 4;
							return;
						}
					}
				}
			}
			break;
		}
	}
	
	private boolean collidesWithEffect(int collX, int collY, int collW, int collH, int j) {
		// Each effect type uses its own half-size box around (effectX, effectY): type 0/1 is 12 by 5,
		// types 2 and 4 are 15 by 15, type 3 is 10 by 10. X edges use strict comparison and Y
		// edges inclusive, so a box only touching horizontally does not collide. Unknown types
		// never collide.
		switch(this.effectTypes[j]) {
		case 0:
		case 1:
		{
			if(this.effectX[j] + 12 > collX && this.effectX[j] - 12 < collX + collW
					&& this.effectY[j] + 5 >= collY && this.effectY[j] - 5 <= collY + collH) {
				return true;
			}
			return false;
		}
		case 2:
		{
			if(this.effectX[j] + 15 > collX && this.effectX[j] - 15 < collX + collW
					&& this.effectY[j] + 15 >= collY && this.effectY[j] - 15 <= collY + collH) {
				return true;
			}
			return false;
		}
		case 3:
		{
			if(this.effectX[j] + 10 > collX && this.effectX[j] - 10 < collX + collW
					&& this.effectY[j] + 10 >= collY && this.effectY[j] - 10 <= collY + collH) {
				return true;
			}
			return false;
		}
		case 4:
		{
			if(this.effectX[j] + 15 > collX && this.effectX[j] - 15 < collX + collW
					&& this.effectY[j] + 15 >= collY && this.effectY[j] - 15 <= collY + collH) {
				return true;
			}
			return false;
		}
		}
		return false;
	}
	
	/**
	 * Turns a flying projectile into its hit animation.
	 */
	private void destroyEffect(int i) {
		// State 2 plays the effect's hit animation in place; the slot is freed when it ends.
		this.effectStates[i] = 2;
		this.effectFrames[i] = 0;
	}
	
	/**
	 * Phase 0 means no shake. Otherwise the phase wraps through 2..7 to 0, so the offset drawn at
	 * phase 2 shows for exactly one frame after a landing.
	 */
	private void advanceShakePhase() {
		if(shakePhase > 0) {
			shakePhase++;
			shakePhase %= 8;
		}
	}
	
	/**
	 * Draws the bouncing level banner at (-110, 50), only for level 3 and later and only while
	 * bannerShown is set.
	 */
	private void drawBanner(Graphics g) {
		if(cameraX < 3 || !bannerShown)
			return;
		// Images are built lazily on the first call that qualifies.
		this.loadImages();
		// The index runs 1, 2, 1, 0, 1, 2, and so on: it turns around on reaching 0 or 2.
		bannerFrame += bannerStep;
		if(bannerFrame <= 0 || bannerFrame >= 2) {
			bannerStep = -bannerStep;
		}
		g.drawImage(images[bannerFrame], -110, 50, Graphics.TOP|Graphics.LEFT);
	}
	
	/**
	 * Fills the screen red on even counter values while the flash is active and stops once the
	 * counter passes the given length. With 11, that gives six red frames over twelve. It is
	 * called after the map and items and before the player and enemies.
	 */
	private void blinkColor(int i) {
		if(screenFlashActive) {
			if(screenFlashCounter % 2 == 0) {
				GameCanvas.clearScreen(0xff0000);
			}
			screenFlashCounter ++;
			if(screenFlashCounter > i) {
				screenFlashCounter = 0;
				screenFlashActive = false;
			}
		}
	}

	/**
	 * Runs the level 0 tutorial: answers the opening question, shows each hint bubble once when
	 * its condition is met while freezing play, and animates the hint drawings for the open
	 * bubble.
	 */
	private void drawTutorial(Graphics g) {
		// The tutorial only exists in level 0.
		if(BattleField.cameraX > 0) 
			return;
		// The blinking icon shown after the skill hint stays up for 21 frames.
		if(this.iconVisible) {
			GameScreen.smallImages.loadImage(40);
			GfxUtil.drawRegion(GameScreen.smallImages.image,55,55,
					0,frame%2*15,87,15,17);
			frame++;
			if (frame>20) {
				frame = 0;
				iconVisible = false;
			}
		}
		// animFrame 0 with a dialog open means the tutorial question from step 0 is waiting for an
		// answer.
		if(core.dialogOpen && this.animFrame==0) {
			// pressedKey 268435455 means no answer yet, so the dialog stays open; it is the same
			// value written to heldKey after each bubble.
			switch(GameCanvas.pressedKey) {
			case GameCanvas.NONE: return;
			// These keys accept: all four hints are enabled and the walking hint comes next.
			case -6:
			case -5:
			case 53:
			case 103:
				GameScreen.hintWalk = true;
				GameScreen.hintAttack = true;
				GameScreen.hintLamp = true;
				GameScreen.hintSkill = true;
				core.closeDialog();
				this.tutorialStep = 1;
				return;
			// Any other key declines: all hints are turned off and the tutorial is marked
			// finished.
			default://开始进入游戏
				GameScreen.hintWalk = false;
				GameScreen.hintAttack = false;
				GameScreen.hintLamp = false;
				GameScreen.hintSkill = false;
				this.iconVisible = false;
				core.closeDialog();
				this.tutorialStep = 11;
				return;
			}
		}
		// tutorialStep above 10 means the tutorial is over; both the skip path and step -1 set it to 11.
		if(this.tutorialStep > 10) {
			return;//结束教程
		}
		// New bubbles are only chosen while none is on screen.
		if(!core.bubbleVisible) {
			//主角状态和教程文字
			switch(this.tutorialStep) {
			// Step -1 shows a permanent tip and ends the tutorial at once.
			case -1:
				core.showTip("当前版本，主角无敌", -1);
				this.tutorialStep = 11;
				this.frame = 0;
				break;
			// Step 0 asks the question and stands the player still; the answer is handled above on
			// later frames.
			case 0: core.showDialog("是否开启教程？", false);
			    player.setState(2, player.getDirection());
		        this.frame = 0;
			    break;
			case 1: //行走提示
				core.showBubble("按4、6键行走",-1,1);
		        player.setState(2, player.getDirection());
		        // halted freezes update, handleKey and tick, and enemies stop acting. The held key
		        // is cleared so no move resumes when play continues.
		        this.halted = true;
			    this.frame = 0;
		        GameCanvas.heldKey=GameCanvas.NONE;
			    break;
			case 2: //跳跃提示
				core.showBubble("按1、2、3键跳跃",-1,2);
		        player.setState(2, player.getDirection());
		        this.halted = true;
			    this.frame = 0;
		        GameCanvas.heldKey=GameCanvas.NONE;
			    break;
			case 3: 
				// The map-scroll hint waits until the player is not in the air.
				if(player.getState()!=5){
					core.showBubble("按方向键浏览地图",-1,3);
			        player.setState(2, player.getDirection());
			        this.halted = true;
				    this.frame = 0;
			        GameCanvas.heldKey=GameCanvas.NONE;
				}
				break;
			}
			//主角移动
			if(GameScreen.hintWalk && player.getState() == 6) {
				// A player entering state 6 triggers bubble 4 once. It does not halt play, unlike
				// the other hints.
				core.showBubble("",-1,4);
		        GameScreen.hintWalk=false;
			    this.frame = 0;
		        GameCanvas.heldKey=GameCanvas.NONE;
			} 
			//攻击敌人
			if(GameScreen.hintAttack && this.enemies != null) {
				// The first enemy on screen, x 10..630, triggers the attack hint once, and the
				// return skips the other hints for this frame.
				for(int i=0; i < this.enemies.length; i++) {
					if(this.enemies[i] != null
							&& MapController.worldToScreenX(this.enemies[i].posX) >= 10
							&& this.view.toScreenX(this.enemies[i].posX) <= 630) {
						GameScreen.hintAttack = false;
						core.showBubble("按5键攻击敌人！",-1,5);
				        this.halted = true;
					    this.frame = 0;
				        GameCanvas.heldKey=GameCanvas.NONE;
						return;
					}
				}
			}
			if(GameScreen.hintLamp) {
				// The lamp hint fires once when the right edge of the view passes x 957; bubble 6
				// then circles the spot at x 938, y 230.
				if(MapController.cameraX + MapController.viewWidth > 957) {
					GameScreen.hintLamp = false;
					core.showBubble("路灯可被击落！",-1,6);
			        this.halted = true;
				    this.frame = 0;
			        GameCanvas.heldKey=GameCanvas.NONE;
				}
			}
			//忍术
			if(GameScreen.hintSkill) {
				// The skill hint waits until a skill is held. For skills other than 4 it also
				// shows the blinking icon and returns.
				if(this.selectedSkill > -1) {
					GameScreen.hintSkill = false;
					core.showBubble("按下发动忍术",-1,8);
			        this.halted = true;
				    this.frame = 0;
			        GameCanvas.heldKey=GameCanvas.NONE;
				    if(this.selectedSkill != 4) {
				    	this.iconVisible = true;
				    	return;
				    }
				}
			}
		}
		if(core.bubbleVisible && core.bubbleHint > -1) {
			// bubbleHint picks the animation that matches the hint number passed to
			// showBubble.
			switch(core.bubbleHint) {
			// Walking hint: two arrows face away from the player, 10 units to each side and 45
			// units up. They move apart by 2 pixels on the second animation step, and frame runs
			// 0..3.
			case 1: //行走
			{
				int arrowDX = 10;
				int arrowDY = 45;
				this.frameDivisor = 2;
				// Images 54 and 55 alternate with the animation step.
				GameScreen.smallImages.loadImage(54 + this.frame / this.frameDivisor);
				g.drawImage(GameScreen.smallImages.image,
						MapController.worldToScreenX(player.posX - arrowDX) 
						+ (this.frame / frameDivisor << 1),
						 MapController.worldToScreenY(player.posY - arrowDY),
						  Graphics.RIGHT | Graphics.TOP);
				GameCanvas.drawMirrored(GameScreen.smallImages.image,
						MapController.worldToScreenX(player.posX + arrowDX)
						- (this.frame / frameDivisor << 1), 
						MapController.worldToScreenY(player.posY - arrowDY), 
						Graphics.LEFT | Graphics.TOP);

				g.drawImage(GameScreen.smallImages.loadImage(52),
						MapController.worldToScreenX(player.posX - arrowDX - 16) 
						+ (this.frame / frameDivisor << 1),
						 MapController.worldToScreenY(player.posY - arrowDY + 6),
						  Graphics.RIGHT | Graphics.TOP);
				g.drawImage(GameScreen.smallImages.loadImage(50),
						MapController.worldToScreenX(player.posX + arrowDX + 16)
						- (this.frame / frameDivisor << 1),
						MapController.worldToScreenY(player.posY - arrowDY + 6),
						Graphics.LEFT | Graphics.TOP );
				this.frame++;
				// Two steps of two frames each, so the arrows pulse every two frames.
				if(this.frame / this.frameDivisor > 1) {
					this.frame = 0;
				}
				break;
			}
			// Jump hint: an arrow above the head, diagonal arrows at the sides and three key
			// labels, all rising by 2 pixels on the second step.
			case 2: //跳跃
			{
				this.frameDivisor = 2;
				int mapY = view.toScreenY(player.posY
						- player.cellY);
				int screenPlayX =  MapController.worldToScreenX(player.posX) + 5;
				int hitw = 10;
				int hith = 10;

				// Both offsets are 0 or 2 pixels, from the current animation step.
				int animH = this.frame / this.frameDivisor << 1;
				int animW = this.frame / this.frameDivisor << 1;
				GameScreen.smallImages.loadImage(54 + this.frame / this.frameDivisor);
				GameCanvas.drawTransformed(GameScreen.smallImages.image,
						screenPlayX - hitw, mapY - hith - 27 - animW,
								5);
				GameCanvas.drawTransformed(GameScreen.smallImages.loadImage(62 + this.frame / this.frameDivisor),
						screenPlayX - hitw - animH, mapY - animW,
						Graphics.BOTTOM | Graphics.RIGHT,2);
				GameCanvas.drawTransformed(GameScreen.smallImages.loadImage(62 + this.frame / this.frameDivisor),
						screenPlayX + hitw + animH, mapY - animW,
						Graphics.BOTTOM | Graphics.LEFT,0);

				g.drawImage(GameScreen.smallImages.loadImage(48),
						screenPlayX + hitw + 12,
						mapY - hith - 8 - animW,
						Graphics.LEFT | Graphics.TOP );
				g.drawImage(GameScreen.smallImages.loadImage(46),
						screenPlayX - hitw - 12 - animH,
						mapY - hith - 8 - animW,
						Graphics.RIGHT | Graphics.TOP);
				g.drawImage(GameScreen.smallImages.loadImage(47),
						screenPlayX - 1 + animH,
						mapY - hith - 5 - animW,
						Graphics.HCENTER | Graphics.BOTTOM );


				this.frame++;
				if(this.frame / this.frameDivisor > 1) {
					this.frame = 0;
				}
				break;
			}
			// Map-scroll hint: a four-step glow on the player plus arrows in four directions that
			// move out by 3 pixels on odd steps.
			case 3: //方向键
			{
				this.frameDivisor = 2;
				
				int mapY = view.toScreenY(player.posY
						- player.cellY / 2);
				int screenPlayX = MapController.worldToScreenX(player.posX) + 5;

				int animW = this.frame / this.frameDivisor % 2 * 3;
				int arr = this.frame / frameDivisor%2*3;
				// Steps 0..3 layer images 59, 60 and 61 in turn, and frame runs 0..7 before
				// wrapping.
				switch (this.frame / this.frameDivisor) {
				case 0:
					g.drawImage(GameScreen.smallImages.loadImage(59), screenPlayX,mapY,Graphics.HCENTER | Graphics.VCENTER);
					break;
				case 1:
					g.drawImage(GameScreen.smallImages.loadImage(59), screenPlayX, mapY, 3);
					g.drawImage(GameScreen.smallImages.loadImage(60), screenPlayX, mapY, 3);
					break;
				case 2:
					g.drawImage(GameScreen.smallImages.loadImage(60), screenPlayX, mapY,3);
					g.drawImage(GameScreen.smallImages.loadImage(61), screenPlayX, mapY,3);
					break;
				case 3:
					g.drawImage(GameScreen.smallImages.loadImage(59), screenPlayX, mapY, 3);
					g.drawImage(GameScreen.smallImages.loadImage(60), screenPlayX, mapY,3);
					break;
				
				}
				GameScreen.smallImages.loadImage(53);
				g.drawImage(GameScreen.smallImages.image,
						screenPlayX,
						mapY - player.cellY / 2 - animW,
						Graphics.BOTTOM|Graphics.HCENTER);
				GameCanvas.drawTransformed(GameScreen.smallImages.image,
						screenPlayX,
						mapY + player.cellY / 2 + animW,
						Graphics.TOP | Graphics.HCENTER, 1);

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
			// Bubble 4 draws an arrow and key label on the facing side, offset 40 pixels toward
			// it.
			case 4:
			{
				int imgW = 40;
				this.frameDivisor = 2;
				int screenHitY = view.toScreenY(player.posY - player.cellY);
				screenHitY += imgW;

				int hitX = MapController.worldToScreenX(player.posX);
				hitX += 20;
				if(player.getDirection() == 0) {
					hitX -= imgW;
				}

				int animW = this.frame / frameDivisor << 1;
				int animH = this.frame / frameDivisor << 1;

				if(player.getDirection() == 1) {
					GameCanvas.drawTransformed(GameScreen.smallImages.loadImage(62 + this.frame / this.frameDivisor),
							hitX + 10 + animW,
							screenHitY - animH,
							Graphics.BOTTOM | Graphics.LEFT,0);
					g.drawImage(GameScreen.smallImages.loadImage(48),
							hitX + 10 + 12 + animW,
							screenHitY - 18 - animH,
							Graphics.LEFT | Graphics.TOP);
				} else {
					GameCanvas.drawTransformed(GameScreen.smallImages.loadImage(62 + this.frame / this.frameDivisor),
							hitX - 10 - animW,
							screenHitY - animH,
							Graphics.BOTTOM | Graphics.RIGHT,2);
					g.drawImage(GameScreen.smallImages.loadImage(46),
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
		
			// Attack hint: a two-frame cell from image 56 drawn 40 units ahead of the player, with
			// a key image bobbing by 3 pixels and two mirrored marks.
			case 5: //敌人
			{
				this.frameDivisor = 2;
				int screenY = view.toScreenY(player.posY - player.cellY);
				// w is the facing sign, so the drawing lands in front of the player.
				int w = player.getDirection() == 1? -1 : 1;
				int screenX = MapController.worldToScreenX(player.posX + w * 40);
				GameScreen.smallImages.loadImage(56);
				GameCanvas.drawRegion(GameScreen.smallImages.image, screenX, screenY, 
						this.frame / this.frameDivisor * 26, 0, 26, 20);
				g.drawImage(GameScreen.smallImages.loadImage(49),
						screenX + 7, 
						screenY + this.frame / this.frameDivisor * 3,
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(GameScreen.smallImages.loadImage(58), screenX + 12 + 10, screenY + 3, Graphics.BOTTOM | Graphics.RIGHT);
				GameCanvas.drawMirrored(GameScreen.smallImages.loadImage(58), screenX + 12 - 10, screenY + 3, Graphics.BOTTOM | Graphics.LEFT);

				this.frame++;
				if(this.frame / this.frameDivisor > 1) {
					this.frame = 0;
				}
				break;
			}
			case 6: //路灯
				// Lamp hint: a red circle whose radius grows by 5 from 5 to 30 and then restarts.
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
			// Bubble 7 has no world anchor and is drawn at fixed screen positions.
			case 7:
				this.frameDivisor = 2;

				GameScreen.smallImages.loadImage(56);
				GameCanvas.drawRegion(GameScreen.smallImages.image,
						320, 
						100, 
						this.frame / this.frameDivisor * 26,
						0,
						26,20);
				g.drawImage(GameScreen.smallImages.loadImage(51), 320, 140 + this.frame / this.frameDivisor * 3,Graphics.TOP | Graphics.HCENTER );

				this.frame++;
				if(this.frame / this.frameDivisor > 1) {
					this.frame = 0;
				}
				break;
			}
		}
	}

    /**
     * Draws the current state and runs most per-frame rules outside the input handlers. In play
     * this covers pickups, player hits, contact damage, the revive flows, the touch pad and the
     * stage-finish checks. Other states get the intro countdown, cutscenes, pause, time-up, result
     * and level-start logic.
     */
    public final void render(Graphics graphics) {
        // Brings the round clock up to date each frame while it runs and no dialog is open,
        // restarting the span so pauseTimer only adds the remainder.
        if (!core.dialogOpen && !clockStopped) {
            elapsedMillis += System.currentTimeMillis() - lastStartMs;
            lastStartMs = System.currentTimeMillis();
        }
        // skillUnlockedL stops the clock. If the time has already run out, one second is restored
        // so the time-up check in tick stays false.
        if (core.skillUnlockedL) {
            pauseTimer();
            if (roundTime - elapsedMillis / 1000L < 0L) {
                roundTime = 1;
                elapsedMillis = 0L;
            }
        } else {
            resumeTimer();
        }
        // animFrame 2 is the level-restart dialog opened by state 12. Its answer is handled before
        // any state drawing, and the frame ends here while the dialog stays open.
        if (animFrame == 2 && core.dialogOpen) {
            switch (GameCanvas.pressedKey) {
                // Declining costs a life and goes to the result screen.
                case -7:
                    core.closeDialog();
                    loseLife();
                    setState(8);
                    animFrame = 0;
                    break;
                // Accepting opens prompt (5, 6) through core.
                case -6:
                    core.closeDialog();
                    core.showPromptForKey(5, 6);
                    animFrame = 0;
                    return;
                default:
                    break;
            }
            return;
        }
        switch (this.state) {
            case 1: {
                // Keeps the time-up banner counter at 0 while the intro runs.
                dialogTimer = 0;
                if (introPhase == 1) {
                    // The countdown first climbs by 2 per frame and is clamped at 50. It is then
                    // bumped to 51 so that loadScene(0) fires exactly once.
                    if (countdown <= 50) {
                        countdown += 2;
                        if (countdown > 50) {
                            countdown = 50;
                        }
                        if (countdown == 50) {
                            loadScene(0);
                            countdown = 51;
                        }
                    } else {
                        // Scene entry phases 1..5 run at fixed counts: 60 places the player, and
                        // 70, 80, 90 and 95 run the later phases. Starting from 51, 60 is reached
                        // nine frames later.
                        if (countdown == 60) {
                            // Continue mode always starts at (1840, 323) standing and facing
                            // direction 0.
                            if (GameScreen.continueFlag) {
                                placePlayer(1840, 323, 2, 0);
                            } else {
                                // For example, level 1 stage 0 gives sceneIndex 1, so the start is
                                // (60, 202) in state 12.
                                int scene = sceneIndex(cameraX, stageIndex);
                                // startPositions holds x,y pairs, so entry scene starts at scene*2; for
                                // example, scene 3 reads elements 6 and 7. startStates and
                                // startDirections are indexed by scene directly.
                                placePlayer(startPositions[scene << 1], startPositions[(scene << 1) + 1], startStates[scene], startDirections[scene]);
                            }
                            view.enterScene(cameraX, stageIndex, 1);
                        }
                        if (countdown == 70) {
                            view.enterScene(cameraX, stageIndex, 2);
                        }
                        if (countdown == 80) {
                            view.enterScene(cameraX, stageIndex, 3);
                        }
                        if (countdown == 90) {
                            view.enterScene(cameraX, stageIndex, 4);
                        }
                        if (countdown == 95) {
                            view.enterScene(cameraX, stageIndex, 5);
                        }
                        // Past 50 the counter rises by one per frame.
                        countdown++;
                    }
                }
                // The intro has no touch controls.
                GameCanvas.clearTouchAreas();
                // The level label is skipped in continue mode. Levels 0 and 3 show only the level
                // number, and the others show level and stage.
                if (!GameScreen.continueFlag) {
                    if (cameraX != 0 && cameraX != 3) {
                        drawSignedValue(cameraX + 1, stageIndex + 1, 350, introY - 9 - 20, 0);
                    } else {
                        drawValueTag(cameraX + 1, 350, introY - 9 - 20, 0);
                    }
                }
                // Image 34 is tiled across the full 640 width for both bands, one 9 pixels above
                // introY and one at 360 - introY.
                GameScreen.smallImages.loadImage(34);
                GfxUtil.drawTiled(GameScreen.smallImages.image, 0, introY - 9, 640);
                GfxUtil.drawTiled(GameScreen.smallImages.image, 0, 360 - introY, 640);
                // Lives are shown as lives - 1 beside image 33 on the lower band.
                drawIconNumber(lives - 1, 320, 360 - introY + 20);
                GameScreen.smallImages.loadImage(33);
                graphics.drawImage(GameScreen.smallImages.image, 315, 360 - introY + 20 - 4, 24);
                // From 10, the bands move 20 per frame: 30, 50, ... 170, then 190, which is
                // clamped to 175 on the ninth frame, when phase 1 begins.
                if (introPhase == 0) {
                    introY += 20;
                    if (introY > 175) {
                        introPhase = 1;
                        introY = 175;
                        break;
                    }
                } else if (introPhase == 1) {
                    GameScreen.smallImages.loadImage(35 + blinkToggle % 2);
                    // Progress bar width is 640 * countdown / 100, for example 320 pixels at
                    // countdown 50.
                    GfxUtil.drawTiled(GameScreen.smallImages.image, 0, 175, 640 * countdown / 100);
                    if (blinkToggle < 40 && (core.skillUnlockedA || GameScreen.continueFlag)) {
                        // The wrap is recomputed each frame because the font is read from graphics
                        // at draw time.
                        introLines = TextUtil.wrap(introText, 620, 3);
                        // Two font lines above the bottom, minus 5 pixels, so two lines fit 26
                        // pixels apart.
                        int y = 360 - (graphics.getFont().getHeight() << 1) - 5;
                        int lineStart = 0;
                        // introLines[0] is the line count and the following entries are line
                        // lengths. Each line starts at the sum of the earlier lengths. For
                        // example, {2, 10, 6} yields substrings 0..10 and 10..16, and the end is
                        // clamped to the string length.
                        for (int idx = 0; idx < introLines[0]; idx++) {
                            lineStart = idx == 0 ? 0 : lineStart + introLines[idx];
                            int lineEnd = (idx + 1 >= introLines[0] ? introText.length() : lineStart + introLines[idx + 1]);
                            if (lineEnd >= introText.length()) {
                                lineEnd = introText.length();
                            }
                            if (lineStart < lineEnd) {
                                graphics.setFont(GameCanvas.font);
                                String line = introText.substring(lineStart, lineEnd);
                                // Each line is drawn four times, one pixel off in each diagonal,
                                // in the dark colour, then once in the light colour at the true
                                // position to form an outline.
                                graphics.setColor(10058);
                                graphics.drawString(line, 321, (26 * idx) + y + 1, 17);
                                graphics.setColor(10058);
                                graphics.drawString(line, 319, (26 * idx) + y + 1, 17);
                                graphics.setColor(10058);
                                graphics.drawString(line, 321, (26 * idx) + y - 1, 17);
                                graphics.setColor(10058);
                                graphics.drawString(line, 319, (26 * idx) + y - 1, 17);
                                graphics.setColor(16777069);
                                graphics.drawString(line, 320, (26 * idx) + y, 17);
                            }
                        }
                    }
                    blinkToggle++;
                    blinkToggle %= 2;
                    // At 100, play starts: energy flags and input are reset, state 2 is requested,
                    // and the clock is reset with the full limit for stage 0 or resumed for later
                    // stages.
                    if (countdown >= 100) {
                        outOfEnergy = false;
                        core.resetInput();
                        if (GameScreen.savedSlot > 0) {
                            setState(2);
                            if (stageIndex == 0) {
                                // timeLimits is indexed by cameraX and has 6 entries, so cameraX
                                // must stay within 0..5. The value is a length in seconds, since
                                // elapsedMillis is divided by 1000 when it is compared.
                                roundTime = timeLimits[cameraX];
                                resetTimer();
                                break;
                            }
                            resumeTimer();
                            break;
                        }
                        setState(2);
                        if (stageIndex == 0) {
                            roundTime = timeLimits[cameraX];
                            resetTimer();
                            break;
                        }
                        resumeTimer();
                    }
                }
                return;
            }
            case 2: {
                // When neither skillUnlockedA nor continueFlag holds, bonusPoints never stays
                // below 10 in play.
                if (!core.skillUnlockedA && !GameScreen.continueFlag && this.bonusPoints < 10) {
                    this.bonusPoints = 10;
                }
                if (core.skillUnlockedL && roundTime - elapsedMillis / 1000L < 0L) {
                    roundTime = 1;
                    elapsedMillis = 0L;
                }
                // The vertical offset shakeOffset is applied only when shakePhase % 8 == 2. The map,
                // enemies and sprites must all get the same offset or they drift apart.
                view.drawMap(0, shakePhase % 8 == 2 ? shakeOffset : 0);
                // Items get the same vertical shake offset as the map so they stay on their tiles.
                drawItems(0, shakePhase % 8 == 2 ? shakeOffset : 0);
                advanceShakePhase();
                // The flash length is whatever the last setter chose: 11 after the kill-10 finish,
                // or 3 while a boss is dying.
                blinkColor(screenFlashLength);
                // The player is drawn without the shake offset, after the map and items.
                player.draw(true);
                refreshSprites(0, shakePhase % 8 == 2 ? shakeOffset : 0);
                // A map narrower than the view gets black bars on both sides. For example, a
                // 400-wide map leaves 120-pixel bars.
                if (view.mapRight - view.mapLeft < MapController.viewWidth) {
                    int mapWidth = view.mapRight - view.mapLeft;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, (640 - mapWidth) / 2, 360);
                    graphics.fillRect(640 - (640 - mapWidth) / 2, 0, (640 - mapWidth) / 2, 360);
                }
                // Main HUD first, then the pause button overload, then the level banner on top.
                drawHud(graphics);
                drawHud(graphics, false);
                drawBanner(graphics);
                // 主角与拾取物的判定
                if (player != null) {
                    // The two attack states break items from frame 1 on, with a 56x44 box in front
                    // of the player. State 7 reaches 20 ahead (or 66 behind the origin when facing
                    // 1), and state 8 reaches 26 and 70.
                    switch (player.getState()) {
                        case 7:
                            if (player.getFrame() > 0) {
                                for (int i = 0; i < itemTypes.length; i++) {
                                    if (itemStates[i] == 0 && hitsItem(player.posX + (player.getDirection() == 0 ? 20 : -66),
                                            player.posY - 52, 56, 44, i)) {
                                        breakItem(i);
                                    }
                                }
                            }
                            break;
                        case 8:
                            if (player.getFrame() > 0) {
                                for (int i = 0; i < itemTypes.length; i++) {
                                    if (itemStates[i] == 0 && hitsItem(player.posX + (player.getDirection() == 0 ? 26 : -70),
                                            player.posY - 52, 56, 44, i)) {
                                        breakItem(i);
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Skill 4 (flag 1) breaks items inside an 84x84 box centered on the player.
                    if (player.getFlag(1)) {
                        for (int i = 0; i < itemTypes.length; i++) {
                            if (itemStates[i] == 0 && hitsItem(player.posX - 42, player.posY - 72, 84, 84, i)) {
                                breakItem(i);
                            }
                        }
                    }
                    // Falling (4) or landed (1) items are collected when the point 10 above the
                    // item lies strictly inside the player's cell box.
                    for (int i = 0; i < itemTypes.length; i++) {
                        if (itemStates[i] == 4 || itemStates[i] == 1) {
                            int left = player.posX - player.getCellX() / 2;
                            int top = player.posY - player.getCellY();
                            int width = player.getCellX();
                            int height = player.getCellY();
                            if (itemX[i] > left && itemX[i] < left + width
                                    && itemY[i] - 10 > top && itemY[i] - 10 < top + height) {
                                // Types 0, 1, 2 and 4 become the held skill and blink its icon, 3
                                // starts the orbit, 5 and 6 add 10 and 5 bonusPoints, 7 and 8 add
                                // score with a count-up, and 9 adds 3 energy capped at 10.
                                switch (itemTypes[i]) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 4:
                                        selectedSkill = itemTypes[i];
                                        setAnimState(5);
                                        break;
                                    // Orbit pickups follow the same rule as casting skill 3:
                                    // airborne starts at once, and on the ground state 17 is set.
                                    case 3:
                                        if (player.getState() != 1 && player.getState() != 2) {
                                            startOrbit();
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
                                        // score then grows by the item's value.
                                        startScoreCountUp(score);
                                        score += 500;
                                        break;
                                    case 8:
                                        startScoreCountUp(score);
                                        score += 1000;
                                        break;
                                    case 9:
                                        energy += 3;
                                        if (energy > 10) {
                                            energy = 10;
                                        }
                                        setAnimState(3);
                                        break;
                                    default:
                                        break;
                                }
                                // The map object is hidden only outside continue mode, whose drops
                                // are not map objects.
                                if (!GameScreen.continueFlag) {
                                    view.mapView.hideObject(itemCells[i], false);
                                }
                                // Collected slots go to state 2, which drawItems skips and item
                                // drops can reuse.
                                itemStates[i] = 2;
                            }
                        }
                    }
                }
                // 主角攻击敌人与子弹
                if (player != null && enemies != null) {
                    // The same attack boxes as for items, now against enemies and flying
                    // projectiles. Dying (5) and removed (6) enemies are skipped.
                    switch (player.getState()) {
                        case 7:
                            if (player.getFrame() > 0) {
                                for (int i = 0; i < enemies.length; i++) {
                                    if (enemies[i] != null && enemies[i].getState() != 6 && enemies[i].getState() != 5
                                            && hitsEnemy(player.posX + (player.getDirection() == 0 ? 20 : -66), player.posY - 52,
                                            56, 44, i)) {
                                        hitEnemy(i);
                                    }
                                }
                                // Attacks also knock flying projectiles into their hit animation.
                                for (int i = 0; i < effectFrames.length; i++) {
                                    if (effectStates[i] == 1 && collidesWithEffect(player.posX + (player.getDirection() == 0 ? 20 : -66),
                                            player.posY - 52, 56, 44, i)) {
                                        destroyEffect(i);
                                    }
                                }
                            }
                            break;
                        case 8:
                            if (player.getFrame() > 0) {
                                for (int i = 0; i < enemies.length; i++) {
                                    if (enemies[i] != null && enemies[i].getState() != 6 && enemies[i].getState() != 5
                                            && hitsEnemy(player.posX + (player.getDirection() == 0 ? 26 : -70), player.posY - 52,
                                            56, 44, i)) {
                                        hitEnemy(i);
                                    }
                                }
                                for (int i = 0; i < effectFrames.length; i++) {
                                    if (effectStates[i] == 1 && collidesWithEffect(player.posX + (player.getDirection() == 0 ? 26 : -70),
                                            player.posY - 52, 56, 44, i)) {
                                        destroyEffect(i);
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Skill 4 hits every enemy and projectile in its 84x84 box, each frame it
                    // overlaps.
                    if (player.getFlag(1)) {
                        for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i] != null && enemies[i].getState() != 6 && enemies[i].getState() != 5
                                    && hitsEnemy(player.posX - 42, player.posY - 72, 84, 84, i)) {
                                hitEnemy(i);
                            }
                        }
                        for (int i = 0; i < effectFrames.length; i++) {
                            if (effectStates[i] == 1 && collidesWithEffect(player.posX - 42, player.posY - 72, 84, 84, i)) {
                                destroyEffect(i);
                            }
                        }
                    }
                }
                // 敌人与子弹对主角的接触伤害
                contact: {
                    // Contact damage needs the enemy slots. While the player is in a fighting
                    // state and at least 20 frames have passed since the last hit, the first
                    // touching enemy or projectile puts the player into hit state 14.
                    if (enemies != null) {
                        if (isFightState()) {
                            if (cooldown >= 20) {
                                for (int i = 0; i < enemies.length; i++) {
                                    if (enemies[i] != null && enemies[i].getState() != 6 && enemies[i].getState() != 5) {
                                        switch (enemies[i].unitKind) {
                                            case 13:
                                            case 14:
                                                // Bosses hit within (cellX + 20) / 2 horizontally
                                                // and 75 vertically. For example, kind 13 (cell 50
                                                // wide) reaches 35 units.
                                                if (Math.abs(player.posX - enemies[i].posX) <= (enemies[i].getCellX() + 20) / 2
                                                        && Math.abs(player.posY - enemies[i].posY) <= 75) {
                                                    // A walking player keeps its facing. Otherwise
                                                    // direction 1 is used when the player is at or right
                                                    // of the enemy, else 0.
                                                    if (player.getState() == 1) {
                                                        player.setState(14, player.getDirection());
                                                    } else {
                                                        player.setState(14, player.posX >= enemies[i].posX ? 1 : 0);
                                                    }
                                                    break contact;
                                                }
                                                break;
                                            default: {
                                                // Other kinds touch within 20 horizontally and 20
                                                // vertically, or within cellY - 20 vertically while
                                                // the player is airborne.
                                                int dx = Math.abs(player.posX - enemies[i].posX);
                                                if (dx <= 20 && Math.abs(player.posY - enemies[i].posY)
                                                        <= (player.getState() == 5 ? enemies[i].cellY - 20 : 20)) {
                                                    switch (enemies[i].unitKind) {
                                                        // Kinds 5 and 12 end the check without a hit here;
                                                        // updateSprites applies their damage itself.
                                                        case 5:
                                                        case 12:
                                                            break;
                                                        default:
                                                            if (player.getState() == 1) {
                                                                player.setState(14, player.getDirection());
                                                            } else {
                                                                player.setState(14, player.posX >= enemies[i].posX ? 1 : 0);
                                                            }
                                                            break;
                                                    }
                                                    break contact;
                                                }
                                                break;
                                            }
                                        }
                                        // An attacking enemy past frame 1 also hits a player
                                        // standing within its reach on the side it faces and
                                        // within 20 vertically. Kinds 3 and 11 have reach 0, which
                                        // no position meets.
                                        if (enemies[i].getState() == 4 && enemies[i].frame > 1) {
                                            int reach = 0;
                                            switch (enemies[i].unitKind) {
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
                                            // Facing direction 1 reaches toward smaller x. For
                                            // example, reach 80 at enemy x 500 covers player x
                                            // 420..499.
                                            if (enemies[i].direction == 1 && player.posX >= enemies[i].posX - reach
                                                    && player.posX < enemies[i].posX
                                                    && Math.abs(player.posY - enemies[i].posY) <= 20) {
                                                if (player.getState() == 1) {
                                                    player.setState(14, player.getDirection());
                                                } else {
                                                    player.setState(14, player.posX >= enemies[i].posX ? 1 : 0);
                                                }
                                                break contact;
                                            }
                                            if (enemies[i].direction == 0 && player.posX <= enemies[i].posX + reach
                                                    && player.posX > enemies[i].posX
                                                    && Math.abs(player.posY - enemies[i].posY) <= 20) {
                                                if (player.getState() == 1) {
                                                    player.setState(14, player.getDirection());
                                                    break contact;
                                                }
                                                player.setState(14, player.posX >= enemies[i].posX ? 1 : 0);
                                                break contact;
                                            }
                                        }
                                    }
                                }
                                // A flying projectile within 25 horizontally and 35 vertically of
                                // the player's middle hits, is freed without a hit animation, and
                                // sets the hit direction opposite its facing.
                                for (int i = 0; i < effectTypes.length; i++) {
                                    if (effectStates[i] == 1 && Math.abs(player.posX - effectX[i]) <= 25
                                            && Math.abs(player.posY - player.getCellY() / 2 - effectY[i]) <= 35) {
                                        player.setState(14, effectFacing[i] == 1 ? 0 : 1);
                                        effectStates[i] = 0;
                                        effectFrames[i] = 0;
                                        break contact;
                                    }
                                }
                            }
                        } else {
                            // Outside fighting states, projectiles cannot hurt, but ones that
                            // touch the player still go away. States 8 and 12 leave them alone,
                            // state 7 plays their hit animation, and the rest free them.
                            for (int i = 0; i < effectTypes.length; i++) {
                                if (effectStates[i] == 1) {
                                    switch (player.getState()) {
                                        case 8:
                                        case 12:
                                            break;
                                        default:
                                            if (Math.abs(player.posX - effectX[i]) <= 25
                                                    && Math.abs(player.posY - player.getCellY() / 2 - effectY[i]) <= 35) {
                                                if (player.getState() != 7 && player.getState() != 8) {
                                                    effectStates[i] = 0;
                                                } else {
                                                    effectStates[i] = 2;
                                                }
                                                effectFrames[i] = 0;
                                            }
                                            break;
                                    }
                                }
                            }
                        }
                        // The cooldown only advances while enemy slots exist.
                        cooldown++;
                    }
                }
                // A cleared stage switches a standing or walking player to state 9.
                if (stageCleared && (player.getState() == 2 || player.getState() == 1)) {
                    player.setState(9, player.getDirection());
                }
                // Kill-10 finish: once the player is in state 9 or 11 after ten kills, the flash
                // starts and setStage(13) follows after 30 frames, or after 20 frames if a confirm
                // key is pressed.
                if ((player.getState() == 11 || player.getState() == 9) && MapController.level4Scene2Done && killCount >= 10) {
                    if (effectDelay == 0) {
                        screenFlashActive = true;
                        screenFlashLength = 11;
                        screenFlashCounter = 0;
                    }
                    effectDelay++;
                    if (effectDelay >= 30 || (GameCanvas.pressedKey == -6 || GameCanvas.pressedKey == -7
                            || GameCanvas.pressedKey == -5 || GameCanvas.pressedKey == 53
                            || GameCanvas.pressedKey == 103) && effectDelay > 20) {
                        screenFlashActive = false;
                        screenFlashCounter = 0;
                        setStage(13);
                    }
                }
                // Tutorial bubbles are drawn over the world and HUD.
                drawTutorial(graphics);
                // 死亡与复活处理
                revive: {
                    if (player != null) {
                        // skillUnlockedA cancels any pending forced restart.
                        if (core.skillUnlockedA) {
                            forceRestart = false;
                        }
                        if (core.dialogOpen) {
                            // animFrame 1: declining costs one energy point, and accepting opens
                            // prompt (5, 6). Either way, the rest of the revive flow waits this
                            // frame.
                            if (animFrame == 1) {
                                switch (GameCanvas.pressedKey) {
                                    case -7:
                                        core.closeDialog();
                                        loseEnergy(1);
                                        animFrame = 0;
                                        break;
                                    case -6:
                                        core.closeDialog();
                                        core.showPromptForKey(5, 6);
                                        animFrame = 0;
                                        break;
                                    default:
                                        break;
                                }
                                break revive;
                            }
                            // animFrame 3 is the same question from state 10. Accepting sets
                            // forceRestart before loseEnergy, so a life lost there revives in
                            // place.
                            if (animFrame == 3) {
                                switch (GameCanvas.pressedKey) {
                                    case -7:
                                        core.closeDialog();
                                        loseEnergy(1);
                                        animFrame = 0;
                                        break;
                                    case -6:
                                        core.closeDialog();
                                        forceRestart = true;
                                        loseEnergy(1);
                                        animFrame = 0;
                                        break;
                                    default:
                                        break;
                                }
                                break revive;
                            }
                        }
                        switch (player.getState()) {
                            // States 6 and 12 only count as death while energy is out. The orbit
                            // skill is stopped first.
                            case 6:
                            case 12:
                                if (isOutOfEnergy()) {
                                    player.setFlag(0, false);
                                    if (!GameScreen.continueFlag) {
                                        if (core.skillUnlockedE) {
                                            // With skillUnlockedE, skillUnlockedK and
                                            // skillUnlockedA, any key revives by spending an
                                            // energy point.
                                            if (core.skillUnlockedK && core.skillUnlockedA) {
                                                // Any pressedKey other than GameCanvas.NONE counts as a
                                                // press and revives the player. Until then, a tip is
                                                // shown once.
                                                if (GameCanvas.pressedKey != GameCanvas.NONE) {
                                                    loseEnergy(1);
                                                    break;
                                                }
                                                if (!core.bubbleVisible) {
                                                    core.showMessage("按任意键", "原地复活", -1);
                                                }
                                                break;
                                            }
                                            // With skillUnlockedE alone, an energy point is spent
                                            // automatically every 40 frames.
                                            holdCounter++;
                                            if (holdCounter >= 40) {
                                                loseEnergy(1);
                                                holdCounter = 0;
                                            }
                                            break;
                                        }
                                        // Without skillUnlockedE, on the last life the player is
                                        // asked about reviving in place, and the time-up path is
                                        // marked as not taken.
                                        if (lives <= 1) {
                                            if (!core.dialogOpen) {
                                                animFrame = 1;
                                                core.showDialog("是否原地复活？", true);
                                            }
                                            isRightSide = true;
                                            break;
                                        }
                                        // Otherwise, and in continue mode below, an energy point
                                        // is spent every 40 frames.
                                        holdCounter++;
                                        if (holdCounter >= 40) {
                                            loseEnergy(1);
                                            holdCounter = 0;
                                        }
                                        break;
                                    }
                                    holdCounter++;
                                    if (holdCounter >= 40) {
                                        loseEnergy(1);
                                        holdCounter = 0;
                                    }
                                }
                                break;
                            // State 10 is a death regardless of energy.
                            case 10:
                                player.setFlag(0, false);
                                if (!GameScreen.continueFlag) {
                                    // Without either unlock, the state 10 question uses animFrame
                                    // 3, whose accept path forces a restart.
                                    if (!core.skillUnlockedA && !core.skillUnlockedE) {
                                        if (!core.dialogOpen) {
                                            animFrame = 3;
                                            core.showDialog("是否原地复活？", true);
                                        }
                                        break;
                                    }
                                    // Same order as above: E with K revives on any key, E alone
                                    // spends energy every 40 frames, and otherwise the last life
                                    // asks and other lives wait 40 frames.
                                    if (core.skillUnlockedE) {
                                        if (core.skillUnlockedK) {
                                            if (GameCanvas.pressedKey != GameCanvas.NONE) {
                                                loseEnergy(1);
                                                break;
                                            }
                                            if (!core.bubbleVisible) {
                                                core.showMessage("按任意键", "原地复活", -1);
                                            }
                                            break;
                                        }
                                        isRightSide = true;
                                        holdCounter++;
                                        if (holdCounter >= 40) {
                                            loseEnergy(1);
                                            holdCounter = 0;
                                        }
                                        break;
                                    }
                                    if (lives <= 1) {
                                        animFrame = 1;
                                        if (!core.dialogOpen) {
                                            core.showDialog("是否原地复活？", true);
                                        }
                                        break;
                                    }
                                    holdCounter++;
                                    if (holdCounter >= 40) {
                                        loseEnergy(1);
                                        holdCounter = 0;
                                    }
                                    break;
                                }
                                holdCounter++;
                                if (holdCounter >= 40) {
                                    loseEnergy(1);
                                    holdCounter = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Drives the boss damage spacing in hitEnemy.
                frameCount++;
                // 虚拟按键
                padKeysDown = 0;
                // Pressed or held both light the pad key; see padKeysDown for the bits.
                if (GameCanvas.pressedKey == 49 || GameCanvas.heldKey == 49) {
                    padKeysDown |= 4;
                }
                if (GameCanvas.pressedKey == 51 || GameCanvas.heldKey == 51) {
                    padKeysDown |= 0x10;
                }
                if (GameCanvas.pressedKey == 50 || GameCanvas.heldKey == 50) {
                    padKeysDown |= 8;
                }
                if (GameCanvas.pressedKey == 52 || GameCanvas.heldKey == 52) {
                    padKeysDown |= 0x20;
                }
                if (GameCanvas.pressedKey == 54 || GameCanvas.heldKey == 54) {
                    padKeysDown |= 0x40;
                }
                if (GameCanvas.pressedKey == 53 || GameCanvas.heldKey == 53) {
                    padKeysDown |= 2;
                }
                if (GameCanvas.pressedKey == 56 || GameCanvas.heldKey == 56) {
                    padKeysDown |= 1;
                }
                // Blinking only advances while some pad key is lit.
                if (padKeysDown > 0) {
                    blinkPhase++;
                    if (blinkPhase >= 2) {
                        blinkPhase = 0;
                        blinkTick++;
                    }
                }
                // Image 67 is the direction pad at the bottom-left corner (anchor 36 is
                // BOTTOM|LEFT), and padTop is its top edge.
                GameScreen.smallImages.loadImage(67);
                graphics.drawImage(GameScreen.smallImages.image, 0, 360, 36);
                int padTop = 360 - GameScreen.smallImages.image.getHeight();
                // Touch rectangles over the pad report key codes 49 to 54, skipping 53, relative
                // to padTop.
                GameCanvas.addTouchArea(49, 0, padTop, 40, 39);
                GameCanvas.addTouchArea(50, 40, padTop, 41, 32);
                GameCanvas.addTouchArea(51, 81, padTop, 42, 38);
                GameCanvas.addTouchArea(52, 0, padTop + 39, 38, 41);
                GameCanvas.addTouchArea(54, 83, padTop + 37, 40, 45);
                // Each lit key draws its highlight arrow with a transform, only on even blinkTick
                // values.
                if ((padKeysDown >> 2 & 1) == 1 && blinkTick % 2 == 0) {
                    GameScreen.smallImages.loadImage(69);
                    GameCanvas.drawTransformed(GameScreen.smallImages.image, 20, padTop + 18, 1);
                }
                if ((padKeysDown >> 3 & 1) == 1 && blinkTick % 2 == 0) {
                    GameScreen.smallImages.loadImage(68);
                    GameCanvas.drawTransformed(GameScreen.smallImages.image, 40, padTop + 1, 5);
                }
                if ((padKeysDown >> 4 & 1) == 1 && blinkTick % 2 == 0) {
                    GameScreen.smallImages.loadImage(69);
                    GameCanvas.drawTransformed(GameScreen.smallImages.image, 72, padTop + 17, 3);
                }
                if ((padKeysDown >> 5 & 1) == 1 && blinkTick % 2 == 0) {
                    GameScreen.smallImages.loadImage(68);
                    GameCanvas.drawTransformed(GameScreen.smallImages.image, 2, padTop + 39, 0);
                }
                if ((padKeysDown >> 6 & 1) == 1 && blinkTick % 2 == 0) {
                    GameScreen.smallImages.loadImage(68);
                    GameCanvas.drawTransformed(GameScreen.smallImages.image, 86, padTop + 39, 2);
                }
                // Image 70, or 71 when key 8 is lit and the player is not in state 12, is drawn at
                // the bottom-right corner (anchor 40 is BOTTOM|RIGHT).
                GameScreen.smallImages.loadImage(70 + ((padKeysDown & 1) == 1 && blinkTick % 2 == 0 && player.getState() != 12 ? 1 : 0));
                int width = GameScreen.smallImages.image.getWidth();
                int height = GameScreen.smallImages.image.getHeight();
                graphics.drawImage(GameScreen.smallImages.image, 640 - width, 360, 40);
                // The key 8 tap area sits one button width further left and is twice the button
                // height tall.
                GameCanvas.addTapArea(56, 640 - (width << 1), 360 - (height << 1), width, height << 1);
                // In state 12, key 8 also gets a tap area under the pad and its own highlight.
                if (player.getState() == 12) {
                    GameCanvas.addTapArea(56, 41, padTop + 83, 39, 40);
                    if ((padKeysDown & 1) == 1 && blinkTick % 2 == 0) {
                        GameScreen.smallImages.loadImage(68);
                        GameCanvas.drawTransformed(GameScreen.smallImages.image, 40, padTop + 85, 7);
                    }
                }
                // Image 72 or 73 is the attack button; the touch area for key 53 sits above the
                // key 8 button.
                GameScreen.smallImages.loadImage(72 + ((padKeysDown >> 1 & 1) == 1 && blinkTick % 2 == 0 ? 1 : 0));
                graphics.drawImage(GameScreen.smallImages.image, 640, 300, 40);
                GameCanvas.addTouchArea(53, 640 - width, 360 - (height << 1) + 5, width, height << 1);
                // In level 0 without skillUnlockedA, passing x 2400 stops the clock, unless
                // skillUnlockedL already froze it, and opens prompt (1, 6) through core every
                // frame until something changes.
                if (player.posX > 2400 && !core.skillUnlockedA && cameraX == 0) {
                    if (!core.skillUnlockedL) {
                        pauseTimer();
                    }
                    animFrame = 0;
                    core.showPromptForKey(1, 6);
                    return;
                }
                // With both unlocks, a skill is always held.
                if (core.skillUnlockedC && core.skillUnlockedI) {
                    if (selectedSkill < 0) {
                        selectedSkill = GameCanvas.random(0, 3);
                    }
                }
                // With both unlocks, bonusPoints is refilled to 100 every frame.
                if (core.skillUnlockedD && core.skillUnlockedJ) {
                    this.bonusPoints = 100;
                }
                // extraButtonFrame cycles through 0..7, and each of the four images is shown for two
                // frames.
                extraButtonFrame++;
                // Eight frames per cycle, two per image: 79, 81, 82, 80.
                if (extraButtonFrame > 7) {
                    extraButtonFrame = 0;
                }
                switch (extraButtonFrame) {
                    case 0:
                    case 1:
                        GameScreen.smallImages.loadImage(79);
                        break;
                    case 2:
                    case 3:
                        GameScreen.smallImages.loadImage(81);
                        break;
                    case 4:
                    case 5:
                        GameScreen.smallImages.loadImage(82);
                        break;
                    case 6:
                    case 7:
                        GameScreen.smallImages.loadImage(80);
                        break;
                    default:
                        break;
                }
                // Without skillUnlockedA or continueFlag, the button image is loaded but not drawn
                // and no tap area is added.
                if (!core.skillUnlockedA && !GameScreen.continueFlag) {
                    break;
                }
                graphics.drawImage(GameScreen.smallImages.image, 420, 360, 36);
                // The tap reports -7, which update handles as the pause key.
                GameCanvas.addTapArea(-7, 420, 310, 30, 50);
                return;
            }
            case 3:
                // The clock stays stopped every frame the pause menu shows.
                pauseTimer();
                view.drawMap(0, 0);
                core.drawPauseMenu(graphics);
                return;
            case 4:
                // The prologue draws and advances itself; -7 skips it.
                drawPrologue(graphics);
                switch (GameCanvas.pressedKey) {
                    case -7:
                        // Skipping sets the step near the end, selects level 0 stage 0 and starts
                        // the level with the intro.
                        storyStep = 46;
                        setSelection(0, 0);
                        startLevel(1);
                        return;
                    default:
                        core.drawSoftKey(2);
                        return;
                }
            case 5:
                drawEpilogue(graphics);
                switch (GameCanvas.pressedKey) {
                    case -7:
                        // The skip moves storyStep past the epilogue's last range before the level
                        // starts.
                        storyStep = 27 + (captions.length - 12) * 3;
                        startLevel(1);
                        return;
                    default:
                        core.drawSoftKey(2);
                        return;
                }
            case 6:
                // The state 6 intro draws the frozen enemies, keeps the player standing facing
                // direction 1 with its physics running, then overlays the typed intro.
                view.drawMap(0, shakePhase % 8 == 2 ? shakeOffset : 0);
                updateSprites(0, shakePhase % 8 == 2 ? shakeOffset : 0, false);
                if (player.getState() != 2) {
                    player.setState(2, 1);
                }
                applyPhysics();
                player.update();
                player.draw(true);
                drawIntro(graphics);
                return;
            case 7: {
                GameCanvas.clearTouchAreas();
                // Step 0 and steps divisible by 3 (except 21) wait 10 frames, and others 20. The
                // drawing below can lower this for gaps and blank lines.
                messageDelay = storyStep == 0 ? 10 : storyStep != 21 && storyStep % 3 == 0 ? 10 : 20;
                caption: {
                    // Steps 1..20 come in groups of three. storyStep % 3 == 1 types line (storyStep/3)*2. storyStep % 3
                    // == 2 redraws that line and types the next one. storyStep % 3 == 0 is a 5-frame gap.
                    // For example, storyStep 7 types line 4, and storyStep 8 shows line 4 and types line 5.
                    if (storyStep > 0 && storyStep <= 20) {
                        // Panel 4 shows during the paired dialog. Its fade only runs at step 20 in
                        // state 7.
                        drawPanel(graphics, 130, 4);
                        switch (storyStep % 3) {
                            case 0:
                                // Gap steps wait 5 frames with no text.
                                messageDelay = 5;
                                break caption;
                            case 1:
                                break;
                            case 2:
                                graphics.setColor(16777215);
                                if (storyStep % 3 == 2) {
                                    drawTypedText(320, 267, 17);
                                } else {
                                    graphics.drawString(dialogTextB[((storyStep / 3) << 1) + 1], 320, 267, 17);
                                }
                                // A blank second line ends the step after one frame.
                                if (dialogTextB[((storyStep / 3) << 1) + 1].length() == 0) {
                                    messageDelay = 1;
                                }
                                break;
                            default:
                                break caption;
                        }
                        graphics.setColor(16777215);
                        if (storyStep % 3 == 1) {
                            drawTypedText(320, 238, 17);
                        } else {
                            graphics.drawString(dialogTextB[(storyStep / 3) << 1], 320, 238, 17);
                        }
                        if (dialogTextB[(storyStep / 3) << 1].length() == 0) {
                            messageDelay = 1;
                        }
                    } else if (storyStep > 20) {
                        // After step 20, the panel switches and "......" is typed, as loaded by
                        // setText below.
                        drawPanel(graphics, 130, 3);
                        graphics.setColor(16777215);
                        drawTypedText(320, 238, 17);
                    }
                }
                // Step 20 always holds for 20 frames, letting the fade in panel 4 play out.
                if (storyStep == 20) {
                    messageDelay = 20;
                }
                messageTimer++;
                if (messageTimer > messageDelay) {
                    messageTimer = 0;
                    storyStep++;
                    if (storyStep > 0 && storyStep <= 20) {
                        switch (storyStep % 3) {
                            case 1:
                                setText(dialogTextB[(storyStep / 3) << 1], 1);
                                break;
                            case 2:
                                setText(dialogTextB[((storyStep / 3) << 1) + 1], 1);
                                break;
                            default:
                                break;
                        }
                    } else if (storyStep > 20) {
                        setText("......", 1);
                    }
                    // The fade restarts one step before panel 4 starts darkening at step 20.
                    if (storyStep == 19) {
                        resetFade();
                    }
                    // The story leaves for the result screen once storyStep passes 21. The right soft key
                    // jumps there directly.
                    if (storyStep > 21) {
                        setState(8);
                    }
                }
                switch (GameCanvas.pressedKey) {
                    // The skip sets step 21 and goes straight to the result state.
                    case -7:
                        storyStep = 21;
                        setState(8);
                        return;
                    default:
                        core.drawSoftKey(2);
                        return;
                }
            }
            case 8:
                // The run counts as won only with lives left, fewer than 100 kills and time
                // remaining.
                drawResult(graphics, lives > 0 && killCount < 100 && roundTime - elapsedMillis / 1000L > 0L);
                return;
            case 9:
                // Time-up screen: the map is dimmed and play is frozen.
                view.drawMap(0, 0);
                GfxUtil.fillTranslucent(0, 0, 640, 360, 0, 39);
                // Without skillUnlockedF, a confirm dialog asks once, and animFrame 4 routes its
                // answer below. Later frames keep isRightSide false while it is open.
                if (!core.skillUnlockedF) {
                    if (!core.dialogOpen) {
                        core.showConfirmDialog("游戏超时", "是否开启“时之幻术”", true);
                        animFrame = 4;
                    } else {
                        isRightSide = false;
                    }
                } else {
                    // With skillUnlockedF, a banner shows for about 30 frames before the result
                    // state.
                    GfxUtil.fillTranslucent(0, 130, 640, 100, 1850475, 90);
                    GfxUtil.drawTiled(GameScreen.smallImages.loadImage(34), 0, 121, 640);
                    GfxUtil.drawTiled(GameScreen.smallImages.loadImage(34), 0, 230, 640);
                    graphics.setColor(16777215);
                    graphics.drawString("游戏超时！", 320, 168, 17);
                    if (dialogTimer > 30) {
                        isRightSide = false;
                        setState(8);
                        dialogTimer = 0;
                    }
                    dialogTimer++;
                }
                // Input is reset every frame so held play keys do nothing here.
                core.resetInput();
                if (core.dialogOpen && animFrame == 4) {
                    switch (GameCanvas.pressedKey) {
                        // Declining the time-up offer ends at the result screen. Accepting opens
                        // prompt (6, 6).
                        case -7:
                            core.closeDialog();
                            setState(8);
                            animFrame = 0;
                            break;
                        case -6:
                            core.closeDialog();
                            core.showPromptForKey(6, 6);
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
                    // With skillUnlockedF and no skillUnlockedL, the level restarts from stage 0
                    // with a full reset. Without skillUnlockedF, the prompt opens and the clock is
                    // reset for stage 0 or resumed for later stages.
                    case -6: {
                        if (core.skillUnlockedF) {
                            if (!core.skillUnlockedL) {
                                selectAction(0);
                                resetMode(0);
                                startLevel(1);
                                return;
                            }
                            break;
                        }
                        core.showPromptForKey(6, 6);
                        if (stageIndex == 0) {
                            roundTime = timeLimits[cameraX];
                            resetTimer();
                            return;
                        }
                        resumeTimer();
                        return;
                    }
                    default:
                        break;
                }
                return;
            // State 10 is a one-frame holding state set by setStage while the requested state is
            // pending.
            case 10:
                GameCanvas.clearTouchAreas();
                return;
            case 11: {
                GameCanvas.clearTouchAreas();
                core.resetInput();
                // No lives left goes to the result screen instead of starting a level.
                if (lives <= 0) {
                    setState(8);
                    break;
                }
                // Every level start resets the clock and clears the three special scene flags.
                resetTimer();
                MapController.level2Scene3Done = false;
                MapController.level5Scene3Done = false;
                MapController.level4Scene2Done = false;
                // Outside continue mode, the level and stage are saved as the resume point, and
                // the level is marked cleared.
                if (!GameScreen.continueFlag) {
                    GameScreen.savedSlot = cameraX + 1;
                    GameScreen.savedStage = stageIndex;
                    if (!GameScreen.levelCleared[cameraX]) {
                        GameScreen.levelCleared[cameraX] = true;
                    }
                    core.saveProgress();
                }
                // rankValue 1 restarts the level intro from a zero countdown. rankValue 0 goes to
                // world 0's story, to world 3 stage 0's epilogue, or straight on.
                if (rankValue == 1) {
                    // The controller may have been released by reset, so it is rebuilt before the
                    // intro uses it.
                    if (view == null) {
                        view = new MapController(this);
                    }
                    view.setViewport(0, 0, 640, 360);
                    setState(1);
                    countdown = 0;
                }
                // rankValue 0 in a level other than 0 and 3-0 calls startLevel(1), so the next
                // pass through state 11 takes the intro branch.
                if (rankValue == 0) {
                    if (cameraX == 0) {
                        setState(4);
                    } else if (cameraX == 3 && stageIndex == 0) {
                        setState(5);
                    } else {
                        startLevel(1);
                    }
                }
                // Contact damage is armed at once, and any dash left over from the last level is
                // cancelled.
                cooldown = 20;
                dashing = false;
                return;
            }
            case 12:
                // State 12 draws the world without the player or touch pad, then runs a
                // level-restart flow like the death flow, where loseLife replaces loseEnergy.
                view.drawMap(0, shakePhase % 8 == 2 ? shakeOffset : 0);
                drawItems(0, shakePhase % 8 == 2 ? shakeOffset : 0);
                advanceShakePhase();
                blinkColor(screenFlashLength);
                refreshSprites(0, shakePhase % 8 == 2 ? shakeOffset : 0);
                drawHud(graphics);
                drawHud(graphics, false);
                drawBanner(graphics);
                // Same revive flow as on death, but loseLife restarts the level instead.
                if (core.skillUnlockedE) {
                    if (core.skillUnlockedK && core.skillUnlockedA) {
                        if (GameCanvas.pressedKey != GameCanvas.NONE) {
                            loseLife();
                            return;
                        }
                        if (!core.bubbleVisible) {
                            core.showMessage("按任意键", "原关卡复活", -1);
                            return;
                        }
                        break;
                    }
                    // With skillUnlockedE alone, a life is spent automatically after 40 frames.
                    isRightSide = true;
                    holdCounter++;
                    if (holdCounter >= 40) {
                        loseLife();
                        holdCounter = 0;
                        return;
                    }
                    break;
                }
                // On the last life, the restart question is asked through animFrame 2, which is
                // answered at the top of render.
                if (lives <= 1) {
                    animFrame = 2;
                    if (!core.dialogOpen) {
                        core.showDialog("是否原关卡复活？", true);
                        return;
                    }
                    break;
                }
                // With lives to spare, a life is spent after 40 frames.
                holdCounter++;
                if (holdCounter >= 40) {
                    loseLife();
                    holdCounter = 0;
                    return;
                }
                break;
            // State 31 draws the map and core's menu page over it.
            case 31:
                view.drawMap(0, 0);
                core.drawCheatMenu(graphics);
                break;
            default:
                break;
        }
    }

   /**
    * Saves the score as the new high score only when it is strictly higher.
    */
   private void updateBestScore() {
      if (GameScreen.highScore < this.score) {
         GameScreen.highScore = this.score;
         this.core.saveProgress();
      }

   }
   
   /**
    * Draws the result screen over the animated intro background. Continue mode shows kills and a
    * rank. Otherwise it shows the high score, the score, a record message and, when won, two
    * closing lines plus the banner animation. The soft keys return to the menu or restart.
    */
   private void drawResult(Graphics graphics, boolean won) {
      GameCanvas.clearScreen(2080);
      // waveTick wraps at 34, so the frame index passed is 0..16.
      this.core.drawIntroFrame(this.waveTick / 2);
      ++this.waveTick;
      this.waveTick %= 34;
      int boxHeight;
      int top;
      if (GameScreen.continueFlag) {
         // Two rows, or three at 100 kills or more. For example, 120 kills gives 3 * 34 + 10 = 112
         // pixels.
         boxHeight = 34 * (2 + (killCount >= 100 ? 1 : 0)) + 10;
         GfxUtil.fillTranslucent(0, (360 - boxHeight) / 2, 640, boxHeight, 1850475, 90);
         GfxUtil.drawTiled(GameScreen.smallImages.loadImage(34), 0, (360 - boxHeight) / 2 - 9, 640);
         GfxUtil.drawTiled(GameScreen.smallImages.loadImage(34), 0, (360 - boxHeight) / 2 + boxHeight, 640);
         // Rows start 10 pixels below the top of the box, which is centered on y 180.
         top = 180 - boxHeight / 2;
         GameScreen.drawOutlinedText(graphics, "杀敌：" + killCount + "！", 320, top + 10, 17, 11599614, 17020);
         // Rank thresholds: up to 24, 50, 75 and 99 kills give the first four titles, and 100 or
         // more the last.
         GameScreen.drawOutlinedText(graphics, "评价：" + (killCount <= 24 ? "小忍":(killCount <= 50 ? "下忍" :(killCount <= 75 ? "中忍" : (killCount <= 99 ? "上忍" : "超忍")))), 320, top + 10 + 34, 17, 11599614, 17020);
         if (killCount >= 100) GameScreen.drawOutlinedText(graphics, "你太牛了！", 320, top + 10 + 68, 17, 11599614, 17020);
         GameScreen.drawLeftSoftKey("从头再来", 16777215);
         GameScreen.drawRightSoftKey("返回菜单", 16777215);
         switch (GameCanvas.pressedKey) {
            // -7 saves the best score, resets the battle and opens menu page 2.
            case -7:
               this.updateBestScore();
               this.reset();
               this.core.requestPage(2);
               break;
            // -6 starts continue mode again at level 4 stage 2 with a full reset.
            case -6:
               this.selectAction(1);
               this.resetMode(0);
               this.startLevel(1);
               return;
         }

         return;
      } else {
         // There are two base rows, one more when the score ties or beats the record (for the
         // message row), and two more for the closing lines when won is set.
         boxHeight = 34 * ((won?2:0) + (this.score >= GameScreen.highScore ? 3 : 2)) + 10;
         // For example, a won run that beats the record has 2 + 3 rows, a 180-pixel box, and
         // starts at y 90.
         GfxUtil.fillTranslucent(0, (360 - boxHeight) / 2, 640, boxHeight, 1850475, 90);
         GfxUtil.drawTiled(GameScreen.smallImages.loadImage(34), 0, (360 - boxHeight) / 2 - 9, 640);
         GfxUtil.drawTiled(GameScreen.smallImages.loadImage(34), 0, (360 - boxHeight) / 2 + boxHeight, 640);
         top = 180 - boxHeight / 2;
         GameScreen.drawOutlinedText(graphics, "最高分：" + GameScreen.highScore, 320, top + 10, 17, 11599614, 17020);
         GameScreen.drawOutlinedText(graphics, "得分：" + this.score, 320, top + 10 + 34, 17, 11599614, 17020);
         // The third row is blank when the score is below the record.
         GameScreen.drawOutlinedText(graphics, this.score > GameScreen.highScore ? "恭喜你，打破记录！" : (this.score == GameScreen.highScore ? "恭喜你，与记录持平！" : ""), 320, top + 10 + 68, 17, 11599614, 17020);
         if (won) {
            GameScreen.drawOutlinedText(graphics, "欲知后事，",320, top + 10 + 34 * (2 + (this.score >= GameScreen.highScore ? 1 : 0)), 17, 11599614, 17020);
            GameScreen.drawOutlinedText(graphics, "敬请期待续作！",320, top + 10 + 34 * (3 + (this.score >= GameScreen.highScore ? 1 : 0)), 17, 11599614, 17020);
         }
         
         // A loss offers a retry. Its label and behaviour depend on isRightSide and the unlock
         // flags.
         if (!won) {
            if (this.core.skillUnlockedE && this.isRightSide) {
               GameScreen.drawLeftSoftKey("继续挑战", 16777215);
            } else if (this.core.skillUnlockedF && !this.isRightSide) {
               GameScreen.drawLeftSoftKey("继续挑战", 16777215);
            } else {
               GameScreen.drawLeftSoftKey("从头再来", 16777215);
            }

            GameScreen.drawRightSoftKey("返回菜单", 16777215);
            switch (GameCanvas.pressedKey) {
            case -7:
               this.updateBestScore();
               this.reset();
               this.core.requestPage(2);
               break;
            case -6:
               this.updateBestScore();
               // After a death with skillUnlockedE, play continues at the same level and stage.
               if (this.core.skillUnlockedE && this.isRightSide) {
                  this.setSelection(cameraX, stageIndex);
               } else if (this.core.skillUnlockedF && !this.isRightSide) {
                  this.setSelection(cameraX, stageIndex);
                  // roundTime is reloaded from timeLimits by cameraX, so cameraX must stay within
                  // 0..5 here.
                  this.roundTime = this.timeLimits[cameraX];
               } else {
                  // Otherwise the level restarts from stage 0.
                  this.selectAction(2);
               }

               // Every retry path resets lives, energy, score and the clock before the level
               // starts.
               this.resetMode(0);
               this.startLevel(1);
               return;
            }
            return;
         } else {
            // A won run offers only the return to the menu.
            GameScreen.drawRightSoftKey("返回菜单", 16777215);
            switch (GameCanvas.pressedKey) {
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
         // Phase 0: images 16 and 17 slide toward the center from opposite sides by 20 per frame,
         // until slideX passes -40. Then the screen is flashed white, and the next phase starts
         // with slideX 320.
         case 0:
             frames.loadImage(16);
             graphics.drawImage(frames.image, 320 - this.slideX, 20, 24);

             frames.loadImage(17);
             graphics.drawImage(frames.image, 320 + this.slideX, 20, 20);

             this.slideX -= 20;
             if(this.slideX < -40){
            	 GameCanvas.clearScreen(0xffffff);
                 this.slideX = 320;
                 this.animStep++;
             }
             break;
         // Phase 1 keeps 16 and 17 centered and slides images 15 and 18 in from 320 pixels out
         // until they meet.
         case 1:
             frames.loadImage(16);
             graphics.drawImage(frames.image, 320, 20, 24);

             frames.loadImage(17);
             graphics.drawImage(frames.image, 320, 20, 20);

             frames.loadImage(15);
             graphics.drawImage(frames.image, 320 - this.slideX, 20, 24);

             frames.loadImage(18);
             graphics.drawImage(frames.image, 320 + this.slideX, 20, 20);
             this.slideX -= 20;
             if(this.slideX < 0){
         		GameCanvas.clearScreen(0xffffff);
         		this.slideX = 320;
         		this.animStep++;
             }
             break;
         // Phase 2 is the resting layout with image 19 on top and 15 and 18 at ±40.
         case 2:
             frames.loadImage(19);
             graphics.drawImage(frames.image, 320, 8, 17);
             frames.loadImage(16);
             graphics.drawImage(frames.image, 320, 20, 24);

             frames.loadImage(17);
             graphics.drawImage(frames.image, 320, 20, 20);

             frames.loadImage(15);
             graphics.drawImage(frames.image, 320 -  40, 20, 24);

             frames.loadImage(18);
             graphics.drawImage(frames.image, 320 +  40, 20, 20);

             break;
         default:
             break;
         }

         // The banner waits 20 frames before phase 0, then phases advance themselves.
         if(this.animStep < 20){
             this.animStep++;
         }

      }
   }
   
   /**
    * Draws a fixed cell from source x 36 and, 12 pixels to its right, the digit value from a strip
    * of 9-pixel cells. value must be 0..9.
    */
   private void drawIconNumber(int value, int x, int y) {
	   GameScreen.smallImages.loadImage(32);
	   GameCanvas.drawRegion(GameScreen.smallImages.image, x, y, 36, 0, 9, 10);
	   GameCanvas.drawRegion(GameScreen.smallImages.image, x + 12, y, value * 9, 0, 9, 10);
   }
   
   // draws the remaining time as mm:ss at a fixed position
   private void drawTimer(int time, int sx, int sy) {
      // The sx and sy arguments are not used; the timer is drawn at x 297, y 2.
      int seconds = time;
      int y = 2;
      int x = 297;
      // With skillUnlockedL and the time already up, one second is shown.
      if(core.skillUnlockedL && roundTime - BattleField.elapsedMillis / 1000L <= 0L)  seconds = 1;
      // For example, 125 seconds gives minutes 2 and rest 5, drawn as 0, 2, colon, 0, 5.
      int minutes = seconds / 60;
      int rest = seconds % 60;
      GameScreen.smallImages.loadImage(45);
      GameCanvas.drawRegion(GameScreen.smallImages.image, x, y, minutes / 10 * 9, 0, 9, 13);
      x += this.digitSpacing;
      GameCanvas.drawRegion(GameScreen.smallImages.image, x, y, minutes % 10 * 9, 0, 9, 13);
      x += this.digitSpacing;
      // Source x 90 holds the separator cell after the ten digits.
      GameCanvas.drawRegion(GameScreen.smallImages.image, x, y, 90, 0, 9, 13);
      x += this.digitSpacing;
      GameCanvas.drawRegion(GameScreen.smallImages.image, x, y, rest / 10 * 9, 0, 9, 13);
      x += this.digitSpacing;
      GameCanvas.drawRegion(GameScreen.smallImages.image, x, y, rest % 10 * 9, 0, 9, 13);
   }
   
   /**
    * Draws value as six digits with leading zeros, right to left from sx + 48 at y 2. For example,
    * 1500 shows as 001500; digits above six places are dropped.
    */
   private void drawScoreDigits(int value, int sx, int sy) {
      GameScreen.smallImages.loadImage(44);
      sx += 48;

      // Each digit cell is 8 pixels wide at source x digit * 8, anchored TOP|RIGHT (24).
      for(int k = 0; k < 6; ++k) {
         GfxUtil.drawRegion(GameScreen.smallImages.image, sx, 2, value % 10 << 3, 0, 8, 11, 24);
         value /= 10;
         sx -= 8;
      }

   }
   
   /**
    * Draws value with as many digits as it has, starting with the last digit at sx + (length - 1)
    * * 9 and moving left. For example, 12 draws '2' at sx + 9 and '1' at sx.
    */
   private void drawCountDigits(int value, int sx, int sy) {
      int length = String.valueOf(value).length();
      sx += (length - 1) * 9;

      for(int k = 0; k < length; ++k) {
         GfxUtil.drawRegion(GameScreen.smallImages.loadImage(27), sx, sy, 9 * (value % 10), 0, 9, 11, 20);
         value /= 10;
         sx -= 9;
      }

   }
   
   /**
    * Draws a label image and "value-subValue" right to left ending at sx, with 9-pixel digits
    * anchored TOP|RIGHT. For example, level 2 stage 3 draws '3' at sx, the separator at sx - 9 and
    * '2' at sx - 18.
    */
   public final void drawSignedValue(int value, int subValue, int sx, int sy, int shift){
		GameScreen.coverImages.loadImage(48);
		// The label sits 27 pixels (or 18 with a negative subValue) plus shift left of sx.
		GfxUtil.drawRegion(GameScreen.coverImages.image, sx - 9 * (subValue < 0 ? 2 : 3) - shift, sy - 1, 0, 0, 32, 16, 24);
		if(subValue >= 0){
			GfxUtil.drawRegion(GameScreen.smallImages.loadImage(27), sx, sy + 1, subValue * 9 , 0, 9, 11, 24);
			sx -= 9;
			GfxUtil.drawRegion(GameScreen.smallImages.loadImage(27), sx, sy + 1, 90 , 0, 9, 11, 24);
			sx -= 9;
		}
		GfxUtil.drawRegion(GameScreen.smallImages.loadImage(27), sx, sy + 1, value * 9 , 0, 9, 11, 24);
		// A negative subValue down to -10 draws the separator 12 pixels left of the value instead.
		if(subValue < 0 && subValue >= -10){
			sx -= 12;
			GfxUtil.drawRegion(GameScreen.smallImages.loadImage(27), sx, sy + 1, 90 , 0, 9, 11, 24);
		}
	}
   
   /**
    * Single-number form: label at sx - 20, and the digit right-aligned at sx - 9.
    */
   private void drawValueTag(int value, int sx, int sy, int shift) {
      GameScreen.coverImages.loadImage(48);
      GfxUtil.drawRegion(GameScreen.coverImages.image, sx - 27 + 7, sy - 1, 0, 0, 32, 16, 24);
      GfxUtil.drawRegion(GameScreen.smallImages.loadImage(27), sx - 9, sy + 1, value * 9, 0, 9, 11, 24);
   }
   
   /**
    * Starts a HUD blink; drawHud hides the chosen element on even animTick values.
    */
   private void setAnimState(int newState) {
      this.animState = newState;
      this.animTick = 0;
   }
   
   /**
    * Starts the count-up from the old score. For example, from 1200 with score then set to 1700,
    * drawHud shows 1300, 1400, ... and reaches 1700 on the fifth frame.
    */
   private void startScoreCountUp(int fromScore) {
      this.shownScore = fromScore;
      this.setAnimState(2);
   }
   
   /**
    * Draws the status panel: skill icon, skill 4 prompt, lives, timer, score, level tag or kill
    * counter, energy and bonusPoints bars, and the boss gauges. It also advances the HUD blink.
    */
   private void drawHud(Graphics graphics) {
	   GameScreen.smallImages.loadImage(41);
	   graphics.drawImage(GameScreen.smallImages.image, -3, 4, 20);
	   // The skill icon is hidden on even blink frames while animState is 5.
	   if(selectedSkill >= 0 && (animState != 5 || animTick % 2 != 0)){
		   GameScreen.smallImages.loadImage(12 + selectedSkill);
		   graphics.drawImage(GameScreen.smallImages.image, 54, 44, 3);
	   }
	   // Picking any other skill ends the skill 4 prompt for good, since flashDone is never
	   // cleared here.
	   if(selectedSkill != 4 && flashTick > 0){
		   flashTick = 0;
		   flashDone = true;
	   }	
	   // The skill 4 prompt alternates two 15-pixel rows for 41 frames, then stops.
	   if(selectedSkill == 4 && !flashDone){
		   GameScreen.smallImages.loadImage(74);
		   GfxUtil.drawRegion(GameScreen.smallImages.image, 55, 55, 0, (flashTick % 2) * 15, 92, 15, 17);
		   if(flashTick > 40){
			  flashTick = 0;
			  flashDone  = true;
		   }
		   flashTick++;
	   }
	   if(animState != 0 || animTick % 2 != 0) drawIconNumber(lives - 1, 63, 19);
	   
	   if(animState != 1 || animTick % 2 != 0) {
		   // Continue mode shows 00:00. Otherwise the remaining time is shown, clamped at 0 unless
		   // skillUnlockedL holds.
		   if(!GameScreen.continueFlag){
			   if(core.skillUnlockedF){
				   if(core.skillUnlockedL) {
					   // Here skillUnlockedL also forces the clock to stopped, so no time accrues.
					   clockStopped = true;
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
	   
	   if(!GameScreen.continueFlag){
		   if(animState != 2) {
			   drawScoreDigits(score, 584, 2);
		   } else {
			   // Count-up runs at 100 per frame and ends by clearing animState.
			   if(shownScore < score){
				   shownScore += 100;
				   if(shownScore >= score){
					   shownScore = score;
					   setAnimState(-1);
				   }
			   }
			   drawScoreDigits(shownScore, 584, 2);
		   }
	   }
	   
	   // The kill-10 stage shows the kills still needed, and continue mode shows the kills so far.
	   if(MapController.level4Scene2Done){
		   GameScreen.smallImages.loadImage(6);
		   graphics.drawImage(GameScreen.smallImages.image, 578, 16, 20);
		   drawCountDigits(10 - killCount, 612, 20);
	   } else {
		   if(GameScreen.continueFlag){ 
			   GameScreen.smallImages.loadImage(5);
			   graphics.drawImage(GameScreen.smallImages.image, 588, 5, 20);
			   drawCountDigits(killCount, 598, 21);
		   } else {
			   // Camera positions 0 and 3 show a single value. The others also show stageIndex + 1
			   // as a second value.
			   if(cameraX == 0 || cameraX == 3){
				   drawValueTag(cameraX + 1, 638, 15,0);
			   } else {
				   drawSignedValue(cameraX + 1, stageIndex + 1, 638 ,15, 0);
			   }
		   }
	   }
	   
	   

		if (animState != 3 || animTick % 2 != 0) {
			// For example, energy 5 draws 96 - 36 = 60 pixels.
			int level = energy, y = 25, x = 62;
			// The level is clamped to 0..10 to match the 11 entries of energyBarGaps. The bar width
			// is 96 - energyBarGaps[level], so level 0 gives 0 pixels and level 10 gives the full 96.
			if (level < 0) level = 0;
			if (level > 10) level = 10;
			GameScreen.smallImages.loadImage(31);
			GameCanvas.drawRegion(GameScreen.smallImages.image, x, y, 0, 0, 96
					- energyBarGaps[level], 9);
		}

		if (animState != 4 || animTick % 2 != 0) {
			int points = bonusPoints, y = 42, x = 65;
			if (points < 0) points = 0;
			// For example, 50 bonusPoints fill 24 of the 48 pixels.
			if (points > 100) points = 100;
			GameScreen.smallImages.loadImage(42);
			GameCanvas.drawRegion(GameScreen.smallImages.image, x, y, 0, 0, points * 48 / 100, 9);
		}
		// Blinks other than the count-up end after 11 frames.
		if(animState >= 0 && animState != 2){
			++this.animTick;
			if(this.animTick > 10) this.setAnimState(-1);
		}
		
		// The boss gauge fills from the right with black for the lost points. For example, 4
		// points left blacks out (10 - 4) * 147 / 10 = 88 pixels.
		if (MapController.level2Scene3Done){
			int gauge = 0;
			// The boss sits in slot 0, placed there by spawnUnit.
			if(enemies[0] != null){
				gauge = enemies[0].hitPoints;
			}
			GameScreen.smallImages.loadImage(3);
			graphics.drawImage(GameScreen.smallImages.image, 490, 80, 40);
			GameScreen.smallImages.loadImage(4);
			graphics.drawImage(GameScreen.smallImages.image, 640, 80, 40);
			graphics.setColor(0);
			graphics.fillRect(638 - (10 - gauge)*147/10 , 71, (10 - gauge)*147/10, 7);
		}
		
		// Same gauge for the other boss scene, with its black part 30 pixels further left.
		if(MapController.level5Scene3Done){
			int gauge = 0;
			if(enemies[0] != null){
				gauge = enemies[0].hitPoints;
			}
			GameScreen.smallImages.loadImage(2);
			graphics.drawImage(GameScreen.smallImages.image, 460, 80, 40);
			GameScreen.smallImages.loadImage(4);
			graphics.drawImage(GameScreen.smallImages.image, 610, 80, 40);
			graphics.setColor(0);
			graphics.fillRect(638 - (10 - gauge)*147/10 - 30 , 71, (10 - gauge)*147/10, 7);
		}
   }
   
   /**
    * Creates the player once as a SpriteAnimation tied to this battle, then sets its 50x70 cell,
    * state, facing and world position.
    */
   private void placePlayer(int x, int y, int playerState, int dir) {
	   if(BattleField.player == null) BattleField.player = new SpriteAnimation(this);
	   BattleField.player.setCell(50, 70);
	   BattleField.player.setState(playerState, dir);
	   BattleField.player.posX = x;
	   BattleField.player.posY = y;
	}
   
   /**
    * Stores the mode for state 11 and requests it; the level setup happens in render's state 11
    * case.
    */
   public final void startLevel(int mode){
	   this.rankValue = mode;
	   this.requestState(11, true);
   }

   /**
    * The argument is not used; this runs scene phase 0 for the current level and stage.
    */
   public final void loadScene(int i) {
      this.view.enterScene(cameraX, stageIndex,0);
   }
   
   public static int sceneIndex(int level,int stage){
	   // The table starts at 53, so level 0 with stage 0 returns 0, and later entries are
	   // relative to it.
	   return sceneStarts[level] + stage - 53;
   }
   
   /**
    * Sets the level (held in cameraX) and the stage for the next start.
    */
   public final void setSelection(int level ,int stage) {
	   cameraX = level;
	   stageIndex = stage;
   }
   
   /**
    * Moves the intro countdown past the one-time scene load at 50.
    */
   public final void resetCountdown(){
	   countdown = 51;
   }
   
   /**
    * Walks the player one step in direction dir (0 right, 1 left, 2 and 3 from keys 2 and 8). If
    * the map refuses the step, it turns the player and, after repeated refusals, forces a hop over
    * the obstacle.
    */
   private void handleInput(int dir){
	   	  // Directions the current map state does not allow are ignored.
	   	  if(!view.canMoveInState(dir)) return;
		  allowPress = true;
		  soundOn = true;
		  // walkRole returns false when the step is blocked.
		  if (!view.walkRole(dir, player.posX, player.posY)) {
	      // A blocked standing player still turns to face dir.
	      if(player.getState() == 2 && player.getDirection() != dir){
	    	  player.setState(2,dir);
	      }
	      if(player.getState() == 1){
	    	  player.setState(2,player.getDirection());
	      }
	      if(soundOn){
	    	  // after several blocked moves the player is pushed back and up
	    	  if(view.checkCellAboveAhead() == 1) {
			  // With a cell above ahead, the fourth blocked press in a row makes a small hop:
			  // riseSpeed 12, velocityY -12, with the fall halving set.
			  if(++BattleField.blockedMoves > 3) {
				  halveOnFall = true;
				  velocityX = player.getDirection() == 1?-7:7;
			  	  riseSpeed = 12;
			  	  velocityY = -12;
			  	  player.setState(3,player.getDirection()); 
			    }
	    	  } else
	    	  if(++BattleField.blockedMoves > 5){
	    		  // Otherwise the sixth blocked press forces a full jump forward: riseSpeed 30 and
	    		  // velocityY -20.
	    		  velocityX = player.getDirection() == 1?-7:7;
		  		  riseSpeed = 30;
		  		  velocityY = -20;
		  		  player.setState(3,player.getDirection());
	    	  }
	      }
		  } else {
		  // A successful step ends the blocked run.
		  blockedMoves = 0;
		  if (allowPress) {
			   switch (dir) {
			   case 0:
			   case 1:
				        // Already walking in this direction keeps the animation going through
				        // reset; otherwise the player enters walking state 1.
				        if (player.isAtDirection(1,dir)) player.reset();
				        else player.setState(1, dir);
				        break;
			   }
		  }
		  }
   }
   
   /**
    * Draws image 12 repeated every 229 pixels, left and right of scrollOffset, inside the
    * 160-pixel margin clip, then moves the offset by step. For example, offset 100 draws copies at
    * -129, 100, 329 and 558.
    */
   private void drawScrollingBand(Graphics graphics, int step, int y) {
	   // The clip is restored to the full screen at the end so later drawing is not cut.
	   graphics.setClip(clipInset, 0, 640 - (clipInset << 1),360);
      frames.loadImage(12);
      int i = scrollOffset;
      while(i + 229 < 640){
    	  i += 229;
    	  graphics.drawImage(frames.image, i, y + 98, 36);
      }
      i = scrollOffset;
	  while(i>0){
		  i -= 229;
		  graphics.drawImage(frames.image, i, y + 98, 36);
	  }
      graphics.drawImage(frames.image, scrollOffset, y + 98, 36);
      scrollOffset += step;
      graphics.setClip(0, 0, 640, 360);
   }
   
   /**
    * Draws the cutscene title image 14 centered at the given y.
    */
   private void drawTitle(Graphics graphics, int y) {
      frames.loadImage(14);
      graphics.drawImage(frames.image, 320, y, 17);
   }

   /**
    * Draws cutscene panel type at panelY. Types 0 and 11 are bands, 2 is an animated close-up, and
    * the rest combine the title with character images at the clip edges. Some types also run the
    * fade for a specific step.
    */
   private void drawPanel(Graphics g, int panelY, int type) {
      switch(type) {
      // Plain band: a dark fill 98 pixels tall within the margins plus image 29.
      case 0:
         g.setClip(this.clipInset, 0, 640 - (this.clipInset << 1), 360);
         g.setColor(2061);
         g.fillRect(0, panelY, 640, 98);
         g.drawImage(frames.loadImage(29), 320, panelY, 20);
         g.setClip(0, 0, 640, 360);
         return;
      case 1:
         this.drawTitle(g, panelY);
         frames.loadImage(1);
         g.drawImage(frames.image, 320, panelY, 17);
         // Panel 1 fades in the prologue from step 44.
         if(this.storyStep >= 44 && this.state == 4) {
            fadeOut(0, panelY, 640, 198);
         }
         break;
      // bob / bobDivisor selects the frame. With divisor 2, bob 0..1 and 4..5 draw image 26 and
      // bob 2..3 draws 27. From bob 6, image 28 slides right 5 pixels per call inside a 219x98
      // clip, until it would start past x 640.
      case 2:
         frames.loadImage(2);
         g.drawImage(frames.image, 320, panelY, 17);
         int panelX = 320 - frames.getWidth(2) / 2;
         switch(bob / bobDivisor) {
         case 0:
         case 2:
            frames.loadImage(26);
            GameCanvas.graphics.drawImage(frames.image, panelX + 57, panelY + 39, 20);
            break;
         case 1:
            frames.loadImage(27);
            GameCanvas.graphics.drawImage(frames.image, panelX + 46, panelY + 27, 20);
            break;
         default:
            GameCanvas.graphics.setClip(panelX, panelY, 219, 98);
            if(53 + bob * 5 < 640) {
               frames.loadImage(28);
               GameCanvas.graphics.drawImage(frames.image, panelX + 53 + bob * 5, panelY + 40, 20);
            }

            GameCanvas.graphics.setClip(0, 0, 640, 360);
         }

         ++bob;
         break;
      // Image 3 is anchored BOTTOM|HCENTER (33) on the panel's bottom edge.
      case 3:
         this.drawTitle(g, panelY);
         frames.loadImage(3);
         g.drawImage(frames.image, 320, panelY + 98, 33);
         break;
      // Panel 4 fades only at step 20 of state 7.
      case 4:
         frames.loadImage(10);
         g.drawImage(frames.image, 320, panelY, 17);
         if(this.storyStep == 20 && this.state == 7) {
            fadeOut(0, panelY, 640, 198);
         }
         break;
      case 5:
         this.drawTitle(g, panelY);
         return;
      // Images 3 and 6 are pinned to the left and right margins at the panel's bottom edge; type 7
      // adds image 8 just inside image 6.
      case 6:
         this.drawTitle(g, panelY);
         frames.loadImage(3);
         g.drawImage(frames.image, 0 + this.clipInset, panelY + 98, 36);
         frames.loadImage(6);
         g.drawImage(frames.image, 610 - this.clipInset, panelY + 98, 40);
         break;
      case 7:
         this.drawTitle(g, panelY);
         frames.loadImage(3);
         g.drawImage(frames.image, 0 + this.clipInset, panelY + 98, 36);
         frames.loadImage(6);
         g.drawImage(frames.image, 610 - this.clipInset, panelY + 98, 40);
         frames.loadImage(8);
         g.drawImage(frames.image, 610 - this.clipInset - frames.getWidth(6) + 9, panelY + 98, 40);
         break;
      case 8:
         this.drawTitle(g, panelY);
         frames.loadImage(3);
         g.drawImage(frames.image, 0 + this.clipInset, panelY + 98, 36);
         break;
      case 9:
         this.drawTitle(g, panelY);
         frames.loadImage(5);
         g.drawImage(frames.image, 577 - this.clipInset, panelY + 98, 36);
         break;
      case 10:
         this.drawTitle(g, panelY);
         frames.loadImage(5);
         g.drawImage(frames.image, 577 - this.clipInset, panelY + 98, 36);
         frames.loadImage(6);
         GameCanvas.drawMirrored(frames.image, 0 + this.clipInset, panelY + 98, 36);
         break;
      // Panel 11 is panel 0 plus a still band and both prologue actors. The first is drawn with
      // direction 4 and the second unflipped, and the panel fades at step 20.
      case 11:
         this.drawPanel(g, panelY, 0);
         this.drawScrollingBand(g, 0, panelY);

         for(int i = 0; i < 2; ++i) {
            if(i == 0) {
               this.sprites[0].setDirection(4);
            } else {
               this.sprites[1].setFlipped(false);
            }

            this.sprites[i].draw(false);
         }

         if(this.storyStep == 20) {
            fadeOut(0, panelY, 640, 198);
         }
      }

   }

   private static void resetFade() {
      fade = 20;
   }

   /**
    * The x, w and h arguments are not used. It darkens a 640x198 strip at y with alpha fade * 100
    * / 256 and raises fade by 40, so successive calls give 7, 23, 39, ... up to 99.
    */
   private static void fadeOut(int x, int y, int w, int h) {
      GameCanvas.graphics.setClip(0, 0, 640, 360);
      GfxUtil.fillTranslucent(0, y, 640, 198, 0, fade * 100 / 256);
      fade += 40;
      if(fade > 255) {
         fade = 255;
      }

   }

   /**
    * Loads new text into the typewriter and restarts it from the first character.
    */
   private static void setText(String text, int letterTime) {
      typeText = text;
      typeCount = 0;
      typeSpeed = 1;
   }

   /**
    * Reveals one more character per call and draws the revealed part. A six-character line is
    * complete after six calls.
    */
   private static void drawTypedText(int x, int y, int anchor) {
      typeCount += typeSpeed;
      if(typeCount > typeText.length()) {
         typeCount = typeText.length();
      }

      GameCanvas.graphics.drawSubstring(typeText, 0, typeCount, x, y, anchor);
   }

   /**
    * Plays the prologue frame by frame. Steps 0..11 are animated scenes with the two actors and a
    * looping walk, 12..20 type the letter lines, and 21..47 show two dialog lines per three steps.
    * Timing comes from stepLengths, messageTimer and the wall clock.
    */
   private void drawPrologue(Graphics g) {
      GameCanvas.clearScreen(0);
      if(this.storyStep >= this.stepLengths.length) {
         this.messageDelay = 20;
      } else {
         this.messageDelay = this.stepLengths[this.storyStep];
      }

      // During the letter steps, odd steps type their line on panel 11 and even steps leave the
      // screen without text.
      if(this.storyStep >= 12 && this.storyStep <= 20) {
         this.drawPanel(g, 130, 11);
         if(this.storyStep % 2 != 0) {
            g.setColor(16777215);
            drawTypedText(320, 238, 17);
         }
      }

      // steps 21..47 show two dialog lines per three steps
      if(this.storyStep >= 21 && this.storyStep <= 47) {
         // For example, step 30 gives group 3 and groupStep 0, so only panel dialogSpeakers[10] is
         // drawn and the step lasts 5 frames.
         int group = (this.storyStep - 21) / 3;
         int groupStep = (this.storyStep - 21) % 3;
         int line;
         // The cases fall through on purpose. On the third step of a group the second line is
         // typed and the first is redrawn whole, and the panel is always drawn. For example, storyStep 23
         // gives group 0 and groupStep 2: line 5 is typed, line 4 is shown static and the panel is
         // drawn.
         switch(groupStep) {
         case 2:
            g.setColor(16777215);
            line = 4 + (group << 1) + 1;
            if(groupStep == 2) {
               drawTypedText(320, 267, 17);
            } else {
               g.drawString(this.dialogTextA[line], 320, 267, 17);
            }

            if(this.dialogTextA[line].length() == 0) {
               this.messageDelay = 1;
            }
         case 1:
            g.setColor(16777215);
            line = 4 + (group << 1);
            if(groupStep == 1) {
               drawTypedText(320, 238, 17);
            } else {
               g.drawString(this.dialogTextA[line], 320, 238, 17);
            }

            if(this.dialogTextA[line].length() == 0) {
               this.messageDelay = 1;
            }
         case 0:
            this.drawPanel(g, 130, this.dialogSpeakers[4 + (group << 1)]);
            if(groupStep == 0) {
               this.messageDelay = 5;
            }
         }
      }

      // Step 44 always holds 20 frames, covering the panel fade that starts there.
      if(this.storyStep == 44) {
         this.messageDelay = 20;
      }

      int offset;
      switch(this.storyStep) {
      // Step 0 slides image 11 in from the left margin by 5 per frame, stopping 56 in, and moves
      // on after 41 frames. It returns early, so the shared step advance below does not run.
      case 0:
         frames.loadImage(0);
         g.drawImage(frames.image, 320, 130, 17);
         frames.loadImage(29);
         g.drawImage(frames.image, 300, 130, 20);
         frames.loadImage(11);
         offset = this.messageTimer;
         if(offset > 56) {
            offset = 56;
         }

         g.setClip(this.clipInset, 0, 640 - (this.clipInset << 1), 360);
         g.drawImage(frames.image, this.clipInset + offset, 228, 40);
         g.setClip(0, 0, 640, 360);
         this.messageTimer += 5;
         if(this.messageTimer > 200) {
            ++this.storyStep;
            this.messageTimer = 0;
         }

         return;
      // Steps 1 and 2 show the title with a character image at the right and left margins.
      case 1:
         this.drawTitle(g, 130);
         frames.loadImage(24);
         g.drawImage(frames.image, 642 - this.clipInset, 228, 40);
         break;
      case 2:
         this.drawTitle(g, 130);
         frames.loadImage(22);
         GameCanvas.drawTransformed(frames.image, -2 + this.clipInset, 228, 36, 2);
         break;
      // Step 3 scrolls the band right with the first actor walking in place at (390, 216); the
      // actor is placed only when it first enters state 1.
      case 3:
         this.drawPanel(g, 130, 0);
         this.drawScrollingBand(g, 5, 130);
         if(this.sprites[0].getState() != 1) {
            this.sprites[0].setState(1, 1);
            this.sprites[0].posX = 390;
            this.sprites[0].posY = 216;
         }

         this.sprites[0].setDirection(4);
         this.sprites[0].draw(false);
         break;
      // Step 4 mirrors step 3 with the second actor at (250, 216), flipped.
      case 4:
         this.drawPanel(g, 130, 0);
         this.drawScrollingBand(g, -5, 130);
         if(this.sprites[1].getState() != 1) {
            this.sprites[1].setState(1, 0);
            this.sprites[1].posX = 250;
            this.sprites[1].posY = 216;
         }

         this.sprites[1].setFlipped(true);
         this.sprites[1].draw(false);
         break;
      // Steps 5 and 6 flicker between two rows of image 13 and two character frames every two
      // frames.
      case 5:
         frames.loadImage(13);
         GfxUtil.drawRegion(frames.image, 320, 130, 0, this.messageTimer / 2 % 2 * 99, 320, 99, 17);
         frames.loadImage(24 + this.messageTimer / 2 % 2);
         g.setClip(this.clipInset, 0, 640 - (this.clipInset << 1), 360);
         if(this.messageTimer / 2 % 2 == 0) {
            g.drawImage(frames.image, 645 - this.clipInset, 230, 40);
         } else {
            g.drawImage(frames.image, 640 - this.clipInset, 229, 40);
         }

         g.setClip(0, 0, 640, 360);
         break;
      case 6:
         frames.loadImage(13);
         GfxUtil.drawRegion(frames.image, 320, 130, 0, this.messageTimer / 2 % 2 * 99, 320, 99, 17);
         frames.loadImage(22 + this.messageTimer / 2 % 2);
         g.setClip(this.clipInset, 0, 640 - (this.clipInset << 1), 360);
         if(this.messageTimer / 2 % 2 == 0) {
            GameCanvas.drawTransformed(frames.image, -5 + this.clipInset, 230, 36, 2);
         } else {
            GameCanvas.drawTransformed(frames.image, 0 + this.clipInset, 229, 36, 2);
         }

         g.setClip(0, 0, 640, 360);
         break;
      // Steps 7 and 8 move each actor 10 per frame toward the center while the band scrolls.
      case 7:
         this.drawPanel(g, 130, 0);
         this.drawScrollingBand(g, 5, 130);
         if(this.sprites[0].getState() != 1) {
            this.sprites[0].setState(1, 1);
            this.sprites[0].posX = 370;
            this.sprites[0].posY = 216;
         }

         g.setClip(this.clipInset, 0, 640 - (this.clipInset << 1), 360);
         this.sprites[0].setDirection(4);
         this.sprites[0].draw(false);
         this.sprites[0].posX -= 10;
         g.setClip(0, 0, 640, 360);
         break;
      case 8:
         this.drawPanel(g, 130, 0);
         this.drawScrollingBand(g, -5, 130);
         if(this.sprites[1].getState() != 1) {
            this.sprites[1].setState(1, 0);
            this.sprites[1].posX = 270;
            this.sprites[1].posY = 216;
         }

         g.setClip(this.clipInset, 0, 640 - (this.clipInset << 1), 360);
         this.sprites[1].setFlipped(false);
         this.sprites[1].draw(false);
         this.sprites[1].posX += 10;
         g.setClip(0, 0, 640, 360);
         break;
      // Step 9 keeps both actors moving on panel 11.
      case 9:
         this.drawPanel(g, 130, 11);
         this.sprites[1].posX += 10;
         this.sprites[0].posX -= 10;
         break;
      case 10:
         // Step 10 flashes white for a single frame, at messageTimer 3.
         if(this.messageTimer >= 3 && this.messageTimer < 4) {
            g.setClip(this.clipInset, 0, 640 - (this.clipInset << 1), 360);
            g.setColor(16777215);
            g.fillRect(0, 130, 640, 100);
            g.setClip(0, 0, 640, 360);
         }
         break;
      case 11:
         this.drawPanel(g, 130, 11);
         // Step 11 pushes the actors apart by 1 pixel every 4 frames.
         if(this.messageTimer % 4 == 0) {
            ++this.sprites[1].posX;
            --this.sprites[0].posX;
         }
      }

      ++this.messageTimer;
      // Shared advance: the step moves on once messageTimer passes messageDelay.
      if(this.messageTimer > this.messageDelay) {
         this.messageTimer = 0;
         ++this.storyStep;
         // The letter cannot start until 19 seconds after the prologue began; until then step 11
         // repeats.
         if(this.storyStep == 12 && System.currentTimeMillis() - this.startTime < 19000L) {
            --this.storyStep;
            return;
         }

         // Steps 7 and 8 play four times in all: each of the first three arrivals at step 9 goes
         // back to 7 and puts both actors back into state 2.
         if(this.replays < 3 && this.storyStep == 9) {
            this.storyStep = 7;
            ++this.replays;
            this.sprites[0].setState(2, 1);
            this.sprites[1].setState(2, 1);
         }

         // The position switch below uses the step after any loop-back.
         int step = this.storyStep;
         if(this.storyStep == 7) {
            frames.dispose();
         }

         // Step 12 switches to the letter sound and restarts the clock for the 46-second end
         // check.
         if(this.storyStep == 12) {
            GameCanvas.stopSound();
            GameCanvas.playSound(GameScreen.loadSound("letter"), false);
            this.startTime = System.currentTimeMillis();
         }

         // Odd steps 13 to 19 type dialogTextA[(storyStep - 13) / 2]. For example, 13 gives index 0 and
         // 19 gives index 3, while even steps only hold the text.
         if(this.storyStep >= 12 && this.storyStep <= 20 && this.storyStep % 2 != 0) {
            setText(this.dialogTextA[(this.storyStep - 13) / 2], 1);
         }

         if(this.storyStep >= 21 && this.storyStep <= 47) {
            int group = (this.storyStep - 21) / 3;
            offset = (this.storyStep - 21) % 3;
            if(offset == 1) {
               setText(this.dialogTextA[4 + (group << 1)], 1);
            }

            if(offset == 2) {
               setText(this.dialogTextA[4 + (group << 1) + 1], 1);
            }
         }

         // Entry positions: step 9 places the actors at 410 and 230, and step 11 at 300 and 340
         // with both in state 9. Step 12 puts the second actor into state 10, and step 40 restarts
         // the fade.
         switch(step) {
         case 9:
            this.sprites[0].posX = 410;
            this.sprites[1].posX = 230;
            break;
         case 11:
            this.sprites[0].posX = 300;
            this.sprites[1].posX = 340;
            this.sprites[0].setState(9, 1);
            this.sprites[1].setState(9, 0);
            break;
         case 12:
            this.sprites[1].setState(10, 0);
            break;
         case 40:
            fade = 20;
         }

         // Past step 47 the sequence stays at 47 until 46000 ms after the step-12 start time, and
         // only then ends with setSelection and startLevel.
         if(this.storyStep > 47) {
            // Step 47 is held until 46 seconds after the letter began, then level 0 stage 0 starts
            // with the intro.
            if(System.currentTimeMillis() - this.startTime >= 46000L) {
               this.setSelection(0, 0);
               this.startLevel(1);
               return;
            }

            this.storyStep = 47;
         }
      }

   }

   /**
    * Caption x for an alignment: left text starts 10 inside the clip (x 170), centered text at
    * 320, and right text ends at 470.
    */
   private int xForAlign(int align) {
      switch(align) {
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
   private static int anchorForAlign(int align) {
      // Anchors 20, 17 and 24 are TOP|LEFT, TOP|HCENTER and TOP|RIGHT, matching xForAlign.
      switch(align) {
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
    * Adds delay to messageTimer each call and moves to the next step once it passes limit, loading
    * that step's text. For example, advance(10, 49) moves on at the fifth call.
    */
   private void advance(int delay, int limit) {
      this.messageTimer += delay;
      if(this.messageTimer > limit) {
         this.messageTimer = 0;
         ++this.storyStep;
         this.updateSegments();
      }

   }

   /**
    * firstCaption is the first caption index for this block, and start is the block's first step. Every
    * three steps use two captions, the same layout as the dialog in drawPrologue, and the fall-through
    * is intended.
    */
   private void drawLines(Graphics g, int start, int firstCaption, int panelType, int bandY) {
      // For example, with start 10 and first caption 4, storyStep 14 gives group 1 and groupStep
      // 1, so caption 6 is typed at y 238.
      int group = (this.storyStep - start) / 3;
      int groupStep = (this.storyStep - start) % 3;
      switch(groupStep) {
      case 2:
         g.setColor(16777215);
         if(groupStep == 2) {
            drawTypedText(this.xForAlign(this.alignments[firstCaption + (group << 1) + 1]), 267, anchorForAlign(this.alignments[firstCaption + (group << 1) + 1]));
         } else {
            g.drawString(this.captions[firstCaption + (group << 1) + 1], this.xForAlign(this.alignments[firstCaption + (group << 1) + 1]), 267, anchorForAlign(this.alignments[firstCaption + (group << 1) + 1]));
         }

         if(this.captions[firstCaption + (group << 1) + 1].length() == 0) {
            this.messageDelay = 1;
         }
      case 1:
         g.setColor(16777215);
         if(groupStep == 1) {
            drawTypedText(this.xForAlign(this.alignments[firstCaption + (group << 1)]), 238, anchorForAlign(this.alignments[firstCaption + (group << 1)]));
         } else {
            g.drawString(this.captions[firstCaption + (group << 1)], this.xForAlign(this.alignments[firstCaption + (group << 1)]), 238, anchorForAlign(this.alignments[firstCaption + (group << 1)]));
         }

         if(this.captions[firstCaption + (group << 1)].length() == 0) {
            this.messageDelay = 1;
         }
      case 0:
         this.drawPanel(g, 130, panelType);
         if(groupStep == 0) {
            this.messageDelay = 5;
         }
         break;
      default:
      }
   }

   /**
    * Plays the epilogue. Scripted steps slide character images along the margins, flash and open
    * the panel, while the step ranges 2..7, 10..18, 24..25 and 27..111 show caption pairs. At step
    * 112 it starts the next level.
    */
   private void drawEpilogue(Graphics g) {
      GameCanvas.clearScreen(0);
      // Every step defaults to 20 frames, and the caption helpers lower it for gaps and blank
      // lines.
      this.messageDelay = 20;
      if(this.storyStep >= 2 && this.storyStep <= 7) {
         // Steps 2..7 use captions 0..3 on panel 3, and steps 10..18 use captions 4..9 on panel 6.
         this.drawLines(g, 2, 0, 3, 130);
      }

      if(this.storyStep >= 10 && this.storyStep <= 18) {
         this.drawLines(g, 10, 4, 6, 130);
      }

      if(this.storyStep >= 24 && this.storyStep <= 25) {
         // storyStep is only 24 or 25 here, so group is always 0 and captions 10 and 11 are used.
         int group = (this.storyStep - 24) / 3;
         // Step 24 types caption 10. Step 25 types caption 11 at y 267 and shows 10 whole at y
         // 238.
         int groupStep = (this.storyStep - 24) % 3;
         switch(groupStep) {
         case 1:
            g.setColor(16777215);
            if(groupStep == 1) {
               drawTypedText(this.xForAlign(this.alignments[10 + (group << 1) + 1]), 267, anchorForAlign(this.alignments[10 + (group << 1) + 1]));
            } else {
               g.drawString(this.captions[10 + (group << 1) + 1], this.xForAlign(this.alignments[10 + (group << 1) + 1]), 267, anchorForAlign(this.alignments[10 + (group << 1) + 1]));
            }
         }

         g.setColor(16777215);
         if(groupStep == 0) {
            drawTypedText(this.xForAlign(this.alignments[10 + (group << 1)]), 238, anchorForAlign(this.alignments[10 + (group << 1)]));
         } else {
            g.drawString(this.captions[10 + (group << 1)], this.xForAlign(this.alignments[10 + (group << 1)]), 238, anchorForAlign(this.alignments[10 + (group << 1)]));
         }

         this.drawPanel(g, 130, 9);
      }

      // From step 27, captions from 12 on run on panel 10; the last pair, 66 and 67, is reached at
      // step 110.
      if(this.storyStep >= 27 && this.storyStep < 112) {
         this.drawLines(g, 27, 12, 10, 130);
         if(this.storyStep >= 43 && this.storyStep <= 50) {
            // image revealed and hidden again from the middle outwards
            g.setClip(0, 179 - this.panel, 640, this.panel << 1);
            // Image 9 is drawn centered at y 179 and clipped to 2 * panel pixels, so it grows from
            // the middle up to step 47 and closes again by step 50.
            frames.loadImage(9);
            g.drawImage(frames.image, 320, 179, 3);
            g.setClip(0, 0, 640, 360);
            if(this.storyStep <= 47) {
               if(this.panel < 49) {
                  this.panel += 5;
               }
            } else if(this.storyStep <= 50 && this.panel > 0) {
               this.panel -= 5;
            }
         }
      }

      switch(this.storyStep) {
      // Step 0 opens two black bars from y 179 outward by 10 pixels per frame, and moves on once
      // the bars are gone.
      case 0:
         this.drawPanel(g, 130, 5);
         g.setColor(0);
         g.fillRect(0, 130, 640, 49 - this.messageTimer);
         g.fillRect(0, 179 + this.messageTimer, 640, 49 + this.messageTimer);
         this.advance(10, 49);
         return;
      // Step 1 slides image 3 in from the right margin by 30 per frame until it passes the center
      // by half its width.
      case 1:
         this.drawPanel(g, 130, 5);
         frames.loadImage(3);
         g.setClip(this.clipInset, 0, 640 - (this.clipInset << 1), 360);
         g.drawImage(frames.image, 640 - this.messageTimer - this.clipInset, 228, 36);
         g.setClip(0, 0, 640, 360);
         this.advance(30, 160 + frames.getWidth(3) / 2);
         return;
      // Step 8 moves image 3 further left by 20 per frame.
      case 8:
         this.drawPanel(g, 130, 5);
         frames.loadImage(3);
         g.setClip(this.clipInset, 0, 640 - (this.clipInset << 1), 360);
         g.drawImage(frames.image, 320 - frames.getWidth(3) / 2 - this.messageTimer, 228, 36);
         g.setClip(0, 0, 640, 360);
         this.advance(20, 160 - frames.getWidth(3) / 2);
         return;
      // Step 9 slides image 6 in from the right margin by 10 per frame.
      case 9:
         this.drawPanel(g, 130, 8);
         frames.loadImage(6);
         g.setClip(this.clipInset, 0, 640 - (this.clipInset << 1), 360);
         g.drawImage(frames.image, 640 - this.messageTimer - this.clipInset, 228, 36);
         g.setClip(0, 0, 640, 360);
         this.advance(10, 30 + frames.getWidth(6) - this.clipInset);
         return;
      // Step 19 flashes the panel white on even frames after frame 5 and moves on after frame 10.
      case 19:
         this.drawPanel(g, 130, 7);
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
               ++this.storyStep;
               this.updateSegments();
            }
         }
         return;
      // Step 21 shows a fixed line of text on black for the default 20 frames.
      case 21:
         g.setColor(16777215);
         g.drawString("\u4e00\u6bb5\u65f6\u95f4\u540e...", 320, 168, 17);
         break;
      // Step 22 opens the bars like step 0 and lays a fading tint over the panel.
      case 22:
         this.drawPanel(g, 130, 5);
         g.setColor(0);
         g.fillRect(0, 130, 640, 49 - this.messageTimer);
         g.fillRect(0, 179 + this.messageTimer, 640, 49 + this.messageTimer);
         this.advance(10, 49);
         // The tint's alpha comes from 255 - pulse / 2 * 15, so it falls from 255. Once it would
         // drop below 100, pulse restarts at 20 (a value of 105).
         GfxUtil.fillTranslucent(0, 130, 640, 98, 10, (255 - this.pulse / 2 * 15) * 100 / 256);
         ++this.pulse;
         if(255 - this.pulse / 2 * 15 < 100) {
            this.pulse = 20;
         }
         return;
      // Step 23 slides image 5 in from the right by 5 per frame.
      case 23:
         this.drawPanel(g, 130, 5);
         frames.loadImage(5);
         g.setClip(this.clipInset, 0, 640 - (this.clipInset << 1), 360);
         g.drawImage(frames.image, 640 - this.messageTimer - this.clipInset, 228, 36);
         g.setClip(0, 0, 640, 360);
         this.advance(5, frames.getWidth(6));
         return;
      // Step 26 slides image 6, mirrored, in from the left margin by 20 per frame.
      case 26:
         this.drawPanel(g, 130, 9);
         frames.loadImage(6);
         g.setClip(this.clipInset, 0, 640 - (this.clipInset << 1), 360);
         GameCanvas.drawMirrored(frames.image, this.messageTimer + this.clipInset, 228, 40);
         g.setClip(0, 0, 640, 360);
         this.advance(20, frames.getWidth(6));
         return;
      default:
         break;
      }

      // Shared advance for steps without their own timing.
      ++this.messageTimer;
      if(this.messageTimer > this.messageDelay) {
         this.messageTimer = 0;
         ++this.storyStep;
         this.updateSegments();
         // The epilogue ends with startLevel once step 112 is reached.
         if(this.storyStep >= 112) {
            this.startLevel(1);
         }
      }

   }

	/**
	 * Loads the typewriter with the caption for the current step in a three-step layout starting
	 * at step n, reading captions from index off.
	 */
	private void playSegment(int n, int off) {
        // Each stage spans three storyStep values from base n: offset 0 shows nothing, 1 shows entry
        // off+2q, 2 shows entry off+2q+1. Example: storyStep 8 with n 2 gives q 2, r 0, so no text; storyStep 9
        // gives r 1 and entry off+4.
        int q = (this.storyStep - n) / 3, r = (this.storyStep - n) % 3;
        if (r == 1) this.setText(captions[off + (q << 1)], 1);
        if (r == 2) this.setText(captions[off + (q << 1) + 1], 1);
    }
	
    /**
     * Picks the dialog line for the current storyStep. The ranges keep indices inside captions: 2..7
     * reads entries 0..3, 10..18 reads 4..9, 24..25 reads 10..11, and 27 and up read from 12.
     */
    private void updateSegments() {
        if (this.storyStep >= 2 && this.storyStep <= 7) this.playSegment(2, 0);
        if (this.storyStep >= 10 && this.storyStep <= 18) this.playSegment(10, 4);
        if (this.storyStep >= 24 && this.storyStep <= 25) {
            // Unlike playSegment, this range shows text at r 0 and r 1. q is always 0 for storyStep 24 or
            // 25, so only entries 10 and 11 are used.
            int q = (this.storyStep - 24) / 3, r = (this.storyStep - 24) % 3;
            switch (r) {
                case 0:
                    this.setText(captions[10 + (q << 1)], 1);
                    break;
                case 1:
                    this.setText(captions[10 + (q << 1) + 1], 1);
                    break;
                default:
                    break;
            }
        }

        if (this.storyStep >= 27 && this.storyStep < 112) this.playSegment(27, 12);

    }
	
	
	/**
	 * Checks a state change the player is about to make and applies its side effects. A false
	 * return means this method has already set the player's state itself, so the requested state
	 * should not be applied.
	 */
	public final boolean  acceptState(int newState, int newDirection) {
	    // Any state change ends skill 4.
	    if(player.getFlag(1)) {
	    	player.setFlag(1, false);
	    }
	    switch(newState){
	        // State 4 is the landing. After a hit slide it either ends the game or turns the
	        // slide, and after a high fall it plays the heavy landing with a shake.
	        case 4:
		           // Releasing during a slide either ends the game, when no energy is left, or
		           // leaves the slide. newDirection 1 maps to direction 0 and anything else to 1.
		           if (airControlLocked) {
		               if (energy <= 0) {
		                   GameCanvas.stopSound();
		                   GameCanvas.playSound(GameScreen.loadSound("end"), false);
		                   player.setState(10, newDirection);
		                   return false;
		               }
		               airControlLocked=false;
		               player.setState(4,newDirection==1?0:1);
		               return false;
		           }
		          // A fall of more than 72 units since the press recorded fallStartY picks a landing
		          // step by 24-unit bands. Example: a 240-unit fall gives band 7, so shakeOffset is 8.
		          if(player.posY-fallStartY>72){
	    	        // Bands are 24 units of fall beyond 72: bands 0..5 give offset 6, 6..11 give
	    	        // 8, and 12 or more give 10. For example, a 120-unit fall is band 2, offset 6.
	    	        int band = (player.posY -fallStartY-72)/24;
	                if(band >= 0 && band < 6){
	                   shakeOffset = 6;
	               }else if(band >= 6 && band < 12){ 
	                   shakeOffset = 8;
	               }else{
	                   shakeOffset = 10;
	               }
	    	            // Heavy landing state 13 starts the shake at phase 1.
	    	            player.setState(13, player.getDirection());
		            shakePhase = 1;
		            return false;
		          }
	            break;	       
		case 5:
			 // Entering the air from state 18 blocks camera follow until the animation moves on.
			 if(player.getState()==18){
				dashing = true; 
		     }
			// Every airborne start records its height for the landing check.
			fallStartY=player.posY;
	        // An airborne start from hit state 14 locks steering and sends the player away from
	        // the facing at 7 per tick, lifted 4 units and falling slowly from velocityY 1.
	        if(player.getState()==14){
				airControlLocked=true;
				velocityX = player.getDirection()==1?7:-7;
	            player.posY -= 4;
	            velocityY=1;
			}else airControlLocked=false;     

	        running = (velocityX != 0);
		break;
		case 6:
		case 12:
			// State 6 is turned into state 12 with the same direction, and both restart the death
			// hold counter.
			if(newState==6){
				player.setState(12,newDirection);
	            holdCounter = 0; 
	            return false; 
	        }	 
	            holdCounter = 0; 
		break;
		case 14:
			// The hit restarts the contact cooldown and lifts the player 24 units.
			cooldown=0;
			// Costs two energy points; outOfEnergy follows the remaining energy.
			player.posY-=24;		
			energy -= 2;
			outOfEnergy =  (energy <= 0);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * True at energy 0 or below.
	 */
	private boolean isOutOfEnergy() {
		return energy<=0;
	}

	 /**
	  * Placeholder arrays of 10. Every slot has state 2 in itemStates, which drawItems skips, so nothing is
	  * drawn before loadItems runs.
	  */
	 public final void initArrays(){
		// Ten slots of each array, all in state 2 (free).
		itemTypes = new int[10];
		itemCells = new int[10];
		itemX = new int[10];
		itemY = new int[10];
		itemStates = new int[10];
		itemTicks = new int[10];
		for(int i=0; i<itemStates.length; i++){
			itemStates[i] = 2;
		}
	 }
     

	 /**
	  * Two passes over the map cells: the first counts the active cells of kind 1 or 3 that do not
	  * have bit 15 set, and the second fills arrays sized to that count. Both passes must use the
	  * same filter, or j runs past the arrays. itemX and itemY hold the x and y
	  * positions of each item, offset by +10 and +29.
	  */
	 public final void loadItems(){
		// Object ids from the map's object layer. Bit 15 marks entries to skip, and active says
		// which entries still exist.
		int[] indices = view.mapView.objectLayer.getIds();
		int i,j;
		int count = 0;
		// Counting pass; the kinds 1 and 3 here come from primaryIds.
		for (i = 0; i < indices.length; i++) {
			if ((indices[i] >> 15 & 1) != 1 && view.mapView.objectLayer.active[i]) {
				switch (view.mapView.objectLayer.primaryIds[i]) {
				case 1 :
				case 3 :
					count++;
					break;
				default:
					break;
				}
			}
		}
		itemTypes = new int[count];
		itemCells = new int[count];
		itemX = new int[count];
		itemY = new int[count];
		itemStates = new int[count];
		itemTicks = new int[count];

		// Fill pass in the same order, so item j is the j-th qualifying map object.
		j = 0;
		for (i = 0; i < indices.length; i++) {
			if ((indices[i] >> 15 & 1) != 1 && view.mapView.objectLayer.active[i]) {
				switch (view.mapView.objectLayer.primaryIds[i]) {
				case 1:
				case 3:
					// The secondary id becomes the item type, which selects the icon image 12 +
					// type and the pickup effect.
					itemTypes[j] = view.mapView.objectLayer.secondaryIds[i];
					itemCells[j] = i;
					itemStates[j] = 0;
					itemTicks[j] = 0;
					itemX[j] = view.mapView.objectLayer.getXOffsets()[i]+10;
					itemY[j] =view.mapView.objectLayer.getYOffsets()[i]+29;
					j++;
					break;
				default:
					break;
				}
			}
		}

	}


	/**
	 * Puts the item into state 3, the burst animation, and clears its cell unless the map is
	 * locked.
	 */
	private void breakItem(int index){
		// Burst state 3 shows the item popping out, and it starts falling afterwards.
		itemStates[index]=3;
		itemTicks[index]=0;
		if(!GameScreen.continueFlag) view.mapView.hideObject(itemCells[index],false);
	}

	/**
	 * Per-item states in itemStates: 2 is not drawn, 0 is idle and not drawn here, 3 is bursting, 4
	 * is falling, and 1 is landed and animating. A burst runs through four two-tick frames and
	 * then goes to state 4.
	 */
	private void drawItems(int xOffset, int yOffset){
		// Items may not exist yet; then nothing is drawn.
		if(itemTypes==null)return;
		int j;
		for(j=0; j<itemStates.length; j++){
			if(itemStates[j]!=2){
				if(itemStates[j]!=0){
					if(itemStates[j]==3){
						// The item icon appears from the third burst frame, under burst frames
						// 200..203.
						if(itemTicks[j]/2>1){	
							drawItemIcon(itemTypes[j] ,itemX[j],itemY[j]+yOffset);
						}
						Actor.renderer.setFrame(200+itemTicks[j]/2);
						Actor.renderer.draw(view.toScreenX(itemX[j])-Actor.renderer.getPivotX(),MapController.worldToScreenY(itemY[j]-14)-Actor.renderer.getPivotY()+yOffset,0);
						itemTicks[j]++;
						// After four two-tick frames the item starts falling.
						if(itemTicks[j]/2>3){
							itemTicks[j]=0;
							itemStates[j]=4;
						}
					}else{
						if(itemStates[j]==4){
							// Each tick without landing moves the item down 10 units. Once it
							// lands it moves to state 1 and its timer restarts.
							if(!view.handleSpriteLanding(j)){
								itemY[j] += 10;
							}else{
								itemStates[j]=1;
								itemTicks[j]=0;
							}
							drawItemIcon(itemTypes[j],itemX[j],yOffset+itemY[j]);
						
						}
						// A landed item bobs by 0, -1, -2 and -1 pixels over eight ticks while
						// renderer frames 34..37 play, then the cycle repeats.
						if(itemStates[j]==1){
							 int lift = 0;
				                switch (itemTicks[j] / 2) {
				                    case 1:
				                        lift = -1;
				                        break;
				                    case 2:
				                        lift = -2;
				                        break;
				                    case 3:
				                        lift = -1;
				                        break;
				                    default:
				                        break;
				                }
				            drawItemIcon(itemTypes[j], itemX[j], yOffset+itemY[j] + lift);
							Actor.renderer.setFrame(34+itemTicks[j]/2);
							Actor.renderer.draw(MapController.worldToScreenX(itemX[j] -Actor.renderer.getPivotX()), MapController.worldToScreenY(itemY[j] + yOffset - Actor.renderer.getPivotY()), 0);
							itemTicks[j]++;
							if(itemTicks[j]/2>3){
								itemTicks[j]=0;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Draws the item base (image 22, BOTTOM|HCENTER) at the world point and the type icon (image
	 * 12 + type) centered 10 pixels above it.
	 */
	private void drawItemIcon(int itemType, int x,int y) {
		GameScreen.smallImages.loadImage(22);
        GameCanvas.graphics.drawImage(GameScreen.smallImages.image, MapController.worldToScreenX(x), MapController.worldToScreenY(y),  33);
        GameScreen.smallImages.loadImage(12 + itemType);
        GameCanvas.graphics.drawImage(GameScreen.smallImages.image, MapController.worldToScreenX(x), MapController.worldToScreenY(y) - 10, 3 );
	}
	
	
	/**
	 * Draws count sprites spaced evenly on a circle. Angles advance 15 degrees per call
	 * for 6 particles and 30 degrees otherwise, and the trig values are fixed-point scaled by
	 * 1024, which is why the result is shifted right by 10. Only particles on screen test for
	 * hits. orbit must be 0..2.
	 */
	private void drawOrbit(int centerX, int centerY, int radius, int count, int orbit){
		if(orbitAngle==null){
			orbitAngle = new int[3];
			orbitFrame = new int[3];
		}
		 // Particles are spaced 360 / count degrees apart. For example, count 6 gives 60 degrees,
		 // and after 4 calls each particle has turned 60 degrees.
		 int spacing = 360 / count;
		 int angleStep;
         if(count==6){
        	 angleStep=15;
         }else{
        	angleStep=30;
         }
		for (int i = 0; i < count; i++) { 			 
			 // The -13 and -44 shifts turn the circle point into the particle's top-left corner;
			 // its hit box is 30x36 from there.
			 int x = centerX - (GameCanvas.cosine((spacing * i + angleStep * orbitAngle[orbit])% 360)* (radius) >> 10) - 13;
			 int y = centerY - (GameCanvas.sine((spacing * i + angleStep * orbitAngle[orbit])% 360)* (radius) >> 10) - 44;
			Actor.renderer.setFrame(73+orbitFrame[orbit]);
			// Particles outside the view are neither drawn nor tested.
			if(MapController.overlapsRect(x,y,Actor.renderer.getWidth(), Actor.renderer.getHeight())){
	        	Actor.renderer.draw(MapController.worldToScreenX(x), MapController.worldToScreenY(y), 0);
				
				// Each visible particle breaks idle items, hits live enemies and knocks flying
				// projectiles into their hit animation, every call it overlaps them.
				if (itemTypes != null) {	
					for (int j = 0; j < itemTypes.length; j++) {
						if (itemStates[j] == 0 && hitsItem(x, y,30,36,j)) {
							breakItem(j);
						}																	
					}
				}
	        	if(enemies!=null){
                    for (int z=0;z<enemies.length;z++) {
                        if (enemies[z]!=null&&enemies[z].getState()!=6&&enemies[z].getState()!=5&&hitsEnemy(x, y,30,36,z)) {
                        	hitEnemy(z);
                        }
                    }
                }
	        	if(effectX!=null){
	        		for (int k = 0; k < effectX.length; k++) {
						if(effectStates[k]==1&& collidesWithEffect(x, y,30,36,k)){
							 destroyEffect(k);
						}
					}
	        	}

			}

		}
		// Animation frames 73..76 cycle, and the angle counter advances once per call whatever the
		// count.
		orbitFrame[orbit]++;
		orbitFrame[orbit] %= 4;
		orbitAngle[orbit]++;	
	}
	/**
	 * Resets every orbit and places the burst origin ahead of the player in direction dirSign, pushed 20
	 * units further when pushAhead is true.
	 */
	private void setupBurst(int dirSign,boolean pushAhead){
		if(orbitAngle==null){
			orbitAngle = new int[3];
			orbitFrame = new int[3];
		}
		for (int i = 0; i < 3; i++) {
			orbitAngle[i] = 0;
			orbitFrame[i] = 0;
		}
		// New ring position arrays are made for each burst.
		orbitX= new int[3];
		orbitY= new int[3];
		burstDirection=dirSign;		 
		// The cell height is used as a horizontal distance. With the 70-unit player cell, the
		// origin is 35 units ahead, or 55 with pushAhead.
		baseX = player.posX + player.originX  + burstDirection*(player.getCellY()/2+(pushAhead?20:0));
		baseY = player.posY + player.originY ;
		burstTick = 0;
	}
	/**
	 * Moves the cast point 20 units forward. Standing casts also move it 30 up, and airborne casts
	 * move it 10 up while rising or 10 down while falling.
	 */
	private void offsetCastStart(){
			if(shotDirection<0){
				shotX-=20;
			}else{
				shotX+=20;
			}
			if(player.getState()==2)shotY-=30;
			if(player.getState()==5){
				if(velocityY>=0){
					shotY+=10;
					return;
				}
				shotY-=10;
			}
		}

	/**
	 * Runs the active player skills each frame: the orbit (flag 0), the burst rings (flag 4), the
	 * straight shot (flag 2) and the boomerang (flag 3). Each moves, draws, breaks items, hits
	 * enemies and destroys projectiles, and each clears its own flag when done.
	 */
	public final void updateSkills() {
	    // The orbit circles the player with six particles at radius 50.
	    if(player.getFlag(0)){	
			drawOrbit(player.posX + player.originX,player.posY + player.originY, 50, 6, 0);
	    	// While firstRun is true, the orbit clock is frozen; resumeOrbitTimer and startOrbit
	    	// set it to false.
	    	if(!firstRun) {
	    		elapsed =elapsed +System.currentTimeMillis()- levelStartMs;
	    		levelStartMs = System.currentTimeMillis();
	    		// The orbit ends after 12 seconds of running time in total.
	    		if (elapsed / 1000 >=12) {
	            player.setFlag(0,false);
	            }
	    	}		
		}	
	    if(player.getFlag(4)){
	    	// Ring radius grows by 10 per tick from 5 and stops at 30.
	    	int grownRadius = 5 + burstTick * 10;
			int radius = grownRadius > 30 ? 30: grownRadius;
			for (int i = 0; i < 3; i++) {
				// All rings move 15 forward per tick, and ring i rises 5 + 10i per tick, so the
				// three rings spread upward.
				orbitX[i] = baseX+ 15 * burstTick* burstDirection;
				orbitY[i] = baseY - (5 + i * 10) * burstTick;
				drawOrbit(orbitX[i], orbitY[i], radius, 3, i);
			}
			burstTick++;
			// The burst ends when ring 0 leaves screen x -50..690.
			if(MapController.worldToScreenX(orbitX[0])>=690 || MapController.worldToScreenX(orbitX[0])<=-50) {
                player.setFlag(4, false);
            }
	   }
	    if(player.getFlag(2)){
			// Shot frames 38..41 cycle with shotFrame.
			Actor.renderer.setFrame(38+shotFrame);
			if(MapController.overlapsRect(shotX-Actor.renderer.getPivotX(),shotY-Actor.renderer.getPivotY(),Actor.renderer.getWidth(), Actor.renderer.getHeight())){
			   // Leftward shots are drawn mirrored (transform 2), with the pivot measured from the
			   // right edge.
			   if(shotDirection>0){
			    	Actor.renderer.draw(MapController.worldToScreenX(shotX)-Actor.renderer.getPivotX(), MapController.worldToScreenY(shotY)-Actor.renderer.getPivotY(), 0); 
		        }else{
		        	Actor.renderer.draw(MapController.worldToScreenX(shotX)-(Actor.renderer.getWidth()-Actor.renderer.getPivotX()), MapController.worldToScreenY(shotY)-Actor.renderer.getPivotY(), 2); 
		        }
	        	if(itemTypes!=null){	
					for (int j = 0; j < itemTypes.length; j++) {
							// The shot's 40x40 box extends 30 behind its point when moving right
							// and 10 when moving left. Any hit ends the shot, but the remaining
							// checks of this frame still run.
							if (itemStates[j] == 0 && hitsItem(shotX-(shotDirection==1?30:10), shotY-10,40,40,j)) {
								breakItem(j);
							    player.setFlag(2,false);
							}																			
					}
				}
	        	if(enemies!=null){
                    for (int z=0;z<enemies.length;z++) {
                        if (enemies[z]!=null&&enemies[z].getState()!=6&&enemies[z].getState()!=5&&hitsEnemy(shotX-(shotDirection==1?30:10), shotY-10,40,40,z)) {
                        	hitEnemy(z);
                            player.setFlag(2,false);  
                        }
                    }
                }
	        	if(effectX!=null){
	        		for (int k = 0; k < effectX.length; k++) {
						if(effectStates[k]==1&&collidesWithEffect(shotX-(shotDirection==1?30:10), shotY-10,40,40,k)){
							 destroyEffect(k);	
							 player.setFlag(2,false);
						}
					}			
	        	}
			}	
			shotFrame++;
			if(shotFrame>3) shotFrame=0;
			// The shot moves 15 per tick and ends once outside screen x -10..650.
			shotX += shotDirection * 15;
								
			if (MapController.worldToScreenX(shotX)>650 || MapController.worldToScreenX(shotX)<-10)
			{		
				player.setFlag(2,false);
		    }
		}

	 if(player.getFlag(3)){
			// The boomerang is drawn relative to the player's current x, so it follows the player
			// horizontally.
			int px = player.posX + player.originX;		
		
			Actor.renderer.setFrame(42+shotFrame);
			if(MapController.overlapsRect(px+shotX-Actor.renderer.getPivotX(),boomerangY+shotY-Actor.renderer.getPivotY(),Actor.renderer.getWidth(), Actor.renderer.getHeight())){
			   if(boomerangSpeed>0){
			    	Actor.renderer.draw(MapController.worldToScreenX(px+shotX)-Actor.renderer.getPivotX(), MapController.worldToScreenY(boomerangY+shotY)-Actor.renderer.getPivotY(), 0); 
		        }else{
		        	Actor.renderer.draw(MapController.worldToScreenX(px+shotX)-(Actor.renderer.getWidth()-Actor.renderer.getPivotX()), MapController.worldToScreenY(boomerangY+shotY)-Actor.renderer.getPivotY(), 2); 
		        }
	        	if(itemTypes!=null){
					for (int j = 0; j < itemTypes.length; j++) {
							if (itemStates[j] == 0 && hitsItem(player.posX + player.originX+shotX-(boomerangSpeed>0?30:10), boomerangY+shotY-10,40,40,j)) {
								breakItem(j);
							    player.setFlag(3,false);
							}																			
					}
				}
	        	if(enemies!=null){
                    for (int z=0;z<enemies.length;z++){
                        // Unlike the straight shot, the boomerang passes through enemies and keeps
                        // going.
                        if(enemies[z]!=null&&enemies[z].getState()!=6&&enemies[z].getState()!=5&&hitsEnemy(player.posX + player.originX+shotX-(boomerangSpeed>0?30:10), boomerangY+shotY-10,40,40,z)) {
                        	hitEnemy(z);
                        }
                    }
                }
	        	if(effectX!=null){
	        		for (int k = 0; k < effectX.length; k++) {
						if(effectStates[k]==1&&collidesWithEffect(player.posX + player.originX+shotX-(boomerangSpeed>0?30:10),boomerangY+shotY-10,40,40,k)){
							 destroyEffect(k);	
						}
					}			
	        	}
	 
	        // caught again by the player after at least one turn
            if(bounceCount>=1&& 
                	Math.abs(px+shotX-(player.posX + player.originX))<=10&& 
                	Math.abs(boomerangY+shotY-(player.posY + player.originY))<=20){
                // Once it has turned at least once, the boomerang is caught within 10 horizontally
                // and 20 vertically of the player origin. The return skips this frame's movement.
                player.setFlag(3,false);
                return;	
		        }
		}
			shotFrame++;
			if(shotFrame>3) shotFrame=0;
			
			// For example, from speed 20 the offset passes 60 after three ticks; then the speed
			// drops by 2 per tick until it turns negative, which counts one reversal.
			shotX += boomerangSpeed;
			int oldSign=boomerangSpeed>=0?1:-1,oldSide=shotX>=0?1:0;
			if(shotX>=boomerangRange)boomerangSpeed-=2;
			if(shotX<=-boomerangRange)boomerangSpeed+=2;

			boomerangY+=boomerangDriftY;
			int newSign=boomerangSpeed>=0?1:-1;
			// On each reversal, the boomerang snaps to the player's height when within 30, and
			// otherwise drifts toward it by 2 per tick.
			if(newSign!=oldSign) {
				bounceCount++;
				airTime=0;
				if(Math.abs(player.posY + player.originY-boomerangY)<=30) {
					boomerangY=player.posY + player.originY;
					boomerangDriftY=0;
				}else if(player.posY + player.originY>boomerangY) boomerangDriftY=2;
				else boomerangDriftY=-2;
			}
			// Crossing the player's x also restarts airTime.
			if((shotX>=0?1:0)!=oldSide) {
				airTime=0;
			}
			if(boomerangSpeed>20) boomerangSpeed=20;
			if(boomerangSpeed<-20)boomerangSpeed=-20;
			airTime++;

			// Six reversals end the boomerang even if it is never caught.
			if(bounceCount>=6){
			    player.setFlag(3,false);

		    }
		}
		}
	
	
	/**
	 * Draws the state 6 intro: black bars grow 10 per frame to 60 pixels, then two lines are typed
	 * one after the other. Play starts after 80 frames of text.
	 */
	private void drawIntro(Graphics g){
		g.setColor(0);
		g.fillRect(0, 0, 640, borderHeight);
		g.fillRect(0, 360-borderHeight, 640, borderHeight);
		borderHeight+=10;
		if(borderHeight>60){
			borderHeight=60;
		}
		if(borderHeight!=60) return;
			g.setColor(0xffffff);
			// The first line is loaded on the first text frame and typed over the next 40 frames.
			if(introTick/2 == 0 && introTick%2 == 0){		
		        this.setText("邪神像",1);
			}
			if(introTick/2 < 20){
				drawTypedText(320,2,17);
			}

			// At frame 40 the second line is loaded, and the first is then drawn whole above it.
			if(introTick/2 == 20 && introTick%2 == 0){ 

				this.setText("不能让马尔斯得到！",1);
			}
		    if(introTick/2 >= 20){
				g.setColor(0xffffff);
				g.drawString("邪神像",320,2,17);				
				drawTypedText(320,31,17);
			}
		
				
		    introTick++;
			// Play begins once 40 two-frame steps have passed.
			if(introTick/2>=40){
				requestState(2,true);
			}
	}
	
	
	/**
	 * Selects a stage by its number 1..16 across all levels and starts it without the story. Stage
	 * 17 requests state 7. Either way, the field state is set to 10 while the request is pending.
	 */
	public final void setStage(int stage){
		int code;
		if(stage>=1 && stage<=16){
			// For example, stage 7 falls in the 5..8 group, giving level 2 stage 2; stage 13 gives
			// level 5 stage 0.
			stage=stage-1;
			// low 16 bits: group, high 16 bits: index within the group
			switch(stage + 1){
				case 1 : code = 0;break;
				case 2 :case 3 :case 4 :code = 1+((stage+1-2)<<16);break;
				case 5 :case 6 :case 7 : case 8 :code = 2+((stage+1-5)<<16);break;
				case 9 :code = 3;break;
				case 10 :case 11 :case 12 :code = 4+((stage+1-10)<<16);break;
				case 13 :case 14 :case 15 :case 16 :code = 5+((stage+1-13)<<16);break;
				default:code=0;break;
			}
			setSelection(code&0xFFFF,(code>>16)&0xFFFF);
			// Mode 2 clears the player flags and the scene flags but keeps lives, energy and
			// score.
			resetMode(2);
			startLevel(0);
		}else{
			switch(stage){
				case 17 :
					this.requestState(7, true);
					break;
				default:break;
			}
		}
		// Set directly without a request, so the pending state still applies at the next
		// applyPendingState.
		this.state = 10;
	}
	
	public final void loadImages(){
		// Builds these images once, only from level 3 upward, where the banner is drawn.
		if(cameraX >= 3 && images==null){
			images = new Image[3];
			images[0]=GfxUtil.createImage(175, 140, 310, 0xffffff, 80, 130);
			images[1]=GfxUtil.createImage(175, 140, 310, 0xffffff, 80, 120);
			images[2]=GfxUtil.createImage(175, 140, 310, 0xffffff, 80, 110);
		}
	}	 

	  /**
	   * Draws the pause button image 37 at the bottom center, raised by yOffset, and registers its
	   * touch area as key -6, which update turns into state 3.
	   */
	  private void drawHud(Graphics g, boolean j){
		     GameScreen.smallImages.loadImage(37);
		     g.drawImage(GameScreen.smallImages.image, 318, 358-yOffset, 36);
		     GameCanvas.addTouchArea(-6, 305, 330, 30, 30); 
		}

    /**
     * clockStopped true means the clock is stopped; elapsedMillis only grows on pause, so the
     * running span is added separately.
     */
    private static void resetTimer(){
        // Stops the clock at zero. Render's resumeTimer starts it again on the next frame unless
        // skillUnlockedL holds.
        BattleField.elapsedMillis=0L;
        BattleField.clockStopped=true;
        BattleField.lastStartMs=System.currentTimeMillis();
    }
    
    /**
     * Banks the running span and stops the clock; repeated calls add nothing.
     */
    public static void pauseTimer(){
        if(!BattleField.clockStopped){
            BattleField.elapsedMillis+=System.currentTimeMillis()-BattleField.lastStartMs;
            BattleField.clockStopped=true;
        }
    }
    
    /**
     * Starts a new span from now; calling it while running changes nothing.
     */
    public static void resumeTimer(){
        if(BattleField.clockStopped){
            BattleField.clockStopped=false;
            BattleField.lastStartMs=System.currentTimeMillis();
        }
    }
    
    /**
     * Clears the orbit clock; flag 0 is set on the player, so player must not be null here.
     */
    public static void startOrbit(){
        // Starts the orbit skill with a fresh 12-second clock.
        BattleField.firstRun=false;
        BattleField.elapsed=0L;
        BattleField.levelStartMs=System.currentTimeMillis();
        BattleField.player.setFlag(0,true);
    }

    /**
     * Adds the span since levelStartMs; calling it twice without startOrbit or resumeOrbitTimer counts
     * that span again.
     */
    public static void pauseOrbitTimer(){
        // Freezes the orbit clock, banking the span since levelStartMs.
        BattleField.firstRun=true;
        BattleField.elapsed+=System.currentTimeMillis()-BattleField.levelStartMs;
    }
    
    /**
     * Restarts the orbit span from now without clearing the banked time.
     */
    public static void resumeOrbitTimer(){
        BattleField.levelStartMs=System.currentTimeMillis();
        BattleField.firstRun=false;
    }

    /**
     * Picks where the next start goes: choice 0 and 2 replay the current level from stage 0, 1
     * starts continue mode at level 4 stage 2, and 3 follows the unlock flags. Every choice leaves
     * continue mode first and zeroes the kill count, except that choice 1 turns continue mode back
     * on.
     */
    public final void selectAction(int choice){
        GameScreen.continueFlag=false;
        killCount=0;
        switch(choice){
            case 0:
                setSelection(BattleField.cameraX,0);return;
            case 1:
                killCount=0;
                GameScreen.continueFlag=true;
                setSelection(4,2);return;
            case 2:
                setSelection(BattleField.cameraX,0);return;
            case 3:
                // Choice 3 resumes at stageIndex only when a continue exists and was chosen; every
                // other path goes to level 0.
                if(this.core.skillUnlockedE){
                    if(this.core.skillUnlockedK){
                        setSelection(BattleField.cameraX,BattleField.stageIndex);return;
                    }
                    setSelection(BattleField.cameraX,0);return;
                }
                setSelection(BattleField.cameraX,0);
        }
    }

    /**
     * Clears the skill flags, stage-clear and scene flags and the kill count. Mode 0 then starts a
     * fresh game, 1 is the penalty after a lost life, and 2 only clears.
     */
    public final void resetMode(int mode){
        if(player!=null){
            player.setFlag(3,false);
            player.setFlag(0,false);
            player.setFlag(2,false);
            player.setFlag(4,false);
            player.setFlag(1,false);
        }
        this.stageCleared=false;
        killCount=0;
        MapController.level2Scene3Done=false;
        MapController.level5Scene3Done=false;
        MapController.level4Scene2Done=false;
        this.effectDelay=0;
        switch(mode){
            // New game: 3 lives (1 in continue mode), full energy, no bonusPoints, no skill, score
            // 0 and a reset clock.
            case 0:
                this.lives=3;
                this.energy=10;
                this.bonusPoints=0;
                this.selectedSkill=-1;
                if(GameScreen.continueFlag)this.lives=1;
                this.score=0;
                resetTimer();return;
            case 1:
                this.energy=10;
                // After a lost life, bonusPoints is halved with integer division; for example, 15
                // becomes 7.
                this.bonusPoints/=2;
                this.selectedSkill=-1;return;
            case 2:
                if(player!=null){
                    player.setFlag(3,false);
                    player.setFlag(0,false);
                    player.setFlag(2,false);
                    player.setFlag(4,false);
                    player.setFlag(1,false);
                }
                killCount=0;
                MapController.level2Scene3Done=false;
                MapController.level5Scene3Done=false;
                MapController.level4Scene2Done=false;
        }
    }

    /**
     * Takes one energy point whatever the argument, and costs a life once energy reaches 0.
     */
    private void loseEnergy(int paramInt){
        this.energy-=1;
        // Energy at zero costs a life; forceRestart is decided here before loseLife reads it.
        if(this.energy<=0){
            if((!GameScreen.continueFlag)&&(this.core.skillUnlockedE)&&(this.core.skillUnlockedK))this.forceRestart=true;
            loseLife();
        }
    }

    // Uses up one life; restarts, continues or ends the game depending on what remains
    private void loseLife(){
        // The life is taken first, so all checks below see the new count.
        this.lives-=1;
        // Forced restart revives in place: lives wrap back to 3 when used up, the music restarts,
        // energy is refilled and bonusPoints cleared. The player stands facing direction 0 unless
        // in state 6 or 12.
        if(this.forceRestart){
            if(this.lives<1)this.lives=3;
            this.core.playMusicForPage();
            this.energy=10;
            outOfEnergy=false;
            this.bonusPoints=0;
            if((player.getState()!=6)&&(player.getState()!=12))player.setState(2,0);
            this.forceRestart=false;
            return;
        }
        // With no lives left, and skillUnlockedE and skillUnlockedK outside continue mode, the
        // same stage restarts with 3 lives. Otherwise the resume point falls back to stage 0 and
        // the result screen follows.
        if(this.lives<=0){
            if(!GameScreen.continueFlag){
                if(this.core.skillUnlockedE){
                    if(this.core.skillUnlockedK){
                        setSelection(BattleField.cameraX,BattleField.stageIndex);
                        resetMode(1);
                        this.lives=3;
                        startLevel(1);
                        return;
                    }
                    setSelection(BattleField.cameraX,0);
                }else{
                    setSelection(BattleField.cameraX,0);
                }
            }
            requestState(8, true);
            return;
        }
        // With lives left, the level restarts through selectAction(3), keeping the stage only when
        // both unlocks allow it.
        selectAction(3);
        resetMode(1);
        startLevel(1);
    }
    
    /**
     * States 1-4 and 13 always count as fighting; state 5 counts only while air control is not locked.
     */
    public final boolean isFightState(){
        // Fighting states are the ones where contact damage applies and where ranged and chasing
        // enemies react to the player.
        switch(player.getState()){
            case 1:case 2:case 3:case 4:case 13:
                return true;
            case 5:
                return!BattleField.airControlLocked;
        }
        return false;
    }
    
    /**
     * Empties the ten enemy slots and the projectile pool, creating them on first use, so a stage
     * starts with no enemies or shots.
     */
    public final void initUnits(){
        if(this.enemies==null){
            this.enemies=new Actor[10];
            this.slotIndex=new int[10];
            this.ageTicks=new int[10];
            this.stateTicks=new int[10];
            this.retryTicks=new int[10];
            this.enemyVelocityY=new int[10];
            this.wanderX=new int[10];
            this.wanderY=new int[10];
            this.wanderTicks=new int[10];
            this.wanderRange=new int[10];
        }
        for(int i=0;i<this.enemies.length;i++){
            this.enemies[i]=null;
            this.slotIndex[i]=-1;
            this.ageTicks[i]=0;
            this.stateTicks[i]=0;
            this.retryTicks[i]=0;
            this.enemyVelocityY[i]=0;
            this.wanderX[i]=0;
            this.wanderY[i]=0;
            this.wanderTicks[i]=0;
            this.wanderRange[i]=0;
        }
        // The projectile arrays are created only if missing, then zeroed, which leaves every slot
        // free.
        if(this.effectStates==null)initEffects();
        for(int i=0;i<this.effectFrames.length;i++){
            this.effectTypes[i]=0;
            this.effectX[i]=0;
            this.effectY[i]=0;
            this.effectFacing[i]=0;
            this.effectFrames[i]=0;
            this.effectStates[i]=0;
            this.effectVelocityY[i]=0;
        }
    }
    
    /**
     * Ten free projectile slots; state 0 is free in every array.
     */
    private void initEffects(){
        this.effectTypes=new int[10];
        this.effectX=new int[10];
        this.effectY=new int[10];
        this.effectFacing=new int[10];
        this.effectFrames=new int[10];
        this.effectStates=new int[10];
        this.effectVelocityY=new int[10];
    }
    
    /**
     * Builds the spawn trigger table from the map: every active object of type 3 without bit 15
     * becomes one entry, and the projectile pool is recreated.
     */
    public final void loadEnemies(){
        int[] enemyFlags=view.mapView.objectLayer.getIds();
        int enemyCount=0;
        // Counts map entries of type 3 that are active and not flagged by bit 15
        for(int i=0;i<enemyFlags.length;i++){
            // Bit 15 of an id marks an object to skip, the same rule loadItems uses.
            if(((enemyFlags[i]>>15)&0x1)!=1){
                if((view.mapView.objectLayer.active[i])&&(view.mapView.objectLayer.getTypes()[i]==3))enemyCount++;
            }
        }
        initEffects();
        this.spawnKinds=new int[enemyCount];
        this.spawnXs=new int[enemyCount];
        this.spawnYs=new int[enemyCount];
        this.spawnDone=new boolean[enemyCount];
        this.slotInUse=new boolean[enemyCount];
        this.spawnSides=new int[enemyCount];
        this.spawnDelays=new int[enemyCount];
        // Fill pass in the same order as the count, so entry m is the m-th qualifying object.
        int m=0;
        for(int k=0;k<enemyFlags.length;k++){
            if(((enemyFlags[k]>>15)&0x1)!=1){
                if((view.mapView.objectLayer.active[k])&&(view.mapView.objectLayer.getTypes()[k]==3)){
                    // The primary id is the kind code that spawnFromEntry turns into a unit kind
                    // by subtracting 20. The secondary id holds the trigger-side bits read by
                    // tick.
                    this.spawnKinds[m]=view.mapView.objectLayer.primaryIds[k];
                    this.spawnSides[m]=view.mapView.objectLayer.secondaryIds[k];
                    this.spawnXs[m]=view.mapView.objectLayer.getXOffsets()[k];
                    this.spawnYs[m]=view.mapView.objectLayer.getYOffsets()[k];
                    this.spawnDone[m]=false;
                    this.slotInUse[m]=false;
                    this.spawnDelays[m]=0;
                    m++;
                }
            }
        }
    }
    
    /**
     * Sets each kind's cell size, which drives hit boxes, contact checks and off-screen removal.
     */
    private void setUnitSize(int slot){
        // Sets the cell size per unit kind; a kind outside 2..14 keeps the factory default.
        switch(this.enemies[slot].unitKind){
            case 2:this.enemies[slot].setCell(44,72);return;
            case 3:this.enemies[slot].setCell(60,78);return;
            case 4:this.enemies[slot].setCell(50,74);return;
            case 5:this.enemies[slot].setCell(70,70);return;
            case 6:this.enemies[slot].setCell(50,70);return;
            case 7:this.enemies[slot].setCell(50,70);break;
            case 8:this.enemies[slot].setCell(50,70);return;
            case 9:this.enemies[slot].setCell(44,72);return;
            case 10:this.enemies[slot].setCell(50,70);return;
            case 11:this.enemies[slot].setCell(56,68);return;
            case 12:this.enemies[slot].setCell(60,60);return;
            case 13:this.enemies[slot].setCell(50,100);return;
            case 14:this.enemies[slot].setCell(70,80);return;
        }
    }

    /**
     * Random spawning for the endless modes: at most one spawn per call at one of the four fixed
     * points.
     */
    private void spawnRandom(int mode){
        // loadEnemies sets up the spawn and effect arrays and initUnits the slot storage, which
        // the counting loops below read.
        if(this.enemies==null){loadEnemies();initUnits();}
        if(mode==10){
            // The kill-10 stage stops spawning once live plus killed enemies reach 10, and keeps
            // at most 3 alive.
            int alive=0;
                for(int j=0;j<this.enemies.length;j++){
                if(this.enemies[j]!=null)alive++;
            }
            if(alive+killCount>=10)return;
            if(alive<3){
                // Picks one of the four spawn points; spawnPointXs and spawnPointYs hold four entries,
                // so the index must stay within 0..3.
                int point=GameCanvas.random(0,3);
                // Points 0 and 1 spawn kind 8, and points 2 and 3 spawn kind 7 or 6. Points 0 and
                // 2 face direction 0 and the others 1.
                if(point<=1){
                    addUnit(8,this.spawnPointXs[point],this.spawnPointYs[point],point==0?0:1);
                } else addUnit(GameCanvas.random(0, 1)==0?7:6
                        ,this.spawnPointXs[point],this.spawnPointYs[point],
                        point==2?0:1);
            }
        }else{
            int alive=0;
            for(int j=0;j<this.enemies.length;j++){
                if(this.enemies[j]!=null)alive++;
            }
            // Other modes keep up to 4 alive, picking the kind by spawn point.
            if(alive<4){
                int point=GameCanvas.random(0,3);
                if(point<=1) addUnit(pickType(point),
                    this.spawnPointXs[point],this.spawnPointYs[point],point==0?0:1);
                else addUnit(pickType(point),
                    this.spawnPointXs[point],this.spawnPointYs[point],point==2?0:1);
            }
        }
    }
     
    /**
     * Points 0 and 1 draw from frontTypes, and 2 and 3 from backTypes, each with an equal chance
     * per entry.
     */
    private int pickType(int point){
        if(point<=1)return this.frontTypes[GameCanvas.random(0,this.frontTypes.length-1)];
        return this.backTypes[GameCanvas.random(0,this.backTypes.length-1)];
    }
    
    /**
     * Places the boss in slot 0 with 10 hit points, replacing whatever was there. Its first state
     * is 1 facing direction 0, and the second argument is not read.
     */
    public final void spawnUnit(int type,int paramInt2,int x,int y){
        if(this.enemies==null){
            this.enemies=new Actor[10];
            this.slotIndex=new int[10];this.ageTicks=new int[10];
            this.stateTicks=new int[10];this.retryTicks=new int[10];
            this.enemyVelocityY=new int[10];this.wanderX=new int[10];
            this.wanderY=new int[10];this.wanderTicks=new int[10];
            this.wanderRange=new int[10];
        }
        // Slot 0 is the one the boss gauge and the boss damage in hitEnemy read.
        this.enemies[0]=UnitFactory.create(type);
         this.enemies[0].posX=x;this.enemies[0].posY=y;
         // stateTicks starts at 1 here but at 0 in addUnit and spawnFromEntry.
         this.ageTicks[0]=0;this.stateTicks[0]=1;
         this.retryTicks[0]=0;
         setUnitSize(0);
         this.enemies[0].setState(1,0);
         this.enemies[0].hitPoints=10;
    }
    
    /**
     * Puts a new enemy of the given kind into the first free slot. When every slot is taken,
     * nothing spawns.
     */
    private void addUnit(int type,int x,int y,int dir){
        if(this.enemies==null){
            this.enemies=new Actor[10];
            this.slotIndex=new int[10];
            this.ageTicks=new int[10];
            this.stateTicks=new int[10];
            this.retryTicks=new int[10];
            this.enemyVelocityY=new int[10];
            this.wanderX=new int[10];
            this.wanderY=new int[10];
            this.wanderTicks=new int[10];
            this.wanderRange=new int[10];
        }
        for(int i=0;i<this.enemies.length;i++){
            if(this.enemies[i]==null){
                this.enemies[i]=UnitFactory.create(type);
                this.enemies[i].posX=x;
                this.enemies[i].posY=y;
                this.ageTicks[i]=0;
                this.stateTicks[i]=0;
                this.retryTicks[i]=0;
                setUnitSize(i);
                // Walking kinds start in state 1 and the others in state 2, all facing dir.
                switch(this.enemies[i].unitKind){
                    case 2:case 3:case 4:case 5:
                        case 6:case 7:case 8:case 9:
                        case 11:case 12:
                            this.enemies[i].setState(1,dir);return;
                    case 10:case 13:case 14:
                        this.enemies[i].setState(2,dir);
                }
                return;
            }
       }
    }

    /**
     * Spawns the enemy for map trigger entry into the first free slot, facing dir, and records the
     * entry so removal can re-arm it.
     */
    private void spawnFromEntry(int entry,int dir){
        // The contact cooldown is set to 20, so the new enemy can hurt the player at once.
        this.cooldown=20;
        if(this.enemies==null){
            this.enemies=new Actor[10];
            this.slotIndex=new int[10];
            this.ageTicks=new int[10];
            this.stateTicks=new int[10];
            this.retryTicks=new int[10];
            this.enemyVelocityY=new int[10];
            this.wanderX=new int[10];
            this.wanderY=new int[10];
            this.wanderTicks=new int[10];
            this.wanderRange=new int[10];
        }
        for(int i=0;i<this.enemies.length;i++){
            if(this.enemies[i]==null){
                // Map kind codes are offset by 20; for example, a primary id of 22 spawns kind 2.
                this.enemies[i]=UnitFactory.create(this.spawnKinds[entry]-20);
                this.enemies[i].posX=this.spawnXs[entry];
                this.enemies[i].posY=this.spawnYs[entry];
                this.slotIndex[i]=entry;
                this.ageTicks[i]=0;
                this.stateTicks[i]=0;
                this.retryTicks[i]=0;
                setUnitSize(i);
                switch(this.enemies[i].unitKind){
                    case 2:case 3:case 4:case 5:
                        case 6:case 7:case 8:case 9:
                        case 11:case 12:
                            this.enemies[i].setState(1,dir);return;
                    case 10:case 13:case 14:
                        this.enemies[i].setState(2,dir);
                }
                return;
            }
        }
    }

    // True when the player stands within this unit's attack range in the direction it faces
    private boolean canAttack(int slot){
        // Outside fighting states no enemy attacks. Kinds without an entry use range 0, which no
        // position satisfies.
        if(isFightState()){
            int range=0;
            switch(this.enemies[slot].unitKind){
                case 2:case 9:range=40;break;
                case 3:case 7:case 8:case 11:range=200;break;
                case 4:range=60;break;
                case 6:range=60;break;
                case 13:range=180;break;
                case 14:range=100;break;
            }
            // Facing direction 1 covers players up to range units toward smaller x. For example,
            // an enemy at x 500 with range 40 covers x 460..500, within 20 vertically.
            if((this.enemies[slot].direction==1)&&(this.enemies[slot].posX-BattleField.player.posX<=range)&&(this.enemies[slot].posX-BattleField.player.posX>=0)&&(Math.abs(this.enemies[slot].posY-BattleField.player.posY)<=20))return true;
            if((this.enemies[slot].direction==0)&&(this.enemies[slot].posX-BattleField.player.posX>=-range)&&(this.enemies[slot].posX-BattleField.player.posX<0)&&(Math.abs(this.enemies[slot].posY-BattleField.player.posY)<=20))return true;
      }
      return false;
    }

    /**
     * Fires a projectile from the first free slot. When all ten are in use, the shot is dropped.
     */
    private void addProjectile(int type,int x,int y,int facing){
        for(int i=0;i<this.effectTypes.length;i++){
            if(this.effectStates[i]==0){
                this.effectTypes[i]=type;
                this.effectFrames[i]=0;
                this.effectFacing[i]=facing;
                this.effectStates[i]=1;
                this.effectX[i]=x;
                this.effectY[i]=y;
                // Type 3 arcs: it starts with a random upward speed of 5 to 15, and gravity is
                // added as it moves.
                if(type==3)this.effectVelocityY[i]=(-GameCanvas.random(5,15));
                return;
            }
        }
    }

    // Draws the enemies and, when updateLogic is set, runs their behaviour and moves and draws the projectiles
    private void updateSprites(int offsetX, int offsetY, boolean updateLogic) {
        // No enemy slots means nothing to draw or move.
        if (this.enemies == null) {
            return;
        }
        // Every live enemy is drawn first, then its animation is updated and its kind-specific
        // behaviour runs.
        for (int order = 0; order < this.enemies.length; order++) {
            if (this.enemies[order] != null) {
                this.enemies[order].draw(true);
                if (updateLogic) {
                    this.enemies[order].update();
                    // Enemies that leave the visible area are removed
                    if (this.enemies[order].getState() != 5 && this.enemies[order].getState() != 6
                            && this.enemies[order].unitKind != 14 && this.enemies[order].unitKind != 13) {
                        // After 50 ticks alive, an enemy more than 640 left or 1280 right of the
                        // camera, or beyond a map edge, is marked removed.
                        if (this.ageTicks[order] >= 50) {
                            if ((this.enemies[order].posX + this.enemies[order].cellX <= MapController.cameraX - 640
                                    || this.enemies[order].posX + this.enemies[order].cellX <= this.view.mapLeft
                                    || this.enemies[order].posX - this.enemies[order].cellX >= MapController.cameraX + 1280
                                    || this.enemies[order].posX - this.enemies[order].cellX >= this.view.mapRight)) {
                                this.enemies[order].setState(6, this.enemies[order].getDirection());
                            }
                        }
                        this.ageTicks[order]++;
                        // Leaving the view vertically removes the enemy at once, whatever its age.
                        if (this.enemies[order].posY <= MapController.cameraY
                                || this.enemies[order].posY - this.enemies[order].cellY >= MapController.cameraY + 360) {
                            this.enemies[order].setState(6, this.enemies[order].getDirection());
                        }
                    }
                    // Removed enemies free their slot and counters. Outside the special modes,
                    // their spawn trigger is freed as well.
                    if (this.enemies[order].getState() == 6) {
                        this.enemies[order] = null;
                        if (!GameScreen.continueFlag && !MapController.level2Scene3Done && !MapController.level5Scene3Done
                                && !MapController.level4Scene2Done) {
                            this.slotInUse[this.slotIndex[order]] = false;
                        }
                        this.ageTicks[order] = 0;
                        this.stateTicks[order] = 0;
                        this.retryTicks[order] = 0;
                        continue;
                    }
                    switch (this.enemies[order].unitKind) {
                        case 2:
                        case 6:
                        case 7:
                        case 9:
                            // Kinds 2, 6, 7 and 9 walk 3, 6 or 8 per tick and turn around when
                            // blocked.
                            int step = 3;
                            if (this.enemies[order].unitKind == 6) {
                                step = 6;
                            }
                            if (this.enemies[order].unitKind == 7) {
                                step = 8;
                            }
                            switch (this.enemies[order].getState()) {
                                case 1:
                                    if (this.view.tryMoveSprite(this.enemies[order].direction, order, step, false)) {
                                        // In range, or by chance (more than 95 of 100, or 90 for
                                        // kind 7), the walker attacks. stateTicks wraps after 10,
                                        // so attacks start at most once every 11 ticks and it
                                        // keeps walking in between.
                                        if (this.canAttack(order)
                                                || GameCanvas.randomInt(0, 100) > ((this.enemies[order].unitKind == 7) ? 90 : 95)) {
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
                                    this.enemies[order].setState(1, (this.enemies[order].direction == 1) ? 0 : 1);
                                    break;
                                case 4:
                                    // Kind 7 fires a straight projectile on attack frame 1, 20
                                    // ahead and at half its height.
                                    if (this.enemies[order].unitKind == 7) {
                                        switch (this.enemies[order].getFrame()) {
                                            case 1:
                                                addProjectile(0,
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
                        // Kind 10 always turns to face the player, keeps about 120 units away, and
                        // lobs arcing shots.
                        case 10:
                            if (player.posX > this.enemies[order].posX
                                    && this.enemies[order].direction == 1) {
                                this.enemies[order].setState(2, 0);
                            } else if (player.posX < this.enemies[order].posX
                                    && this.enemies[order].direction == 0) {
                                this.enemies[order].setState(2, 1);
                            }
                            switch (this.enemies[order].getState()) {
                                case 1:
                                    // Within 120 it stops walking and holds its ground.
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
                                    // Farther than 120 with room to move, it walks again.
                                    // Otherwise it attacks once every 21 ticks.
                                    if (Math.abs(player.posX - this.enemies[order].posX) > 120
                                            && this.view.tryMoveSprite(this.enemies[order].direction, order, 5, false)) {
                                        this.enemies[order].setState(1,
                                                (player.posX > this.enemies[order].posX) ? 0 : 1);
                                        break;
                                    }
                                    this.stateTicks[order]++;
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
                                    // Shots leave on the even frames of animation steps 2 and 6
                                    // (frames 4 and 12), and the attack ends at step 7.
                                    if ((this.enemies[order].frame / 2 == 2
                                            || this.enemies[order].frame / 2 == 6)
                                            && this.enemies[order].frame % 2 == 0) {
                                        addProjectile(3,
                                                this.enemies[order].posX
                                                + ((this.enemies[order].direction == 0) ? 15 : -15),
                                                this.enemies[order].posY - 64, this.enemies[order].direction);
                                    }
                                    if (this.enemies[order].frame / 2 == 7) {
                                        this.enemies[order].setState(2, this.enemies[order].getDirection());
                                    }
                                    break;
                            }
                            break;
                        // Kinds 3 and 11 are ranged. They walk, drop down ledges toward the
                        // player's height, and stop to shoot once level with the player on screen.
                        case 11:
                        case 3:
                            switch (this.enemies[order].getState()) {
                                case 1:
                                    if (isFightState()) {
                                        // Level with the player (within 20) and on screen (x
                                        // 20..619), the enemy switches to aiming state 2.
                                        if (MapController.worldToScreenX(this.enemies[order].posX) >= 20
                                                && MapController.worldToScreenX(this.enemies[order].posX) < 620
                                                && Math.abs(this.enemies[order].posY - player.posY) <= 20) {
                                            this.enemies[order].setState(2, this.enemies[order].getDirection());
                                            break;
                                        }
                                        // Players more than 100 behind make it turn, but no sooner
                                        // than 10 ticks after the last turn.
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
                                            // Blocked at a different height than the player, the
                                            // enemy hops 20 forward into falling state 3 when
                                            // isWallClear allows.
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
                                case 2:
                                    // Aiming ends as soon as the player leaves the fighting
                                    // states.
                                    if (!isFightState()) {
                                        this.enemies[order].setState(1, this.enemies[order].getDirection());
                                        break;
                                    }
                                    if (Math.abs(this.enemies[order].posY - player.posY) <= 20
                                            && MapController.worldToScreenX(this.enemies[order].posX) >= 20
                                            && MapController.worldToScreenX(this.enemies[order].posX) < 620) {
                                        // In range, it shoots once every 21 ticks. Out of range on
                                        // the same level, it turns to face the player.
                                        if (canAttack(order)) {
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
                                    // Falling moves 3 forward and 15 down per tick until
                                    // tryMoveSpriteDown reports ground.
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
                                        // On frame 2, kind 3 fires type 1 from 28 ahead and 47 up,
                                        // and kind 11 fires type 4 from 50 ahead and 40 up.
                                        addProjectile((this.enemies[order].unitKind == 3) ? 1
                                                : ((this.enemies[order].unitKind == 11) ? 4 : 0),
                                                this.enemies[order].posX
                                                + (((this.enemies[order].unitKind == 3) ? 28
                                                : ((this.enemies[order].unitKind == 11) ? 50 : 0)))
                                                * ((this.enemies[order].direction == 0) ? 1 : -1),
                                                this.enemies[order].posY
                                                - (((this.enemies[order].unitKind == 3) ? 47
                                                : ((this.enemies[order].unitKind == 11) ? 40 : 0))),
                                                this.enemies[order].direction);
                                    }
                                    break;
                            }
                            break;
                        // Kind 4 is a melee chaser: within 60 of the player, it attacks when in
                        // range, every 4 ticks, and otherwise turns toward the player on the same
                        // level.
                        case 4:
                            switch (this.enemies[order].getState()) {
                                case 1:
                                    if (isFightState()) {
                                        if (Math.abs(this.enemies[order].posX - player.posX) < 60) {
                                            if (canAttack(order)) {
                                                if (this.stateTicks[order] == 0) {
                                                    this.enemies[order].setState(4, this.enemies[order].direction);
                                                }
                                                this.stateTicks[order]++;
                                                if (this.stateTicks[order] > 3) {
                                                    this.stateTicks[order] = 0;
                                                }
                                                break;
                                            }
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
                                        // Farther away it uses the same turn delay, ledge hop and
                                        // turn-back rules as the ranged kinds, with a 60
                                        // threshold.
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
                        // Kind 5 hurts by standing close: within 50 horizontally and 10
                        // vertically, it hits a fighting player at most every 11 ticks. The map
                        // controller moves it each tick in every case.
                        case 5:
                            switch (this.enemies[order].getState()) {
                                case 1:
                                    if (Math.abs(player.posX - this.enemies[order].posX) <= 50
                                            && Math.abs(player.posY - this.enemies[order].posY) <= 10) {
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
                        // Kind 12 is the same with a 30-unit reach, measured 30 below the top of
                        // the player's cell, and a 6-tick spacing.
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
                        // Kind 8 runs at 6 per tick, attacks like the walkers with a chance above
                        // 90, and jumps when blocked.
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
                                    this.enemyVelocityY[order] = -15;
                                    this.enemies[order].setState(3, this.enemies[order].direction);
                                    break;
                                case 7:
                                case 8:
                                    // States 7 and 8 climb 5 per tick over a slope above, and
                                    // otherwise jump.
                                    if (this.view.isSlopeAboveSprite(order)) {
                                        this.enemies[order].posY = this.enemies[order].posY - 5;
                                        break;
                                    }
                                    this.enemies[order].posY = this.enemies[order].posY - 24;
                                    this.enemyVelocityY[order] = -15;
                                    this.enemies[order].setState(3, this.enemies[order].direction);
                                    break;
                                case 4:
                                    if (this.enemies[order].getFrame() == 1) {
                                        addProjectile(0, this.enemies[order].posX
                                                + ((this.enemies[order].direction == 1) ? -20 : 20),
                                                this.enemies[order].posY - this.enemies[order].getCellY() / 2,
                                                this.enemies[order].direction);
                                    }
                                    break;
                                case 3:
                                    // In the air: apply vertical speed and gravity
                                    if (!this.view.moveSprite(this.enemies[order].direction, order)) {
                                        // In the air, kind 8 moves 4 forward per tick and falls
                                        // with gravity 2, capped at 10, until moveSprite reports a
                                        // landing.
                                        this.enemies[order].posY = this.enemies[order].posY
                                                + this.enemyVelocityY[order];
                                        this.enemies[order].posX = this.enemies[order].posX
                                                + (((this.enemies[order].direction == 1) ? -1 : 1) << 2);
                                        this.enemyVelocityY[order] = this.enemyVelocityY[order] + 2;
                                        if (this.enemyVelocityY[order] > 10) {
                                            this.enemyVelocityY[order] = 10;
                                        }
                                    }
                                    break;
                            }
                            break;
                        // Kind 13 is a boss that keeps 90..100 units from the player, backs into
                        // the left map edge, and fires on attack frame 13.
                        case 13:
                            switch (this.enemies[order].getState()) {
                                case 1:
                                    if (Math.abs(this.enemies[order].posX - player.posX) < 90
                                            || Math.abs(this.enemies[order].posX - player.posX) > 100) {
                                        if (Math.abs(this.enemies[order].posX - player.posX) < 90
                                                && this.enemies[order].posX <= this.view.mapLeft + 40) {
                                            this.enemies[order].setState(2, 0);
                                            break;
                                        }
                                        // It steps 2 per tick toward the 90-unit spot left of the
                                        // player; blocked, it stops and aims.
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
                                    // In the preferred band, or cornered at the left edge, it
                                    // attacks once every 31 ticks; otherwise it walks again.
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
                                    if (this.enemies[order].getFrame() == 13) {
                                        addProjectile(2, this.enemies[order].posX + 40,
                                                this.enemies[order].posY - 38, 0);
                                    }
                                    break;
                                case 5:
                                    // Each tick in state 5 adds 1000 to the static elapsedMillis,
                                    // so the comparison counts ticks as seconds. With roundTime
                                    // 180, the switch comes on the 180th tick, before the time-out.
                                    // elapsedMillis is shared by all instances and never reset
                                    // here.
                                    if ((elapsedMillis += 1000L) / 1000L >= this.roundTime) {
                                        // The flash stops before the stage switch so no red frame
                                        // is left behind.
                                        this.screenFlashActive = false;
                                        this.screenFlashCounter = 0;
                                        setStage(17);
                                        break;
                                    }
                                    // Until then, auto mode runs with effect type 3, and
                                    // screenFlashCounter is cleared on every tick.
                                    this.screenFlashActive = true;
                                    this.screenFlashCounter = 0;
                                    this.screenFlashLength = 3;
                                    break;
                            }
                            break;
                        // Kind 14 walks at 3 and alternates attacking and aiming every 11 ticks
                        // while the player is in range; blocked, it turns around.
                        case 14:
                            switch (this.enemies[order].getState()) {
                                case 1:
                                    if (this.view.tryMoveSpriteWide(this.enemies[order].direction, order, 3)) {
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
                                    // Same dying countdown as kind 13, but it ends with
                                    // setStage(9).
                                    if ((elapsedMillis += 1000L) / 1000L >= this.roundTime) {
                                        this.screenFlashActive = false;
                                        this.screenFlashCounter = 0;
                                        setStage(9);
                                        break;
                                    }
                                    this.screenFlashActive = true;
                                    this.screenFlashCounter = 0;
                                    this.screenFlashLength = 3;
                                    break;
                            }
                            break;
                    }
                }
            }
        }
        // Move projectiles; those leaving the visible area are switched off
        if (updateLogic && this.effectFrames != null) {
            // Flying projectiles more than 10 outside the view are freed, and the others move by
            // type.
            for (int order = 0; order < this.effectTypes.length; order++) {
                if (this.effectStates[order] != 0) {
                    if (this.effectX[order] > MapController.cameraX - 10
                            && this.effectX[order] < MapController.cameraX + 640 + 10
                            && this.effectY[order] > MapController.cameraY - 10
                            && this.effectY[order] < MapController.cameraY + 360 + 10) {
                        if (this.effectStates[order] == 1) {
                            switch (this.effectTypes[order]) {
                                case 0:
                                // Types 0 and 1 fly straight at 10 per tick.
                                case 1:
                                    this.effectX[order] = (this.effectX[order]
                                            + ((this.effectFacing[order] == 1) ? -10 : 10));
                                    break;
                                // Type 2 moves 10 right and 3 down per tick, whatever the facing.
                                case 2:
                                    this.effectX[order] = this.effectX[order] + 10;
                                    this.effectY[order] = this.effectY[order] + 3;
                                    break;
                                // Type 3 moves 4 per tick forward along an arc whose vertical
                                // speed gains 2 per tick.
                                case 3:
                                    this.effectX[order] = (this.effectX[order]
                                            + ((this.effectFacing[order] == 1) ? -4 : 4));
                                    this.effectY[order] = this.effectY[order] + this.effectVelocityY[order];
                                    this.effectVelocityY[order] = this.effectVelocityY[order] + 2;
                                    break;
                                // Type 4 flies straight at 6 per tick.
                                case 4:
                                    this.effectX[order] = (this.effectX[order]
                                            + ((this.effectFacing[order] == 1) ? -6 : 6));
                                    break;
                            }
                        }
                    } else {
                        this.effectStates[order] = 0;
                    }
                }
            }
        }
        // All projectile draws below add the offsets to the converted screen
        // position.
        // Draw projectiles (1) and their hit animations (2)
        if (updateLogic && this.effectFrames != null) {
            for (int order = 0; order < this.effectTypes.length; order++) {
                if (this.effectStates[order] != 0) {
                    if (this.effectStates[order] == 2) {
                        // Hit animation frames 200..203 take two ticks each, then the slot is
                        // freed.
                        Actor.renderer.setFrame(200 + this.effectFrames[order] / 2);
                        Actor.renderer.draw(offsetX + this.view.toScreenX(this.effectX[order])
                                - Actor.renderer.getPivotX(),
                                offsetY + MapController.worldToScreenY(this.effectY[order])
                                        - Actor.renderer.getPivotY(),
                                0);
                        this.effectFrames[order]++;
                        if (this.effectFrames[order] / 2 > 3) {
                            this.effectFrames[order] = 0;
                            this.effectStates[order] = 0;
                        }
                    } else if (this.effectStates[order] == 1) {
                        switch (this.effectTypes[order]) {
                            case 0:
                                // Type 0 cycles frames 38..41, type 1 holds frame 92, and types 2,
                                // 3 and 4 cycle 190..193, 53..56 and 4..7.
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
                        // Projectiles facing direction 1 are drawn mirrored, with the pivot
                        // measured from the right edge.
                        if (this.effectFacing[order] == 0) {
                            Actor.renderer.draw(offsetX + this.view.toScreenX(this.effectX[order])
                                    - Actor.renderer.getPivotX(),
                                    offsetY + MapController.worldToScreenY(this.effectY[order])
                                            - Actor.renderer.getPivotY(),
                                    0);
                        } else {
                            Actor.renderer.draw(offsetX + this.view.toScreenX(this.effectX[order])
                                    - (Actor.renderer.getWidth() - Actor.renderer.getPivotX()),
                                    offsetY + MapController.worldToScreenY(this.effectY[order])
                                            - Actor.renderer.getPivotY(),
                                    2);
                        }
                    }
                }
            }
        }
    }
    /**
     * scrollX is not used. Logic runs only while the player is not halted. Once halted, the enemies
     * are still drawn but frozen, and projectiles are neither moved nor drawn.
     */
    private void refreshSprites(int scrollX, int scrollY) {
        // Both state 2 and state 12 draw enemies through this call.
        updateSprites(0, scrollY, !halted);
    }
    /**
     * Puts the player standing at (2203, 358) facing direction 0 with full energy.
     */
    public final void resetPlayer() {
        player.posX = 2203;
        player.posY = 358;
        player.setState(2, 0);
        this.energy = 10;
    }
}
