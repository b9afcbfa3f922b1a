package app.core.base;

import java.io.IOException;

import javax.microedition.media.Player;

import app.core.res.ImageLoader;
import app.core.ui.GameCanvas;

/**
 * A sound resource "/sound/<name>.wav" held as bytes. GameCanvas builds a Player from
 * {@link #data} and {@link #type} each time it plays the clip, and keeps it in {@link #player}
 * while it plays.
 */
public final class SoundClip {
	public byte[] data;
	public String type = "audio/x-wav";
	/**
	 * The player GameCanvas is playing this clip with, or null; set and cleared by GameCanvas.
	 */
	public Player player;

	public SoundClip(String name) throws IOException {
		this.data = ImageLoader.readResource("/sound/" + name + ".wav");
	}

	/**
	 * Stops this clip if GameCanvas is playing it.
	 */
	public void stop() {
		if (this.player != null) {
			// stopSound stops the one shared channel, and it clears this field only when this clip
			// is the one playing.
			GameCanvas.stopSound();
		}
	}
}
