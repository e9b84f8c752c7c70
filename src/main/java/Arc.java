/*
 * Draws an arc with a fixed start angle and sweep, in a box offset from the anchor passed to draw.
 * When filled it is one wedge; otherwise it is nested outlines, one per unit of line width. The
 * colour setters only store arrays that draw reads later.
 */
import javax.microedition.lcdui.Graphics;

/**
 * An arc or a circle, outlined or filled, as a frame.
 */
public final class Arc implements Bounds
{
	public boolean		filled	= true;

	/** Marks left on the shape, cleared when a ball is launched. */
	public int[][]		hits	= new int[0][0];

	/** Radius in long fixed point, for shapes that grow. */
	public long			radius;

	private final int[]	bounds	= new int[4];
	private final int	startAngle, sweep;
	private int[]		color	= { 255, 255, 255 };
	private int[]		outlineColor;
	private int[]		accentColor;
	private int			lineWidth	= 1;

	public Arc(int x, int y, int width, int height, int startAngle, int sweep)
	{
		setBounds(x, y, width, height);
		this.startAngle = startAngle;
		this.sweep = sweep;
		// Half the width in fixed point: width 20 gives 10 << 16 = 655360. A later setBounds
		// leaves it unchanged.
		radius = FixedMath.fromInt(width / 2);
	}

	public void setBounds(int x, int y, int width, int height)
	{
		bounds[0] = x;
		bounds[1] = y;
		bounds[2] = width;
		bounds[3] = height;
	}

	public int[] getColor()
	{
		return color;
	}

	public void setColor(int[] color)
	{
		this.color = color;
	}

	public void setOutlineColor(int[] color)
	{
		outlineColor = color;
	}

	public void setAccentColor(int[] color)
	{
		accentColor = color;
	}

	public void setLineWidth(int width)
	{
		lineWidth = width;
	}

	public boolean draw(Graphics g, int x, int y)
	{
		int left = x + bounds[0], top = y + bounds[1];

		if (filled)
		{
			g.setColor(color[0], color[1], color[2]);
			g.fillArc(left, top, bounds[2], bounds[3], startAngle, sweep);
		}
		else
			for (int i = 0; i < lineWidth; i++)
			{
				// The outer ring takes the outline colour and the inner ring the accent colour.
				// With line width 1 the one ring is both, and the outline colour wins.
				int[] c = i == 0 && outlineColor != null ? outlineColor : i == lineWidth - 1 && accentColor != null ? accentColor : color;
				g.setColor(c[0], c[1], c[2]);
				// Rings are inset one pixel per side, so width 20 at line width 3 gives rings 20,
				// 18 and 16 wide.
				g.drawArc(left + i, top + i, bounds[2] - 2 * i, bounds[3] - 2 * i, startAngle, sweep);
			}

		return true;
	}

	public int[] getBounds()
	{
		return bounds;
	}
}
