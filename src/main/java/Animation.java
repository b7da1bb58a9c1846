/*
 * Loads each action's frame rectangles from a binary resource and draws them from one shared
 * image, placing each frame so its feet point lands on the given coordinates. Both constructors
 * call load, which fills frames and then calls setAction(0), so frame and loops hold valid values
 * from the start. Callers then call setAction whenever the action may change, and draw or
 * drawFlipped once per frame; each draw paints the current frame and advances it by frameStep. A
 * failure while loading is printed and swallowed, so later calls run on whatever was read before
 * it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame animation cut from one image. The .dat file holds a byte action count, then for each
 * action a byte frame count and, per frame, six shorts: x, y, width and height in the image,
 * then the feet point (x, y) inside the frame.
 */
public final class Animation {
    private Image image;
    /**
     * Indexed [action][frame][k]; k 0 to 3 is the source rectangle and k 4 and 5 the feet point,
     * as load reads them in that order.
     */
    private short[][][] frames;
    /**
     * -1 matches no action, so the setAction(0) call at the end of load always takes effect and
     * resets frame and loops.
     */
    private int action = -1;
    private int loops;
    public int frame;
    public int frameStep = 1;
    public int loopCount;

    public Animation(String datPath, String pngPath) {
        try {
            this.load(datPath, Image.createImage(pngPath));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Animation(String datPath, Image image) {
        try {
            this.load(datPath, image);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void load(String datPath, Image image) throws Exception {
        this.image = image;
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(datPath));
        // Counts are single signed bytes read with readByte, so a file can hold at most 127
        // actions, and at most 127 frames per action.
        this.frames = new short[in.readByte()][][];
        for (int a = 0; a < this.frames.length; a++) {
            this.frames[a] = new short[in.readByte()][6];
            for (int f = 0; f < this.frames[a].length; f++) {
                for (int k = 0; k < 6; k++) {
                    this.frames[a][f][k] = in.readShort();
                }
            }
        }
        in.close();
        this.setAction(0);
    }

    /**
     * Callers set the action every frame, so it restarts only when it changes.
     */
    public final void setAction(int action) {
        if (action == this.action) {
            return;
        }
        this.action = action;
        // A negative frameStep plays the action backwards, so it starts on the last frame instead
        // of the first.
        this.frame = this.frameStep < 0 ? this.frames[action].length - 1 : 0;
        this.loops = 0;
    }

    public final boolean draw(Graphics g, int x, int y) {
        return this.draw(g, x, y, false);
    }

    public final boolean drawFlipped(Graphics g, int x, int y) {
        return this.draw(g, x, y, true);
    }

    /**
     * Draws the current frame with its feet at (x, y), then steps by frameStep. Returns true once
     * the action has played loopCount times (0 loops for ever); it then holds its last frame.
     */
    private boolean draw(Graphics g, int x, int y, boolean flipped) {
        short[] f = this.frames[this.action][this.frame];
        // Unflipped, the feet x offset f[4] is counted from the frame's left edge; mirrored, it is
        // counted from the right edge. Example: width 40 and feet x 10 drawn at x 100 give left 90
        // unflipped and 100 - (40 - 10) = 70 flipped.
        int left = flipped ? x - (f[2] - f[4]) : x - f[4];
        // Transform 2 is the MIDP mirror transform, and the top-left anchor makes left and y -
        // f[5] the frame's top-left corner.
        g.drawRegion(this.image, f[0], f[1], f[2], f[3], flipped ? 2 : 0, left, y - f[5], Graphics.TOP | Graphics.LEFT);
        // Checked before stepping, so a finished action returns true on every later draw and stays
        // on the frame it stopped at.
        if (this.finished()) {
            return true;
        }
        int count = this.frames[this.action].length;
        int next = this.frame + this.frameStep;
        // Passing either end counts one loop; if that completes loopCount, frame is left
        // unchanged. Otherwise the modulo wraps: with 4 frames and step -1 from frame 0, next -1
        // becomes (-1 + 4) % 4 = 3.
        if (next < 0 || next >= count) {
            this.loops++;
            if (this.finished()) {
                return true;
            }
            next = (next + count) % count;
        }
        this.frame = next;
        return false;
    }

    private boolean finished() {
        return this.loopCount > 0 && this.loops >= this.loopCount;
    }

    /**
     * Only the image is dropped; frames and the playback counters are kept.
     */
    public final void release() {
        this.image = null;
    }
}
