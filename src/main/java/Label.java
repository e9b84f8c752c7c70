/*
 * Draws a string through one of two back ends picked by the static mode when a label is built:
 * mode 0 uses a Config with a system font, and mode 1 uses a TextSprite. After construction, the
 * text, background, draw and bounds calls go to whichever back end is non-null. toImage wraps the
 * label in a Sprite and paints it into an offscreen image, aligned by the layout's low bits.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Label implements Bounds
{
	// modes
	public static int		mode = 1;
	
	// config objects
	private Config 			richText;
	private TextSprite		plainText;
	
	// layout
	private PackedAttributes	layout;
	
	// background color
	private int[]			background = null;
	
	// font
	private Font			font;
	
	// static options
	public static int[]		defaultColor = new int[] { 255, 255, 0 };
	public static int sharedCount;
	
	/**
	 * With mode 0 the caller's packedColor array is reordered in place before use; with mode 1 it
	 * is passed on untouched.
	 */
	public Label(Fonts fonts, PackedAttributes packedAttrs, String text, int[] packedColor)
	{
		this.layout = packedAttrs;
		
		// Only 0 and 1 build a back end; the delegating methods use plainText whenever richText is
		// null.
		switch (mode)
		{
			case 0: // config driven
			{
				// Line pitch picks the font size: up to 13 gives small, up to 18 medium, and
				// anything larger gives large; height 12 plus spacing 3 is 15, so medium.
				int factor = fonts.height + fonts.spacing;
				
				if (factor <= 9)
					font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				else if (factor <= 13)
					font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				else if (factor <= 18)
					font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
				else if (factor <= 26)
					font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
				else if (factor <= 34)
					font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
				else
					font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
				
				richText = new Config(text);
				richText.setFont(font);
				
				richText.setColor(defaultColor);
				
				// limit formatting
				if (richText.getBounds()[2] > packedAttrs.limit)
					richText.setMaxWidth(packedAttrs.limit);
				
				// colors
				if (packedColor != null)
				{
					// Swaps entries 2 and 3, then 0 and 1, so {a, b, c, d} becomes {b, a, d, c}.
					int tmp = packedColor[3];
					packedColor[3] = packedColor[2];
					packedColor[2] = tmp;
					
					tmp = packedColor[1];
					packedColor[1] = packedColor[0];
					packedColor[0] = tmp;
					
					richText.setPalette(packedColor);
				}
				
				break;
			}
			case 1:
				plainText = new TextSprite(fonts, packedAttrs, text, packedColor);
				break;
		}
	}
	
	public final void setText(String text)
	{
		if (richText != null)
			richText.setText(text);
		else
			plainText.setText(text);
	}
	
	public final void setBackground(int[] color)
	{
		if (richText != null)
			richText.setBackground(color);
		else
			plainText.setBackground(color);
		
		// Kept so toImage fills with this colour instead of the transparency key.
		background = color;
	}
	
	public final Image toImage()
	{
		// wrap this label in a sprite
		Sprite sprite = new Sprite(new SpriteAnimation(this));
		
		int boundWidth = sprite.getBounds()[2];
		int boundHeight = sprite.getBounds()[3];
		
		// create the target image
		Image dest = GraphicsUtil.createImage(
				sprite.getBounds()[2], 
				sprite.getBounds()[3], 
				0
		);
		
		Graphics g = dest.getGraphics();
		
		// fill with background
		if (background == null)
		{
			// With no background the canvas is filled with the key colour that applyTransparency
			// clears afterwards.
			g.setColor(GraphicsUtil.transparentColor[0], GraphicsUtil.transparentColor[1], GraphicsUtil.transparentColor[2]); // transparent color
			g.fillRect(0, 0, boundWidth, boundHeight);
		}
		else
		{
			g.setColor(background[0], background[1], background[2]); // add background color to fill
			g.fillRect(0, 0, boundWidth, boundHeight);
		}
		
		// set text justify
		switch (layout.getLowBits())
		{
			// The low bits pick the anchor x: 0 is the left edge, 1 the right edge, 2 the middle;
			// a width of 80 gives 0, 80 or 40.
			case 0:
				sprite.position[0] = 0;
				break;
			case 1:
				sprite.position[0] = boundWidth;
				break;
			case 2:
				sprite.position[0] = boundWidth / 2;
				break;
		}
		
		// put text at image's top
		sprite.setTop(0);
		
		// render text
		sprite.render(0, 0, g);
		
		// replace transparent color in canvas with selected color
		if (background == null)
			dest = GraphicsUtil.applyTransparency(dest, GraphicsUtil.transparentColor);
		
		return dest;
	}
	
	public final int getBaseline()
	{
		// Only the Config path has a font; TextSprite labels report 0.
		if (richText != null)
			return font.getBaselinePosition();
		
		return 0;
	}
	
	// draw: draw label on screen
	public final boolean draw(Graphics g, int x, int y)
	{
		if (richText != null)
			return richText.draw(g, x, y);
		
		return plainText.paintText(g, x, y);
	}
	
	// getBounds: get label dimensions
	public final int[] getBounds()
	{
		if (richText != null)
			return richText.getBounds();
		
		return plainText.getBounds();
	}
}
