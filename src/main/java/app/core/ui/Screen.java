package app.core.ui;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The lifecycle GameCanvas drives on the game screen: loading steps, page switches, one paint
 * per frame (or onUpdate while the purchase popup is up) and the show/hide notifications.
 */
public interface Screen {
	/**
	 * n is the loading step being run; a step may fail with IOException while reading resources.
	 */
	void onPageLoad(int n) throws IOException;

	void updatePage();

	void paint(Graphics g);

	void onUpdate();

	void hideNotify();

	void showNotify();

	void onActionPressed(int n);

	void onActionReleased(int n);

	void onActionRepeated(int n);

	void requestPage(int page);
}
