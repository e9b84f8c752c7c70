/*
 * Shows an optional icon with a TextSprite after it, holding the label and a padded value. layout
 * rebuilds the text whenever the value or icon changes. The static font must be set before the
 * first item is built, because layout hands it to the TextSprite.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A HUD item: a label or an icon, followed by a value of some digits; its
 * position is its left edge and vertical centre.
 */
public final class MenuItem extends Sprite
{
	/** Space between the icon and the text. */
	public static int			rowSpacing;

	private static Fonts		font;
	private static final PackedAttributes	style	= new PackedAttributes(0, 0, 48, 0);

	private String				label;
	private final int			digits;
	private int					value;
	private SpriteAnimation		icon;
	private TextSprite			text;
	private final int[]			itemBounds	= new int[4];

	public static void setFont(Fonts itemFont)
	{
		font = itemFont;
	}

	public MenuItem(String label, int digits)
	{
		this(null, label, digits, 0);
	}

	public MenuItem(SpriteAnimation icon, String label, int digits, int value)
	{
		this.icon = icon;
		this.label = label;
		this.digits = digits;
		this.value = value;
		layout();
	}

	public void setValue(int newValue)
	{
		value = newValue;
		layout();
	}

	public void setIcon(SpriteAnimation newIcon)
	{
		icon = newIcon;
		layout();
	}

	private void layout()
	{
		String number = GraphicsUtil.padNumber(value, digits);
		String shown = label == null ? number : label + " " + number;

		if (text == null)
			text = new TextSprite(font, style, shown, null);
		else
			text.setText(shown);
	}

	private int iconWidth()
	{
		// Icon width plus the spacing, for example 16 + 4 = 20, so the text starts 20 pixels right
		// of the position; with no icon it is 0.
		return icon == null ? 0 : icon.getFrameBounds()[2] + rowSpacing;
	}

	public boolean draw(int x, int y, Graphics g)
	{
		if (icon != null)
			icon.draw(g, x - icon.getFrameBounds()[0], y);

		return text.paintText(g, x + iconWidth(), y);
	}

	public int[] getBounds()
	{
		int[] textBounds = text.getBounds();
		int height = textBounds[3];

		if (icon != null)
			height = Math.max(height, icon.getFrameBounds()[3]);

		itemBounds[0] = position[0];
		// The box is as tall as the taller of text and icon, centred on the position's y.
		itemBounds[1] = position[1] - height / 2;
		itemBounds[2] = iconWidth() + textBounds[2];
		itemBounds[3] = height;

		return itemBounds;
	}
}
