/*
 * With SiemensDriver installed, checks 17 pixel tiles and that loadImage reads a whole 51-tile
 * sheet but returns null for a missing file. It also checks that light and vibrator calls show up
 * in the printed Siemens output.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

import fendario.drivers.SiemensDriver;

/** Job 13: on a Siemens phone, images, lights and the vibrator go through the Siemens API. */
public class SiemensPhoneTest {
    @BeforeClass
    public static void startPhone() {
        start("fendario.drivers.SiemensDriver", null);
    }

    @Test
    public void imagesLightsAndVibratorUseTheSiemensApi() {
        assertTrue(main.canvas instanceof SiemensDriver);
        assertEquals(17, main.world.tileImages[0].getWidth());
        assertEquals(17 * 51, ImageTools.loadImage("/t_17.png").getWidth());
        assertNull(ImageTools.loadImage("/none.png"));
        assertTrue(printed.toString().contains("Siemens Light: on"));
        // A 100 ms vibration is printed with its length.
        main.vibrate(100);
        assertTrue(printed.toString().contains("Siemens Vibrator: vibrate 100 ms"));
    }
}
