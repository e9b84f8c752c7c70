import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite that holds sprites, placed relative to its own position: it
 * updates them each tick, draws them in depth order (lowest first) and drops
 * those that were removed. A window also has a status and a background.
 */
public class Group extends Sprite
{
	public static final int	STATUS_ACTIVE	= 804000;

	/** A window whose status is not active holds still. */
	public int				status			= STATUS_ACTIVE;

	/** A window's drawing mode; defaultMode is the plain one. */
	public int				mode;
	public static int		defaultMode;

	/** Ticks since the program started. */
	public static int		counter;

	/** The children, sorted by depth. */
	protected final Vector	children		= new Vector();

	/** {x, y, width, height} relative to the position, or null for the children's union. */
	private int[]			area;
	private int[]			background;
	private final int[]		groupBounds		= new int[4];

	public Group()
	{
	}

	public Group(int x, int y, int width, int height)
	{
		setBounds(x, y, width, height);
	}

	public void add(Sprite sprite)
	{
		int i = children.size();
		while (i > 0 && ((Sprite) children.elementAt(i - 1)).depth > sprite.depth)
			i--;

		children.insertElementAt(sprite, i);
	}

	public void addToLayer(Sprite sprite, int depth)
	{
		sprite.depth = depth;
		add(sprite);
	}

	public final void setBounds(int x, int y, int width, int height)
	{
		area = new int[] { x, y, width, height };
	}

	public final void setBackground(int[] color)
	{
		background = color;
	}

	boolean update(byte counter)
	{
		if (!super.update(counter))
			return false;

		if (status != STATUS_ACTIVE)
			return true;

		for (int i = 0; i < children.size(); i++)
			((Sprite) children.elementAt(i)).update(counter);

		for (int i = 0; i < children.size(); i++)
			((Sprite) children.elementAt(i)).canStay(counter);

		for (int i = children.size() - 1; i >= 0; i--)
			if (!((Sprite) children.elementAt(i)).hasFlag(Active))
				children.removeElementAt(i);

		return true;
	}

	public boolean draw(int x, int y, Graphics g)
	{
		if (background != null)
		{
			int[] bounds = getBounds();
			g.setColor(background[0], background[1], background[2]);
			g.fillRect(x + bounds[0] - position[0], y + bounds[1] - position[1], bounds[2], bounds[3]);
		}

		for (int i = 0; i < children.size(); i++)
			((Sprite) children.elementAt(i)).render(x, y, g);

		return true;
	}

	// getBounds: the group's area, or the union of its children's bounds
	public int[] getBounds()
	{
		if (area != null)
		{
			System.arraycopy(area, 0, groupBounds, 0, 4);
		}
		else
		{
			int x0 = 0, y0 = 0, x1 = 0, y1 = 0;
			for (int i = 0; i < children.size(); i++)
			{
				int[] b = ((Sprite) children.elementAt(i)).getBounds();
				if (i == 0 || b[0] < x0)
					x0 = b[0];
				if (i == 0 || b[1] < y0)
					y0 = b[1];
				if (i == 0 || b[0] + b[2] > x1)
					x1 = b[0] + b[2];
				if (i == 0 || b[1] + b[3] > y1)
					y1 = b[1] + b[3];
			}
			groupBounds[0] = x0;
			groupBounds[1] = y0;
			groupBounds[2] = x1 - x0;
			groupBounds[3] = y1 - y0;
		}

		groupBounds[0] += position[0];
		groupBounds[1] += position[1];

		return groupBounds;
	}
}
