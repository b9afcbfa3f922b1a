/*
 * Drives two full-screen views: a scrolling text prompt that confirms, sends and reports an SMS
 * purchase, and a carousel of five recommended games whose left soft key opens the selected game's
 * download address and then ends the app. The purchase flow runs on the static state field. open
 * fills the texts and enters state 0, and confirming there is handed to game.onSelect(0). Sending
 * shows state 1, and handleCommand moves to 2 on success or 3 on failure. State -1 leaves
 * updateFrame's switch with nothing to draw. setState splits each state's text into the shared
 * lines and subLines arrays that drawLines renders, while some items need two successful messages,
 * counted in purchaseStage and stored in the game's coin counters, before unlocks are applied and
 * saved.
 */
package game;

import app.core.gfx.GfxUtil;
import engine.core.sms.Screen;
import engine.core.sms.SmsHandler;
import engine.core.sms.SmsSender;
import app.core.ui.GameCanvas;
import app.core.base.TextUtil;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most state is static, so it is shared by every instance and outlives any one of them;
 * selectedIndex therefore keeps the last carousel choice.
 */
public final class RecommendScreen implements Screen {

    // ── constants / fields ──
    private static int state;
    /**
     * Counts successful messages for the current item, from 0 to 2; 2 means the purchase is
     * complete. It returns to 0 only after the completion view is confirmed.
     */
    private static byte purchaseStage = 0;
    /**
     * Cached from the game screen's battleField; cancel and completion paths reset its player or
     * set its state to 2.
     */
    private static BattleField pageController;
    private static SmsSender smsSender = null;
    private Image leftArrow = null;
    private Image rightArrow = null;
    private Image currentPicture = null;
    /**
     * Five carousel pictures, loaded by paint on first draw and indexed like titles, descriptions
     * and urls.
     */
    private Image[] pictures = null;
    private static String[] titles = {"西游伏魔录2牛魔王", "哆啦A梦-大雄的恐龙", "明星斗地主2010", "超级金字塔方块", "疯狂贪食蛇2010"};
    private static String[] descriptions = {"无限连斩、强力必杀、天罡火、照妖镜、金刚咒…西游街机经典不容错过！免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！", "快来踏上哆啦A梦和大雄的恐龙探秘旅程吧！免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！", "渴望同明星面对面？祈祷与大腕激战一场斗地主吗？免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！", "国际顶尖开发商（数字巧克力）经典大作！化身传奇法老引领臣民营建神迹金字塔！免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！", "经典游戏贪吃蛇革命进化版震撼来临！重温儿时回忆，体验创新玩法。免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！"};
    /**
     * Filled by init, which must run before the carousel's left key reads urls[selectedIndex].
     */
    private static String[] urls = new String[5];
    private GameScreen game = null;
    private String mainText = "";
    private String subText = "";
    private String sendFailedText = "短信发送失败，可能您的电话卡余额不足。请确认电话卡余额充足后再尝试";
    /**
     * setState(2) picks one of these three texts: itemId 1 gets the first, 7 the last, and any
     * other item the middle one.
     */
    private String allLevelsText = "恭喜您开启全部关卡。请按确定键确认继续游戏。";
    private String cheatText = "恭喜您开启新的金手指功能。";
    private String challengeText = "恭喜您开启挑战模式。";
    private String currentText = "";
    /**
     * Rebuilt by paint each frame for the selected description; entry 0 also bounds scrolling and
     * sizes the scrollbar.
     */
    private byte[] lineLengths;
    /**
     * Index of the first visible line; each step moves the text by 26 pixels, the line height used
     * throughout.
     */
    private int scrollOffset = 0;
    /**
     * Shared by drawLines; setState must have filled them before a state view is drawn, because
     * drawConfirmScreen reads lines.length.
     */
    private static String[] lines = null;
    private static String[] subLines = null;
    private int itemId;
    /**
     * Cycles through 0, 1 and 2 to choose one, two or three dots on the sending view.
     */
    private int dotPhase = 0;
    private static int selectedIndex = 0;
    private static String currentTitle;
    private static String currentDescription;
    private static String currentUrl;
    /**
     * Frame counter for the title marquee: 1 to 20 show the head, 21 to 40 the tail, and reaching
     * 40 wraps it to 0.
     */
    private int titleTicks = 0;
    /**
     * Screen width 640 minus room for a "<" glyph and 5 pixels on each side; paint overwrites it
     * with 580 before use.
     */
    private int textWidth = 640 - (GameCanvas.font.stringWidth("<") + 5) * 2;

    public RecommendScreen(GameScreen screen) {
        this.game = screen;
        pageController = screen.battleField;
    }

    // ── initialization ──
    public final void init() {
        // smsSender must exist before sendPurchaseSms runs, so init has to come first.
        smsSender = new SmsHandler(this);
        smsSender.init(STA.instance);
        // Entries 0 and 1 come from the Tj1Url and Tj2Url application properties through
        // getAppProperty, which yields null when the descriptor lacks them; entries 2 to 4 are
        // fixed addresses built around a resource id.
        for (int i = 0; i < 5; i++) {
            switch (i) {
                case 2:
                    urls[i] = "http://g.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&resId=" + "MA2009111000014" + "&chargeMethod=S&feeType=F&series=N5800";
                    break;
                case 3:
                    urls[i] = "http://g.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&resId=" + "MA2009101500001" + "&chargeMethod=S&feeType=F&series=N5800";
                    break;
                case 4:
                    urls[i] = "http://g.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&resId=" + "MA2009120800001" + "&chargeMethod=S&feeType=F&series=N5800";
                    break;
                default:
                    urls[i] = STA.instance.getAppProperty("Tj" + (i + 1) + "Url");
                    break;
            }
        }
    }

    /**
     * Drops every image reference and asks for garbage collection so the pictures and arrows can
     * be reclaimed; paint reloads them because pictures is null again.
     */
    private void releaseImages() {
        if (pictures != null) {
            for (int i = 0; i < pictures.length; i++) {
                pictures[i] = null;
            }
            pictures = null;
        }
        leftArrow = rightArrow = currentPicture = null;
        System.gc();
    }

    // ── main dispatch ──
    public final void updateFrame() {
        // Clears to black, draws the current state's view, then draws the header centred at the
        // top (anchor 17 is TOP|HCENTER) so it overlays the view.
        GameCanvas.clearScreen(0);
        switch (state) {
            case 0:
                drawConfirmScreen();
                break;
            case 1:
                paintLoadingScreen();
                break;
            case 2:
                paintPurchaseCompleteScreen();
                break;
            case 3:
                paintSendFailedScreen();
                break;
        }
        Graphics g = GameCanvas.graphics;
        g.setColor(0xa8ceff);
        GfxUtil.drawOutlinedString(g, "*温馨提示*", 320, 1, 17, 0xffff6d, 0x274a);
    }

    // ── opens the prompt with its texts ──
    public final void open(String mainText, String subText, int itemId) {
        // The texts are stored before setState(0) because setState splits mainText and subText
        // into lines; the reverse order would show the previous prompt's text.
        this.itemId = itemId;
        this.subText = subText;
        this.mainText = mainText;
        setState(0);
        // Marks a popup active and blocks normal input until one of the closing paths below makes
        // the opposite pair of calls.
        GameCanvas.setPopupActive(true);
        GameCanvas.setInputEnabled(false);
        scrollOffset = 0;
        GameCanvas.clearKeys();
    }

    // ── drawConfirmScreen ──
    private void drawConfirmScreen() {
        Graphics g = GameCanvas.graphics;
        // Bottom-left and bottom-right 80×50 areas act as keys -6 and -7, matching the soft-key
        // labels; they are registered on every frame this view draws.
        GameCanvas.addTouchArea(-6, 0, 310, 80, 50);
        GameCanvas.addTouchArea(-7, 560, 310, 80, 50);
        // The clip below is 292 pixels tall and lines are 26 apart, so 11 lines fit (292 / 26 =
        // 11.2); more than 11 lines makes the text scroll.
        boolean isScrollable = 11 < lines.length;

        g.setClip(0, 34, 640, 292);
        g.setColor(0xa8ceff);
        // Moves the block up 26 pixels per scrolled line; the clip hides anything above y 34 or
        // below y 326.
        drawLines(g, 15, 34 - scrollOffset * 26, 20);
        // Restores the full 640×360 clip before the scrollbar and soft keys are drawn.
        g.setClip(0, 0, 640, 360);
        if (isScrollable) {
            drawScrollbar(g, 630, 34, 292, scrollOffset, lines.length);
        }

        // Confirm is only allowed once the last line is in view: with 15 lines, offset 4 gives 4 +
        // 11 = 15, which is the end.
        boolean isAtEnd = !isScrollable || scrollOffset + 11 >= lines.length;

        switch (GameCanvas.pressedKey) {
            case -6:
                if (isAtEnd) {
                    // Confirmation is delegated to the game; nothing in this branch changes state.
                    game.onSelect(0);
                }
                break;
            case -7:
                // Back closes the popup and restores input, then returns to where the item was
                // offered. Item 1 resets the player on the battle field, items 3 to 6 request page
                // 31 and item 7 requests page 2.
                GameCanvas.setPopupActive(false);
                GameCanvas.setInputEnabled(true);
                switch (itemId) {
                    case 1:
                        pageController.resetPlayer();
                        pageController.setState(2);
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        game.requestPage(31);
                        break;
                    case 7:
                        game.requestPage(2);
                        break;
                }
                break;
        }

        // Scrolling reads heldKey, so a held key moves one line per frame; 56 and 50 are the codes
        // of number keys 8 and 2. Scrolling down stops once the last line reaches the bottom row.
        switch (GameCanvas.heldKey) {
            case -2:
            case 56:
                if (scrollOffset + 11 < lines.length) {
                    scrollOffset++;
                }
                break;
            case -1:
            case 50:
                if (scrollOffset > 0) {
                    scrollOffset--;
                }
                break;
        }
        // The confirm label appears only when the left key would act, matching isAtEnd.
        if (isAtEnd) {
            GameScreen.drawLeftSoftKey("确认", 0xa8ceff);
        }
        GameScreen.drawRightSoftKey("返回", 0xa8ceff);
    }

    // ── paintLoadingScreen ──
    private void paintLoadingScreen() {
        Graphics g = GameCanvas.graphics;
        GameCanvas.addTouchArea(-6, 0, 310, 80, 50);
        GameCanvas.addTouchArea(-7, 560, 310, 80, 50);
        // Advances 0, 1, 2, 0 once per frame so the dots grow and restart.
        dotPhase++;
        dotPhase %= 3;
        String[] dots = new String[]{".", "..", "..."};
        g.setColor(0xa8ceff);
        GfxUtil.drawOutlinedString(g, "发送中，请稍候", 320, 144, 17, 0xcee1ff, 0x274a);
        // The message has 7 characters centred at 320, so half its width is 7/2 of one character's
        // width. The dots start there, anchored TOP|LEFT (20), right after the text.
        GfxUtil.drawOutlinedString(g, dots[dotPhase], 320 + g.getFont().charWidth('发') * 7 / 2, 144, 20, 0xcee1ff, 0x274a);
    }

    // ── paintPurchaseCompleteScreen ──
    private void paintPurchaseCompleteScreen() {
        Graphics g = GameCanvas.graphics;
        g.setColor(0xa8ceff);
        GameCanvas.addTouchArea(-6, 0, 310, 80, 50);
        GameCanvas.addTouchArea(-7, 560, 310, 80, 50);

        // Items 3 to 7 finish after a single message; any other item needs two, tracked by
        // purchaseStage.
        if (itemId != 3 && itemId != 4 && itemId != 5 && itemId != 6 && itemId != 7) {
            if (purchaseStage == 2) {
                GfxUtil.drawOutlinedString(g, "购买成功", 320, 151, 17, 0xcee1ff, 0x274a);
                drawLines(g, 320, 180, 17);
            } else {
                // Reached only while purchaseStage is below 2, so these lines always show the
                // first-message-sent prompt.
                GfxUtil.drawOutlinedString(g, purchaseStage == 2 ? "" : "第1条发送成功", 320, 168, 17, 0xcee1ff, 0x274a);
                GfxUtil.drawOutlinedString(g, purchaseStage == 2 ? "" : "请确认发送第2条", 320, 197, 17, 0xcee1ff, 0x274a);
            }
            // Once the stage reaches 2, only the confirm key is offered; before that the user may
            // either send the second message or cancel.
            if (purchaseStage != 2) {
                game.drawSoftKey(1);
                game.drawSoftKey(2);
            } else {
                game.drawSoftKey(1);
            }
        } else {
            GfxUtil.drawOutlinedString(g, "购买成功", 320, 151, 17, 0xcee1ff, 0x274a);
            drawLines(g, 320, 180, 17);
            // Forces completion for single-message items so the key handling below treats them as
            // done.
            purchaseStage = 2;
            game.drawSoftKey(1);
        }
        switch (GameCanvas.pressedKey) {
            case -6:
                if (purchaseStage == 2) {
                    // State -1 matches no case in updateFrame, so no view is drawn after this.
                    state = -1;
                    GameCanvas.setPopupActive(false);
                    GameCanvas.setInputEnabled(true);
                    // These are the same unlock sets that handleCommand applies at stage 2. Here
                    // they are followed by requesting the item's page: 31 for items 2 to 6 and 2
                    // for item 7, while item 1 sets the battle field's state to 2.
                    switch (itemId) {
                        case 1:
                            game.skillUnlockedA = true;
                            pageController.setState(2);
                            game.showTip("金手指开启", 20);
                            break;
                        case 2:
                            game.skillUnlockedB = true;
                            game.skillUnlockedC = true;
                            game.skillUnlockedD = true;
                            game.skillUnlockedE = true;
                            game.skillUnlockedF = true;
                            game.skillUnlockedH = true;
                            game.skillUnlockedI = true;
                            game.skillUnlockedJ = true;
                            game.skillUnlockedK = true;
                            game.skillUnlockedL = true;
                            game.requestPage(31);
                            break;
                        case 3:
                            game.skillUnlockedB = true;
                            game.skillUnlockedH = true;
                            game.skillUnlockedC = true;
                            game.skillUnlockedI = true;
                            game.requestPage(31);
                            break;
                        case 4:
                            game.skillUnlockedB = true;
                            game.skillUnlockedH = true;
                            game.skillUnlockedD = true;
                            game.skillUnlockedJ = true;
                            game.requestPage(31);
                            break;
                        case 5:
                            game.skillUnlockedB = true;
                            game.skillUnlockedH = true;
                            game.skillUnlockedE = true;
                            game.skillUnlockedK = true;
                            game.requestPage(31);
                            break;
                        case 6:
                            game.skillUnlockedB = true;
                            game.skillUnlockedH = true;
                            game.skillUnlockedF = true;
                            game.skillUnlockedL = true;
                            game.requestPage(31);
                            break;
                        case 7:
                            game.skillUnlockedG = true;
                            game.skillUnlockedM = true;
                            game.requestPage(2);
                            break;
                    }
                    game.saveSettings();
                    // Reset only after the save, ready for the next purchase; the stored coin
                    // counters keep the count for items 1, 2 and 7.
                    purchaseStage = 0;
                    return;
                }
                // Before stage 2 the left key sends the second message and shows the sending view.
                // State is assigned directly, so setState is skipped and lines keep their text.
                state = 1;
                sendPurchaseSms();
                return;
            case -7:
                // Cancel is ignored once the purchase is complete, which leaves confirm as the
                // only way out.
                if (purchaseStage != 2) {
                    state = -1;
                    GameCanvas.setPopupActive(false);
                    GameCanvas.setInputEnabled(true);
                    if (itemId == 1) {
                        // Item 1's stored counter stays at 1 after this cancel, so one later
                        // successful message completes it.
                        game.skillUnlockedA = false;
                        pageController.setState(2);
                        pageController.resetPlayer();
                    } else if (itemId == 7) {
                        game.requestPage(2);
                    } else {
                        game.requestPage(6);
                        pageController.setState(2);
                    }
                }
                return;
        }
    }

    // ── paintSendFailedScreen ──
    private void paintSendFailedScreen() {
        Graphics g = GameCanvas.graphics;
        g.setColor(0xa8ceff);
        GameCanvas.addTouchArea(-6, 0, 310, 80, 50);
        GameCanvas.addTouchArea(-7, 560, 310, 80, 50);
        // Draws the failure text that setState(3) prepared, centred at x 320.
        drawLines(g, 320, 193, 17);
        game.drawSoftKey(1);
        game.drawSoftKey(2);
        switch (GameCanvas.pressedKey) {
            case -7:
                // Back closes the popup; items 1 and 2 return to page 2, and other items only
                // close.
                GameCanvas.setPopupActive(false);
                GameCanvas.setInputEnabled(true);
                switch (itemId) {
                    case 1:
                    case 2:
                        game.requestPage(2);
                        break;
                }
                break;
            case -6:
                // retry: reopen the prompt for the same item
                open(game.getPromptText(itemId), game.getWarningText(itemId), itemId);
                state = 0;
                setState(0);
                break;
        }
    }

    // ── drawLines ──
    private static void drawLines(Graphics g, int x, int y, int anchor) {
        // Lines are 26 pixels apart. After the last one, y moves past the whole block so subLines
        // start directly below it; with no lines, y stays where it was.
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, y + i * 26, anchor);
            if (i == lines.length - 1) {
                y += 26 * (i + 1);
            }
        }
        // The subtext belongs only to the confirm view and is drawn in red.
        if (state == 0) {
            g.setColor(0xff0000);
            for (int i = 0; i < subLines.length; i++) {
                g.drawString(subLines[i], x, y + i * 26, anchor);
            }
        }
        g.setColor(0xff0000);
    }

    // ── drawWrapped ──
    private static void drawWrapped(Graphics g, String text, int x, int y, int anchor, byte[] lineLengths) {
        int startIdx = 0;
        // lineLengths[0] holds the line count. Entry i + 1 is the character length of line i, so
        // startIdx accumulates lengths of previous lines, e.g. {3, 10, 12, 5} gives ranges 0-10,
        // 10-22, 22-end.
        for (int i = 0; i < lineLengths[0]; i++) {
            if (i == 0) {
                startIdx = 0;
            } else {
                startIdx += lineLengths[i];
            }
            // The last line always runs to the end of the text whatever its stored length, and
            // every other end is clamped to text.length().
            int endIdx = (i + 1 >= lineLengths[0]) ? text.length() : startIdx + lineLengths[i + 1];
            if (endIdx >= text.length()) {
                endIdx = text.length();
            }
            // Skips empty or out-of-range slices, so a length table that runs past the text just
            // draws fewer lines.
            if (startIdx < endIdx) {
                g.setFont(GameCanvas.font);
                GfxUtil.drawOutlinedString(g, text.substring(startIdx, endIdx), x, y + i * 26, anchor, 0xcee1ff, 0x274a);
            }
        }
    }

    // ── drawWrappedCenter ──
    public static void drawWrappedCenter(Graphics g, String text, int x, int y, int anchor, byte[] lineLengths) {
        // Uses the same slicing as drawWrapped, but each line is centred at x 320 with anchor 17
        // and uses the header colour 0xffff6d.
        int startIdx = 0;
        for (int i = 0; i < lineLengths[0]; i++) {
            if (i == 0) {
                startIdx = 0;
            } else {
                startIdx += lineLengths[i];
            }
            int endIdx = (i + 1 >= lineLengths[0]) ? text.length() : startIdx + lineLengths[i + 1];
            if (endIdx >= text.length()) {
                endIdx = text.length();
            }
            if (startIdx < endIdx) {
                g.setFont(GameCanvas.font);
                GfxUtil.drawOutlinedString(g, text.substring(startIdx, endIdx), 320, y + i * 26, 17, 0xffff6d, 0x274a);
            }
        }
    }

    // ── setState ──
    public final void setState(int newState) {
        // Releases the game's images first, then rebuilds lines for the new state by splitting on
        // '|' to fit 610 pixels, and resets scrolling so the text starts at its top.
        game.releaseImages();
        state = newState;
        switch (state) {
            case 0:
                // Only state 0 refreshes subLines, which drawLines draws only in that state.
                lines = TextUtil.splitLines(mainText, '|', 610);
                subLines = TextUtil.splitLines(subText, '|', 610);
                scrollOffset = 0;
                break;
            case 1:
                lines = TextUtil.splitLines(sendFailedText, '|', 610);
                scrollOffset = 0;
                break;
            case 2:
                if (itemId == 1) {
                    currentText = allLevelsText;
                } else if (itemId == 7) {
                    currentText = challengeText;
                } else {
                    currentText = cheatText;
                }
                lines = TextUtil.splitLines(currentText, '|', 610);
                scrollOffset = 0;
                break;
            case 3:
                lines = TextUtil.splitLines(sendFailedText, '|', 610);
                scrollOffset = 0;
                break;
        }
    }

    // ── drawScrollbar ──
    public static void drawScrollbar(Graphics g, int x, int y, int trackHeight, int scrollPosition, int totalItems) {
        // The thumb's top is the scroll position's share of the track, and its height is the
        // visible share. For example, a track of 292 with 15 lines at position 4 gives a top of 34
        // + 1168/15 = 111 and a height of 11·292/15 = 214, ending near 326. totalItems must be
        // above zero.
        int maxVisible = trackHeight / 26;
        g.setColor(0x0b607d);
        g.fillRect(630, y, 6, trackHeight);
        g.setColor(0x49f9f9);
        g.fillRect(632, y + scrollPosition * trackHeight / totalItems, 3, (maxVisible > totalItems ? totalItems : maxVisible) * trackHeight / totalItems);
    }

    // ── sendPurchaseSms ──
    public final void sendPurchaseSms() {
        // Relies on init having created smsSender.
        smsSender.send("10600000000", "BILLING_CODE");
    }

    // ── handleCommand ──
    public final void handleCommand(int commandId) {
        // Command -1 shows the failure view and 1 records one successful message; any other id
        // changes nothing.
        switch (commandId) {
            case -1:
                state = 3;
                setState(3);
                break;
            case 1:
                // Items 1, 2 and 7 reload their saved counter so a purchase spread over sessions
                // resumes. Other items continue from the static purchaseStage, which is 0 after a
                // completed purchase.
                switch (itemId) {
                    case 1:
                        game.loadSettings();
                        purchaseStage = game.coinCountA;
                        break;
                    case 2:
                        game.loadSettings();
                        purchaseStage = game.coinCountB;
                        break;
                    case 7:
                        game.loadSettings();
                        purchaseStage = game.coinCountC;
                        break;
                }
                // Caps the count at 2: item 1 with a saved count of 0 becomes 1 and gets the
                // second-message prompt, and a later success turns 1 into 2.
                if (purchaseStage < 2) {
                    purchaseStage++;
                    switch (itemId) {
                        case 1:
                            game.coinCountA = purchaseStage;
                            break;
                        case 2:
                            game.coinCountB = purchaseStage;
                            break;
                        case 7:
                            game.coinCountC = purchaseStage;
                            break;
                    }
                }
                game.saveSettings();
                // Entering state 2 through setState picks the completion text for itemId before
                // the next frame draws it.
                state = 2;
                setState(2);
                // Unlocks are set and saved as soon as the second message succeeds, before the
                // user confirms on the completion view.
                if (purchaseStage == 2) {
                    switch (itemId) {
                        case 1:
                            game.skillUnlockedA = true;
                            break;
                        case 2:
                            game.skillUnlockedB = true;
                            game.skillUnlockedC = true;
                            game.skillUnlockedD = true;
                            game.skillUnlockedE = true;
                            game.skillUnlockedF = true;
                            game.skillUnlockedH = true;
                            game.skillUnlockedI = true;
                            game.skillUnlockedJ = true;
                            game.skillUnlockedK = true;
                            game.skillUnlockedL = true;
                            break;
                        case 3:
                            game.skillUnlockedB = true;
                            game.skillUnlockedH = true;
                            game.skillUnlockedC = true;
                            game.skillUnlockedI = true;
                            break;
                        case 4:
                            game.skillUnlockedB = true;
                            game.skillUnlockedH = true;
                            game.skillUnlockedD = true;
                            game.skillUnlockedJ = true;
                            break;
                        case 5:
                            game.skillUnlockedB = true;
                            game.skillUnlockedH = true;
                            game.skillUnlockedE = true;
                            game.skillUnlockedK = true;
                            break;
                        case 6:
                            game.skillUnlockedB = true;
                            game.skillUnlockedH = true;
                            game.skillUnlockedF = true;
                            game.skillUnlockedL = true;
                            break;
                        case 7:
                            game.skillUnlockedG = true;
                            game.skillUnlockedM = true;
                            break;
                    }
                    game.saveSettings();
                }
                break;
        }
    }

    // ── measureLineBreak ──
    private static int measureLineBreak(String text, int width) {
        // Returns where the longest tail that fits begins, or 0 when the whole text fits. It looks
        // for the first i whose tail is too wide while the tail from i + 1 fits; a 12-character
        // title whose last 9 characters fit gives 3.
        if (GameCanvas.font.stringWidth(text) <= width) {
            return 0;
        }
        for (int i = 0; i < text.length(); i++) {
            if (GameCanvas.font.substringWidth(text, i, text.length() - i) > width
                    && GameCanvas.font.substringWidth(text, i + 1, text.length() - i - 1) <= width) {
                return i + 1;
            }
        }
        return 0;
    }

    // ── measureFitLength ──
    private static int measureFitLength(String text, int width) {
        // Returns how many leading characters fit: the first i where i characters fit and i + 1 do
        // not. If 8 fit and 9 don't, the result is 8, and substring(0, 8) is drawn.
        if (GameCanvas.font.stringWidth(text) <= width) {
            return text.length();
        }
        for (int i = 0; i < text.length(); i++) {
            if (GameCanvas.font.substringWidth(text, 0, i) <= width
                    && GameCanvas.font.substringWidth(text, 0, i + 1) > width) {
                return i;
            }
        }
        return text.length() - 1;
    }

    // ── paint ──
    public final void paint(Graphics g) {
        try {
            // Images load once per visit because releaseImages sets pictures back to null; a
            // missing file only logs a message.
            if (pictures == null) {
                pictures = new Image[5];
                for (int i = 0; i < 5; i++) {
                    pictures[i] = Image.createImage("/recommend" + (i + 1) + ".png");
                }
                leftArrow = Image.createImage("/left.png");
                rightArrow = Image.createImage("/right.png");
            }
        } catch (Exception ignored) {
            System.out.println("Recommend picture is not exist,please check!");
        }

        int centerX = 320;

        g.setFont(GameCanvas.font);

        // Each frame reads the entry at the static selectedIndex, so the title, description,
        // address and picture always belong to the same game.
        currentTitle = titles[selectedIndex];
        currentDescription = descriptions[selectedIndex];
        currentUrl = urls[selectedIndex];
        currentPicture = pictures[selectedIndex];

        // The description is re-measured every frame with the selected entry, into a
        // count-prefixed array as drawWrapped expects.
        lineLengths = TextUtil.wrap(currentDescription, 610, 25);
        // With a width of 580, the centred title spans x 30 to 610 and stays between the corner
        // arrows.
        textWidth = 580;
        // The text list starts 36 pixels below the picture's height, and the picture itself is
        // drawn top-centred at y 31.
        int listTop = currentPicture.getHeight() + 10 + 24 + 2;
        g.drawImage(currentPicture, 320, 31, 17);

        // Anchor 24 (TOP|RIGHT) puts the left arrow's right edge at x 20, and anchor 20 (TOP|LEFT)
        // puts the right arrow's left edge at x 620.
        g.drawImage(leftArrow, 20, 5, 24);
        g.drawImage(rightArrow, 620, 5, 20);
        // The 30×36 corner areas over the arrows emit 52 and 54, the codes of number keys 4 and 6,
        // so tapping an arrow turns the page.
        GameCanvas.addTouchArea(52, 0, 0, 30, 36);
        GameCanvas.addTouchArea(54, 610, 0, 30, 36);
        titleTicks++;
        g.setFont(GameCanvas.font);
        g.setColor(0xffff00);
        // Alternates every 20 frames between the part of the title that fits from its start and
        // the part that fits up to its end; a title that fits is shown whole in both phases.
        if (titleTicks <= 20) {
            GameScreen.drawShadowText(g, currentTitle.substring(0, measureFitLength(currentTitle, textWidth)), centerX, 5, 17, 0xffff00, 0);
        } else if (titleTicks <= 40) {
            GameScreen.drawShadowText(g, currentTitle.substring(measureLineBreak(currentTitle, textWidth), currentTitle.length()), centerX, 5, 17, 0xffff00, 0);
            titleTicks = titleTicks == 40 ? 0 : titleTicks;
        }
        // Runs down to y 326, the same bottom edge as the confirm view (34 + 292). A 150-pixel
        // picture gives listTop 186, a height of 140 and 140 / 26 = 5 visible lines, clipped to
        // 130 pixels.
        int listHeight = 326 - listTop;
        boolean isScrollable = listHeight / 26 < lineLengths[0];
        g.setColor(0xffffff);
        g.setClip(0, listTop, 640, listHeight / 26 * 26);
        g.setColor(0xffff00);
        // Text that overflows is left-aligned at x 5 to leave room for the scrollbar, while text
        // that fits is centred at 320 with anchor 17.
        drawWrapped(g, currentDescription,
                isScrollable ? 5 : centerX,
                listTop - scrollOffset * 26,
                isScrollable ? 20 : 17,
                lineLengths);
        g.setClip(0, 0, 640, 360);
        if (listHeight / 26 < lineLengths[0]) {
            drawScrollbar(g, 630, listTop, listHeight, scrollOffset, lineLengths[0]);
        }
        switch (GameCanvas.pressedKey) {
            case -7:
                // Back frees the images before leaving for page 2.
                releaseImages();
                game.requestPage(2);
                return;
            case -6:
                try {
                    // platformRequest asks the device to open the selected address; any exception
                    // is dropped, and the app is ended either way.
                    STA.instance.platformRequest(currentUrl);
                } catch (Exception ignored) {
                }
                STA.instance.notifyDestroyed();
                return;
            default:
                // Runs only when neither soft key was pressed: held keys scroll the description,
                // and codes -4/54 or -3/52 step to the next or previous of the five entries,
                // resetting the scroll.
                switch (GameCanvas.heldKey) {
                    case -2:
                    case 56:
                        if (scrollOffset + listHeight / 26 < lineLengths[0]) {
                            scrollOffset++;
                        }
                        break;
                    case -1:
                    case 50:
                        if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                        break;
                }
                switch (GameCanvas.pressedKey) {
                    case -4:
                    case 54:
                        selectedIndex = GameCanvas.nextIndex(selectedIndex, 5, true);
                        scrollOffset = 0;
                        return;
                    case -3:
                    case 52:
                        selectedIndex = GameCanvas.previousIndex(selectedIndex, 5, true);
                        scrollOffset = 0;
                        return;
                }
                break;
        }
    }
}
