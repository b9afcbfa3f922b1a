package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.core.ui.GameCanvas;

/**
 * The MIDlet. The first startApp creates the canvas and the game screen and starts the loop;
 * later calls are resumes.
 */
public class STA extends MIDlet {
	public static STA instance;
	private GameCanvas canvas;

	public STA() {
		instance = this;
	}

	protected void startApp() {
		instance = this;
		// startApp runs again on every resume, so the canvas and screen are made only once and
		// later calls reshow the same canvas.
		if (canvas == null) {
			canvas = new GameCanvas();
			GameScreen screen = new GameScreen(canvas);
			Display.getDisplay(this).setCurrent(canvas);
			canvas.start(screen);
		} else {
			Display.getDisplay(this).setCurrent(canvas);
			canvas.showNotify();
		}
	}

	protected void pauseApp() {
		if (canvas != null) {
			canvas.hideNotify();
		}
	}

	protected void destroyApp(boolean unconditional) {
		// Sound stops even when no canvas was ever made.
		GameCanvas.stopSound();
		if (canvas != null) {
			canvas.stopLoop();
		}
	}
}
