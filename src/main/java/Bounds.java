import javax.microedition.lcdui.Graphics;

/**
 * An animation frame: something drawn at a point, with a bounding box
 * {x, y, width, height} relative to that point.
 */
public interface Bounds
{
	boolean draw(Graphics g, int x, int y);

	int[] getBounds();
}
