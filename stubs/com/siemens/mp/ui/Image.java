// Stand-in for the Siemens API's image loader (no registry serves the Siemens API):
// it hands on to MIDP's own Image.createImage.
package com.siemens.mp.ui;

import java.io.IOException;

public class Image {
    public static javax.microedition.lcdui.Image createImageWithoutScaling(String name) throws IOException {
        return javax.microedition.lcdui.Image.createImage(name);
    }
}
