package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5, 10 and 8: the world and level lists, a player-made world, and completing a world. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerLevelsTest {
    @BeforeClass
    public static void startPhone() {
        start(null, null);
        // A 3 by 1 world holding ids 33, 20 and 6, stored as header and level records and then
        // listed by the game's start code.
        playerWorld("My world", new int[] {3, 1, 33, 20, 6});
    }

    @Test
    public void levelListLocksLevelsNotReachedAndGoesBackToWorlds() {
        title();
        command(main.newGameCommand);
        choose("Select World", 0);
        List levels = list("Select Level");
        assertArrayEquals(new String[] {"Level 1", "Level 2"}, items(levels));
        // Choosing Level 2, not yet reached, is refused: after 300 ms the same list is still shown
        // and the game is still on the title.
        choose("Select Level", 1);
        GameBase.sleepMillis(300);
        assertSame(levels, current());
        assertEquals(0, main.state);
        // listBackCommand leads back to the world list.
        main.commandAction(main.listBackCommand, levels);
        choose("Select World", 0);
        choose("Select Level", 0);
        intro();
        assertArrayEquals(new String[] {"Level: 01-01", "Lives: 03"}, main.messageLines);
    }

    @Test
    public void playerMadeWorldIsListed() {
        title();
        command(main.newGameCommand);
        assertArrayEquals(new String[] {"Boulder 2", "My world"}, items(list("Select World")));
        choose("Select World", 1);
        assertArrayEquals(new String[] {"Level 1"}, items(list("Select Level")));
        choose("Select Level", 0);
        intro();
        // The level line numbers the world then the level, so world 2, level 1 reads 02-01.
        assertEquals("Level: 02-01", main.messageLines[0]);
    }

    @Test
    public void worldCompletedAfterItsLastLevel() {
        newGame(1, 0);
        play();
        // With right held from the intro, state 4 with a message is the end of the world's only
        // level.
        hold(Canvas.RIGHT, "the level's end", () -> main.state == 4 && main.messageLines != null);
        assertArrayEquals(new String[] {"WELL DONE", "World Completed!"}, main.messageLines);
    }
}
