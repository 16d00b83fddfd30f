/*
 * Loses every life by self-destructing, checking that each intro counts lives down and that GAME
 * OVER and then the title follow. Each round reads the intro's lines, skips the intro, holds fire
 * until the player dies, and waits for play state 1 to end.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 7: each death costs a life and restarts the level; with no lives left, GAME OVER, then the title. */
public class LivesTest {
    @BeforeClass
    public static void startPhone() {
        start(null, null);
    }

    @Test
    public void deathsCostLivesUntilGameOver() {
        newGame(0);
        for (int lives = 3; lives > 0; lives--) {
            // Lives show as two digits, e.g. "Lives: 03" on the first round.
            assertArrayEquals(new String[] {"Level: 01-01", "Lives: 0" + lives}, main.messageLines);
            play();
            hold(Canvas.FIRE, "self-destruct", () -> main.world.player.state > 0);
            waitFor("the life to be lost", () -> main.state != 1);
            // After the last life, no intro follows.
            if (lives > 1) {
                intro();
            }
        }
        waitFor("GAME OVER", () -> main.state == 2 && main.messageLines != null);
        assertArrayEquals(new String[] {"GAME OVER"}, main.messageLines);
        waitFor("the title", () -> main.state == 0);
    }
}
