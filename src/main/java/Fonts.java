import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A game font. Its .gfnt resource is one line of text, "size style case":
 * the phone font's size (small, medium or large) and style (plain or bold),
 * and the case its text is shown in (lower, upper or both). Text is measured,
 * wrapped and drawn with that phone font in Label.defaultColor.
 */
public final class Fonts
{
	/**
	 * Keyed by resource path. "path#case" holds that font's case word, so each .gfnt is read once
	 * and every later Fonts on it reuses it.
	 */
	private static final Hashtable	phoneFonts	= new Hashtable();

	public String		name;
	public int			ascent, descent, spacing, kerning, glyphWidth, glyphHeight, tracking, shadowOffset,
			outlineWidth, alpha;
	public boolean		keepLower	= true, keepUpper = true;
	public int			height;
	public int			metrics;

	/** The lines of the text last wrapped. */
	public Vector		lines		= new Vector();

	private Font		font;

	public Fonts(String path)
	{
		name = path;
		font = (Font) phoneFonts.get(path);

		if (font == null)
		{
			String[] words = readWords(path);
			int size = "large".equals(words[0]) ? Font.SIZE_LARGE : "medium".equals(words[0]) ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
			int style = "bold".equals(words[1]) ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
			font = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
			phoneFonts.put(path, font);
			phoneFonts.put(path + "#case", words[2]);
		}

		String letterCase = (String) phoneFonts.get(path + "#case");
		// "upper" drops lower case and "lower" drops upper case. Any other word keeps both.
		keepLower = !"upper".equals(letterCase);
		keepUpper = !"lower".equals(letterCase);
		ascent = font.getBaselinePosition();
		descent = font.getHeight() - ascent;
		height = font.getHeight();
		glyphWidth = font.charWidth('M');
		glyphHeight = height;
	}

	public Fonts(String name, int ascent, int descent, int spacing, int kerning, int glyphWidth, int glyphHeight,
			int tracking, int shadowOffset, int outlineWidth, boolean keepLower, boolean keepUpper, int alpha)
	{
		this.name = name;
		this.ascent = ascent;
		this.descent = descent;
		this.spacing = spacing;
		this.kerning = kerning;
		this.glyphWidth = glyphWidth;
		this.glyphHeight = glyphHeight;
		this.tracking = tracking;
		this.shadowOffset = shadowOffset;
		this.outlineWidth = outlineWidth;
		this.keepLower = keepLower;
		this.keepUpper = keepUpper;
		this.alpha = alpha;
		this.height = ascent + descent;
		// This takes the phone font cached under this name. A Fonts(path) for the same name must
		// be built first, or font stays null.
		this.font = (Font) phoneFonts.get(name);
	}

	private static String[] readWords(String path)
	{
		String[] words = { "small", "plain", "both" };

		try
		{
			// A missing resource gives null here. The read then throws, and the catch keeps the
			// defaults.
			InputStream in = Fonts.class.getResourceAsStream(path);
			StringBuffer text = new StringBuffer();
			int c;
			while ((c = in.read()) >= 0)
				text.append((char) c);
			in.close();

			int word = 0;
			int start = -1;
			// The trailing space closes the last word. Any character up to ' ' separates words.
			String line = text.toString().trim() + " ";
			// Only three words are read. Extra ones are ignored, and missing ones keep their
			// defaults.
			for (int i = 0; i < line.length() && word < 3; i++)
			{
				if (line.charAt(i) > ' ')
				{
					if (start < 0)
						start = i;
				}
				else if (start >= 0)
				{
					words[word++] = line.substring(start, i);
					start = -1;
				}
			}
		}
		catch (Exception e)
		{
			// a missing font file leaves the small plain phone font
		}

		return words;
	}

	// measure: width of the widest line once wrapped to the layout's limit
	public int measure(String text, PackedAttributes style)
	{
		wrapText(text, style);

		int width = 0;
		for (int i = 0; i < lines.size(); i++)
			width = Math.max(width, font.stringWidth((String) lines.elementAt(i)));

		return width;
	}

	// wrapText: break at line feeds, and between words past the limit
	public void wrapText(String text, PackedAttributes style)
	{
		wrap(font, text, style.limit, lines);
	}

	static void wrap(Font font, String text, int limit, Vector lines)
	{
		lines.removeAllElements();

		int start = 0;
		// With <= a text ending in '\n' gets an empty last line, and empty text gives one empty
		// line.
		while (start <= text.length())
		{
			int end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();

			String line = "";
			int word = start;
			while (word < end)
			{
				int next = text.indexOf(' ', word);
				if (next < 0 || next > end)
					next = end;

				String candidate = line.length() == 0 ? text.substring(word, next) : line + " " + text.substring(word, next);
				// A word wider than the limit is never split. It takes a line of its own.
				if (line.length() > 0 && font.stringWidth(candidate) > limit)
				{
					lines.addElement(line);
					line = text.substring(word, next);
				}
				else
					line = candidate;

				word = next + 1;
			}

			lines.addElement(line);
			start = end + 1;
		}
	}

	// drawString: the wrapped text, placed as TextSprite lays out its bounds
	public void drawString(Graphics g, String text, int x, int y, PackedAttributes style)
	{
		wrapText(text, style);

		int lineHeight = ascent + descent;
		// This is the height of all lines, with posY as the gap between them. For example, 3 lines
		// of 12 with posY 2 give 2 * 14 + 12 = 40.
		int block = (lines.size() - 1) * (style.posY + lineHeight) + lineHeight;
		int top = y;

		// High bits place y on the first line: 0 its baseline, 16 its bottom, 48 its middle,
		// anything else its top. Mid bits then move y for the whole block: 4 puts y at its bottom,
		// 8 at its middle.
		switch (style.getHighBits())
		{
		case 0: top -= ascent; break;
		case 16: top -= lineHeight; break;
		case 48: top -= lineHeight / 2; break;
		}
		switch (style.getMidBits())
		{
		case 4: top -= block; break;
		case 8: top -= block / 2; break;
		}

		// Low bits: 1 sets x at the right edge, 2 centres on x, anything else starts at x.
		int anchor = Graphics.TOP | (style.getLowBits() == 1 ? Graphics.RIGHT : style.getLowBits() == 2 ? Graphics.HCENTER : Graphics.LEFT);

		g.setFont(font);
		g.setColor(Label.defaultColor[0], Label.defaultColor[1], Label.defaultColor[2]);

		for (int i = 0; i < lines.size(); i++)
			g.drawString((String) lines.elementAt(i), x, top + i * (style.posY + lineHeight), anchor);
	}
}
