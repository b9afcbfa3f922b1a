package game;

import javax.microedition.lcdui.Font;

/**
 * Shared constants. font is the same Font as GameCanvas.font.
 */
public final class Constants {
	public static Font font;
}
