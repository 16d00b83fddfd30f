// Stand-in for the Nokia UI API's FullCanvas (no registry serves the Nokia UI API):
// a full-screen Canvas whose soft keys reach keyPressed.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;

    /**
     * Nokia's rejects commands; this doesn't.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
