// Stand-in for the third-party canvas class com.hellomoto.fullscreen.FullCn, which no registry
// serves. It is a plain Canvas left in its normal mode, so that the commands stay on the soft keys.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
}
