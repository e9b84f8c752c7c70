/*
 * Lays out text as lines wrapped by Fonts.wrap and draws them centred under the anchor, on an
 * optional background box and over an optional shadow. setText, setFont and setMaxWidth each redo
 * the layout, since bounds depend on text, font and width. The colour setters only store arrays
 * that draw reads.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in one of the phone's own fonts, wrapped to a width, with a colour, an
 * optional shadow colour (the palette) and an optional background; Label's
 * mode-0 frame.
 */
public final class Config implements Bounds
{
	/** Set while text is drawn with the phone's own fonts. */
	public static boolean	active;

	private String			text;
	private Font			font	= Font.getDefaultFont();
	private int[]			color	= { 255, 255, 255 };
	private int[]			palette;
	private int[]			background;
	private int				maxWidth	= Integer.MAX_VALUE;
	private Vector			lines	= new Vector();
	private final int[]		bounds	= new int[4];

	public Config(String text)
	{
		setText(text);
	}

	public void setText(String text)
	{
		this.text = text;
		layout();
	}

	public void setFont(Font font)
	{
		this.font = font;
		layout();
	}

	public void setColor(int[] color)
	{
		this.color = color;
	}

	public void setPalette(int[] palette)
	{
		this.palette = palette;
	}

	public void setBackground(int[] color)
	{
		background = color;
	}

	public void setMaxWidth(int width)
	{
		maxWidth = width;
		layout();
	}

	private void layout()
	{
		// The same lines vector is refilled on each layout, and draw then reads it.
		Fonts.wrap(font, text, maxWidth, lines);

		bounds[2] = 0;
		for (int i = 0; i < lines.size(); i++)
			bounds[2] = Math.max(bounds[2], font.stringWidth((String) lines.elementAt(i)));
		bounds[3] = lines.size() * font.getHeight();
		// A negative half width centres the box on the anchor, matching the HCENTER anchor draw
		// uses for each line.
		bounds[0] = -bounds[2] / 2;
		bounds[1] = 0;
	}

	public boolean draw(Graphics g, int x, int y)
	{
		if (background != null)
		{
			g.setColor(background[0], background[1], background[2]);
			g.fillRect(x + bounds[0], y + bounds[1], bounds[2], bounds[3]);
		}

		g.setFont(font);
		for (int i = 0; i < lines.size(); i++)
		{
			String line = (String) lines.elementAt(i);
			int top = y + bounds[1] + i * font.getHeight();

			if (palette != null)
			{
				g.setColor(palette[0], palette[1], palette[2]);
				// The shadow is the same line one pixel right and down, drawn first so the main
				// colour lies on top of it.
				g.drawString(line, x + 1, top + 1, Graphics.TOP | Graphics.HCENTER);
			}

			g.setColor(color[0], color[1], color[2]);
			g.drawString(line, x, top, Graphics.TOP | Graphics.HCENTER);
		}

		return true;
	}

	public int[] getBounds()
	{
		return bounds;
	}
}
