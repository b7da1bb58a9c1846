/*
 * Draws one cell of a sprite sheet of equal frames: drawFrame turns row and column into a pixel
 * offset, so row 2, column 3 with 16 by 16 frames copies the region at x 32, y 16.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of equal frames, addressed by 1-based row and column.
 */
public final class Sprite {
    private Image image;
    private int frameWidth;
    private int frameHeight;

    public Sprite(String path, int frameWidth, int frameHeight) throws Exception {
        this.image = Image.createImage(path);
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    public final void drawFrame(Graphics g, int x, int y, int row, int col) {
        g.drawRegion(this.image, (col - 1) * this.frameWidth, (row - 1) * this.frameHeight, this.frameWidth, this.frameHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
