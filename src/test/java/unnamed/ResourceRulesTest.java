/*
 * Checks the image and data helpers the game loads with, called directly rather than through play.
 * It reads back PNGs from GameBase.createPng pixel for pixel, and checks ImageTools and
 * PixelBuffer scaling, GameBoard's tile size for several screens, and FrameSet's version check.
 * rgb reads an Image into one int array, row after row, for these comparisons.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the game's resources rest on: its PNG encoder, image scaling, tile sheets and level packs. */
public class ResourceRulesTest {
    @BeforeClass
    public static void startPhone() {
        start(null, null);
    }

    static int[] rgb(Image image) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        // The scan length is the width, so row r starts at r * width.
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    @Test
    public void pngEncoderKeepsEveryPixelInOneOrManyBlocks() {
        // 3 rows fit one block; 100 and 122 rows of 200 pixels take two blocks, the last one short or full
        int[][] sizes = {{5, 3}, {200, 100}, {200, 122}};
        for (int[] size : sizes) {
            int[] pixels = new int[size[0] * size[1]];
            for (int i = 0; i < pixels.length; i++) {
                // Alpha is set opaque and the colour changes from pixel to pixel, e.g. pixel 1 is
                // 0xFF010307 and pixel 2 is 0xFF02060E, so a shifted pixel fails the match.
                pixels[i] = 0xFF000000 | i * 0x010307;
            }
            assertArrayEquals(pixels, rgb(GameBase.createPng(pixels, size[0], size[1])));
        }
    }

    @Test
    public void imagesScaleUpAndDown() {
        Image four = Image.createImage(2, 2);
        Graphics g = four.getGraphics();
        int[] colors = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF};
        for (int i = 0; i < 4; i++) {
            g.setColor(colors[i]);
            // colors[i] lands at x = i % 2, y = i / 2: red and green on the top row, blue and
            // white below.
            g.fillRect(i % 2, i / 2, 1, 1);
        }
        int[] big = rgb(ImageTools.scaleImage(four, 4, 4, true));
        for (int i = 0; i < 16; i++) {
            // Pixel i of the 4 by 4 result, at x = i % 4 and y = i / 4, must hold colors[x / 2 + y
            // / 2 * 2]. For example, i = 6 is x 2, y 1, which gives colors[1].
            assertEquals(0xFF000000 | colors[i % 4 / 2 + i / 8 * 2], big[i]);
        }
        // Scaling back down to 2 by 2 must give the original four colours.
        int[] small = rgb(ImageTools.scaleImage(ImageTools.scaleImage(four, 4, 4, true), 2, 2, true));
        for (int i = 0; i < 4; i++) {
            assertEquals(0xFF000000 | colors[i], small[i]);
        }

        PixelBuffer line = new PixelBuffer(2, 1);
        line.pixels[0] = 0xFF000000;
        line.pixels[1] = 0xFFFFFFFF;
        // Enlarging black and white to three pixels blends the middle to 0x80 per channel, while
        // shrinking to one pixel averages to 0x7F.
        assertEquals("blended when enlarged", 0xFF808080, line.resize(3, 1).pixels[1]);
        assertEquals("averaged when shrunk", 0xFF7F7F7F, line.resize(1, 1).pixels[0]);
        PixelBuffer copy = new PixelBuffer(2, 1);
        copy.pixels[1] = 0xFFFFFFFF;
        // scaledCopy with true copies the nearest pixel: each source pixel is doubled, with no
        // blending.
        assertArrayEquals("nearest pixel copy", new int[] {0, 0, 0xFFFFFFFF, 0xFFFFFFFF}, copy.scaledCopy(4, 1, true).pixels);
    }

    @Test
    public void tileSheetFollowsScreenSizeAndColour() {
        // The live game's screen size and colour flag are changed, so the finally restores them
        // and builds a GameBoard again. tileSize is static and follows the last GameBoard made.
        int width = main.screenWidth;
        int height = main.screenHeight;
        // Each case is width, height, colour flag and expected tile size. For example, 120 by 130
        // in colour gives 12, and 176 by 176 monochrome gives 17.
        int[][] cases = {{176, 208, 1, 17}, {120, 130, 1, 12}, {100, 100, 1, 10}, {176, 176, 0, 17}};
        try {
            for (int[] c : cases) {
                main.screenWidth = c[0];
                main.screenHeight = c[1];
                main.colorDisplay = c[2] == 1;
                GameBoard board = new GameBoard(main);
                assertEquals(c[3], GameBoard.tileSize);
                assertEquals(c[3], board.tileImages[50].getWidth());
            }
        } finally {
            main.screenWidth = width;
            main.screenHeight = height;
            main.colorDisplay = true;
            new GameBoard(main);
        }
    }

    @Test
    public void levelPacksOfAnotherVersionAreRejected() {
        byte[] bytes = pack("Any", new int[] {1, 1, 33});
        // Versions 65 and 68 are tried (65, then 65 + 3), and both must be rejected.
        for (int version = 65; version <= 68; version += 3) {
            bytes[0] = (byte) version;
            try {
                new FrameSet(bytes);
                fail("version " + version);
            } catch (IllegalArgumentException expected) {
            }
        }
        // For version 67, one byte is inserted after the 34-byte header of version, 32 text bytes
        // and level count. Set to 1, it is read as extra, and the level bytes follow one byte
        // later.
        byte[] extended = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, extended, 0, 34);
        System.arraycopy(bytes, 34, extended, 35, bytes.length - 34);
        extended[0] = 67;
        extended[34] = 1;
        FrameSet set = new FrameSet(extended);
        // levelData[0][0] is 33, the first id of the level, not its width or height. The
        // description is the text after the eight title bytes, "Any" here.
        assertEquals(33, set.levelData[0][0]);
        assertEquals("Any", set.description);
        assertEquals(1, set.extra);
    }
}
