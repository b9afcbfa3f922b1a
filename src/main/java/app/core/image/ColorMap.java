package app.core.image;

/**
 * A colour substitution applied to ARGB pixels. Colours are 0xRRGGBB; the alpha of a pixel is
 * kept, and fully transparent pixels are never changed.
 */
public final class ColorMap {
	private int[] from;
	private int[] to;
	private int color;

	/**
	 * Recolours {@code from[i]} to {@code to[i]}; other colours stay as they are.
	 */
	public ColorMap(int[] from, int[] to) {
		this.from = from;
		this.to = to;
	}

	/**
	 * Every colour that is not fully transparent becomes {@code rgb}.
	 */
	public ColorMap(int rgb) {
		// Here from stays null, which makes apply recolour every visible pixel.
		this.color = rgb & 0xFFFFFF;
	}

	/**
	 * @param argb pixel as returned by Image.getRGB
	 * @return the recoloured pixel with the same alpha
	 */
	public int apply(int argb) {
		// A fully transparent pixel keeps its RGB even when it matches a from colour.
		if ((argb >>> 24) == 0) {
			return argb;
		}
		if (this.from == null) {
			return (argb & 0xFF000000) | this.color;
		}
		int rgb = argb & 0xFFFFFF;
		// If a colour appears twice in from, the first match wins.
		for (int i = 0; i < this.from.length; ++i) {
			if (this.from[i] == rgb) {
				return (argb & 0xFF000000) | (this.to[i] & 0xFFFFFF);
			}
		}
		return argb;
	}
}
