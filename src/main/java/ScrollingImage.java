/*
 * Draws an image centered on the given point, rotated vertically by a scroll offset so that it can
 * loop.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws one framed background image repeatedly.
 */
public final class ScrollingImage extends Sprite {
    private Image image;
    private int scrollOffset;
    private int originX, originY;
    private int imageWidth, imageHeight;

    /**
     * Create a looping background image.
     *
     * @param image image to display
     */
    public ScrollingImage(Image image) {
        this.image = image;
        // The origin is minus half the image size, so the x and y passed to draw name the image
        // center.
        originX = -image.getWidth() / 2;
        originY = -image.getHeight() / 2;
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
        setStage( new SpriteAnimation(image) );
    }

    /**
     * Move background image.
     *
     * @param offset scroll distance
     */
    public final void scroll(int offset) {
        // Only totals that reach imageHeight wrap: with height 100, scrolling 30 and then 80
        // leaves 10.
        scrollOffset += offset;
        if (scrollOffset >= imageHeight)
            scrollOffset -= imageHeight;
    }

    public final boolean draw(int x, int y, Graphics dc) {
        if (scrollOffset == 0) {
            dc.drawImage(image, originX + x, originY + y, Graphics.TOP | Graphics.LEFT);
        } else {
            // The image is split in two: with height 100 and offset 30, rows 0-69 are drawn 30
            // pixels lower and rows 70-99 fill the top 30.
            dc.drawRegion(image, 0, 0, imageWidth, imageHeight - scrollOffset, 0, originX + x, originY + y+scrollOffset, Graphics.TOP | Graphics.LEFT);
            dc.drawRegion(image, 0, imageHeight - scrollOffset, imageWidth, scrollOffset, 0, originX + x, originY + y, Graphics.TOP | Graphics.LEFT);
        }

        return true;
    }
}
