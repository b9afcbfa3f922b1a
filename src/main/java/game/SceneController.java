package game;

/**
 * Per-page hook of GameScreen: reset() on a page switch, begin() once the new page is set up,
 * update() on every painted frame. Nothing reads anything back from it.
 */
public final class SceneController {
	private final GameScreen screen;

	public SceneController(GameScreen screen) {
		this.screen = screen;
	}

	/**
	 * The hooks are empty, so calls to them have no effect in any order.
	 */
	public final void reset() {
	}

	public final void begin() {
	}

	public final void update() {
	}
}
