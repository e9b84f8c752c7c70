import javax.microedition.lcdui.Graphics;

/**
 * Layer that delegates its painting to the game screen.
 */
public final class BackgroundLayer implements Bounds {
	/** Pointer to the main game screen. */
	private final GameScreen screen;

	/** Class bounds. */
	private int[] bounds;

	/** Sets up class contents.
	 * @param screen	Reference to the parent {@link GameScreen}. */
	public BackgroundLayer(GameScreen screen) {
		this.screen = screen;

		// Bounds span the full game width and only the HUD height, and are fixed when the layer is
		// built.
		bounds = new int[] { 0, 0, GameCanvas.gameWidth, GameScreen.hudHeight };
	}

	/**
	 * {@inheritDoc}
	 * See {@link GameScreen#paintHud}.
	 */
	public final boolean draw(Graphics graphics, int x, int y) {
		// Painting is delegated entirely to the screen, which receives the offsets unchanged.
		screen.paintHud(graphics, x, y);

		return true;
	}

	/** {@inheritDoc} */
	public final int[] getBounds() { return bounds; }
}
