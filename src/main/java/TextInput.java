/*
 * Edits a short string from a character set, one key code at a time, but only while the mode is 2.
 * Each change goes through setText. setText cuts the text to the maximum length and rebuilds the
 * shown TextSprite, adding a trailing underscore while there is still room.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The name field: UP and DOWN cycle the last letter, RIGHT or FIRE adds a
 * letter, LEFT takes the last one away.
 */
public final class TextInput extends Sprite
{
	private static final String	LETTERS	= "abcdefghijklmnopqrstuvwxyz0123456789 ";

	private final Fonts			font;
	private final PackedAttributes	layout;
	private final int			maxLength;
	private final String		charset;
	private int[]				color;
	private String				text	= "";
	private TextSprite			shown;
	private int					mode;

	public TextInput(SpriteListener owner, Fonts font, PackedAttributes layout, int[] color, int maxLength,
			String charset)
	{
		listener = owner;
		this.font = font;
		this.layout = layout;
		this.color = color;
		this.maxLength = maxLength;
		this.charset = charset == null ? LETTERS : charset;
		setText("");
	}

	public String getText()
	{
		return text;
	}

	public void setText(String newText)
	{
		text = newText.length() > maxLength ? newText.substring(0, maxLength) : newText;
		// The underscore marks room for another letter and is dropped once the text is full.
		shown = new TextSprite(font, layout, text + (text.length() < maxLength ? "_" : ""), null);
		shown.setBackground(color);
	}

	public void setStyle(int[] newColor)
	{
		color = newColor;
		setText(text);
	}

	// setMode: 2 edits the text
	public void setMode(int newMode)
	{
		mode = newMode;
	}

	public void onTick(int key)
	{
		if (mode != 2)
			return;

		int last = text.length() - 1;
		switch (key)
		{
		case 1:
		case 6:
			if (last < 0)
			{
				setText(charset.substring(0, 1));
				break;
			}
			int at = charset.indexOf(text.charAt(last));
			// Adding length - 1 steps back one without going negative. With 37 characters, index 0
			// and key 1 give 36. A letter missing from the set (index -1) goes to 0 with key 6.
			at = (at + (key == 1 ? charset.length() - 1 : 1)) % charset.length();
			setText(text.substring(0, last) + charset.charAt(at));
			break;
		case 5:
		case 8:
			// The new letter copies the last one, so cycling starts from it. At full length
			// setText cuts it off, so nothing changes.
			setText(text + (last < 0 ? charset.charAt(0) : text.charAt(last)));
			break;
		case 2:
			if (last >= 0)
				setText(text.substring(0, last));
			break;
		}
	}

	public boolean draw(int x, int y, Graphics g)
	{
		return shown.paintText(g, x, y);
	}

	public int[] getBounds()
	{
		int[] b = shown.getBounds();
		// A new array each call, offset by the position.
		return new int[] { b[0] + position[0], b[1] + position[1], b[2], b[3] };
	}
}
