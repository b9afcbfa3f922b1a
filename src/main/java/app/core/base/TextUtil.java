package app.core.base;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import app.core.ui.GameCanvas;

/**
 * A UTF-8 text split into lines, and the line-wrapping helpers for drawn text.
 */
public final class TextUtil {
	/**
	 * Number of lines, at least 1.
	 */
	public int lineCount;
	private String[] lines;

	/**
	 * Splits UTF-8 text at '\n'; '\r' is dropped, and a newline at the very end does not start
	 * another line.
	 */
	public TextUtil(byte[] utf8) {
		String text;
		try {
			text = new String(utf8, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// This falls back to the platform's default encoding when UTF-8 is not supported.
			text = new String(utf8);
		}
		// This drops a leading byte order mark, so the first line does not start with U+FEFF.
		if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
			text = text.substring(1);
		}
		Vector found = new Vector();
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			if (c == '\n') {
				found.addElement(line.toString());
				line.setLength(0);
			} else if (c != '\r') {
				line.append(c);
			}
		}
		// Empty input still gives one empty line. "a\n" gives one line, and "a\n\nb" gives three
		// lines with an empty middle one.
		if (line.length() > 0 || found.size() == 0) {
			found.addElement(line.toString());
		}
		this.lineCount = found.size();
		this.lines = new String[this.lineCount];
		found.copyInto(this.lines);
	}

	public String getLine(int i) {
		return this.lines[i];
	}

	public void dispose() {
		this.lines = null;
	}

	/**
	 * Breaks {@code text} into lines no wider than {@code widthPx} in GameCanvas.font. Lines break
	 * after a space, between CJK characters, inside a word only when it does not fit alone, and
	 * after each '\n' (which stays at the end of its line).
	 *
	 * @param n the number of lines shown; the result is not cut to it
	 * @return {lineCount, len0, len1, ...}, the lengths in characters
	 */
	public static byte[] wrap(String text, int widthPx, int n) {
		Font font = GameCanvas.font != null ? GameCanvas.font : Font.getDefaultFont();
		int length = text.length();
		// Slot 0 holds the count. Every line takes at least one character, so length lines fit,
		// and +2 still leaves room when the text is empty.
		byte[] found = new byte[length + 2];
		int count = 0;
		int start = 0;
		int lineWidth = 0;
		int breakAt = -1;
		int i = 0;
		while (i < length) {
			char c = text.charAt(i);
			if (c == '\n') {
				found[++count] = (byte) (i + 1 - start);
				start = i + 1;
				lineWidth = 0;
				breakAt = -1;
				++i;
				continue;
			}
			int w = font.charWidth(c);
			// The check i > start makes every line take at least one character, so the loop always
			// advances, even when one character is wider than widthPx.
			if (lineWidth + w > widthPx && i > start) {
				// This breaks after the last space or CJK character inside the line, else cuts the
				// word at i. For "ab cd" with room for 4 characters, 'd' overflows, the line is
				// "ab " (3), and "c" moves on.
				int end = breakAt > start ? breakAt : i;
				found[++count] = (byte) (end - start);
				start = end;
				// Characters already measured past the break move to the new line. i is not
				// advanced, so c is measured again against that line.
				lineWidth = font.substringWidth(text, start, i - start);
				breakAt = -1;
				continue;
			}
			lineWidth += w;
			// Every character from U+2E80 up counts as one a line may break after.
			if (c == ' ' || c >= '\u2E80') {
				breakAt = i + 1;
			}
			++i;
		}
		// Trailing text is the last line. Empty text gives one line of length 0, and a final '\n'
		// adds no empty line.
		if (start < length || count == 0) {
			found[++count] = (byte) (length - start);
		}
		found[0] = (byte) count;
		byte[] result = new byte[count + 1];
		System.arraycopy(found, 0, result, 0, count + 1);
		return result;
	}

	/**
	 * Splits {@code text} at {@code sep} ("||" gives an empty line) and wraps each piece to
	 * {@code widthPx}.
	 */
	public static String[] splitLines(String text, char sep, int widthPx) {
		Vector found = new Vector();
		int start = 0;
		while (true) {
			int end = text.indexOf(sep, start);
			String piece = end < 0 ? text.substring(start) : text.substring(start, end);
			byte[] info = wrap(piece, widthPx, 0);
			int pos = 0;
			for (int i = 1; i <= info[0]; ++i) {
				// The last line takes whatever is left of the piece, not its stored length.
				int next = i == info[0] ? piece.length() : pos + info[i];
				// wrap keeps a '\n' at the end of its line, and it is dropped from the string
				// here.
				int stop = next > pos && piece.charAt(next - 1) == '\n' ? next - 1 : next;
				found.addElement(piece.substring(pos, stop));
				pos = next;
			}
			if (end < 0) {
				break;
			}
			// "a||b" gives "a", "", "b". A trailing separator leaves an empty piece, which wrap
			// returns as one empty line.
			start = end + 1;
		}
		String[] result = new String[found.size()];
		found.copyInto(result);
		return result;
	}
}
