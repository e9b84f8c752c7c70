import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A whole image, or one region {x, y, width, height} of it, drawn centred on
 * its anchor.
 */
public final class ImageFrame implements Bounds
{
	/** Set by the menu; the phone draws images unscaled either way. */
	public static boolean	smoothScale;

	private final Image		image;
	private final int[]		region;
	private final int[]		bounds	= new int[4];

	public ImageFrame(Image image)
	{
		this(0, 0, image, new int[] { 0, 0, image.getWidth(), image.getHeight() }, null);
	}

	public ImageFrame(int x, int y, Image image, int[] region, int[] unused)
	{
		this.image = image;
		this.region = region;

		bounds[0] = x - region[2] / 2;
		bounds[1] = y - region[3] / 2;
		bounds[2] = region[2];
		bounds[3] = region[3];
	}

	public boolean draw(Graphics g, int x, int y)
	{
		g.drawRegion(image, region[0], region[1], region[2], region[3], 0, x + bounds[0], y + bounds[1],
				Graphics.TOP | Graphics.LEFT);

		return true;
	}

	public int[] getBounds()
	{
		return bounds;
	}
}
