/**
 * The backdrop rectangle around the game area, in the theme's colour.
 */
public final class DigitSet extends ColorFilter
{
	public DigitSet(int x, int y, int width, int height)
	{
		super(x, y, width, height);
		setColor(GameCanvas.getStyle());
	}
}
