package app.core.res;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import app.core.image.ColorMap;
import game.GameScreen;

/**
 * A pack of numbered entries. Image entry i of pack P is the PNG resource "/P/i.png" and data
 * entry i is the resource "/P/i". Decoded images are cached until {@link #dispose()}; the loader
 * stays usable after {@link #close()} and {@link #dispose()}.
 */
public final class ImageLoader {
	/**
	 * The image of the last loadImage, loadBlended or loadTransformed call.
	 */
	public Image image;

	private String name;
	private int count;
	private Image[] images;
	/**
	 * Entry sizes read from the PNG headers; 0 while unknown.
	 */
	private int[] widths;
	private int[] heights;
	/**
	 * Blended and recoloured copies, keyed by index, palette and alpha.
	 */
	private Hashtable variants = new Hashtable();
	private DataInputStream stream;

	/**
	 * @param name  pack name (resource folder)
	 * @param count number of entries; 0 for a pack that is only read with readData
	 * @param cache image cache size (every image entry is cached, so this is not used)
	 */
	public ImageLoader(String name, int count, int cache) throws IOException {
		this(name, count, cache, true);
	}

	/**
	 * @param open false leaves the pack to a later {@link #open()}
	 */
	public ImageLoader(String name, int count, int cache, boolean open) throws IOException {
		this.name = name;
		this.count = count;
		// The arrays grow through ensure, so count does not bound the indexes used later.
		this.images = new Image[count];
		this.widths = new int[count];
		this.heights = new int[count];
		if (open) {
			this.open();
		}
	}

	/**
	 * Every entry is its own resource, so there is no index to read and nothing to keep open;
	 * entries are opened when they are read. Calling this again does nothing.
	 */
	public void open() throws IOException {
	}

	/**
	 * Decodes and caches every image entry 0..count-1 that exists.
	 */
	public void loadAll() throws IOException {
		for (int i = 0; i < this.count; ++i) {
			this.loadImage(i);
		}
	}

	/**
	 * Returns image entry {@code index}, decoding it on first use, and stores it in {@link #image}.
	 * A missing entry gives null.
	 */
	public Image loadImage(int index) {
		this.ensure(index);
		if (this.images[index] == null) {
			try {
				// A missing entry leaves the slot null, so every later call tries to decode it
				// again.
				this.images[index] = Image.createImage(this.path(index) + ".png");
			} catch (IOException e) {
			}
		}
		this.image = this.images[index];
		return this.image;
	}

	/**
	 * Puts into {@link #image} a copy of entry {@code index} drawn at opacity {@code alphaPct}
	 * (0..100) and recoloured with {@code GameScreen.palettes[palette]} unless palette is -1.
	 */
	public void loadBlended(int index, byte palette, int alphaPct) {
		if (alphaPct > 100) {
			alphaPct = 100;
		} else if (alphaPct < 0) {
			alphaPct = 0;
		}
		// With no palette and full opacity no copy is made; the cached original is used.
		if (palette < 0 && alphaPct == 100) {
			this.loadImage(index);
			return;
		}
		// Palette -1 becomes 255. For example, index 3, palette 2 and alpha 50 give 0x30000 |
		// 0x200 | 0x32 = 0x30232.
		Integer key = new Integer((index << 16) | ((palette & 255) << 8) | alphaPct);
		Image variant = (Image) this.variants.get(key);
		if (variant == null) {
			Image source = this.loadImage(index);
			if (source == null) {
				// loadImage has already set image to null here, and nothing is cached.
				return;
			}
			ColorMap map = palette < 0 ? null : GameScreen.palettes[palette];
			int w = source.getWidth();
			int h = source.getHeight();
			int[] rgb = new int[w * h];
			source.getRGB(rgb, 0, w, 0, 0, w, h);
			for (int i = 0; i < rgb.length; ++i) {
				int p = rgb[i];
				if (map != null) {
					p = map.apply(p);
				}
				// Recolouring comes first, so ColorMap sees the original alpha; then alpha is
				// scaled. 255 at 50% gives 127, and 0 stays 0.
				rgb[i] = (((p >>> 24) * alphaPct / 100) << 24) | (p & 0xFFFFFF);
			}
			variant = Image.createRGBImage(rgb, w, h, true);
			this.variants.put(key, variant);
		}
		this.image = variant;
	}

	/**
	 * Puts into {@link #image} entry {@code index} recoloured with
	 * {@code GameScreen.palettes[palette]}, or the plain image when palette is -1.
	 */
	public void loadTransformed(int index, byte palette) {
		this.loadBlended(index, palette, 100);
	}

	/**
	 * Pixel width of image entry {@code index}, read from its PNG header when it is not decoded.
	 */
	public int getWidth(int index) {
		this.ensure(index);
		if (this.images[index] != null) {
			return this.images[index].getWidth();
		}
		// A size of 0 means unknown, so for a missing entry the header is looked for again on each
		// call.
		if (this.widths[index] == 0) {
			this.readSize(index);
		}
		return this.widths[index];
	}

	/**
	 * Pixel height of image entry {@code index}, read from its PNG header when it is not decoded.
	 */
	public int getHeight(int index) {
		this.ensure(index);
		if (this.images[index] != null) {
			return this.images[index].getHeight();
		}
		if (this.heights[index] == 0) {
			this.readSize(index);
		}
		return this.heights[index];
	}

	/**
	 * The bytes of data entry {@code index}.
	 */
	public byte[] readData(int index) throws IOException {
		return readResource(this.path(index));
	}

	/**
	 * The bytes of the resource at {@code path}.
	 */
	public static byte[] readResource(String path) throws IOException {
		InputStream in = ImageLoader.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException(path);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// The resource length is not known up front, so it is copied in 1 KB reads until the
			// end.
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * A stream at the first byte of data entry {@code index}. The caller closes it; close() also
	 * closes the last stream opened here.
	 */
	public DataInputStream openStream(int index) throws IOException {
		// Only one stream is tracked, so opening another closes the one returned by the previous
		// call.
		this.close();
		InputStream in = this.getClass().getResourceAsStream(this.path(index));
		if (in == null) {
			throw new IOException(this.path(index));
		}
		this.stream = new DataInputStream(in);
		return this.stream;
	}

	/**
	 * Closes the last stream opened by openStream, if any. Later reads open their entry again.
	 */
	public void close() {
		if (this.stream != null) {
			try {
				this.stream.close();
			} catch (IOException e) {
			}
			this.stream = null;
		}
	}

	/**
	 * Drops every cached image; later loads decode them again.
	 */
	public void dispose() {
		// The sizes read from headers are kept; they do not change.
		for (int i = 0; i < this.images.length; ++i) {
			this.images[i] = null;
		}
		this.variants.clear();
		this.image = null;
	}

	private String path(int index) {
		return "/" + this.name + "/" + index;
	}

	/**
	 * Grows the per-entry arrays so that {@code index} fits.
	 */
	private void ensure(int index) {
		// The arrays only grow. A negative index passes this check and throws at the array access
		// in the caller.
		if (index < this.images.length) {
			return;
		}
		Image[] newImages = new Image[index + 1];
		int[] newWidths = new int[index + 1];
		int[] newHeights = new int[index + 1];
		System.arraycopy(this.images, 0, newImages, 0, this.images.length);
		System.arraycopy(this.widths, 0, newWidths, 0, this.widths.length);
		System.arraycopy(this.heights, 0, newHeights, 0, this.heights.length);
		this.images = newImages;
		this.widths = newWidths;
		this.heights = newHeights;
	}

	/**
	 * Reads width and height from the IHDR chunk, which follows the 8-byte PNG signature, the
	 * chunk length and the chunk type. A missing entry leaves both at 0.
	 */
	private void readSize(int index) {
		InputStream in = this.getClass().getResourceAsStream(this.path(index) + ".png");
		if (in == null) {
			return;
		}
		try {
			DataInputStream dis = new DataInputStream(in);
			// These four ints skip the signature (two), the chunk length and the chunk type. A
			// file too short for the height leaves it at 0.
			dis.readInt();
			dis.readInt();
			dis.readInt();
			dis.readInt();
			this.widths[index] = dis.readInt();
			this.heights[index] = dis.readInt();
		} catch (IOException e) {
		}
		// The stream is closed even when the read failed.
		try {
			in.close();
		} catch (IOException e) {
		}
	}
}
