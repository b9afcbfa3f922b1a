package app.core.map.sprite;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.res.ImageLoader;
import app.core.ui.GameCanvas;
import app.map.source.TileProvider;

/**
 * Animation frames built from images of a TileProvider's packs. The resource "/<dataName>" holds,
 * big-endian, for each frame: s16 width, s16 height, s16 pivotX, s16 pivotY, u8 partCount, then
 * partCount x {u8 bankType, u8 bankIndex, u16 imageIndex, s16 dx, s16 dy, u8 transform}. A part is
 * image {@code provider.getBank(bankType, bankIndex).loadImage(imageIndex)} drawn with the Sprite
 * transform at (dx, dy) from the frame's top-left.
 */
public final class SpriteSheet {
	/**
	 * A part transform followed by a horizontal mirror, as one Sprite transform.
	 */
	private static final int[] MIRRORED = {2, 3, 0, 1, 5, 4, 7, 6};

	private TileProvider provider;
	private int frame;
	private int[] widths;
	private int[] heights;
	private int[] pivotXs;
	private int[] pivotYs;
	/**
	 * Per frame, six ints per part: bankType, bankIndex, imageIndex, dx, dy, transform.
	 */
	private int[][] parts;
	/**
	 * Recoloured part images, keyed by bank, image and palette.
	 */
	private Hashtable recoloured = new Hashtable();

	public SpriteSheet(TileProvider provider, String dataName, int frameCount) throws IOException {
		this.provider = provider;
		InputStream in = this.getClass().getResourceAsStream("/" + dataName);
		// A missing resource gives a null stream, which is turned into an IOException naming the
		// path.
		if (in == null) {
			throw new IOException("/" + dataName);
		}
		DataInputStream dis = new DataInputStream(in);
		try {
			this.widths = new int[frameCount];
			this.heights = new int[frameCount];
			this.pivotXs = new int[frameCount];
			this.pivotYs = new int[frameCount];
			this.parts = new int[frameCount][];
			// The resource must hold at least frameCount frames, else readShort throws
			// EOFException; bytes after them are ignored.
			for (int f = 0; f < frameCount; ++f) {
				this.widths[f] = dis.readShort();
				this.heights[f] = dis.readShort();
				this.pivotXs[f] = dis.readShort();
				this.pivotYs[f] = dis.readShort();
				// partCount is one unsigned byte, so a frame has at most 255 parts.
				int[] data = new int[dis.readUnsignedByte() * 6];
				for (int i = 0; i < data.length; i += 6) {
					data[i] = dis.readUnsignedByte();
					data[i + 1] = dis.readUnsignedByte();
					data[i + 2] = dis.readUnsignedShort();
					data[i + 3] = dis.readShort();
					data[i + 4] = dis.readShort();
					// The mask keeps the transform in 0..7 so it can index MIRRORED.
					data[i + 5] = dis.readUnsignedByte() & 7;
				}
				this.parts[f] = data;
			}
		} finally {
			dis.close();
		}
	}

	public void setFrame(int f) {
		this.frame = f;
	}

	/**
	 * Draws the current frame with its top-left at (x, y); a non-zero transform (2) mirrors the
	 * whole frame inside its box.
	 */
	public void draw(int x, int y, int transform) {
		this.drawFrame(x, y, Graphics.TOP | Graphics.LEFT, transform, -1);
	}

	/**
	 * Draws the current frame placed by {@code anchor} on its box; {@code palette} -1 draws the
	 * images as they are, otherwise recoloured with GameScreen.palettes[palette].
	 */
	public void drawFrame(int x, int y, int anchor, int transform, int palette) {
		int w = this.widths[this.frame];
		int h = this.heights[this.frame];
		// HCENTER is checked before RIGHT, and with neither the frame is left-aligned. An odd
		// width rounds the half down.
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= h / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= h;
		}
		Graphics g = GameCanvas.graphics;
		int[] data = this.parts[this.frame];
		for (int i = 0; i < data.length; i += 6) {
			// A part whose bank is not there is skipped.
			Image img = this.partImage(data[i], data[i + 1], data[i + 2], palette);
			if (img == null) {
				continue;
			}
			int t = data[i + 5];
			int px = x + data[i + 3];
			// Any non-zero transform mirrors; no other whole-frame transform is applied.
			if (transform != 0) {
				// The part's box is mirrored inside the frame box, and its image mirrored too.
				px = x + w - data[i + 3] - (t < 4 ? img.getWidth() : img.getHeight());
				t = MIRRORED[t];
			}
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, px, y + data[i + 4], Graphics.TOP | Graphics.LEFT);
		}
	}

	public int getPivotX() {
		return this.pivotXs[this.frame];
	}

	public int getPivotY() {
		return this.pivotYs[this.frame];
	}

	public int getWidth() {
		return this.widths[this.frame];
	}

	public int getHeight() {
		return this.heights[this.frame];
	}

	/**
	 * Builds the recoloured images of {@code frame} for {@code GameScreen.palettes[palette]}
	 * ahead of drawing.
	 */
	public void patchTile(int frame, int palette) {
		int[] data = this.parts[frame];
		for (int i = 0; i < data.length; i += 6) {
			this.partImage(data[i], data[i + 1], data[i + 2], palette);
		}
	}

	/**
	 * Drops the recoloured images; the sheet stays usable.
	 */
	public void clear() {
		this.recoloured.clear();
	}

	public void dispose() {
		this.clear();
		this.widths = null;
		this.heights = null;
		this.pivotXs = null;
		this.pivotYs = null;
		this.parts = null;
		this.provider = null;
	}

	private Image partImage(int bankType, int bankIndex, int index, int palette) {
		ImageLoader bank = this.provider.getBank(bankType, bankIndex);
		if (bank == null) {
			return null;
		}
		if (palette < 0) {
			// Plain images come from the bank's own cache, not from recoloured.
			return bank.loadImage(index);
		}
		// Keys stay distinct only while bankType and bankIndex are below 16, palette below 256 and
		// index below 65536.
		Integer key = new Integer((bankType << 28) | (bankIndex << 24) | (palette << 16) | index);
		Image img = (Image) this.recoloured.get(key);
		if (img == null) {
			bank.loadTransformed(index, (byte) palette);
			// loadTransformed leaves its result in bank.image, which is null for a missing entry.
			// Then nothing is cached, and the next call tries again.
			img = bank.image;
			if (img != null) {
				this.recoloured.put(key, img);
			}
		}
		return img;
	}
}
