/*
 * Plays level one by holding right from the intro and checks that digging, collecting and the exit
 * lead to level 01-02. It then checks that this progress is read back by a new JVM on the same
 * record stores.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 6 and 9: playing the first level with the keys, and the progress kept for the next start. */
public class PlayTest {
    @BeforeClass
    public static void startPhone() {
        start(null, null);
    }

    static int cell(int x, int y) {
        return main.world.cellGrid[y * main.world.gridWidth + x] & 63;
    }

    static void playLevelOne() {
        newGame(0);
        play();
        // Right stays held through the whole level, from the dirt through the heart into the
        // opened exit.
        press(Canvas.RIGHT);
        waitFor("the heart", () -> main.world.pendingCount == 0);
        assertEquals("dirt dug", 0, cell(2, 1));
        waitFor("the exit to open", () -> cell(5, 1) == 8);
        intro();
        release(Canvas.RIGHT);
        assertEquals("Level: 01-02", main.messageLines[0]);
    }

    @Test
    public void keysDigCollectAndLeaveByTheExitToTheNextLevel() {
        playLevelOne();
    }

    @Test
    public void progressIsRestoredAtTheNextStart() throws Exception {
        playLevelOne();
        // The saved text is "a|1" when animated and "|1" otherwise.
        assertEquals((main.animated ? "a" : "") + "|1", main.loadText("b2set", null));
        assertTrue(restart().contains("animated=" + main.animated + " reached=1"));
    }
}
