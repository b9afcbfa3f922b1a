package app.core.ui;

import java.io.ByteArrayInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import app.core.base.SoundClip;
import game.GameScreen;
import game.STA;

/**
 * The full-screen canvas. It owns the game loop, the key and touch state, the record buffer,
 * the sound channel and the drawing helpers the game uses through static members.
 */
public final class GameCanvas extends Canvas implements Runnable {
	// "No key".
	public static final int NONE = 268435455;
	private static final int WIDTH = 640;
	private static final int HEIGHT = 360;
	// About 16 frames per second.
	private static final int FRAME_MS = 60;
	private static final String RECORD_NAME = "sta";
	/**
	 * The whole buffer is stored as one record: 576 bytes, or 144 ints.
	 */
	private static final int RECORD_SIZE = 576;

	public static Graphics graphics;
	public static Font font;
	public static int volume = 50;
	public static int keyStates = 0;
	public static int pressedKey = NONE;
	public static int heldKey = NONE;
	public static int holdTime = 0;
	public static int offset = 0;
	public static int flashColor = -1;

	private static final Object lock = new Object();
	private static final Random rng = new Random();
	private static final int[] sines = new int[360];
	private static final byte[] records = new byte[RECORD_SIZE];
	// Touch areas: {key, x, y, w, h, hold}.
	private static final Vector areas = new Vector();

	// A press not yet published as pressedKey.
	private static int latchedKey = NONE;
	// The canvas's own copy of the held key, and the key held by the finger.
	private static int ownHeldKey = NONE;
	private static int touchKey = NONE;
	private static boolean inputEnabled = true;
	private static boolean popupActive = false;
	// The loop thread; a loop whose thread is no longer this one ends (stopLoop, exitGame, or a
	// restart that started a new loop before the old one noticed).
	private static volatile Thread loop;
	private static Player player;
	private static SoundClip current;

	private Screen screen;
	private Image buffer;
	private Graphics bufferGraphics;
	private boolean hidden = false;

	static {
		for (int i = 0; i < 360; ++i) {
			// Values are rounded half up, so sines[30] = 512 and sines[90] = 1024.
			sines[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 1024 + 0.5);
		}
	}

	public GameCanvas() {
		setFullScreenMode(true);
		// All drawing goes to this 640 x 360 buffer, and paint only copies it to the display.
		buffer = Image.createImage(WIDTH, HEIGHT);
		bufferGraphics = buffer.getGraphics();
		graphics = bufferGraphics;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		clearKeys();
	}

	/** Attaches the game screen and starts the loop thread (loading first). */
	public final void start(Screen screen) {
		this.screen = screen;
		// loop is set before start, so the first check in run sees its own thread.
		loop = new Thread(this);
		loop.start();
	}

	/** Ends the loop after the current frame. */
	public final void stopLoop() {
		loop = null;
	}

	public final void run() {
		Thread me = Thread.currentThread();
		// Twelve load steps run, 0, 10, ... 110, each drawing the bar at step/10+1 of 12. A
		// changed loop ends loading early.
		for (int step = 0; step <= 110 && loop == me; step += 10) {
			synchronized (lock) {
				graphics = bufferGraphics;
				try {
					// A failing step is printed and loading goes on.
					screen.onPageLoad(step);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// This resets graphics in case the step pointed it elsewhere.
				graphics = bufferGraphics;
				drawProgress(step / 10 + 1, 12);
			}
			flush();
		}
		synchronized (lock) {
			screen.requestPage(0);
		}
		while (loop == me) {
			long start = System.currentTimeMillis();
			synchronized (lock) {
				frame();
			}
			// A loop stopped during the frame does not show that frame.
			if (loop != me) {
				break;
			}
			flush();
			// The frame's own time is taken off. The sleep is at least 5 ms even when a frame runs
			// long, so other threads still get to run.
			long wait = FRAME_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 5 ? wait : 5);
			} catch (InterruptedException e) {
			}
		}
	}

	private void frame() {
		graphics = bufferGraphics;
		// A press latched by the event thread becomes pressedKey for exactly one frame, and the
		// finally below clears it.
		if (latchedKey != NONE) {
			pressedKey = latchedKey;
			latchedKey = NONE;
		}
		// holdTime counts frames while a key is held.
		if (heldKey != NONE) {
			++holdTime;
		}
		try {
			screen.updatePage();
			Graphics g = bufferGraphics;
			// This undoes any translation and clip left by the previous frame.
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			g.setClip(0, 0, WIDTH, HEIGHT);
			g.setFont(font);
			if (popupActive) {
				screen.onUpdate();
			} else {
				screen.paint(g);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			graphics = bufferGraphics;
			// The flash covers the whole finished frame once, then clears itself.
			if (flashColor != -1) {
				bufferGraphics.setClip(0, 0, WIDTH, HEIGHT);
				bufferGraphics.setColor(flashColor & 0xFFFFFF);
				bufferGraphics.fillRect(0, 0, WIDTH, HEIGHT);
				flashColor = -1;
			}
			// This is cleared even when the frame throws, so a press is never seen twice.
			pressedKey = NONE;
		}
	}

	private void drawProgress(int done, int total) {
		Graphics g = bufferGraphics;
		g.setClip(0, 0, WIDTH, HEIGHT);
		g.setColor(0);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.setColor(0xFFFFFF);
		g.drawRect(120, 300, 400, 12);
		// The fill width is 397 * done / total; for example, 6 of 12 gives 198 px.
		g.fillRect(122, 302, 397 * done / total, 9);
	}

	private void flush() {
		repaint();
		// serviceRepaints returns once paint has copied the buffer, so the next frame does not
		// draw into a buffer still being shown.
		serviceRepaints();
	}

	protected final void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public final void hideNotify() {
		synchronized (lock) {
			// Repeated hide or show events act only on a change of state.
			if (hidden) {
				return;
			}
			hidden = true;
			// Keys are cleared so that no key stays held across a hide or show.
			clearKeys();
			if (screen != null) {
				screen.hideNotify();
			}
		}
	}

	public final void showNotify() {
		synchronized (lock) {
			if (!hidden) {
				return;
			}
			hidden = false;
			clearKeys();
			if (screen != null) {
				screen.showNotify();
			}
		}
	}

	// ---- keys ----

	protected final void keyPressed(int keyCode) {
		synchronized (lock) {
			press(keyCode);
		}
	}

	protected final void keyReleased(int keyCode) {
		synchronized (lock) {
			clearBit(keyCode);
			// Held state is cleared only when the released key is the held one; other releases
			// clear just their bit.
			if (ownHeldKey == keyCode) {
				// The game may have rewritten heldKey (page 6 maps -3 to 52): the release clears
				// whatever it holds.
				ownHeldKey = NONE;
				heldKey = NONE;
				holdTime = 0;
			}
		}
	}

	private static void press(int key) {
		// latchedKey survives the release, so a press and release between two frames is still
		// seen.
		latchedKey = key;
		hold(key);
	}

	private static void hold(int key) {
		ownHeldKey = key;
		heldKey = key;
		holdTime = 0;
		setBit(key);
	}

	// The keyStates bit of a key: GameScreen.keyBit, and the QWERTY letters r t y f g h b give
	// the bits of 1 2 3 4 5 6 8.
	private static int bitOf(int key) {
		int bit = GameScreen.keyBit(key);
		if (bit >= 0) {
			return bit;
		}
		switch (key) {
			case 114:
				return 1;
			case 116:
				return 2;
			case 121:
				return 3;
			case 102:
				return 4;
			case 103:
				return 5;
			case 104:
				return 6;
			case 98:
				return 8;
			default:
				return -1;
		}
	}

	private static void setBit(int key) {
		int bit = bitOf(key);
		// While input is disabled presses set no bits, but releases still clear them and presses
		// are still latched.
		if (inputEnabled && bit >= 0) {
			keyStates |= 1 << bit;
		}
	}

	private static void clearBit(int key) {
		int bit = bitOf(key);
		if (bit >= 0) {
			keyStates &= ~(1 << bit);
		}
	}

	public static void clearKeys() {
		pressedKey = NONE;
		heldKey = NONE;
		latchedKey = NONE;
		ownHeldKey = NONE;
		touchKey = NONE;
		keyStates = 0;
		holdTime = 0;
	}

	public static void setInputEnabled(boolean enabled) {
		inputEnabled = enabled;
	}

	public static void setPopupActive(boolean active) {
		popupActive = active;
	}

	// Called as BattleField switches state: the key that asked for the switch is used up, so the
	// new state does not act on it in the same frame (-6 would open and at once resume the pause menu).
	public static void pause() {
		pressedKey = NONE;
	}

	// The other half of BattleField's state switch; nothing is left to restore.
	public static void resume() {
	}

	// ---- touch ----

	/** A touch area that presses its key and holds it while the finger is down. */
	public static void addTouchArea(int key, int x, int y, int w, int h) {
		addArea(key, x, y, w, h, 1);
	}

	/** A touch area that only presses its key. */
	public static void addTapArea(int key, int x, int y, int w, int h) {
		addArea(key, x, y, w, h, 0);
	}

	private static void addArea(int key, int x, int y, int w, int h, int hold) {
		synchronized (lock) {
			for (int i = areas.size() - 1; i >= 0; --i) {
				int[] a = (int[]) areas.elementAt(i);
				// An area with the same key and rectangle only has its hold mode updated, so it is
				// never added twice.
				if (a[0] == key && a[1] == x && a[2] == y && a[3] == w && a[4] == h) {
					a[5] = hold;
					return;
				}
			}
			areas.addElement(new int[] {key, x, y, w, h, hold});
		}
	}

	public static void removeTouchArea(int key) {
		synchronized (lock) {
			// Every area of the key is removed. The loop goes backwards so removals do not skip
			// elements.
			for (int i = areas.size() - 1; i >= 0; --i) {
				if (((int[]) areas.elementAt(i))[0] == key) {
					areas.removeElementAt(i);
				}
			}
		}
	}

	public static void clearTouchAreas() {
		synchronized (lock) {
			areas.removeAllElements();
		}
	}

	// The last added area that contains the point wins.
	private static int[] areaAt(int x, int y) {
		for (int i = areas.size() - 1; i >= 0; --i) {
			int[] a = (int[]) areas.elementAt(i);
			// The right and bottom edges are outside the area.
			if (x >= a[1] && x < a[1] + a[3] && y >= a[2] && y < a[2] + a[4]) {
				return a;
			}
		}
		return null;
	}

	protected final void pointerPressed(int x, int y) {
		synchronized (lock) {
			// A hold left by an earlier touch is released first.
			releaseTouch();
			int[] a = areaAt(x, y);
			if (a == null) {
				return;
			}
			// Every area latches a press; only hold areas also hold the key until the finger
			// leaves or lifts.
			latchedKey = a[0];
			if (a[5] == 1) {
				touchKey = a[0];
				hold(a[0]);
			}
		}
	}

	protected final void pointerDragged(int x, int y) {
		synchronized (lock) {
			if (touchKey == NONE) {
				return;
			}
			int[] a = areaAt(x, y);
			// Dragging off a hold area or onto a tap area releases the key. Dragging onto another
			// hold area switches the held key without a new press.
			if (a == null || a[5] != 1) {
				releaseTouch();
			} else if (a[0] != touchKey) {
				releaseTouch();
				touchKey = a[0];
				hold(a[0]);
			}
		}
	}

	protected final void pointerReleased(int x, int y) {
		synchronized (lock) {
			releaseTouch();
		}
	}

	private static void releaseTouch() {
		if (touchKey == NONE) {
			return;
		}
		clearBit(touchKey);
		// heldKey is cleared only while the touch still owns it, so a key pressed since keeps its
		// hold.
		if (ownHeldKey == touchKey) {
			ownHeldKey = NONE;
			heldKey = NONE;
			holdTime = 0;
		}
		touchKey = NONE;
	}

	// ---- records (big-endian, in memory until saveRecords) ----

	public static void loadRecords() {
		for (int i = 0; i < RECORD_SIZE; ++i) {
			// The buffer is zeroed first, so a missing store or short record leaves zeros. A
			// longer record is cut to 576 bytes.
			records[i] = 0;
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(RECORD_NAME, true);
			if (rs.getNumRecords() > 0) {
				// Record ID 1 is the first record added to a new store.
				byte[] data = rs.getRecord(1);
				if (data != null) {
					System.arraycopy(data, 0, records, 0, Math.min(data.length, RECORD_SIZE));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStore(rs);
		}
	}

	public static void saveRecords() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(RECORD_NAME, true);
			if (rs.getNumRecords() == 0) {
				// The first save adds record 1; later saves overwrite it.
				rs.addRecord(records, 0, RECORD_SIZE);
			} else {
				rs.setRecord(1, records, 0, RECORD_SIZE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStore(rs);
		}
	}

	private static void closeStore(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	public static int readInt(int offset, int index) {
		// index counts ints from offset; offset 16 and index 2 read bytes 24..27.
		int p = offset + 4 * index;
		return (records[p] & 0xFF) << 24 | (records[p + 1] & 0xFF) << 16 | (records[p + 2] & 0xFF) << 8
				| (records[p + 3] & 0xFF);
	}

	public static void writeInt(int value, int offset, int index) {
		int p = offset + 4 * index;
		records[p] = (byte) (value >> 24);
		records[p + 1] = (byte) (value >> 16);
		records[p + 2] = (byte) (value >> 8);
		records[p + 3] = (byte) value;
	}

	public static byte readByte(int offset) {
		return records[offset];
	}

	public static void writeByte(byte value, int offset) {
		records[offset] = value;
	}

	// ---- sound (one channel) ----

	/** Stops the current sound and plays clip at volume; nothing is played at volume 0. */
	public static synchronized void playSound(SoundClip clip, boolean loop) {
		// There is one channel, so the current sound stops even when the new clip cannot play.
		stopSound();
		if (clip == null || clip.data == null || volume <= 0) {
			return;
		}
		try {
			Player p = Manager.createPlayer(new ByteArrayInputStream(clip.data),
					clip.type != null ? clip.type : "audio/x-wav");
			// The fields are set before realize, so the stopSound on failure closes this player.
			player = p;
			current = clip;
			clip.player = p;
			p.realize();
			if (loop) {
				// A loop count of -1 repeats until the player is stopped.
				p.setLoopCount(-1);
			}
			VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(volume);
			}
			p.start();
		} catch (Throwable t) {
			// Any failure, including missing player support, leaves nothing playing.
			stopSound();
		}
	}

	public static void playMusic(SoundClip clip) {
		playSound(clip, true);
	}

	public static synchronized void stopSound() {
		if (player != null) {
			Player p = player;
			// The fields are cleared before stop and close, each of which may throw on its own.
			player = null;
			// The clip's player is cleared only if it still refers to this player.
			if (current != null && current.player == p) {
				current.player = null;
			}
			current = null;
			try {
				p.stop();
			} catch (Throwable t) {
			}
			try {
				p.close();
			} catch (Throwable t) {
			}
		}
	}

	// ---- drawing on the current GameCanvas.graphics ----

	public static void clearScreen(int rgb) {
		graphics.setColor(rgb);
		graphics.fillRect(0, 0, WIDTH, HEIGHT);
	}

	/** Draws the sub-rectangle (sx,sy,w,h) of img at (x,y), TOP|LEFT. */
	public static void drawRegion(Image img, int x, int y, int sx, int sy, int w, int h) {
		if (img == null) {
			return;
		}
		// Unlike GfxUtil.drawRegion, a negative sx or sy is not clamped; nothing is drawn.
		if (sx + w > img.getWidth()) {
			w = img.getWidth() - sx;
		}
		if (sy + h > img.getHeight()) {
			h = img.getHeight() - sy;
		}
		if (w <= 0 || h <= 0 || sx < 0 || sy < 0) {
			return;
		}
		graphics.drawRegion(img, sx, sy, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawMirrored(Image img, int x, int y, int anchor) {
		drawTransformed(img, x, y, anchor, Sprite.TRANS_MIRROR);
	}

	/** Draws img with a Sprite TRANS_* transform at anchor. */
	public static void drawTransformed(Image img, int x, int y, int anchor, int transform) {
		if (img == null) {
			return;
		}
		graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	/** Draws img with a Sprite TRANS_* transform at TOP|LEFT. */
	public static void drawTransformed(Image img, int x, int y, int transform) {
		drawTransformed(img, x, y, Graphics.TOP | Graphics.LEFT, transform);
	}

	/** Draws a map tile with its 4-bit flip code at TOP|LEFT; the low 3 bits are the transform. */
	public static void drawFlipped(Image img, int x, int y, int flipCode) {
		// Only bits 0..2 are used, and bit 3 is ignored.
		drawTransformed(img, x, y, Graphics.TOP | Graphics.LEFT, flipCode & 7);
	}

	/** sin(deg) x 1024. */
	public static int sine(int deg) {
		// Java's % keeps the sign, so -90 becomes 270 and sine(-90) = -1024.
		deg %= 360;
		if (deg < 0) {
			deg += 360;
		}
		return sines[deg];
	}

	/** cos(deg) x 1024. */
	public static int cosine(int deg) {
		// For example, cosine(0) reads sines[90] = 1024.
		return sine(deg + 90);
	}

	// ---- other ----

	/** A random int in [lo,hi). */
	public static int randomInt(int lo, int hi) {
		// An empty or reversed range gives lo.
		if (hi <= lo) {
			return lo;
		}
		return lo + rng.nextInt(hi - lo);
	}

	/** A random int in [lo,hi]. */
	public static int random(int lo, int hi) {
		return randomInt(lo, hi + 1);
	}

	/** i+1; past the end 0 if wrap, else n-1. */
	public static int nextIndex(int i, int n, boolean wrap) {
		if (n <= 0) {
			return 0;
		}
		++i;
		if (i >= n) {
			return wrap ? 0 : n - 1;
		}
		// An i below -1 is raised to 0. nextIndex(4, 5, false) is 4, and with wrap it is 0.
		return i < 0 ? 0 : i;
	}

	/** i-1; before the start n-1 if wrap, else 0. */
	public static int previousIndex(int i, int n, boolean wrap) {
		if (n <= 0) {
			return 0;
		}
		--i;
		if (i < 0) {
			return wrap ? n - 1 : 0;
		}
		// An i at or past n is lowered to n - 1.
		return i >= n ? n - 1 : i;
	}

	/** Called once by load step 0; the canvas needs nothing set up there, so it does nothing. */
	public static void initialize(int a, int b) {
	}

	/** Raw font entry: 3 bytes face, style, size for Font.getFont. */
	public static void loadFontData(byte[] data) {
		if (data == null || data.length < 3) {
			return;
		}
		try {
			// Values Font.getFont rejects leave the current font in place.
			font = Font.getFont(data[0] & 0xFF, data[1] & 0xFF, data[2] & 0xFF);
		} catch (IllegalArgumentException e) {
		}
	}

	/** Stops the sound and the loop, then destroys the MIDlet. Nothing is saved. */
	public static void exitGame() {
		stopSound();
		// Clearing loop makes the loop thread end after its current frame.
		loop = null;
		if (STA.instance != null) {
			STA.instance.notifyDestroyed();
		}
	}
}
