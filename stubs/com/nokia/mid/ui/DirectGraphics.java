package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, built on MIDP 2.0; DirectUtils gives the
 * implementation.
 */
public interface DirectGraphics {
    /**
     * manipulation: 0, 8192 (flip horizontal), 16384 (flip vertical) or 180 (rotate 180).
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /**
     * Fills the polygon with an ARGB colour, blended by its alpha.
     */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
