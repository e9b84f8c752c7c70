import javax.microedition.lcdui.Graphics;

/**
 * A rectangle in one colour, filled or outlined; also the box, with an
 * optional background, under a TextSprite.
 */
public class ColorFilter implements Bounds
{
	/** {x, y, width, height} relative to the anchor. */
	public int[]	bounds		= new int[4];

	public boolean	filled		= true;

	/** Background colour, drawn filled under text; null for none. */
	public int[]	wrapped;

	/** Set when the bounds include the padding. */
	public boolean	dirty;

	/** Draw the background box under the text. */
	public boolean	drawBase;

	private int[]	color;

	public ColorFilter()
	{
	}

	public ColorFilter(int x, int y, int width, int height)
	{
		bounds[0] = x;
		bounds[1] = y;
		bounds[2] = width;
		bounds[3] = height;
	}

	public ColorFilter(int[] rect)
	{
		this(rect[0], rect[1], rect[2], rect[3]);
	}

	public final void setColor(int[] color)
	{
		this.color = color;
	}

	public final void setBackground(int[] color)
	{
		wrapped = color;
		drawBase = color != null;
	}

	public boolean paintText(Graphics g, int x, int y)
	{
		int[] c = wrapped != null ? wrapped : color;

		if (c == null)
			return true;

		g.setColor(c[0], c[1], c[2]);

		if (filled || wrapped != null)
			g.fillRect(x + bounds[0], y + bounds[1], bounds[2], bounds[3]);
		else
			g.drawRect(x + bounds[0], y + bounds[1], bounds[2], bounds[3]);

		return true;
	}

	public boolean draw(Graphics g, int x, int y)
	{
		return paintText(g, x, y);
	}

	public int[] getBounds()
	{
		return bounds;
	}
}
