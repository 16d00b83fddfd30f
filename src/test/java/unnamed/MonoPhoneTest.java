/*
 * On the two-colour 120 by 120 device, checks 12 pixel tiles, arrows as wide as the default font
 * is tall, a 120 pixel wide icon, and a palette of black and white only.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 16: a small monochrome phone (test device mono/device.xml, 120 x 120, two colours). */
public class MonoPhoneTest {
    @BeforeClass
    public static void startPhone() {
        start(null, "mono/device.xml");
    }

    @Test
    public void monochromeSheetScaledToTheScreenAndBlackAndWhiteParticles() {
        assertFalse(main.colorDisplay);
        assertEquals(12, GameBoard.tileSize);
        // Each of the 51 tile images is scaled to 12.
        for (int i = 0; i < 51; i++) {
            assertEquals(12, main.world.tileImages[i].getWidth());
        }
        int arrow = javax.microedition.lcdui.Font.getDefaultFont().getHeight();
        assertEquals(arrow, main.world.arrowUp.getWidth());
        assertEquals(120, main.icon.getWidth());
        for (int color : ParticleEmitter.palette) {
            assertTrue(color == 0 || color == 0xFFFFFF);
        }
    }
}
