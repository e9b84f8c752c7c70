/*
 * Draws a sprite and, once it has been fully inside the wrap width, also a second copy shifted by
 * wrapWidth whenever it crosses either edge.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Honors width of wrap area when drawing.
 */
public final class WrapSprite extends Sprite {
    private boolean flipped = false;

    public WrapSprite(SpriteAnimation stage) {
        super(stage);
    }

    public final boolean render(int x, int y, Graphics dc) {
        // flipped latches true and is never reset.
        if (getBounds()[0] >= 0 && getRight() <= GameCanvas.wrapWidth)
            flipped = true;

        if (flipped) {
            if (getBounds()[0] < 0)
                super.render(x + GameCanvas.wrapWidth, y, dc);
            else if (getRight() > GameCanvas.wrapWidth)
                super.render(x - GameCanvas.wrapWidth, y, dc);
        }

        return super.render(x, y, dc);
    }
}
