/*
 * Checks tile rules on tiny hand-built levels inside the running game. board packs ids into a
 * level set, adds it to the game's world and sets it up. steps feeds held keys through
 * Main.advance in fixed 50 ms ticks. at and playerDead read back cells and the player's state.
 * Each case calls board again, so cases share one started game but each starts on a newly set-up
 * level.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The board's rules, on the test's own levels, stepped with Main.advance while the game waits on its title. */
public class BoardRulesTest {
    /**
     * One started game serves every test in the class, and start returns only once the title
     * shows.
     */
    @BeforeClass
    public static void startPhone() {
        start(null, null);
    }

    static GameBoard board(int width, int... ids) {
        // A level is {width, height, ids...}. Height is ids.length / width, so nine ids at width 3
        // give a 3 by 3 level.
        int[] level = new int[ids.length + 2];
        level[0] = width;
        level[1] = ids.length / width;
        System.arraycopy(ids, 0, level, 2, ids.length);
        GameBoard world = main.world;
        // Each call appends one more level set and selects it by its index, so the new set is
        // always the last in the growing list.
        world.levels.addElement(new FrameSet(pack("Rules", level)));
        world.levelIndex = world.levels.size() - 1;
        world.setupLevel(0);
        main.resetLevelState();
        return world;
    }

    /** One tile's time per key: W waits, L R U D move, F holds fire. */
    static void steps(String keys) {
        for (char key : keys.toCharArray()) {
            // A new live state for each key, so nothing stays held from the previous letter;
            // update also copies fire into action.
            KeyState live = new KeyState();
            live.left = key == 'L';
            live.right = key == 'R';
            live.up = key == 'U';
            live.down = key == 'D';
            live.fire = key == 'F';
            KeyState frame = new KeyState();
            frame.update(live);
            // Five 50 ms ticks make 250 ms, the time given to each key letter.
            for (int i = 0; i < 5; i++) {
                main.advance(50, frame);
            }
        }
    }

    /**
     * & 63 keeps only the low six bits of a cell, the part compared with tile ids here.
     * Coordinates are cellGrid's, which this class's assertions place one past the level's own:
     * the exit test's level cell (3, 0) is read as at(4, 1).
     */
    static int at(int x, int y) {
        return main.world.cellGrid[y * main.world.gridWidth + x] & 63;
    }

    static boolean playerDead() {
        // Any positive state counts as dead.
        return main.world.player.state > 0;
    }

    @Test
    public void bouldersFallAndRollOffRoundThings() {
        board(3, 0, 10, 0,
                 0, 10, 0,
                 1, 1, 1);
        // In three tile-times the lower boulder stays on the bottom row, while the upper one rolls
        // left off it and drops to at(1, 2).
        steps("WWW");
        assertEquals(10, at(2, 2));
        assertEquals(10, at(1, 2));
        assertEquals(0, at(2, 1));
    }

    @Test
    public void boulderDroppedOnEnemyLeavesHearts() {
        GameBoard world = board(3, 4, 10, 4,
                                   4, 0, 4,
                                   4, 42, 4);
        steps("WWW");
        assertTrue(world.enemies[0].state > 0);
        int hearts = 0;
        for (int i = 0; i < world.gridSize; i++) {
            hearts += (world.cellGrid[i] & 63) == 20 ? 1 : 0;
        }
        // Six heart cells and a pending count of six: each heart left by the enemy's death is
        // counted as pending.
        assertEquals(6, hearts);
        assertEquals(6, world.pendingCount);

        // Same board with a heart already in a blast cell: the count stays 6, not 7.
        world = board(3, 4, 10, 4,
                         20, 0, 4,
                         4, 42, 4);
        steps("WWW");
        assertEquals("a heart in the blast is counted once", 6, world.pendingCount);

        // Uses the tile the message calls a bomb: the enemy dies, yet pendingCount ends at 0.
        world = board(3, 4, 14, 4,
                         4, 0, 4,
                         4, 42, 4);
        steps("WWW");
        assertTrue(world.enemies[0].state > 0);
        assertEquals("an enemy killed by a bomb is counted off", 0, world.pendingCount);
    }

    @Test
    public void playerDiesUnderBoulderByEnemyInExplosionOrHoldingFire() {
        board(1, 10, 0, 0, 33);
        steps("WWW");
        assertTrue("boulder", playerDead());

        board(4, 33, 0, 0, 42);
        steps("WWW");
        assertTrue("enemy", playerDead());

        // After two steps, at(4, 2) and at(5, 1) are blast while the corner at(4, 1) is not. This
        // fits a cross around at(5, 2), one row below the bomb's starting cell at(5, 1).
        board(5, 0, 0, 0, 0, 14,
                 33, 0, 0, 0, 0);
        steps("RR");
        assertEquals("bomb blast", 15, at(4, 2));
        assertEquals(15, at(5, 1));
        assertEquals("no corners", 0, at(4, 1));
        // One more step right takes the player from at(3, 2) into the blast at at(4, 2).
        steps("R");
        assertTrue("explosion", playerDead());

        board(3, 33, 0, 0);
        // Fire is held for two tile-times, let go for two, then held for two more: no
        // self-destruct. Followed by FFF, that makes three held tile-times in a row, which sets it
        // off.
        steps("FFWWFFW");
        assertFalse("fire let go in time", playerDead());
        steps("FFF");
        assertTrue("self-destruct", playerDead());
    }

    @Test
    public void specialTiles() {
        GameBoard world = board(3, 0, 0, 0,
                                   32, 0, 0,
                                   33, 0, 10);
        // U moves the player onto the id 32 cell above. The boulder from level cell (2, 2) is then
        // found in level row 0.
        steps("UWW");
        assertTrue(world.flipped);
        assertEquals("boulder falls up", 10, at(3, 1));

        board(5, 33, 30, 0, 0, 0);
        // The player steps right onto id 30 and, with no key held after that, ends one cell
        // further on, at tileX 3.
        steps("RWW");
        assertEquals("one-way passage carries on", 3, world.player.tileX);

        board(3, 33, 0, 0,
                 0, 0, 0,
                 0, 25, 0);
        // Two tile-times take id 25 two cells up, from at(2, 3) to at(2, 1).
        steps("WW");
        assertEquals("balloon rises", 25, at(2, 1));

        board(4, 33, 29, 0, 0);
        // Two pushes leave id 29 in place, and the third moves it one cell.
        steps("RR");
        assertEquals("block holds at first", 29, at(2, 1));
        steps("R");
        assertEquals("then is pushed", 29, at(3, 1));
    }

    @Test
    public void exitOpensWhenNothingIsPending() {
        GameBoard world = board(4, 20, 33, 0, 6);
        // While it is closed, the exit at at(4, 1) stops the player at tileX 3.
        steps("RR");
        assertEquals("closed exit", 3, world.player.tileX);
        // Walking back left collects the heart at level cell 0, which brings pendingCount to 0.
        steps("LLL");
        assertEquals(0, world.pendingCount);
        assertEquals("open exit", 8, at(4, 1));
        // isComplete turns true only once the player walks into the open exit.
        assertFalse(world.isComplete());
        steps("RRR");
        assertTrue(world.isComplete());
    }
}
