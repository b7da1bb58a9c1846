/*
 * Maps Nokia's flips to MIDP Sprite transforms and turns ARGB polygons into translucent images
 * before drawing them.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectUtils, built on MIDP 2.0: wraps a Graphics in a
 * DirectGraphics.
 */
public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // Other manipulation values, such as Nokia's 90 and 270 rotations or flags joined
                // by OR, draw unchanged here, while Nokia rotates or combines them.
                int transform = Sprite.TRANS_NONE;
                if (manipulation == 8192) {
                    transform = Sprite.TRANS_MIRROR;
                } else if (manipulation == 16384) {
                    transform = Sprite.TRANS_MIRROR_ROT180;
                } else if (manipulation == 180) {
                    transform = Sprite.TRANS_ROT180;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }

            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
                int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    left = Math.min(left, xPoints[i] + xOffset);
                    right = Math.max(right, xPoints[i] + xOffset);
                    top = Math.min(top, yPoints[i] + yOffset);
                    bottom = Math.max(bottom, yPoints[i] + yOffset);
                }
                int width = right - left, height = bottom - top;
                if (width <= 0 || height <= 0) {
                    return;
                }
                // MIDP's drawRGB may ignore alpha, so the polygon becomes a translucent image.
                int[] argb = new int[width * height];
                for (int py = 0; py < height; py++) {
                    for (int px = 0; px < width; px++) {
                        if (inside(xPoints, xOffset, yPoints, yOffset, nPoints, left + px + 0.5, top + py + 0.5)) {
                            argb[py * width + px] = argbColor;
                        }
                    }
                }
                g.drawImage(Image.createRGBImage(argb, width, height, true), left, top, Graphics.TOP | Graphics.LEFT);
            }
        };
    }

    // Even-odd rule: a point is inside when a ray to its right crosses the edges an odd number of times.
    private static boolean inside(int[] xs, int xOffset, int[] ys, int yOffset, int n, double x, double y) {
        boolean in = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = xs[i] + xOffset, yi = ys[i] + yOffset, xj = xs[j] + xOffset, yj = ys[j] + yOffset;
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }
}
