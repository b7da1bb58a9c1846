/*
 * Commands stay allowed here; Nokia's FullCanvas throws IllegalStateException on addCommand.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, built on MIDP 2.0: a Canvas in full-screen mode,
 * so that the soft keys reach keyPressed as -6 and -7.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
