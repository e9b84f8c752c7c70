/*
 * Lays out and draws a string in a font: the text is case-converted, measured and wrapped, and its
 * bounds box is anchored by the style bits and grown by padding.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Draws text on screen.
 */
public final class TextSprite extends ColorFilter {
    private String text;
    private Fonts font;
    private PackedAttributes style;
    private int[] padding;

    /**
     * Set defaults.
     *
     * @param text what to display
     */
    public TextSprite(Fonts font, PackedAttributes style, String text, int[] padding) {
        this.style = style;
        // Copies the given font's settings into a new Fonts, so the line list that wrapText fills
        // belongs to this sprite alone.
        this.font = new Fonts(font.name, font.ascent, font.descent, font.spacing, font.kerning, font.glyphWidth, font.glyphHeight, font.tracking, font.shadowOffset, font.outlineWidth, font.keepLower, font.keepUpper, font.alpha);
        this.padding = padding;

        // A null text is shown as the word null.
        setText(text == null ? "null" : text);
    }

    private final void layoutText() {
        int ascent = font.ascent;
        int descent = font.descent;
        bounds[2] = font.measure(text, style);

        // wrapText fills font.lines
        font.wrapText(text, style);
        // Several wrapped lines under a limit give (lines - 1) line steps plus one line height: 3
        // lines, posY 2, ascent 10 and descent 3 give 2 * 15 + 13 = 43.
        bounds[3] = (style.limit < Integer.MAX_VALUE && font.lines.size() > 1)
            ? (Math.max(0, font.lines.size() - 1) * (style.posY + font.ascent + font.descent) + font.ascent + font.descent)
            : font.ascent + font.descent;

        // Low bits 0, 1 and 2 put x at the left edge, right edge or center of the text; any other
        // value leaves bounds[0] unchanged.
        switch (style.getLowBits()) {
            case 0: bounds[0] = 0; break;
            case 1: bounds[0] = 0 - bounds[2]; break;
            case 2: bounds[0] = 0 - bounds[2] / 2; break;
        }
        switch (style.getHighBits()) {
            case 0: bounds[1] = 0 - ascent; break;
            case 16: bounds[1] = 0 - (ascent + descent); break;
            case 32: bounds[1] = 0; break;
            case 48: bounds[1] = 0 - (ascent + descent) / 2; break;
        }
        switch (style.getMidBits()) {
            // Mid bits 4 and 8 raise the box by its full or half height.
            case 4: bounds[1] -= bounds[3]; break;
            case 8: bounds[1] -= bounds[3] / 2; break;
        }

        // Padding is ordered left, top, right, bottom: the box moves out by left and top and grows
        // by left + right and top + bottom.
        if (padding != null && wrapped != null) {
            bounds[0] -= padding[0];
            bounds[2] += padding[0] + padding[2];
            bounds[1] -= padding[1];
            bounds[3] += padding[1] + padding[3];
            dirty = true;
        }
    }

    /**
     * Change text.
     *
     * @param text new content.
     */
    public final void setText(String text) {
        this.text = text;
        // Text is uppercased unless keepLower is set, else lowercased unless keepUpper is set.
        if (!font.keepLower)
            this.text = this.text.toUpperCase();
        else if (!font.keepUpper)
            this.text = this.text.toLowerCase();
        layoutText();
    }

    public final boolean paintText(Graphics dc, int x, int y) {
        if (padding != null) {
            if (drawBase) super.paintText(dc, x, y);
            switch (style.getLowBits()) {
                case 0: font.drawString(dc, text, x + padding[0], y, style); break;
                case 1: font.drawString(dc, text, x - padding[2], y, style); break;
                case 2: font.drawString(dc, text, x, y, style); break;
            }
        } else {
            font.drawString(dc, text, x, y, style);
        }

        return true;
    }

    public final int[] getBounds() {
        return bounds;
    }
}
