/*
 * Runs the game's front end on a 640×360 canvas: the cover intro, the main and start menus, the
 * help, volume and level-select sections, the cheat menu with its purchase prompts, and the
 * in-battle pause menu, with modal dialogs and timed message bubbles drawn over any page. Page
 * changes take two steps: requestPage stores pendingPage, and updatePage later swaps it into
 * currentPage, releasing the old page's resources and loading the new one's. paint dispatches on
 * currentPage each frame, reads GameCanvas.pressedKey and heldKey, hands page 6 to BattleField,
 * and hands purchase prompts to RecommendScreen. Progress and unlock flags are read and written
 * through GameCanvas at fixed record offsets.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.core.ui.GameCanvas;
import app.core.base.SoundClip;
import app.core.base.TextUtil;
import app.core.gfx.GfxUtil;
import app.core.image.ColorMap;
import app.core.res.ImageLoader;
import app.map.source.TileProvider;
import app.core.map.sprite.SpriteSheet;
import app.core.ui.Screen;

/**
 * Implements TileProvider through getBank and getResourceBase, and Screen through paint, onUpdate
 * and the notify methods. Much of the page, image and progress state is static, so every instance
 * shares it.
 */
public final class GameScreen implements TileProvider, Screen {
	public static int fadeTimer = 0;
	/**
	 * Set to 0 on each cheat-menu frame.
	 */
	public static int promptState;
	/**
	 * The scene last passed to showPromptForKey; the prompt and warning texts are built from it.
	 */
	private static int currentKey;
	/**
	 * Start of the scene 1 purchase prompt; getPromptText appends the price, the SMS terms and
	 * coinCountA to it.
	 */
	private static String promptHeader = 
     "TECMO超人气大作《忍者龙剑传》2010豪华复刻版经典重生，赶快拿起龙剑热血战斗吧!开启全部关卡，只需";
	
	/**
	 * Page to go back to after a purchase prompt or the cheat menu. showPromptForKey stores it
	 * unless it is given -1, the cheat menu's back key requests it, and entering page 31 pauses
	 * the battle timer when it is 6.
	 */
	public int lastPage = -1;
	
	/**
	 * Returns the prompt text for scenes 1 to 7 and an empty string for any other scene. Scenes 1
	 * and 2 also append how many messages have been sent, from coinCountA and coinCountB. Each int
	 * literal is concatenated as its decimal digits, so promptHeader + 2 appends the character 2.
	 */
	public final String getPromptText(int scene) {
		String text = "";
		switch (scene) {
			case 1:
				text = promptHeader + 2 
					 + "元，需发送2条短信，1元/条" + "（不含通信费）。||"
					 + "您已成功发送" + coinCountA + "条。";
				break;

			case 2:
				// promptBody is declared further down, but static initialisers finish at class
				// load, so it is already set when this runs.
				text = promptBody
					 + "2元。||需发送2条短信，1元/条" + "（不含通信费）。||"
					 + "您已成功发送" + coinCountB + "条。";
				break;

			case 3:
				text = "还在逐步获取游戏中的忍术吗？即刻变身为超级忍者！获得无限量忍术，"
					 + "只需" + 1 + "元，即可立即开启，无限使用。" + "||"
					 + "需发送" + 1 + "条短信，" + 1 + "元/条（不含通信费）"
					 + "。" + "";
				break;
			case 4:
				text = "忍力不够挥霍吗？即刻加满忍力且永不再减少，让你精力无限，随"
					   + "心所欲发动忍术，只需" + 1 + "元。" + "||"
					   + "需发送" + 1 + "条短信，" + 1 + "元" + "/条（不含通信费）"
					   + "。" + "";
				break;
			case 5:
				text = "开启原地复活，只需" + 1 + "元，即可立即开启，无限使用。" + "||"
						+ "需发送" + 1 + "条短信，" + 1 + "元" + "/条（不含通信费）"
						+ "。" + "";
				break;

			case 6:
				text = "时间太紧张了？让游戏时间停止，从容过关，开启“时之幻术”只需"
						+ 1 + "元。" + "||" + "需发送" + 1 + "条短信，" + 1
						+ "元" + "/条（不含通信费）" + "。" + "";
				break;

			case 7:
				text = skillText + 1 + "元。" + "||"
						+ "需发送" + 1 + "条短信，" + 1 + "元" + "/条（不含通信费）。";
				break;

		}
		return text;
	}


	/**
	 * Lead text of the scene 2 bundle prompt, which covers all four cheat options at once.
	 */
	private static String promptBody =
		 "机不可失，五折优惠，一次性开启全部金手指(超级忍者、无限忍力、原地复活、时之幻术)，只需";

	 /**
	  * For scenes 3 to 6, returns warningText only while none of skillUnlockedB to F is set. Once
	  * any of those flags is set, and for every other scene, the result is empty, and
	  * showPromptForKey passes that empty warning on.
	  */
	 public final String getWarningText(int scene) {
		String text = "";

		switch (scene) {
			case 3:
				if (!skillUnlockedB && !skillUnlockedE && !skillUnlockedD && !skillUnlockedC && !skillUnlockedF) {
					text = warningText;
				}
				break;

			case 4:
				if (!skillUnlockedB && !skillUnlockedE && !skillUnlockedD && !skillUnlockedC && !skillUnlockedF) {
					text = warningText;
				}
				break;

			case 5:
				if (!skillUnlockedB && !skillUnlockedE && !skillUnlockedD && !skillUnlockedC && !skillUnlockedF) {
					text = warningText;
				}
				break;
			case 6:
				if (!skillUnlockedB && !skillUnlockedE && !skillUnlockedD && !skillUnlockedC && !skillUnlockedF) {
					text = warningText;
				}
				break;

		}
		return text;
	}

	/**
	 * Opens a RecommendScreen prompt for scenes 1 to 7 and returns true; any other scene opens
	 * nothing and returns false. Scenes 3 to 6 also get the warning text. A page of -1 leaves
	 * lastPage unchanged, so a prompt can be reopened without moving the cheat menu's return
	 * target.
	 */
	public final boolean showPromptForKey(int scene, int page) {
		if (page != -1) {
			lastPage = page;
		}
		currentKey = scene;
		String warning = "";
		String prompt = "";
		// Set to 1 by each case that built a prompt, so it stays 0 only for scenes outside 1 to 7.
		int shown = 0;
		switch (currentKey) {
			case 1:
				prompt = getPromptText(currentKey);
				shown = 1;
				break;
			case 2:
				prompt = getPromptText(currentKey);
				shown = 1;
				break;
			case 3:
				prompt = getPromptText(currentKey);
				warning = getWarningText(currentKey);
				shown = 1;
				break;
			case 4:
				prompt = getPromptText(currentKey);
				warning = getWarningText(currentKey);
				shown = 1;
				break;
			case 5:
				prompt = getPromptText(currentKey);
				warning = getWarningText(currentKey);
				shown = 1;
				break;
			case 6:
				prompt = getPromptText(currentKey);
				warning = getWarningText(currentKey);
				shown = 1;
				break;
			case 7:
				prompt = getPromptText(currentKey);
				shown = 1;
				break;
		}
		if (shown != 0) {
			menu.open(prompt, warning, scene);
			return true;
		}
		return false;
	}

	/**
	 * Passes the URL to platformRequest on STA.instance and then calls notifyDestroyed. The
	 * exception is swallowed, so this call is reached whether or not the request worked, and
	 * choosing this entry always ends the application.
	 */
	private static void openUrl(String url) {
		try {
			STA.instance.platformRequest(url);
		} catch (Exception ex) {}
		STA.instance.notifyDestroyed();
	}

	 /**
	  * Lead text of the scene 7 prompt, which is shown when main menu entry 2 is chosen while
	  * skillUnlockedG is not set.
	  */
	 private static String skillText =
		"使用龙剑降妖除魔，同屏百人斩，杀人如麻，挑战极限，流畅帅气的动作加上各式各样的忍术技能，开启挑战模式，只需";

	/**
	 * Warning text for the single-option prompts, scenes 3 to 6. Its trailing | is part of the
	 * text passed to RecommendScreen.
	 */
	private static String warningText = "单独购买本金手指后，五折优惠开启全部4项金手指的活动将消失。|";
	private static boolean pendingFlag = false;

	/**
	 * The purchase prompt screen. It is created in onPageLoad step 0, and every method that opens,
	 * updates or paints it needs that step to have run.
	 */
	private RecommendScreen menu;
	/**
	 * Reset before and begun after each full page change in updatePage, and updated once per paint
	 * frame.
	 */
	private SceneController ticker;
	 BattleField battleField;
	 /**
	  * The page now shown; paint and both notify methods dispatch on it. The constructor sets it
	  * to -1, so the first updatePage has no earlier page to unload.
	  */
	 static int currentPage;
	/**
	 * The page asked for by requestPage and not yet applied. -1 means none, and updatePage returns
	 * at once until this is set.
	 */
	private static  int pendingPage = -1;
	/**
	 * The page shown before the last swap. It decides what updatePage unloads and sets entryMode
	 * when page 11 is entered.
	 */
	static int previousPage = -1;
	/**
	 * Reset to 0 on every full page change.
	 */
	public static int menuSlotRow;
	public static int menuSlotColumn;
	/**
	 * Used here only for data: the font is read from entry 2 and the help texts from entries 0 and
	 * 1, and the bank is closed after each read.
	 */
	private static ImageLoader rawImages;
	/**
	 * Menu widgets, arrows and soft-key images, plus image 34, which is tiled above and below
	 * dialogs and bubbles.
	 */
	public static ImageLoader smallImages;
	/**
	 * Cover artwork and the menu labels. Label images sit in three banks at offsets 9, 30 and 47,
	 * and drawChoice moves between them.
	 */
	public static ImageLoader coverImages;
	/**
	 * The intro bank, loaded only for page 0 by loadIntroAssets and dropped by releaseIntroAssets.
	 * getBank returns it for every request.
	 */
	private static ImageLoader oneImages;
	 private static boolean fullPageChange = true;
	private static int entryMode = 0;
	private SpriteSheet introSheet;
	/**
	 * Step of the page 0 intro: -2 runs the scroll-and-sprite sequence, -1 a black pause, 0 the
	 * fade-in, 1 the title drop, 2 the artwork drop, 3 waits for a key, and 4 slides out.
	 */
	private int introState;
	/**
	 * Frame counter inside the current intro state. drawHeaderFull also cycles it from 0 to 3 to
	 * pick the title image, and intro states 3 and 4, which call drawHeader, share it.
	 */
	private int introTick;
	/**
	 * Horizontal shift of the header in intro state 4; it drops by 40 each frame.
	 */
	private int introSlideX;
	/**
	 * Title y positions for intro state 1, one entry per two frames. Each is drawn 40 lower, so
	 * the title moves from y 298 up to 82 and settles at 84, the last entry, on every later
	 * header.
	 */
	private final int[] introYs = new int[] {
		258, 176, 112, 42, 44
	};
	/**
	 * Artwork y positions for intro state 2, one entry per two frames. drawHeaderFull always draws
	 * at the last entry, 7.
	 */
	private final int[] introYsLower = new int[] {
		-46, 9, 7, 9, 7
	};
	/**
	 * Left edge of the scrolling strip in drawScrollBackground. The wrap there keeps it between
	 * minus the image width and 0.
	 */
	private int backgroundX;
	/**
	 * Sub-step of intro state -2: 0 fades in, 1 raises the background, and from 2 on each frame
	 * shows sprite frame (introPhase - 2) / introDivisor until that passes 25.
	 */
	private int introPhase;
	/**
	 * Rise of the intro background. It goes from -150 up to 40 in steps of 5, which takes 38
	 * frames.
	 */
	private int introRise;
	/**
	 * Darkness for each frame of intro phase 0. paint scales each value by 100/256, so 200 becomes
	 * 78 and 100 becomes 39.
	 */
	private int[] fadeTable;
	/**
	 * Frames per sprite step in the intro; at 1, each introPhase is one step.
	 */
	private int introDivisor;
	/**
	 * x, y pairs for the nine cover images that drawHeaderFull draws in turn. Image k uses entries
	 * 2k and 2k + 1, with x shifted right by 201; for k = 2 that gives (78 + 201, 29) = (279, 29).
	 */
	private int[] introSprites;
	/**
	 * Frame count of the drawHeaderFull cycle. The cycle lasts 55 steps of introPeriod frames, and
	 * a cover image appears only in the first nine.
	 */
	private int introTimer;
	private int introPeriod;
	/**
	 * Sound level from 0 to maxVolumeStep. Every place here that changes it also sets
	 * GameCanvas.volume to 100 * volumeStep / maxVolumeStep.
	 */
	public static int volumeStep = 0;
	public static  int maxVolumeStep = 4;
	/**
	 * The stored sound level, at record offset 225. Unmuting from the pause menu goes back to it.
	 */
	public static int savedVolumeStep = 0;
	/**
	 * Lines shown by drawHelpList: helpText for subPage 5 and aboutText for subPage 6.
	 */
	private TextUtil listEntries;
	private TextUtil helpText;
	private TextUtil aboutText;
	/**
	 * Line count of listEntries, copied in selectHelpPage.
	 */
	private int entryCount;
	/**
	 * Index of the first help line on screen; up to ten lines follow it.
	 */
	private int listOffset;
	/**
	 * While this is true, paint draws the two-choice bar over the page and keeps only the -6 and
	 * -7 touch areas.
	 */
	public boolean dialogOpen;
	private String dialogTitle;
	/**
	 * Second line of the dialog. When it is empty, the title is drawn alone at y 295.
	 */
	private String dialogBody;
	/**
	 * 0 means no bubble. setBubbleText sets 1, and paint adds one each frame. A key press hides
	 * the bubble only once this is above 1, so the press that opened it cannot also close it.
	 */
	private int bubbleState;
	private String bubbleText;
	/**
	 * Result of TextUtil.wrap. paint uses entry 0 as the line count and entry k + 1 as the length
	 * of line k.
	 */
	private byte[] bubbleLines;
	/**
	 * Frames before the bubble hides by itself; -1 keeps it until a key is pressed. hideBubble
	 * sets it back to 10.
	 */
	private int bubbleTimeout;
	public boolean bubbleVisible;
	/**
	 * Vertical shift of the bubble box from the screen centre. showBubble uses it to pin the box
	 * top at y 75.
	 */
	private int bubbleOffset;
	private String bubbleSubText;
	/**
	 * Hint id given to showBubble. setBubbleText and hideBubble reset it to -1.
	 */
	public int bubbleHint;
	/**
	 * Which section page 11 shows: 1 level select, 3 volume, 4 the recommend page, and 5 and 6 the
	 * two help texts. requestPage sets it from the page asked for. It also serves as the main menu
	 * row whose icon is drawn.
	 */
	private int subPage;
	private int scrollY;
	/**
	 * Back-and-forth shift of the left/right arrows on page 11. arrowStep flips sign once the
	 * offset leaves 0 to 5, so it swings between -1 and 6.
	 */
	private int arrowOffset;
	private int arrowStep;
	/**
	 * Icon change after switching help text. It is set to 1, draws blended banks 47, 30 and 9 and
	 * then plain bank 9, and returns to 0 after four frames.
	 */
	private int iconMode;
	/**
	 * Selected row of the main menu, page 2.
	 */
	private int cursorIndex;
	/**
	 * Cycles from 0 to 5; dividing by 3 switches the arrow image between 38 and 39 every three
	 * frames.
	 */
	private int frameCounter;
	/**
	 * Slide-in of the main menu rows on page 2. It starts at 400, loses 31 per frame and stops
	 * after 14 frames, once it drops below -30. Even rows come in from the left and odd rows from
	 * the right.
	 */
	private int slideOffset;
	/**
	 * Menu move animation, 0 at rest. A move key sets it to 1, and advanceCursor raises it each
	 * frame until animTick / animPeriod passes 6. The cursor moves when that quotient is 4, and
	 * page 2 reads new input only at 0.
	 */
	private int animTick;
	/**
	 * 1 moves the cursor forward and -1 moves it back, at step 4 of the animation.
	 */
	private int animDirection;
	private int animPeriod;
	/**
	 * First main menu row drawn. Together with visibleRows it forms a window that is kept around
	 * cursorIndex.
	 */
	private int firstVisibleRow;
	private int visibleRows;
	/**
	 * Selected row of the start menu, page 7: 0 is a new game and 1 is continue.
	 */
	private int startCursor;
	/**
	 * Frames spent on page 7, held at 5. The back key there works only once it has reached 5.
	 */
	private int idleCount;
	/**
	 * Selected row of the pause menu.
	 */
	public int menuRowIndex;
	/**
	 * Which pause-menu row opened the exit dialog: 3 returns to the main menu and 4 quits the
	 * game.
	 */
	private int exitMode;
	/**
	 * Selected row of the level list.
	 */
	private int levelSelectCursor;
	/**
	 * Played on cursor moves in the menus.
	 */
	public static SoundClip selectSound;
	/**
	 * Played when a menu row is confirmed and when the volume changes.
	 */
	public static SoundClip moveSound;
	public static ColorMap[] palettes = {
		new ColorMap(new int[] {10812, 4892}, new int[] {4194424, 1900854}),
		new ColorMap(new int[] {10812, 4892}, new int[] {7209472, 2098176}),
		new ColorMap(new int[] {10812, 4892}, new int[] {5719296, 2233344}),
		new ColorMap(new int[] {10812, 4892}, new int[] {10812, 4892}),
		new ColorMap(new int[] {6622212, 11546410, 16539729, 16749465},
				new int[] {6452343, 10597558, 13952747, 16056319}),
		new ColorMap(16777215),
		new ColorMap(new int[] {1717350, 4353456, 7710457, 11327743},
				new int[] {6295560, 11742758, 16736593, 16748953}),
		new ColorMap(new int[] {1717350, 4353456, 7710457, 11327743}, new int[] {2118659, 6066719, 9558079, 12573561}),
		new ColorMap(new int[] {1717350, 4353456, 7710457, 11327743}, new int[] {989468, 3093054, 4804697, 6054248}),
		new ColorMap(16711680)
	};
	 
	//local data 
	public static int savedSlot = 0;
	/**
	 * Stage index saved at offset 33. savedSlot above it is saved at offset 17: startNewGame sets
	 * it to BattleField.cameraX + 1, 0 means nothing to continue, and continuing starts at
	 * savedSlot - 1.
	 */
	public static int savedStage = 0;
	/**
	 * One flag per level, saved at offset 49 with the level as the second index. All six must be
	 * set before the main menu opens level select.
	 */
	public static boolean levelCleared[] = {
		false, false, false, false, false, false
	};
	/**
	 * Saved at offset 148.
	 */
	public static int highScore = 0;
	/**
	 * Saved at offset 209 as 1 or 0; only 1 reads back as true.
	 */
	public static boolean unlockAllFlag = false;
	/**
	 * In the shown code, B to F unlock the cheat rows (B the bundle, C to F the four single
	 * options), H to L hold the on/off state of the five rows, and G gates the mode behind prompt
	 * 7. A, M and N are only saved and loaded.
	 */
	public boolean skillUnlockedA;
	public boolean skillUnlockedB;
	public boolean skillUnlockedC;
	public boolean skillUnlockedD;
	public boolean skillUnlockedE;
	public boolean skillUnlockedF;
	public boolean skillUnlockedG;
	/**
	 * Message counts shown in prompts 1 and 2 (A and B). All seven counts are stored as single
	 * bytes at offsets 353 to 449.
	 */
	public byte coinCountA;
	public byte coinCountB;
	private byte coinCountD;
	private byte coinCountE;
	private byte coinCountF;
	private byte coinCountG;
	public byte coinCountC;
	public boolean skillUnlockedH;
	public boolean skillUnlockedI;
	public boolean skillUnlockedJ;
	public boolean skillUnlockedK;
	public boolean skillUnlockedL;
	public boolean skillUnlockedM;
	public boolean skillUnlockedN;
	/**
	 * Selected cheat-menu row. When skillUnlockedB is set, row 0 is hidden and the row shown is
	 * optionIndex + 1.
	 */
	private int optionIndex;
	/**
	 * Five off labels followed by five on labels. Entry i + 5 replaces entry i in displayNames
	 * when that row's toggle is on; row 0's two labels are identical.
	 */
	private String optionNames[];

	/**
	 * Copy of the five row labels, rebuilt on every cheat-menu frame.
	 */
	private String displayNames[];

	/**
	 * One description per cheat row, in row order.
	 */
	private String optionDescriptions[];
	private int optionAnimTick;
	/**
	 * Description scroll position. It moves with the cursor, but only within the wrapped line
	 * count of the previous frame.
	 */
	private int descScroll;
	/**
	 * Wrapped description lines, with the count in entry 0. More than 3 lines adds a scrollbar.
	 */
	private byte wrappedLines[];
	/**
	 * Extra y for the description below the five rows; set to 55 each frame.
	 */
	private int descOffset;
	/**
	 * Cleared whenever a level is started from the menus. While it is set, playMusicForPage picks
	 * the boss track.
	 */
	public static boolean continueFlag = false;
	public static boolean exitFlag = false;
	public static boolean purchaseFlag = false;
	public static boolean dirtyFlag = false;
	public static boolean blockedFlag = false;
	public static boolean musicStopped = false;
	public static int tickCount = 0;
	// Tutorial hint flags read by BattleField: set when the tutorial is accepted, cleared when it
	// is skipped or the hint has been shown.
	public static boolean hintWalk, hintAttack, hintLamp, hintSkill;

	/**
	 * Sets the start values that paint relies on, such as introRise -150 and bubbleTimeout 10, and
	 * sets the static currentPage to -1. Only the SceneController is created here; battleField and
	 * menu come from onPageLoad step 0.
	 */
	public GameScreen(final GameCanvas gameCanvas) {
		this.introSheet = null;
		this.introState = 0;
		this.introTick = 0;
		this.introSlideX = 0;
		this.backgroundX = 0;
		this.introPhase = 0;
		this.introRise = -150;
		this.fadeTable = new int[] {
			200, 180, 150, 125, 100
		};
		this.introDivisor = 1;
		this.introSprites = new int[] {
			20, 19, 57, 19, 78, 29, 99, 22, 120, 25, 144, 18, 167, 18, 187, 22, 209, 20
		};
		this.introTimer = 0;
		this.introPeriod = 1;
		this.dialogOpen = false;
		this.dialogTitle = "";
		this.dialogBody = "";
		this.bubbleState = 0;
		this.bubbleText = "";
		this.bubbleTimeout = 10;
		this.bubbleVisible = false;
		this.bubbleOffset = 0;
		this.bubbleSubText = "";
		this.bubbleHint = -1;
		this.subPage = 0;
		this.scrollY = 0;
		this.arrowOffset = 0;
		this.arrowStep = 1;
		this.iconMode = 0;
		this.cursorIndex = 0;
		this.frameCounter = 0;
		this.slideOffset = 0;
		this.animTick = 0;
		this.animDirection = 1;
		this.animPeriod = 1;
		this.firstVisibleRow = 0;
		// Seven of the eight main menu rows fit on screen, so the window scrolls by one to reach
		// the last.
		this.visibleRows = 7;
		this.startCursor = 0;
		this.idleCount = 0;
		this.menuRowIndex = 0;
		this.exitMode = 0;
		this.levelSelectCursor = 0;
		this.skillUnlockedA = false;
		this.skillUnlockedB = false;
		this.skillUnlockedC = false;
		this.skillUnlockedD = false;
		this.skillUnlockedE = false;
		this.skillUnlockedF = false;
		this.skillUnlockedG = false;
		this.coinCountA = 0;
		this.coinCountB = 0;
		this.coinCountD =0;
		this.coinCountE =0;
		this.coinCountF =0;
		this.coinCountG =0;
		this.coinCountC =0;
		this.skillUnlockedH = false;
		this.skillUnlockedI = false;
		this.skillUnlockedJ = false;
		this.skillUnlockedK = false;
		this.skillUnlockedL = false;
		this.skillUnlockedM = false;
		this.skillUnlockedN = false;
		this.optionIndex = 0;
		this.optionNames = new String[] {
			"五折优惠-超值",
			"超级忍者  关",
			"无限忍力  关",
			"原地复活  关",
			"时之幻术  关",
			"五折优惠-超值",
			"超级忍者  开",
			"无限忍力  开",
			"原地复活  开",
			"时之幻术  开"
		};
		this.displayNames = new String[5];
		this.optionDescriptions = new String[] {
			"五折一次性开启所有金手指作弊功能。",
			"直接拥有所有忍术，发动忍术时种类每次随机。",
			"发动忍术需消耗忍力，开启后忍力为满且永不减少。",
			"死亡后可无限次原地复活，生命加满。",
			"让游戏暂停计时，从容过关。"
		};
		this.descScroll = 0;
		// This field is static, so building another GameScreen also resets the page shown.
		currentPage = -1;
		ticker = new SceneController(this);
	}

	/**
	 * Steps outside the four tens ranges do nothing. Step 0 must run before step 110, which calls
	 * menu.init. Step 10 creates rawImages and smallImages, which the pages and loadTextFile read
	 * later.
	 */
	public final void onPageLoad(final int step) throws IOException {
		// Dispatches on the tens digit of step: 0–9 creates controllers, 10–19 opens image banks and
		// sounds, 30–39 initialises GfxUtil, and 110–119 loads saved records.
		switch (step / 10) {
		case 1:
			(rawImages = new ImageLoader("raw", 0, 0)).close();
			(smallImages = new ImageLoader("small", 86, 86)).close();
			// The map and role banks loaded here are released again with the other banks in
			// releaseImages.
			MapController.loadMapAssets();
			MapController.loadRoleAssets();
			// Entry 2 of the raw bank is the font data; the bank is closed again once it has been
			// read.
			GameCanvas.loadFontData(rawImages.readData(2));
			rawImages.close();
			selectSound = new SoundClip("confirm");
			moveSound = new SoundClip("move");
			return;

		case 11:
			// Needs the RecommendScreen created at step 0.
			this.menu.init();
			// The records must be loaded before any readInt below.
			GameCanvas.loadRecords();
			savedSlot = GameCanvas.readInt(17, 0);
			savedStage = GameCanvas.readInt(33, 0);
			highScore = GameCanvas.readInt(148, 0);
			unlockAllFlag = (GameCanvas.readInt(209, 0) == 1);
			for (int i = 0; i < 6; ++i) {
				levelCleared[i] = GameCanvas.readInt(49, i) == 1;
			}
			savedVolumeStep = GameCanvas.readInt(225, 0);
			// A stored 0 counts as no setting, so a first start begins at step 2, which is volume
			// 50.
			if (savedVolumeStep == 0) {
				savedVolumeStep = 2;
			}
			// The saved step is the sound setting at start, as the sound page sets it.
			volumeStep = savedVolumeStep;
			GameCanvas.volume = 100 * volumeStep / maxVolumeStep;
			break;
		case 0:
			GameCanvas.initialize(0, 5);
			// A new BattleField is built on every run of step 0, while an existing RecommendScreen
			// is kept.
			this.battleField = new BattleField(this);
			if (this.menu == null) {
				this.menu = new RecommendScreen(this);
				return;
			}
			break;
			
		case 3:					
			GfxUtil.init();
			return;
		}
	}

	public final void hideNotify() {		
		// The battle timers are stopped only while the battle page is actively running (state
		// 2). showNotify restarts them under the same condition.
		if (currentPage == 6 && battleField.state == 2) {					
			BattleField.pauseTimer();
			BattleField.pauseOrbitTimer();				
		}
		// Sound stops and held keys are cleared, so nothing stays pressed while the screen is
		// hidden.
		GameCanvas.stopSound();
		GameCanvas.keyStates = 0;
	}

	/**
	 * Restores audio for the page being shown. Page 0 gets the cover sound. On page 6, state 2
	 * lets playMusicForPage choose the track and returns; state 4 plays the cover sound while
	 * storyStep is below 12 and the letter sound after that; states 5 and 7 play jq_2 as music.
	 */
	public final void showNotify() {
		if (currentPage == 6 && battleField.state == 2) {
			BattleField.resumeTimer();
			BattleField.resumeOrbitTimer();
		}
		if (currentPage == 0) {
			GameCanvas.playSound(loadSound("cover"), false);
		}
		// Clears keys that were held before the interruption.
		GameCanvas.keyStates = 0;
		if (currentPage == 6) {
			if (battleField.state == 2) {
				System.out.println("shownotify");
				playMusicForPage();		
				return;
			} else if (battleField.state == 4) {
				if (battleField.storyStep < 12) {
					GameCanvas.playSound(loadSound("cover"), false);
				} else {
					GameCanvas.playSound(loadSound("letter"), false);
				}
			}
			if (battleField.state == 5 || battleField.state == 7) {
				GameCanvas.playMusic(loadSound("jq_2"));
			}
		}
	}

	public final void onUpdate() {
		// Only the RecommendScreen is updated here; pages advance in paint.
		this.menu.updateFrame();
	}

	/**
	 * True only when keyCode has a bit in keyStates and that bit is set. For example, 53 maps to
	 * bit 5, so this tests keyStates >> 5 & 1.
	 */
	public final boolean isKeyDown(int keyCode) {
		if (keyBit(keyCode) > -1) {
			if ((GameCanvas.keyStates >> keyBit(keyCode) & 1) > 0) {
				return true;
			}
			return false;
		}
		return false;
	}

	public static boolean anyKeyDown() {
		if (GameCanvas.keyStates != 0) {
			return true;
		}
		return false;
	}

	// Clears the held keys only; pressedKey is kept.
	public static void resetInput() {
		GameCanvas.keyStates = 0;
	}

	// Maps a key code to its bit in GameCanvas.keyStates, or -1.
	public static int keyBit(int keyCode) {
		// Digits 48 to 57 take bits 0 to 9, * and # take bits 11 and 10, and the negative codes
		// take bits 12 to 18. For example, 55 gives 7 and -5 gives 14.
		if (keyCode >= 48 && keyCode <= 57) {
			return keyCode - 48;
		}
		switch (keyCode) {
			case -7:
				return 13;
			case -6:
				return 12;
			case -5:
				return 14;
			case -4:
				return 16;
			case -3:
				return 15;
			case -2:
				return 18;
			case -1:
				return 17;
			case 35:
				return 11;
			case 42:
				return 10;
			default:
				return -1;
		}
	}

	/**
	 * Applies at most one requested page per call. The order matters: touch areas are cleared, the
	 * old page's resources are released, keys are cleared, the new page's resources are loaded,
	 * and the ticker begins last.
	 */
	public final void updatePage() {
		if (pendingPage < 0) {
			return;
		}
		GameCanvas.clearTouchAreas();
		previousPage = currentPage;
		currentPage = pendingPage;
		pendingPage = -1;
		// When fullPageChange is false, the page number is swapped but the unload/load steps below
		// are skipped once, and the flag is set back to true.
		if (!fullPageChange) {
			fullPageChange = true;
			return;
		}
		menuSlotRow = 0;
		menuSlotColumn = 0;
		// Reset before unloading; begin at the end starts it for the new page.
		this.ticker.reset();
		// Unloads according to the old page: page 0 drops the intro bank and sprite sheet, page 11
		// the help texts, and page 31 all image banks.
		switch (previousPage) {
			case 0:
				GameCanvas.stopSound();
				this.releaseIntroAssets();
				break;
			case 11:
				if (this.helpText != null) {
					this.helpText.dispose();
				}
				if (this.aboutText != null) {
					this.aboutText.dispose();
				}
				this.helpText = null;
				this.aboutText = null;
				this.listEntries = null;
				break;
			case 31:
				this.releaseImages();
				break;
		}
		// Drops keys still held from the old page so they do not act on the new one.
		GameCanvas.keyStates = 0;
		switch (currentPage) {
			case 0:
				// One full-screen touch area that reports key 53, so a tap ends intro state 3.
				GameCanvas.addTouchArea(53, 0, 0, 640, 330);
				GameCanvas.playSound(loadSound("cover"), false);
				loadCoverImages();
				loadIntroAssets();
				this.cursorIndex = 0;
				break;
			case 2:
				// Entering the main menu releases the banks, makes sure the cover bank exists, and
				// starts the rows sliding in from 400.
				releaseImages();
				GameCanvas.stopSound();
				loadCoverImages();
				this.slideOffset = 400;
				break;
			case 11:
				// scrollY starts at the selected menu row's y (120 + 25 × row) and is moved up 40
				// per frame to 15. For example, subPage 5 starts at 245 and reaches 15 after six
				// frames (205, 165, 125, 85, 45, 15).
				this.scrollY = 120 + this.subPage * 25;
				// entryMode records how page 11 was entered: 0 from the main menu (page 2), 1 from
				// elsewhere. The back key uses it to choose between page 2 and page 6.
				entryMode = previousPage == 2 ? 0 : 1;
				// The help texts are only loaded for subPage 5 and 6. aboutText is loaded only when
				// entered from the main menu, where left/right can switch to it.
				if (this.subPage >= 5) {
					this.helpText = loadTextFile(1);
					if (entryMode == 0) {
						this.aboutText = loadTextFile(0);
					}
				}
				// Also moves the main menu cursor to subPage, so going back to page 2 highlights
				// the entry that opened this section.
				selectHelpPage();
				break;
			case 12:
				releaseImages();
				break;
			case 13:
				TextUtil.wrap("每消灭一名敌人，积1分，上不封顶，强烈推荐您挑战极限！", 620, 5);
				break;
			case 31:
				// Reloads the unlock flags from the record before the cheat menu draws them.
				loadSettings();
				GameCanvas.stopSound();
				releaseImages();
				// When coming from the battle, the timer is paused here unless skillUnlockedL, the
				// fifth row's toggle, is on.
				if (lastPage == 6 && !this.skillUnlockedL) {
					BattleField.pauseTimer();
				}
				break;
		}
		this.ticker.begin();
	}
	 
	/**
	 * Answers every bank request with the intro bank and ignores both indexes.
	 */
	public final ImageLoader getBank(int i, int j) {
		return oneImages;
	}

	/**
	 * Every resource base is 0.
	 */
	public final int getResourceBase(int id) {
		return 0;
	}

	/**
	 * Loads the intro bank and sprite sheet only while oneImages is null. Load failures are
	 * swallowed, so a field that failed to load stays unset.
	 */
	public final void loadIntroAssets(){
		if (oneImages == null) {
			try {
				oneImages = new ImageLoader("one", 11, 11);
			} catch (Exception e) {}
			try {
				this.introSheet = new SpriteSheet(this, "onedata", 26);
				return;
			} catch (Exception ex) {
				return;
			}
		}
	}

	/**
	 * Creates the cover bank once and keeps it across pages. Entering from any page other than 0
	 * also sets introTick to 0 and introState to -2, the first intro state.
	 */
	private void loadCoverImages() {
		if (coverImages == null) {
			try {
				coverImages = new ImageLoader("cover", 78, 78);
			} catch (Exception e) {}
		}
		if (previousPage != 0) {
			introTick = 0;
			introState = -2;
		}
	}

	/**
	 * Needs both oneImages and introSheet to be set, as they are when page 0 is left. Both are
	 * nulled so that loadIntroAssets builds them again next time, and System.gc is asked to
	 * reclaim them.
	 */
	public final void releaseIntroAssets(){
		oneImages.dispose();
        oneImages = null;
        this.introSheet.dispose();
        this.introSheet = null;
        System.gc();
	}

	/**
	 * Pages 9, 3, 10 and 8 are not shown directly. Each sets subPage and re-requests page 11,
	 * which overwrites pendingPage, so page 11 is what actually loads.
	 */
	public final void requestPage(int page) {
		// Every request is a full change, and updatePage applies it on its next call.
		fullPageChange = true;
		pendingPage = page;
		if (page == 9) {
			this.subPage = 6;
			this.requestPage(11);
		}
		if (page == 3) {
			this.subPage = 5;
			this.requestPage(11);
		}
		if (page == 10) {
			this.subPage = 3;
			this.requestPage(11);
		}
		if (page == 8) {
			this.subPage = 1;
			this.requestPage(11);
		}
	}

	/**
	 * Draws str at (6, 335), anchored top-left. A touch area reporting -6 covers it from x 0,
	 * which adds a 6-pixel margin.
	 */
	public static void drawLeftSoftKey(final String str, final int color) {
		GameCanvas.graphics.setColor(color);
		GameCanvas.graphics.drawString(str, 6, 335, 20);
		GameCanvas.addTouchArea(-6, 0, 335, 6 + GameCanvas.font.stringWidth(str), 25);
	}

	/**
	 * Draws str right-aligned at x 634. Its touch area runs from 640 minus the text width plus 6
	 * to the edge and reports -7.
	 */
	public static void drawRightSoftKey(final String str, final int color) {
		GameCanvas.graphics.setColor(color);
		GameCanvas.graphics.drawString(str, 634, 335, 24);
		final int width = 6 + GameCanvas.font.stringWidth(str);
		GameCanvas.addTouchArea(-7, 640 - width, 335, width, 25);
	}

	/**
	 * Draws one frame of the current page and handles its input, then draws the dialog and bubble
	 * overlays on top. Any exception is printed and ends the frame, which skips the overlays for
	 * that frame.
	 */
	public final void paint(final Graphics g) {
		try {
			// The label lets subPage 4 of page 11 leave the whole switch early.
			pageSwitch: switch (currentPage) {
			case 31:
				this.drawCheatMenu(g);
				break;
				
			case 0:
				GameCanvas.clearScreen(0);
				switch (this.introState) {
				case -2:
					GameCanvas.clearScreen(4136);
					// With introDivisor 1, phases 12, 13, 22, 26 and 27 give 10, 11, 20, 24 and
					// 25. Those frames draw a full white screen, or black for 25, in place of a
					// sprite.
					switch ((this.introPhase - 2) / this.introDivisor) {
						case 10:
						case 11:
						case 20:
						case 24:
						case 25:
						GameCanvas.clearScreen(((this.introPhase - 2) / this.introDivisor == 25) ? 0 : 16777215);
						// introTick is always above 0 after the increment, so every flash frame
						// advances one phase.
						++this.introTick;
						if (this.introTick > 0) {
							++this.introPhase;
							this.introTick = 0;
						}
						// After the last flash, the intro bank is disposed and all image banks are
						// released, which ends state -2.
						if ((this.introPhase - 2) / this.introDivisor > 25) {
							++this.introState;
							oneImages.dispose();
							this.releaseImages();
						}
						break;
					
					default:
						switch (this.introPhase) {
						case 0:
							this.drawScrollBackground(this.introRise);
							// Five frames, one fadeTable entry each, followed by phase 1.
							GfxUtil.fillTranslucent(0, 0, 640, 360, 0, this.fadeTable[this.introTick] * 100 / 256);
							++this.introTick;
							if (this.introTick >= this.fadeTable.length) {
								++this.introPhase;
								this.introTick = 0;
							}
							break;

						case 1:
							this.drawScrollBackground(this.introRise);
							this.introRise += 5;
							if (this.introRise >= 40) {
								++this.introPhase;
								this.introRise = 40;
							}
							break;

						default:
							this.drawScrollBackground(this.introRise);
							// Sprite frames 0 to 25 of the intro sheet, each held for introDivisor
							// frames.
							this.introSheet.setFrame(0 + (this.introPhase - 2) / this.introDivisor);
							this.introSheet.draw(200, 20, 0);
							++this.introPhase;
							if ((this.introPhase - 2) / this.introDivisor > 25) {
								++this.introState;
							}
							break;
						}
						break;
					}
					break;

				// Seven black frames before the fade-in.
				case -1:
					GameCanvas.clearScreen(0);
					++this.introTick;
					if (this.introTick > 6) {
						this.introTick = 0;
						++this.introState;
					}
					break;
					
				case 0:
					this.drawTopBanner(GameCanvas.graphics);
					this.drawBottomBar(GameCanvas.graphics);
					if (this.introTick < 0) {
						GameCanvas.clearScreen(0);
						++this.introTick;
					}
					else {
						// Darkness falls from 99 at tick 0 to 39 at tick 10; for example, tick 5
						// gives (255 - 77) * 100 / 256 = 69. After eleven frames the intro moves
						// to state 1.
						GfxUtil.fillTranslucent(0, 0, 640, 360, 0, (255 - 155 * this.introTick / 5 / 2) * 100 / 256);
						++this.introTick;
						if (this.introTick > 10) {
							this.introTick = 0;
							++this.introState;
						}
					}
					break;

				case 1:
					this.drawTopBanner(GameCanvas.graphics);
					oneImages.loadImage(10);
					// The title's y comes from introYs, one entry per two frames, for 10 frames in
					// all.
					GameCanvas.graphics.drawImage(oneImages.image, 320, this.introYs[this.introTick / 2] + 40, 17);
					this.drawBottomBar(GameCanvas.graphics);
					++this.introTick;
					if (this.introTick >= 10) {
						this.introTick = 0;
						++this.introState;
					}
					break;

				case 2:
					this.drawTopBanner(GameCanvas.graphics);
					oneImages.loadImage(10);
					GameCanvas.graphics.drawImage(oneImages.image, 320, this.introYs[this.introYs.length - 1] + 40, 17);
					coverImages.loadImage(63);
					// The title stays at its last position while the artwork moves through
					// introYsLower.
					GameCanvas.graphics.drawImage(coverImages.image, 320, this.introYsLower[this.introTick / 2], 17);
					this.drawBottomBar(GameCanvas.graphics);
					++this.introTick;
					if (this.introTick >= 10) {
						this.introTick = 0;
						++this.introState;
					}
					break;

				case 3:
					// State 3 only redraws; the key check after the switch moves the intro on to
					// state 4.
					this.drawHeader(GameCanvas.graphics, true, 320);
					break;

				case 4:
					// Slides the header left by 40 each frame. Once it has moved further than the
					// title image is wide, the main menu is requested.
					this.introSlideX -= 40;
					this.drawHeader(GameCanvas.graphics, true, 320 + this.introSlideX);
					if (this.introSlideX < -oneImages.getWidth(10)) {
						this.requestPage(2);
					}
					break;
				}
				if (this.introState == 3) {
					drawOutlinedText(GameCanvas.graphics, "点击屏幕开始", 320, 285, 17, 16777215, 0);
					// NONE means no key was pressed. Any other value starts the slide-out.
					if (GameCanvas.pressedKey != GameCanvas.NONE) {
						this.introState = 4;
						this.introSlideX = 0;
					}
				}
				break;
				
			case 2:
			{
				this.drawHeader(g, false, 320);
				smallImages.loadImage(0);
				g.drawImage(smallImages.image, 320, 110, 33);
				// The top and bottom widgets are touch areas reporting 50 and 56, which the
				// row-moving cases below handle.
				GameCanvas.addTouchArea(50, 0, 0, 640, 120);
				g.drawImage(smallImages.loadImage(1), 320, 120 + 25 * this.visibleRows, 17);
				GameCanvas.addTouchArea(56, 0, 120 + 25 * this.visibleRows, 640, 360 - (120 + 25 * this.visibleRows));
				// Row touch ids 4096 to 4115 from the last frame are removed before this frame's
				// rows add theirs.
				for (int i = 0; i < 20; ++i) {
					GameCanvas.removeTouchArea(i + 4096);
				}
				int y = 120;
				// Menu image indices are packed as 4-bit values in the long constant.
				for (int row = this.firstVisibleRow; row < this.firstVisibleRow + this.visibleRows; ++row) {
					if (row == this.cursorIndex && this.slideOffset == 0) {
						// For row 1, for example, the label index is (constant >> 4) & 0xF = 1.
						this.drawChoice(g, (int) (1699688976L >> (row << 2) & 0xFL), y);
						// The cursor moves only on the frame where animTick / animPeriod is
						// exactly 4 with remainder 0. The window then scrolls just enough to keep
						// the cursor visible: cursor 7 with rows 0 to 6 shown sets firstVisibleRow
						// to 7 - 7 + 1 = 1.
						if (this.animTick / this.animPeriod == 4 && this.animTick % this.animPeriod == 0) {
							if (this.animDirection == 1) {
								this.cursorIndex = GameCanvas.nextIndex(this.cursorIndex, 8, true);
							} else {
								this.cursorIndex = GameCanvas.previousIndex(this.cursorIndex, 8, true);
							}
							if (this.cursorIndex >= this.firstVisibleRow + this.visibleRows) {
								this.firstVisibleRow = this.cursorIndex - this.visibleRows + 1;
							}
							if (this.cursorIndex < this.firstVisibleRow) {
								this.firstVisibleRow = this.cursorIndex;
							}
						}
						// Called only for the highlighted row, so the animation advances once per
						// frame.
						this.advanceCursor();
						
					} else {
						coverImages.loadImage(47 + (int) (1699688976L >> (row << 2) & 0xFL));
						g.drawImage(coverImages.image, 320 - ((row % 2 == 0) ? 1 : -1) * this.slideOffset, y, 17);
					}
					// Each row reports 4096 + row when tapped.
					GameCanvas.addTouchArea(row + 4096, 0, y - 5, 640, 25);
					y += 25;
				}
				// Input is ignored while the rows slide in and while a move animation runs.
				if (this.slideOffset != 0) {
					this.slideOffset -= 31;
					if (this.slideOffset < -30) {
						// The slide ends with one white frame.
						GameCanvas.clearScreen(16777215);
						this.slideOffset = 0;
					}
				} else if (this.animTick == 0) {
					int choice = -1;
					// A tap on the highlighted row becomes key 53 and selects it; a tap on another
					// row only moves the cursor there.
					if (GameCanvas.pressedKey >= 4096 && GameCanvas.pressedKey <= 4352) {
						if (this.cursorIndex == GameCanvas.pressedKey - 4096) {
							GameCanvas.pressedKey = 53;
						} else {
							this.cursorIndex = GameCanvas.pressedKey - 4096;
						}
					}
					// While the exit dialog is open, -7 closes it and -6 closes it and quits; no
					// menu input is read.
					if (this.dialogOpen) {
						switch (GameCanvas.pressedKey) {
						case -7:
							this.closeDialog();
							break;

						case -6:
							this.closeDialog();
							GameCanvas.exitGame();
							break;
						}
					} else {
						switch (GameCanvas.pressedKey) {
						case -6:
						case -5:
						case 53:
						case 103:
							choice = this.cursorIndex;
							GameCanvas.playSound(moveSound, false);
							break;

						case -2:
						case 56:
						case 98:
							if (this.animTick == 0) {
								this.animDirection = 1;
								this.animTick = 1;
							}
							GameCanvas.playSound(selectSound, false);
							break;

						case -1:
						case 50:
						case 116:
							if (this.animTick == 0) {
								this.animDirection = -1;
								this.animTick = 1;
							}
							GameCanvas.playSound(selectSound, false);
							break;
						}
						switch (choice) {
						case 0:
							this.requestPage(7);
							break;

						case 1:
							// Level select opens only after all six levels are cleared.
							if (levelCleared[0] && levelCleared[1] && levelCleared[2] && levelCleared[3] && levelCleared[4] && levelCleared[5]) {
								this.requestPage(8);
							} else {
								this.showTip("通关后方可解锁！", 10);
							}
							break;
							
						case 2:
							this.loadSettings();
							// Entry 2 starts level 1 at once when skillUnlockedG is set. Otherwise
							// it opens prompt 7 with page 2 as the page to go back to.
							if (this.skillUnlockedG) {
								this.battleField.selectAction(1);
								this.battleField.resetMode(0);
								this.battleField.startLevel(1);
								this.requestPage(6);
								musicStopped = false;
							} else {
								this.showPromptForKey(7, 2);
							}
							break;

						case 3:
							// Pages 10, 3 and 9 become page 11 with subPage 3, 5 and 6; see
							// requestPage.
							this.requestPage(10);
							break;

						case 4:
							// Ends the application; see openUrl.
							openUrl("http://games.example/");
							break;

						case 5:
							this.requestPage(3);
							break;

						case 6:
							this.requestPage(9);
							break;

						case 7:
							this.showDialog("确定退出？", false);
							break;
						}
					}
				}
				
				break;
			}
				
			case 6:
				// The codes -3, -4, -1, -2 and -5 are rewritten to 52, 54, 50, 56 and 53 for both
				// the new press and the held key, so BattleField only sees digit codes.
				if (GameCanvas.pressedKey == -3) {
					GameCanvas.pressedKey = 52;
				}
				if (GameCanvas.heldKey == -3) {
					GameCanvas.heldKey = 52;
				}
				if (GameCanvas.pressedKey == -4) {
					GameCanvas.pressedKey = 54;
				}
				if (GameCanvas.heldKey == -4) {
					GameCanvas.heldKey = 54;
				}
				if (GameCanvas.pressedKey == -1) {
					GameCanvas.pressedKey = 50;
				}
				if (GameCanvas.heldKey == -1) {
					GameCanvas.heldKey = 50;
				}
				if (GameCanvas.pressedKey == -2) {
					GameCanvas.pressedKey = 56;
				}
				if (GameCanvas.heldKey == -2) {
					GameCanvas.heldKey = 56;
				}
				if (GameCanvas.pressedKey == -5) {
					GameCanvas.pressedKey = 53;
				}
				if (GameCanvas.heldKey == -5) {
					GameCanvas.heldKey = 53;
				}					
				// The battle runs in this order every frame: update, tick, pending state, held
				// key, then render.
				this.battleField.update();
				this.battleField.tick();
				this.battleField.applyPendingState();
				this.battleField.handleKey(GameCanvas.heldKey);
				this.battleField.render(g);
				break;

			case 12:
				this.drawRecommendPage(g);
				break;

			case 8:
				this.drawLevelSelect(g);
				break;

			case 7: {
				// As on page 2, tapping the selected row confirms it and tapping another row moves
				// the cursor.
				if (GameCanvas.pressedKey >= 4096 && GameCanvas.pressedKey <= 4352) 
				{
					if (this.startCursor == GameCanvas.pressedKey - 4096) {
						GameCanvas.pressedKey = 53;
					} else {
						this.startCursor = GameCanvas.pressedKey - 4096;
					}
				}
				// While the overwrite dialog is open, -7 closes it and -6 starts a new game. The
				// start menu is neither drawn nor handled on that frame.
				if (this.dialogOpen) {
					switch (GameCanvas.pressedKey) {
					case -7:
						this.closeDialog();
						break;

					case -6:
						this.closeDialog();
						this.startNewGame();
						break;
					}
					break;
				}
				int choice = -1;
				
				if (this.dialogOpen) {
					this.idleCount = 0;
				} else {
					++this.idleCount;
				}
				
				if (this.idleCount > 5) {
					this.idleCount = 5;
				}
				switch (GameCanvas.pressedKey) {
				case -7:
					// Back works only with no dialog open and once idleCount has reached 5.
					if (!this.dialogOpen && this.idleCount == 5) {
						this.requestPage(2);
					}
					break;

				case -6:
				case -5:
				case 53:
				case 103:
					GameCanvas.playSound(moveSound, false);
					choice = this.startCursor;
					break;

				case -2:
				case 56:
				case 98:
					GameCanvas.playSound(selectSound, false);
					if (this.animTick == 0) {
						this.animDirection = -1;
						this.animTick = 1;
					}
					break;

				case -1:
				case 50:
				case 116:
					GameCanvas.playSound(selectSound, false);
					if (this.animTick == 0) {
						this.animDirection = -1;
						this.animTick = 1;
					}
					break;
				}
				switch (choice) {
				case 0:
					// A savedSlot above 1 asks for confirmation before overwriting; 0 or 1 start
					// at once.
					if (savedSlot > 1) {
						if (!this.dialogOpen) {
							this.showConfirmDialog("存档将被覆盖", "是否继续？", false);
						}
					} else {
						this.startNewGame();
					}
					break;

				case 1:
					// Continuing needs savedSlot of at least 1 and resumes at selection savedSlot
					// - 1. The tip is not shown again while a bubble is already up.
					if (savedSlot < 1) {
						if (!this.bubbleVisible) {
							this.showTip("目前不能继续游戏！", 10);
						}
					} else {
						continueFlag = false;
						this.battleField.setSelection(savedSlot - 1, 0);
						this.battleField.resetMode(0);
						this.battleField.startLevel(1);
						this.requestPage(6);
						musicStopped = false;
						this.battleField.tutorialStep = 11;
					}
					break;
				}
				this.drawHeader(g, false, 320);
				int y = 150;
				for (int i = 0; i < 2; ++i) {
					if (i == this.startCursor) {
						// 135 holds the two rows' label indexes in its low 4-bit fields: row 0
						// gets 7 and row 1 gets 8.
						this.drawChoice(g, 135 >> (i << 2) & 0xF, y);
						if (this.animTick / this.animPeriod == 4 && this.animTick % this.animPeriod == 0) {
							if (this.animDirection == 1) {
								this.startCursor = GameCanvas.nextIndex(this.startCursor, 2, true);
							} else {
								this.startCursor = GameCanvas.previousIndex(this.startCursor, 2, true);
							}
						}
						this.advanceCursor();
						
					} else {
						coverImages.loadImage(47 + (135 >> (i << 2) & 0xF));
						g.drawImage(coverImages.image, 320, y, 17);
					}
					GameCanvas.addTouchArea(i + 4096, 0, y - 5, 640, 28);
					y += 28;
				}
				this.drawSoftKey(2);
				break;
			}
			case 11: {
				// Page 11 draws the header without title or artwork. Its icon moves from scrollY
				// up to 15 before the rest of the section appears.
				this.drawHeaderFull(g, false, 320, false);
				if (this.scrollY <= 15) {
					// The top band is darkened only once the icon has arrived.
					GfxUtil.fillTranslucent(0, 0, 640, 60, 0, 39);
					switch (this.iconMode) {
					case 1:
						coverImages.loadBlended(47 + (int) (1699688976L >> (this.subPage << 2) & 0xFL), (byte) -1, 20);
						break;

					case 2:
						coverImages.loadBlended(30 + (int) (1699688976L >> (this.subPage << 2) & 0xFL), (byte) -1, 20);
						break;

					case 3:
						coverImages.loadBlended(9 + (int) (1699688976L >> (this.subPage << 2) & 0xFL), (byte) -1, 20);
						break;

					default:
						coverImages.loadImage(9 + (int) (1699688976L >> (this.subPage << 2) & 0xFL));
						break;
					}
					if (this.iconMode > 0) {
						++this.iconMode;
						if (this.iconMode > 4) {
							this.iconMode = 0;
						}
					}
					// subPage 4 has no icon.
					if (this.subPage != 4) {
						g.drawImage(coverImages.image, 320, this.scrollY, 17);
					}
					this.frameCounter = (this.frameCounter + 1) % 6;
					// The arrows and their touch areas, -3 on the left and -4 on the right, appear
					// only for the help texts opened from the main menu.
					if (entryMode == 0 && this.subPage >= 5) {
						smallImages.loadImage(30);
						g.drawImage(smallImages.image, 370 + this.arrowOffset + 20, 25, 6);
						GameCanvas.drawMirrored(smallImages.image, 270 - this.arrowOffset - 20, 25, 10);
						this.arrowOffset += this.arrowStep;
						if (this.arrowOffset > 5 || this.arrowOffset < 0) {
							this.arrowStep = -this.arrowStep;
						}
						GameCanvas.addTouchArea(-3, 0, 0, 286, 50);
						GameCanvas.addTouchArea(-4, 354, 0, 286, 50);
					}
				} else {
					coverImages.loadImage(9 + (int) (1699688976L >> (this.subPage << 2) & 0xFL));
					g.drawImage(coverImages.image, 320, this.scrollY, 17);
				}
				this.scrollY -= 40;
				if (this.scrollY < 15) {
					this.scrollY = 15;
				}
				// Section content and input start only on frames where the icon is in place.
				if (this.scrollY <= 15) {
					if (entryMode == 0 && this.subPage >= 5) {
						switch (GameCanvas.pressedKey) {
						case -4:
						case 104:
						case 54:
							GameCanvas.playSound(selectSound, false);
							++this.subPage;
							// Left/right cycles subPage between the two help pages, 5 and 6.
							if (this.subPage > 6) {
								this.subPage = 5;
							}
							this.selectHelpPage();
							this.iconMode = 1;
							break;
			
						case -3:
						case 102:
						case 52:
							GameCanvas.playSound(selectSound, false);
							--this.subPage;
							if (this.subPage < 5) {
								this.subPage = 6;
							}
							this.selectHelpPage();
							this.iconMode = 1;
							break;
						}
					}
					// Panel image 29 is loaded here and drawn behind each section.
					coverImages.loadBlended(29, (byte) -1, 30);
					switch (this.subPage) {
						case 1:
							g.drawImage(coverImages.image, 320, 55, 17);
							this.drawLevelSelect(g);
							break;
							
						case 3:{
							g.drawImage(coverImages.image, 320, 55, 17);
							smallImages.loadImage(43);
							g.drawImage(smallImages.image, 320, 190, 3);
							g.setColor(0);
							// Draws the unfilled volume bars from volumeStep up to 4, each
							// taller and further right than the last.
							for (int bar = volumeStep; bar < maxVolumeStep; ++bar) {
								// Bar k sits at x 339 + 8k with height 7 + 4k; for k = 3 that is x
								// 363, y 180 and height 19.
								g.fillRect(339 + (bar << 3), 192 - (bar << 2), 3, 7 + (bar << 2));
							}
							smallImages.loadImage(30);
							g.drawImage(smallImages.image, 370 + this.arrowOffset, 193, 6);
							GameCanvas.drawMirrored(smallImages.image, 270 - this.arrowOffset, 193, 10);
							// Touch halves beside the bars report -3 and -4, the same codes as the
							// left and right keys.
							GameCanvas.addTouchArea(-3, 0, 168, 266, 50);
							GameCanvas.addTouchArea(-4, 374, 168, 266, 50);
							switch (GameCanvas.pressedKey) {
							// Any soft or fire key leaves with the level kept: savedVolumeStep is
							// updated and the whole progress record is saved.
							case -7:
							case -6:
							case -5:
								this.requestPage(2);
								savedVolumeStep = volumeStep;
								this.saveProgress();
								break;

							case -4:
							case 54:
							case 104:
								volumeStep = GameCanvas.nextIndex(volumeStep, 5, false);
								// Volume is volumeStep scaled to 0–100 over maxVolumeStep steps:
								// selection 2 of 4 gives 50.
								GameCanvas.volume = 100 * volumeStep / maxVolumeStep;
								GameCanvas.playSound(moveSound, false);
								break;

							case -3:
							case 52:
							case 102:
								volumeStep = GameCanvas.previousIndex(volumeStep, 5, false);
								GameCanvas.volume = 100 * volumeStep / maxVolumeStep;
								GameCanvas.playSound(moveSound, false);
								break;
							}
						}
						break;

						case 4:
							this.drawRecommendPage(g);
							// Leaves the page switch directly; the recommend page draws its own
							// soft keys.
							break pageSwitch;

						case 5:
							g.drawImage(coverImages.image, 0, 55, 20);
							this.drawHelpList(g);
							break;

						case 6:
							g.drawImage(coverImages.image, 0, 55, 20);
							this.drawHelpList(g);
							break;

					}
					
					this.drawSoftKey(2);
				}
				break;
			}
		}
		
		this.ticker.update();
		// The dialog is a bar across the bottom of the screen. The title is drawn alone at y 295,
		// or the title and body at 273 and 307. A left choice reports -6 and a right choice
		// reports -7.
		if (this.dialogOpen) {
			GfxUtil.fillTranslucent(0, 273, 640, 78, 1850475, 80);
			GfxUtil.drawTiled(smallImages.loadImage(34), 0, 264, 640);
			GfxUtil.drawTiled(smallImages.loadImage(34), 0, 351, 640);
			if (this.dialogBody.length() == 0) {
				GfxUtil.drawOutlinedString(g, this.dialogTitle, 320, 295, 17, 11599614, 17020);
			} else {
				GfxUtil.drawOutlinedString(g, this.dialogTitle, 320, 273, 17, 11599614, 17020);
				GfxUtil.drawOutlinedString(g, this.dialogBody, 320, 307, 17, 11599614, 17020);
			}
			GfxUtil.drawOutlinedString(g, "是", 5, 346, 36, 11599614, 17020);
			GfxUtil.drawOutlinedString(g, "否", 635, 346, 40, 11599614, 17020);
			// Clearing all touch areas first leaves the dialog's two choices as the only touch
			// targets while it is open.
			GameCanvas.clearTouchAreas();
			GameCanvas.addTouchArea(-6, 0, 330, 30, 30);
			GameCanvas.addTouchArea(-7, 610, 330, 30, 30);
		}
		if (GameCanvas.pressedKey != GameCanvas.NONE && this.bubbleState > 1) {
			this.hideBubble();
		}
		if (this.bubbleState > 0) {
			if (this.bubbleText.length() > 0) {
				// Box height is 10 plus 34 per line, plus 34 more with a sub-text. Two lines
				// without a sub-text give 78, so the box starts at (360 - 78) / 2 = 141.
				final int boxHeight = 10 + this.bubbleLines[0] * 34 + ((this.bubbleSubText.length() == 0) ? 0 : 34);
				GfxUtil.fillTranslucent(0, (360 - boxHeight) / 2 + this.bubbleOffset, 640, boxHeight, 1850475, 90);
				GfxUtil.drawTiled(smallImages.loadImage(34), 0, (360 - boxHeight) / 2 - 9 + this.bubbleOffset, 640);
				GfxUtil.drawTiled(smallImages.loadImage(34), 0, (360 - boxHeight) / 2 + boxHeight + this.bubbleOffset, 640);
				final int top = 180 - boxHeight / 2 + this.bubbleOffset;
				// A one-line bubble draws its text and, 44 pixels lower, the sub-text, which may
				// be empty.
				if (this.bubbleLines[0] == 1) {
					if (this.bubbleText == "") {
						drawOutlinedText(g, this.bubbleText, 320, top + 10, 17, 11599614, 17020);
					} else {
						drawOutlinedText(g, this.bubbleText, 320, top + 10, 17, 11599614, 17020);
						drawOutlinedText(g, this.bubbleSubText, 320, top + 10 + 24 + 10, 17, 11599614, 17020);
					}
				} else {
					// Longer texts show at most two lines, cut by the lengths in bubbleLines. With
					// exactly two lines, the second runs to the end of the text.
					int start = 0;
					int end = 0;
					for (int k = 0; k < 2 && k < this.bubbleLines[0]; ++k) {
						if (k == 0) {
							start = 0;
						} else {
							start += this.bubbleLines[k];
						}
						if (k + 1 >= this.bubbleLines[0]) {
							end = this.bubbleText.length();
						} else {
							end = start + this.bubbleLines[k + 1];
						}
						if (end >= this.bubbleText.length()) {
							end = this.bubbleText.length();
						}
						drawOutlinedText(g, this.bubbleText.substring(start, end), 320, top + 10 + k * 34, 17, 11599614, 17020);
					}
				}
			}
			++this.bubbleState;
			// With a timeout of 10, the bubble hides on the frame where bubbleState reaches 10.
			if (this.bubbleTimeout != -1 && this.bubbleState >= this.bubbleTimeout) {
				this.hideBubble();
			}
		}
		}
		
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Draws image 9 at x 320, raised by rise from the bottom, once plainly and once through
	 * drawMirrored. It then tiles image 4 along y 368 from backgroundX, up to four copies, and
	 * moves the strip left by 30. When a copy has passed fully off the left edge, backgroundX
	 * gains one image width.
	 */
	private void drawScrollBackground(int rise) {
		oneImages.loadImage(9);
		GameCanvas.graphics.drawImage(oneImages.image, 320, 360 - rise, 40);
		GameCanvas.drawMirrored(oneImages.image, 320, 360 - rise, 36);
		oneImages.loadImage(4);
		int width = oneImages.image.getWidth();
		GameCanvas.graphics.drawImage(oneImages.image, this.backgroundX, 368, 36);
		if (this.backgroundX + width < 640) {
			GameCanvas.graphics.drawImage(oneImages.image, this.backgroundX + width, 368, 36);
		}
		if (this.backgroundX + width * 2 < 640) {
			GameCanvas.graphics.drawImage(oneImages.image, this.backgroundX + (width << 1), 368, 36);
		}
		if (this.backgroundX + width * 3 < 640) {
			GameCanvas.graphics.drawImage(oneImages.image, this.backgroundX + width * 3, 368, 36);
		}
		this.backgroundX -= 30;

		if (this.backgroundX + width < 0) {
			this.backgroundX += width;
		}
	}

	/**
	 * Draws intro sprite frame `frame` over the background with no rise, at the same spot as the
	 * state -2 frames.
	 */
	public final void drawIntroFrame(int frame) {
		this.drawScrollBackground(0);
		this.introSheet.setFrame(0 + frame);
		this.introSheet.draw(200, 20, 0);
	}

	private void drawTopBanner(final Graphics g) {
		coverImages.loadImage(27);
		g.drawImage(coverImages.image, 320, -10, 17);
	}

	private void drawBottomBar(final Graphics g) {
		coverImages.loadImage(26);
		g.drawImage(coverImages.image, 620, 79, 24);
		// The bottom strip from smallImages is left out on page 7.
		if (currentPage != 7) {
			smallImages.loadImage(10);
			GameCanvas.graphics.drawImage(smallImages.image, 320, 360, 33);
		}
	}

	private void drawHeader(final Graphics g, final boolean withTitle, final int x) {
		this.drawHeaderFull(g, withTitle, x, true);
	}

	/**
	 * Draws the shared header: the banner, an optional title at x, and optional animated artwork.
	 * Each call moves introTick on modulo 4, choosing title image 5 or 6 every two calls, and
	 * advances introTimer through its 55-step cycle.
	 */
	private void drawHeaderFull(final Graphics g, final boolean withTitle, final int x, final boolean withArtwork){
		GameCanvas.clearScreen(0);
		this.drawTopBanner(GameCanvas.graphics);
		if (withTitle) {
			oneImages.loadImage(10);
			GameCanvas.graphics.drawImage(oneImages.image, x, this.introYs[this.introYs.length - 1] + 40, 17);
		}
		if (withArtwork) {
			coverImages.loadTransformed(63, (byte)-1);
			g.drawImage(coverImages.image, 320, introYsLower[introYsLower.length - 1], 17);
			if (this.introTimer / this.introPeriod < 9) {
				// During the first nine steps of the cycle, cover image k is drawn at introSprites
				// pair k.
				coverImages.loadImage(0 + this.introTimer / this.introPeriod);
				g.drawImage(coverImages.image, this.introSprites[(this.introTimer / this.introPeriod << 1)] + 1 + 200,
						this.introSprites[(this.introTimer / this.introPeriod << 1) + 1], 20);
			}
			++this.introTimer;
			if (this.introTimer / this.introPeriod >= 55) {
				this.introTimer = 0;
			}
		}
		if (withTitle) {
			oneImages.loadImage(5 + this.introTick / 2);
			g.drawImage(oneImages.image, x - 103, 303, 20);
		}
		if (withArtwork) {
			this.drawBottomBar(GameCanvas.graphics);
		}
		++this.introTick;
		this.introTick %= 4;
	}

	private void drawHelpList(final Graphics g) {
		// Scrolls on heldKey, so a held key keeps scrolling. Forward stops when ten lines remain,
		// which keeps the last screen full when there are more than ten lines.
		switch (GameCanvas.heldKey) {

		case -2:
		case 56:
		case 98:
			if (this.listOffset + 10 < this.entryCount) {
				this.listOffset = GameCanvas.nextIndex(this.listOffset, this.entryCount, false);
			}
			break;

		case -1:
		case 50:
		case 116:
			if (this.listOffset > 0) {
				this.listOffset = GameCanvas.previousIndex(this.listOffset, this.entryCount, false);
			}
			break;
		// Back returns to the page that opened the help, as entryMode records.
		case -7:
			if (entryMode == 0) {
				this.requestPage(2);
			} else {
				this.requestPage(6);
			}
			break;
		}
		int y = 60;
		g.setColor(9546);
		g.drawRect(630, 60, 2, 260);
		g.setColor(745597);
		g.fillRect(631, 60, 1, 260);
		g.setColor(4848122);
		smallImages.loadImage(0);
		g.drawImage(smallImages.image, 631, 60, 33);
		g.drawImage(smallImages.loadImage(1), 631, 320, 17);
		GameCanvas.addTouchArea(50, 610, 40, 40, 40);
		GameCanvas.addTouchArea(56, 610, 300, 40, 40);
		// The scrollbar thumb starts at 60 + offset × 260 / lines and is 2600 / lines high when
		// there are more than ten lines. With 26 lines and offset 16, it spans 220 to 320.
		g.fillRect(631, 60 + this.listOffset * 260 / this.listEntries.lineCount, 1, (this.listEntries.lineCount > 10) ? (2600 / this.listEntries.lineCount) : 260);
		g.setColor(11063039);
		for (int i = this.listOffset; i < this.listOffset + 10 && i < this.entryCount; ++i) {
			// A line of the form img:n draws icon 12 + n in place of text, over frame image 22
			// when n is below 5, and advances by image 22's width plus 2. Text lines advance 26.
			if (this.listEntries.getLine(i).startsWith("img:")) {
				final String substring = this.listEntries.getLine(i).substring(4, this.listEntries.getLine(i).length());
				if (Integer.parseInt(substring) < 5) {
				    smallImages.loadImage(22);
				    g.drawImage(smallImages.image, 10, y, 20);
				}
				smallImages.loadImage(12 + Integer.parseInt(substring));
				g.drawImage(smallImages.image, 20, y + 10, 3);
				y += smallImages.getWidth(22) + 2;
			} else {
				g.drawString(this.listEntries.getLine(i), 10, y, 20);
				y += 26;
			}
		}
	}

	/**
	 * Opens a one-line dialog; the battle timer stays paused until closeDialog.
	 */
	public final void showDialog(String str, boolean b) {
		BattleField.pauseTimer();
		this.dialogOpen = true;
		this.dialogBody = "";
		this.dialogTitle = str;
	}

	public final void showConfirmDialog(String dialogTitle, String dialogBody, boolean b) {
		BattleField.pauseTimer();
		this.dialogOpen = true;
		this.dialogTitle = dialogTitle;
		this.dialogBody = dialogBody;
	}

	public final void closeDialog() {
		// Resumes the battle timer whether or not the dialog paused it.
		BattleField.resumeTimer();
		this.dialogOpen = false;
		this.dialogTitle = "";
		GameCanvas.removeTouchArea(36864);
		GameCanvas.removeTouchArea(36865);
	}

	/**
	 * The battle timer is paused while a message shows, unless skillUnlockedL is set; hideBubble
	 * resumes it under the same condition.
	 */
	public final void showMessage(String text, String subText, int timeout) {
		if (!this.skillUnlockedL) {
			BattleField.pauseTimer();
		}
		this.bubbleTimeout = timeout;
		// setBubbleText reads bubbleTimeout, so the timeout has to be set first.
		setBubbleText(text);
		this.bubbleSubText = subText;
		this.bubbleOffset = 0;
	}

	/**
	 * Same as showMessage with an empty sub-text.
	 */
	public final void showTip(String text, int timeout) {
		if (!this.skillUnlockedL) {
			BattleField.pauseTimer();
		}
		this.bubbleTimeout = timeout;
		setBubbleText(text);
		this.bubbleOffset = 0;
		this.bubbleSubText = "";
	}

	/**
	 * Shows a bubble that has no timeout and whose box top sits at y 75. With one line the box is
	 * 44 high, so bubbleOffset becomes 75 - (180 - 22) = -83. The hint is set after showTip
	 * because setBubbleText resets it.
	 */
	public final void showBubble(String text, int unused, int hint) {
		this.showTip(text, -1);
		this.bubbleOffset = 75 - (180 - (10 + this.bubbleLines[0] * 34) / 2);
		this.bubbleHint = hint;
	}

	/**
	 * Starts a bubble at state 1 and wraps its text; a timeout of -1 also marks the bubble
	 * visible. A caller that does not set bubbleTimeout first gets the value left from before,
	 * which is 10 after any hideBubble.
	 */
	private void setBubbleText(String newText) {
		this.bubbleOffset = 0;
		this.bubbleState = 1;
		this.bubbleText = newText;
		this.bubbleHint = -1;
		this.bubbleLines = TextUtil.wrap(this.bubbleText, 200, 6);
		if (this.bubbleTimeout == -1) {
			this.bubbleVisible = true;
		}
	}

	/**
	 * Resumes the timer under the same skillUnlockedL condition as the show methods, restores the
	 * default timeout of 10, and clears BattleField.halted.
	 */
	private void hideBubble() {
		if (!this.skillUnlockedL) {
			BattleField.resumeTimer();
		}
		this.bubbleState = 0;
		this.bubbleLines = null;
		this.bubbleTimeout = 10;
		this.bubbleHint = -1;
		this.bubbleVisible = false;
		// tutorialStep on the battle field is raised by one per hidden bubble, up to 4.
		if (this.battleField.tutorialStep < 4) {
			this.battleField.tutorialStep++;
		}
		this.battleField.halted = false;
	}

	/**
	 * Draws four copies of the text in outlineColor, one pixel left, right, up and down, then the
	 * text in color on top, centred at x 320 with its top at y.
	 */
	public static void drawOutlinedText(final Graphics g, final String text, final int x, final int y, final int anchor, final int color, final int outlineColor) {
		g.setColor(outlineColor);
		g.drawString(text, 321, y, 17);
		g.setColor(outlineColor);
		g.drawString(text, 320, y + 1, 17);
		g.setColor(outlineColor);
		g.drawString(text, 320, y - 1, 17);
		g.setColor(outlineColor);
		g.drawString(text, 319, y, 17);
		g.setColor(color);
		g.drawString(text, 320, y, 17);
	}

	/**
	 * Reads raw entry n as text and closes the raw bank; on any failure it returns null.
	 */
	private TextUtil loadTextFile(final int n) {
		TextUtil text = null;
		try {
			text = new TextUtil(rawImages.readData(n));
			rawImages.close();
		} catch (Exception ex) {
		}
		return text;
	}

	/**
	 * Image 9 at the bottom-right corner, with a touch area reporting -7.
	 */
	public final void drawButton(Graphics g, int n) {
		smallImages.loadImage(9);
		g.drawImage(smallImages.image, 640, 360, 40);
		GameCanvas.addTouchArea(-7, 590, 340, 50, 20);
	}

	/**
	 * Points the list at the help text for subPage 5 or 6 and starts it again from the top.
	 */
	private void selectHelpPage() {
		switch (this.subPage) {
		case 5:
			this.listEntries = this.helpText;
			this.entryCount = this.listEntries.lineCount;
			break;

		case 6:
			this.listEntries = this.aboutText;
			this.entryCount = this.listEntries.lineCount;
			break;
		}
		this.listOffset = 0;
		// Moves the main menu cursor to the same index and scrolls the window to show it. subPage
		// 6 with rows 0 to 6 shown needs no scroll.
		this.cursorIndex = this.subPage;
		if (this.cursorIndex >= this.firstVisibleRow + this.visibleRows) {
			this.firstVisibleRow = this.cursorIndex - this.visibleRows + 1;
		}
		if (this.cursorIndex < this.firstVisibleRow) {
			this.firstVisibleRow = this.cursorIndex;
		}
	}

	/**
	 * Back returns according to entryMode; both soft keys are drawn first, then RecommendScreen
	 * paints on top.
	 */
	private void drawRecommendPage(final Graphics graphics) {
		drawHeaderFull(graphics, false, 320, false);
		switch (GameCanvas.pressedKey) {
			case -7:
				if (entryMode == 0) {
					requestPage(2);
				} else {
					requestPage(6);
				}
				break;
		}
		
		this.drawSoftKey(5);
		this.drawSoftKey(2);
		this.menu.paint(graphics);
	}

	/**
	 * Draws the highlighted row: highlight bar 25 and the label, with arrows on both sides. By
	 * stage animTick / animPeriod, stages 1 and 6 use bank 9, stages 2 and 5 bank 30, stages 3 and
	 * 4 bank 47, and rest uses plain bank 9, so a move runs through the banks and back.
	 */
	private void drawChoice(final Graphics g, final int imageIndex, final int y) {
		switch (this.animTick / this.animPeriod) {
		case 1:
		case 6:
			coverImages.loadBlended(25, (byte) -1, 25);
			g.drawImage(coverImages.image, 320, y - 5, 17);
			coverImages.loadBlended(imageIndex + 9, (byte) -1, 40);
			break;

		case 2:
		case 5:
			coverImages.loadBlended(25, (byte) -1, 15);
			g.drawImage(coverImages.image, 320, y - 5, 17);
			coverImages.loadBlended(imageIndex + 30, (byte) -1, 40);
			break;

		case 3:
		case 4:
			coverImages.loadBlended(25, (byte) -1, 5);
			g.drawImage(coverImages.image, 320, y - 5, 17);
			coverImages.loadBlended(imageIndex + 47, (byte) -1, 40);
			break;

		default:
			coverImages.loadBlended(25, (byte) -1, 25);
			g.drawImage(coverImages.image, 320, y - 5, 17);
			coverImages.loadImage(imageIndex + 9);
			break;
		}
		g.drawImage(coverImages.image, 320, y, 17);
		smallImages.loadImage(38 + this.frameCounter / 3);
		// The arrows move out by (3 - |3 - stage|) × 10, which gives 0, 10, 20, 30, 20, 10 and 0
		// over stages 0 to 6.
		g.drawImage(smallImages.image, 250 - (3 - Math.abs(3 - this.animTick / this.animPeriod)) * 10, y + 12, 3);
		GameCanvas.drawMirrored(smallImages.image, 390 + (3 - Math.abs(3 - this.animTick / this.animPeriod)) * 10, y + 12, 3);
	}

	/**
	 * Advances the blink counter and, during a move, animTick. The move ends after stage 6, so
	 * with animPeriod 1 it draws stages 1 to 6 on six frames.
	 */
	private void advanceCursor() {
		this.frameCounter = (this.frameCounter + 1) % 6;
		if (this.animTick > 0) {
			++this.animTick;
		}
		if (this.animTick / this.animPeriod > 6) {
			this.animTick = 0;
		}
	}

	/**
	 * Pause menu for the battle, drawn over a darkened screen. It has five rows with the same
	 * highlight animation as the main menu and a confirm dialog for the two exit rows.
	 */
	public final void drawPauseMenu(final Graphics g) {
		GfxUtil.fillTranslucent(0, 0, 640, 360, 0, 62);
		g.setColor(16777215);
		int y = 110;
		for (int i = 0; i < 5; ++i) {
			if (i == this.menuRowIndex) {
				// The two row constants differ only in row 1's field, 10 or 11, so that row's
				// label changes while the volume is 0.
				this.drawChoice(g, ((GameCanvas.volume == 0) ? 431288 : 431272) >> (i << 2) & 0xF, y);
				if (this.animTick / this.animPeriod == 4 && this.animTick % this.animPeriod == 0) {
					if (this.animDirection == 1) {
						this.menuRowIndex = GameCanvas.nextIndex(this.menuRowIndex, 5, true);
					} else {
						this.menuRowIndex = GameCanvas.previousIndex(this.menuRowIndex, 5, true);
					}
				}
				this.advanceCursor();
				
			} else {
				coverImages.loadImage(47 + (((GameCanvas.volume == 0) ? 431288 : 431272) >> (i << 2) & 0xF));
				g.drawImage(coverImages.image, 320, y, 17);
			}
			GameCanvas.addTouchArea(i + 4096, 0, y - 5, 640, 28);
			y += 28;
		}
		if (GameCanvas.pressedKey >= 4096 && GameCanvas.pressedKey <= 4352) 
		{
			if (this.menuRowIndex == GameCanvas.pressedKey - 4096) {
				GameCanvas.pressedKey = 53;
			} else {
				this.menuRowIndex = GameCanvas.pressedKey - 4096;
			}
		}

		// While the dialog is open, only -6 and -7 act. -6 carries out exitMode, where 4 quits and
		// 3 resets the battle and returns to the main menu; -7 only closes; any other key leaves
		// the dialog open.
		if (this.dialogOpen) {
			switch (GameCanvas.pressedKey) {
			case -7:
				break;

			case -6:
				if (exitMode == 4) {
					this.closeDialog();
					this.battleField.reset();
					GameCanvas.exitGame();
				} else if (exitMode == 3) {
					this.battleField.reset();
					this.requestPage(2);
					this.closeDialog();
				}
				break;

			default:
				return;
			}
			this.closeDialog();
			return;
		}
		int choice = -1;
		switch (GameCanvas.pressedKey) {
		// Back resumes the battle through setState(2), as row 0 does.
		case -7:
			battleField.setState(2);
			break;

		case 53:
		case 103:
		case -6:
		case -5:
			choice = this.menuRowIndex;
			break;
		
		case -2:
		case 56:
		case 98:
			GameCanvas.playSound(selectSound, false);
			if (this.animTick == 0) {
				this.animDirection = 1;
				this.animTick = 1;
			}
			break;

		case -1:
		case 50:
		case 116:
			GameCanvas.playSound(selectSound, false);
			if (this.animTick == 0) {
				this.animDirection = -1;
				this.animTick = 1;
			}
			break;
		}			
		
		switch (choice) {
		case -98:
			break;
		case 0:
			battleField.setState(2);
			break;

		case 1:
			// Toggles mute. Unmuting restores savedVolumeStep, or 2 when savedVolumeStep is 0.
			volumeStep = (GameCanvas.volume == 0) ? ((savedVolumeStep > 0) ? savedVolumeStep : 2) : 0;
			GameCanvas.volume = 100 * volumeStep / maxVolumeStep;
			GameCanvas.playSound(moveSound, false);
			break;
		case 2:			
			// Opens help text subPage 5 as page 11. Since the previous page is 6, entryMode
			// becomes 1 and the help's back key returns to the battle.
			this.requestPage(3);
			battleField.setState(2);
			break;
		case 3:
			// The exit row is remembered in exitMode for the dialog handling above.
			this.showDialog("确定退出？", true);
			this.exitMode = 3;
			break;
		case 4:
			this.showDialog("确定退出？", true);
			this.exitMode = 4;
			break;
		}
	}

	/**
	 * Stops whatever is playing before creating the clip. A failed load returns null, which
	 * callers pass straight to playSound or playMusic.
	 */
	public static SoundClip loadSound(final String name) {
		try {
			GameCanvas.stopSound();
			return new SoundClip(name);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Always stops the current sound; only page 6 then starts a track. Boss music plays when any
	 * of the three scene flags or continueFlag is set, or at cameraX 2 in stage 3. Otherwise,
	 * cameraX of 2 or less plays bg_01 and anything higher plays bg_02.
	 */
	public final void playMusicForPage() {
		System.out.println("load sound");
		GameCanvas.stopSound();
		if (currentPage != 6) {
			return;
		}
	
		if (MapController.level2Scene3Done || MapController.level5Scene3Done || MapController.level4Scene2Done || continueFlag) {
			GameCanvas.playMusic(loadSound("boss"));
		} else if (BattleField.cameraX == 2 && BattleField.stageIndex == 3) {
			GameCanvas.playMusic(loadSound("boss"));
		} else if (BattleField.cameraX <= 2) {
			GameCanvas.playMusic(loadSound("bg_01"));
		} else {
			GameCanvas.playMusic(loadSound("bg_02"));
		}
	}

	/**
	 * Shows one row per cleared level, counted first. Row i starts level i, so a row whose own
	 * level is not cleared shows a tip instead.
	 */
	private void drawLevelSelect(Graphics g) {
		int count = 0;
		for (int i = 0; i < 6; ++i) {
			if (levelCleared[i]) {
				++count;
			}
		}
	
		if (GameCanvas.pressedKey >= 4096 && GameCanvas.pressedKey <= 4352) 
		{
			if (this.levelSelectCursor == GameCanvas.pressedKey - 4096) {
				GameCanvas.pressedKey = 53;
			} else {
				this.levelSelectCursor = GameCanvas.pressedKey - 4096;
			}
		}
		
		int choice = -1;
		switch (GameCanvas.pressedKey) {
			case -7:
				this.requestPage(2);
				break;

			case -6:
			case -5:
			case 53:
			case 103:
				GameCanvas.playSound(moveSound, false);
				choice = this.levelSelectCursor;
				break;

			case -2:
			case 56:
			case 98:
				GameCanvas.playSound(selectSound, false);
				// The cursor stays within the number of listed rows.
				this.levelSelectCursor = GameCanvas.nextIndex(this.levelSelectCursor, count, true);
				break;

			case -1:
			case 50:
			case 116:
				GameCanvas.playSound(selectSound, false);
				this.levelSelectCursor = GameCanvas.previousIndex(this.levelSelectCursor, count, true);
				break;
		}
		if (choice >= 0) {
			if (levelCleared[choice]) {
				continueFlag = false;
				this.battleField.setSelection(choice, 0);
				this.battleField.resetMode(0);
				this.battleField.startLevel(1);
				this.requestPage(6);
				musicStopped = false;
				this.battleField.tutorialStep = 11;
			} else {
				this.setBubbleText("目前不能选择此关！");
			}
		}
		// Centres count rows of 38 pixels in the 270 pixels below y 50, plus 12. Six rows start at
		// 50 + 21 + 12 = 83.
		int y = 50 + (270 - count * 38) / 2 + 12;
		for (int i = 0; i < count; ++i) {
			// Each row shows its level number, starting from 1.
			this.battleField.drawSignedValue(i + 1, -1, 350, y, 10);
			if (i == this.levelSelectCursor) {
				smallImages.loadImage(38 + this.frameCounter / 3);
				g.drawImage(smallImages.image, 250, y + 9, 3);
				GameCanvas.drawMirrored(smallImages.image, 390, y + 9, 3);
				this.frameCounter = (this.frameCounter + 1) % 6;
			}
			GameCanvas.addTouchArea(i + 4096, 0, y - 5, 640, 14);
			y += 38;
		}
	}

	/**
	 * Pressing action 1 loads battle scene 0, and releasing it resets the countdown; other actions
	 * do nothing.
	 */
	public final void onActionPressed(int n) {
		switch (n) {
		case 1:
			this.battleField.loadScene(0);
			break;
		}
	}

	public final void onActionReleased(int n) {
		switch (n) {
		case 1:
			this.battleField.resetCountdown();
			break;
		}
	}

	public final void onActionRepeated(int n) {
	}

	/**
	 * Starts level 0 and records it as the save. The values are taken after startLevel, so
	 * savedSlot becomes BattleField.cameraX + 1, which a later continue turns back into cameraX,
	 * and savedStage takes the current stage index.
	 */
	private void startNewGame() {
		GameScreen.continueFlag = false;
		this.battleField.setSelection(0, 0);
		this.battleField.resetMode(0);
		this.battleField.startLevel(0);
		this.requestPage(6);
		savedSlot = BattleField.cameraX + 1;
		savedStage = BattleField.stageIndex;
		this.battleField.tutorialStep = 0;
		musicStopped = false;
		this.battleField.tutorialStep = 11;
	}

	/**
	 * Writes each progress field to its record offset and commits with saveRecords. The offsets
	 * must match the ones read in onPageLoad step 110.
	 */
	public final void saveProgress() {
		GameCanvas.writeInt(savedSlot, 17, 0);
		GameCanvas.writeInt(savedStage, 33, 0);
		GameCanvas.writeInt(highScore, 148, 0);
		GameCanvas.writeInt(GameScreen.unlockAllFlag ? 1 : 0, 209, 0);
		for (int i = 0; i < 6; ++i) {
			GameCanvas.writeInt(levelCleared[i] ? 1 : 0, 49, i);
		}
		GameCanvas.writeInt(GameScreen.savedVolumeStep, 225, 0);
		GameCanvas.saveRecords();
	}

	/**
	 * Offsets run from 241 in steps of 16, one slot per field, and loadSettings reads the same
	 * slots. A new field needs an unused offset in both methods.
	 */
	public final void saveSettings() {
		GameCanvas.writeInt(this.skillUnlockedA ? 1 : 0, 241, 0);
		GameCanvas.writeInt(this.skillUnlockedB ? 1 : 0, 257, 0);
		GameCanvas.writeInt(this.skillUnlockedC ? 1 : 0, 273, 0);
		GameCanvas.writeInt(this.skillUnlockedD ? 1 : 0, 289, 0);
		GameCanvas.writeInt(this.skillUnlockedE ? 1 : 0, 305, 0);
		GameCanvas.writeInt(this.skillUnlockedF ? 1 : 0, 321, 0);
		GameCanvas.writeInt(this.skillUnlockedG ? 1 : 0, 337, 0);
		// The coin counts are written as single bytes.
		GameCanvas.writeByte(this.coinCountA, 353);
		GameCanvas.writeByte(this.coinCountB, 369);
		GameCanvas.writeByte(this.coinCountD, 385);
		GameCanvas.writeByte(this.coinCountE, 401);
		GameCanvas.writeByte(this.coinCountF, 417);
		GameCanvas.writeByte(this.coinCountG, 433);
		GameCanvas.writeByte(this.coinCountC, 449);
		GameCanvas.writeInt(this.skillUnlockedH ? 1 : 0, 465, 0);
		GameCanvas.writeInt(this.skillUnlockedI ? 1 : 0, 481, 0);
		GameCanvas.writeInt(this.skillUnlockedJ ? 1 : 0, 497, 0);
		GameCanvas.writeInt(this.skillUnlockedK ? 1 : 0, 513, 0);
		GameCanvas.writeInt(this.skillUnlockedL ? 1 : 0, 529, 0);
		GameCanvas.writeInt(this.skillUnlockedM ? 1 : 0, 545, 0);
		GameCanvas.writeInt(this.skillUnlockedN ? 1 : 0, 561, 0);
		GameCanvas.saveRecords();
	}

	public final void loadSettings() {
		// Any stored value above 0 reads as true.
		this.skillUnlockedA = (GameCanvas.readInt(241, 0) > 0);
		this.skillUnlockedB = (GameCanvas.readInt(257, 0) > 0);
		this.skillUnlockedC = (GameCanvas.readInt(273, 0) > 0);
		this.skillUnlockedD = (GameCanvas.readInt(289, 0) > 0);
		this.skillUnlockedE = (GameCanvas.readInt(305, 0) > 0);
		this.skillUnlockedF = (GameCanvas.readInt(321, 0) > 0);
		this.skillUnlockedG = (GameCanvas.readInt(337, 0) > 0);
		this.coinCountA = GameCanvas.readByte(353);
		this.coinCountB = GameCanvas.readByte(369);
		this.coinCountD = GameCanvas.readByte(385);
		this.coinCountE = GameCanvas.readByte(401);
		this.coinCountF = GameCanvas.readByte(417);
		this.coinCountG = GameCanvas.readByte(433);
		this.coinCountC = GameCanvas.readByte(449);
		this.skillUnlockedH = (GameCanvas.readInt(465, 0) > 0);
		this.skillUnlockedI = (GameCanvas.readInt(481, 0) > 0);
		this.skillUnlockedJ = (GameCanvas.readInt(497, 0) > 0);
		this.skillUnlockedK = (GameCanvas.readInt(513, 0) > 0);
		this.skillUnlockedL = (GameCanvas.readInt(529, 0) > 0);
		this.skillUnlockedM = (GameCanvas.readInt(545, 0) > 0);
		this.skillUnlockedN = (GameCanvas.readInt(561, 0) > 0);
	}

	/**
	 * Cheat menu, page 31: one row per option, with row 0, the bundle, hidden once skillUnlockedB
	 * is set. Confirming a row toggles its on/off flag if the matching unlock flag is set, and
	 * otherwise opens that row's purchase prompt.
	 */
	public final void drawCheatMenu(final Graphics g) {
		this.descOffset = 55;
		promptState = 0;
		// Touch ids are 4096 + row, or 4097 + row while row 0 is hidden, and optionIndex counts
		// only visible rows. With skillUnlockedB, row 2 reports 4099, and 4099 - 4098 gives
		// optionIndex 1, which is row 2 again. A tap only moves the cursor.
		if (GameCanvas.pressedKey >= (this.skillUnlockedB ? 4098 : 4096) && GameCanvas.pressedKey <= 4112) {
			this.optionIndex = GameCanvas.pressedKey - (this.skillUnlockedB ? 4098 : 4096);
		}
		int choice = -1;
		switch (GameCanvas.pressedKey) {
			case -6:
			case -5:
			case 53:
			case 103:
				choice = this.optionIndex;
				break;

			case -7:
				// Saves cheat settings before leaving. When the page to return to is the battle,
				// the battle is resumed through setState; otherwise the timer is resumed and
				// the main menu opens.
				this.saveSettings();
				this.playMusicForPage();
				this.requestPage(lastPage);
				// Going back to any page other than 2 resumes the battle through setState(2). For
				// page 2 the timer is resumed directly.
				if(lastPage != 2){
					this.battleField.setState(2);
				}else{
					BattleField.resumeTimer();
					this.requestPage(2);
				}
				break;

			case -2:
			case 56:
			case 98:
				// Four visible rows with skillUnlockedB, five without.
				this.optionIndex = GameCanvas.nextIndex(this.optionIndex, 5 - (this.skillUnlockedB ? 1 : 0), true);
				// Uses the wrapped lines from the previous frame.
				if (this.descScroll + 3 < this.wrappedLines[0]) {
					++this.descScroll;
				}
				break;

			case -1:
			case 50:
			case 116:
				this.optionIndex = GameCanvas.previousIndex(this.optionIndex, 5 - (this.skillUnlockedB ? 1 : 0), true);
				if (this.descScroll > 0) {
					--this.descScroll;
				}
				break;
		}
		// 1 when the selected row's toggle is on and 0 otherwise; it chooses the left soft-key
		// image.
		int optionState = -1;
		switch (this.optionIndex + (this.skillUnlockedB ? 1 : 0)) {
			case 0: {
				if (this.skillUnlockedH) {
					optionState = 1;
					break;
				}
				optionState = 0;
				break;
			}
			case 1: {
				if (this.skillUnlockedI) {
					optionState = 1;
					break;
				}
				optionState = 0;
				break;
			}
			case 2: {
				if (this.skillUnlockedJ) {
					optionState = 1;
					break;
				}
				optionState = 0;
				break;
			}
			case 3: {
				if (this.skillUnlockedK) {
					optionState = 1;
					break;
				}
				optionState = 0;
				break;
			}
			case 4: {
				if (this.skillUnlockedL) {
					optionState = 1;
					break;
				}
				optionState = 0;
				break;
			}

		}
		// choice is mapped to a row the same way. -1 stays -1, so no case runs when nothing was
		// confirmed.
		switch (choice + (this.skillUnlockedB && choice >= 0 ? 1 : 0)) {
			case 0: {
				if (this.skillUnlockedB) {
					this.skillUnlockedH = !this.skillUnlockedH;
					break;
				}
				// The bundle prompt opens only while none of the single options C to F is
				// unlocked.
				if (!this.skillUnlockedC && !this.skillUnlockedD && !this.skillUnlockedE && !this.skillUnlockedF) {
					this.showPromptForKey(2, this.lastPage);
				}
				break;
			}
			case 1: {
				if (this.skillUnlockedC) {
					this.skillUnlockedI = !this.skillUnlockedI;
					break;
				}
				this.showPromptForKey(3, this.lastPage);
				break;
			}
			case 2: {
				if (this.skillUnlockedD) {
					this.skillUnlockedJ = !this.skillUnlockedJ;
					break;
				}
				this.showPromptForKey(4, this.lastPage);
				break;
			}
			case 3: {
				if (this.skillUnlockedE) {
					this.skillUnlockedK = !this.skillUnlockedK;
					break;
				}
				this.showPromptForKey(5, this.lastPage);
				break;
			}
			case 4: {
				if (this.skillUnlockedF) {
					this.skillUnlockedL = !this.skillUnlockedL;
					break;
				}
				this.showPromptForKey(6, this.lastPage);
				break;
			}
		}
		GameCanvas.clearScreen(0);
		this.drawTopBanner(g);
		// Labels start as off and switch to their on entry, index + 5, for each toggle that is
		// set.
		for (int i = 0; i < 5; ++i) {
			displayNames[i] = optionNames[i];
		}
		if (this.skillUnlockedH) {
			displayNames[0] = optionNames[5];
		}
		if (this.skillUnlockedK) {
			displayNames[3] = optionNames[8];
		}
		if (this.skillUnlockedI) {
			displayNames[1] = optionNames[6];
		}
		if (this.skillUnlockedJ) {
			displayNames[2] = optionNames[7];
		}
		if (this.skillUnlockedL) {
			displayNames[4] = optionNames[9];
		}
		GfxUtil.fillTranslucent(0, 0, 640, 30, 0, 39);
		coverImages.loadBlended(25, (byte)-1, 50);
		g.drawImage(coverImages.image, 320, coverImages.image.getHeight() / 2, 3);
		smallImages.loadImage(78);
		g.drawImage(smallImages.image, 320, smallImages.image.getHeight() / 2 + 5, 3);
		smallImages.loadImage(38 + this.optionAnimTick / 3);
		// The arrow's y matches row r's label: 55 + fontHeight × r + 5r, plus half the arrow's
		// height.
		g.drawImage(smallImages.image, 230,
				55 + g.getFont().getHeight() * (this.optionIndex + (this.skillUnlockedB ? 1 : 0)) + (this.optionIndex + (this.skillUnlockedB ? 1 : 0)) * 5
				+ smallImages.image.getHeight() / 2, 3);
		GameCanvas.drawMirrored(smallImages.image, 410,
				55 + g.getFont().getHeight() * (this.optionIndex + (this.skillUnlockedB ? 1 : 0)) + (this.optionIndex + (this.skillUnlockedB ? 1 : 0)) * 5
				+ smallImages.image.getHeight() / 2, 3);
		this.optionAnimTick = (this.optionAnimTick + 1) % 6;
		coverImages.loadBlended(29, (byte)-1, 18);
		// The description is clipped to four font heights, starting 45 below the five rows.
		g.setClip(0, 55 + g.getFont().getHeight() * 5 + 45, 640, g.getFont().getHeight() << 2);
		g.drawImage(coverImages.image, 320, 55 + g.getFont().getHeight() * 5 + 45, 17);
		// With skillUnlockedB, optionIndex 0 to 3 shows descriptions 1 to 4.
		this.wrappedLines = TextUtil.wrap(this.optionDescriptions[this.optionIndex + (this.skillUnlockedB && this.optionIndex < 4 ? 1 : 0)], 600, 3);
		final int hasScrollBar = (3 < this.wrappedLines[0]) ? 1 : 0;
		if (!this.skillUnlockedB) {
			RecommendScreen.drawWrappedCenter(g, this.optionDescriptions[this.optionIndex], 320, 55 + g.getFont().getHeight() * 5 + this.descOffset, 17, this.wrappedLines);
		} else {
			if (this.optionIndex > 3) {
				// Keeps the cursor within the four visible rows while skillUnlockedB is set.
				this.optionIndex = 3;
			}
			RecommendScreen.drawWrappedCenter(g, this.optionDescriptions[this.optionIndex + 1], 320, 55 + g.getFont().getHeight() * 5 + this.descOffset, 17, this.wrappedLines);
		}
		g.setClip(0, 0, 640, 360);
		if (hasScrollBar != 0) {
			RecommendScreen.drawScrollbar(g, 630, 55 + g.getFont().getHeight() * 5 + 55, g.getFont().getHeight() * 3, this.descScroll,
					this.wrappedLines[0]);
		}
		// Rows start at 1 when row 0 is hidden, and the selected row gets its own colour.
		for (int j = this.skillUnlockedB ? 1 : 0; j < 5; ++j) {
			int color = 0;
			if (j == this.optionIndex + (this.skillUnlockedB ? 1 : 0)) {
				color = 16775251;
			} else {
				color = 13558271;
			}
			GfxUtil.drawOutlinedString(g, displayNames[j], 320, 55 + g.getFont().getHeight() * j + j * 5, 17, color, 10058);
			GameCanvas.addTouchArea((this.skillUnlockedB ? 4097 : 4096) + j, 272, 55 + g.getFont().getHeight() * j + j * 5, 120, 24);
		}
		this.drawSoftKey(2);
		this.drawSoftKey(2);
		// The left soft key follows the selected toggle: image 83 when it is off and 77 when it is
		// on.
		if (optionState == 0) {
			this.drawSoftKey(3);
		}
		else {
			this.drawSoftKey(4);
		}
	}

	/**
	 * Draws soft-key image n: 2 goes at the bottom right with a touch area reporting -7, and 1, 3,
	 * 4 and 5 go at the bottom left reporting -6. The touch width comes from the image just
	 * loaded, so it has to follow the draw.
	 */
	public final void drawSoftKey(int n) {
		switch (n) {
		case 2:
			smallImages.loadImage(8);
			GameCanvas.graphics.drawImage(smallImages.image, 635, 360 - smallImages.image.getHeight() - 5, 24);
			break;

		case 4:
			smallImages.loadImage(77);
			GameCanvas.graphics.drawImage(smallImages.image, 5, 360 - smallImages.image.getHeight() - 5, 20);
			break;

		case 5:
			smallImages.loadImage(75);
			GameCanvas.graphics.drawImage(smallImages.image, 5, 360 - smallImages.image.getHeight() - 5, 20);
			break;

		case 3:
			smallImages.loadImage(83);
			GameCanvas.graphics.drawImage(smallImages.image, 5, 360 - smallImages.image.getHeight() - 5, 20);
			break;

		case 1:
			smallImages.loadImage(84);
			GameCanvas.graphics.drawImage(smallImages.image, 5, 360 - smallImages.image.getHeight() - 5, 20);
			break;

		}
		switch (n) {
		case 2:
			final int width = 6 + smallImages.image.getWidth();
			GameCanvas.addTouchArea(-7, 640 - width, 335, width, 25);
			break;

		case 4:
		case 5:
		case 3:
		case 1:
			GameCanvas.addTouchArea(-6, 0, 335, 6 + smallImages.image.getWidth(), 25);
			break;
		}
	}

	/**
	 * Draws s in black at four one-pixel offsets around (320, 5), then in color on top.
	 */
	public static void drawShadowText(final Graphics g, final String s, final int x, final int y, final int anchor, final int color, final int shadowColor) {
		g.setColor(0);
		g.drawString(s, 319, 5, 17);
		g.drawString(s, 321, 5, 17);
		g.drawString(s, 320, 4, 17);
		g.drawString(s, 320, 6, 17);
		g.setColor(color);
		g.drawString(s, 320, 5, 17);
	}

	/**
	 * Disposes every image bank, including the map and role banks. It is called on leaving page
	 * 31, on entering pages 2, 12 and 31, and at the end of the intro.
	 */
	public final void releaseImages() {
		smallImages.dispose();
		rawImages.dispose();
		coverImages.dispose();
		MapController.mapTilesSmall.dispose();
		MapController.mapTilesMedium.dispose();
		MapController.mapTiles.dispose();
		MapController.roleSpritesSmall.dispose();
		MapController.roleSpritesMedium.dispose();
		MapController.roleSpritesLarge.dispose();
	}

	public final void onSelect(final int n) {
		// Sets the prompt screen's state to 1 and calls its sendPurchaseSms.
		this.menu.setState(1);
		this.menu.sendPurchaseSms();
	}
}
