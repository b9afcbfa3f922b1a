package app.core.gfx;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import app.core.ui.GameCanvas;

/**
 * Static drawing helpers. Methods without a Graphics argument draw on GameCanvas.graphics.
 */
public final class GfxUtil {
	/**
	 * Size of the translucent tiles that fillTranslucent draws.
	 */
	private static final int BAND_WIDTH = 640;
	private static final int BAND_HEIGHT = 20;
	/**
	 * Translucent tiles by ARGB colour; emptied when it holds too many colours.
	 */
	private static Hashtable bands = new Hashtable();

	private GfxUtil() {
	}

	/**
	 * Empties the tile cache of fillTranslucent.
	 */
	public static void init() {
		bands.clear();
	}

	/**
	 * Fills a rectangle with {@code rgb} at opacity {@code alphaPct} (0..100; 100 is opaque), by
	 * drawing a translucent ARGB image over it (drawImage blends, drawRGB does not on every
	 * implementation).
	 */
	public static void fillTranslucent(int x, int y, int w, int h, int rgb, int alphaPct) {
		// Nothing is drawn for an empty rectangle or zero opacity.
		if (w <= 0 || h <= 0 || alphaPct <= 0) {
			return;
		}
		if (alphaPct > 100) {
			alphaPct = 100;
		}
		// The key is the ARGB pixel itself. For example, 50% gives 50*255/100 = 127, so the alpha
		// byte is 0x7F.
		Integer key = new Integer(((alphaPct * 255 / 100) << 24) | (rgb & 0xFFFFFF));
		Image band = (Image) bands.get(key);
		if (band == null) {
			// At most 16 colours are kept; when the cache is full it is emptied rather than
			// trimmed. Each tile is 640 x 20 = 12800 pixels.
			if (bands.size() >= 16) {
				bands.clear();
			}
			int[] pixels = new int[BAND_WIDTH * BAND_HEIGHT];
			for (int i = pixels.length - 1; i >= 0; --i) {
				pixels[i] = key.intValue();
			}
			band = Image.createRGBImage(pixels, BAND_WIDTH, BAND_HEIGHT, true);
			bands.put(key, band);
		}
		Graphics g = GameCanvas.graphics;
		// Tiles cover the rectangle, and the last one in each row and column is cut to what
		// remains. For example, h = 45 draws rows of 20, 20 and 5.
		for (int row = 0; row < h; row += BAND_HEIGHT) {
			for (int col = 0; col < w; col += BAND_WIDTH) {
				g.drawRegion(band, 0, 0, w - col < BAND_WIDTH ? w - col : BAND_WIDTH, h - row < BAND_HEIGHT ? h - row : BAND_HEIGHT, Sprite.TRANS_NONE, x + col, y + row, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Repeats {@code img} left to right from (x, y), TOP|LEFT, over {@code width} pixels; the
	 * last copy is cut at the width.
	 */
	public static void drawTiled(Image img, int x, int y, int width) {
		Graphics g = GameCanvas.graphics;
		int w = img.getWidth();
		int h = img.getHeight();
		for (int dx = 0; dx < width; dx += w) {
			g.drawRegion(img, 0, 0, width - dx < w ? width - dx : w, h, Sprite.TRANS_NONE, x + dx, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws {@code s} one pixel off in the four directions in {@code outlineColor}, then at
	 * (x, y) in {@code color}.
	 */
	public static void drawOutlinedString(Graphics g, String s, int x, int y, int anchor, int color, int outlineColor) {
		// The outline goes first so the text lies on top. The colour is left set to color.
		g.setColor(outlineColor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Draws the source rectangle (sx, sy, w, h) of {@code img} at (dx, dy) with {@code anchor}.
	 * The rectangle is cut to the image; nothing is drawn when it is empty.
	 */
	public static void drawRegion(Image img, int dx, int dy, int sx, int sy, int w, int h, int anchor) {
		// A negative sx or sy is moved to 0 without changing w or h; the checks below cut the
		// rectangle at the image edge.
		if (sx < 0) {
			sx = 0;
		}
		if (sy < 0) {
			sy = 0;
		}
		if (sx + w > img.getWidth()) {
			w = img.getWidth() - sx;
		}
		if (sy + h > img.getHeight()) {
			h = img.getHeight() - sy;
		}
		if (w <= 0 || h <= 0) {
			return;
		}
		GameCanvas.graphics.drawRegion(img, sx, sy, w, h, Sprite.TRANS_NONE, dx, dy, anchor);
	}

	/**
	 * Draws {@code img} with its transformed top-left at (x, y); {@code t} is a Sprite.TRANS_*
	 * value 0..7.
	 */
	public static void drawTransformed(Image img, int x, int y, int t) {
		GameCanvas.graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * A {@code size} x {@code size} transparent image holding a disc of {@code rgb} at opacity
	 * {@code alphaPct} (0..100), centred on (cx, cy) with the given radius.
	 */
	public static Image createImage(int cx, int cy, int size, int rgb, int alphaPct, int radius) {
		int[] pixels = new int[size * size];
		// Outside the disc the pixels stay 0, which is fully transparent.
		int argb = ((alphaPct * 255 / 100) << 24) | (rgb & 0xFFFFFF);
		for (int y = 0; y < size; ++y) {
			for (int x = 0; x < size; ++x) {
				// The edge is inclusive, so radius 0 still sets the single pixel at (cx, cy).
				if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= radius * radius) {
					pixels[y * size + x] = argb;
				}
			}
		}
		return Image.createRGBImage(pixels, size, size, true);
	}
}
