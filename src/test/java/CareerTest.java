/*
 * Career tests call GameCanvas's static methods by name through Emulator.invoke, without booting
 * the game; before each test clear zeroes every levelGrid cell in place along with
 * unlockedSections and rewardsTaken, so each test sets only the cells it needs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The career rules: which regions and matches open, what a match costs and records, the rewards. */
public class CareerTest {
    static final Class<?> G = GameCanvas.class;
    private byte[][] grid;

    static Object call(String name, Object... args) {
        return Emulator.invoke(G, name, args);
    }

    static int i(String name) {
        return ((Number) Emulator.get(G, name)).intValue();
    }

    @Before
    public void clear() {
        grid = (byte[][]) Emulator.get(G, "levelGrid");
        for (byte[] row : grid) {
            Arrays.fill(row, (byte) 0);
        }
        Emulator.put(G, "unlockedSections", 0);
        Emulator.put(G, "rewardsTaken", 0);
    }

    private static boolean unlocks(int section, int money, int points) {
        return (Boolean) call("canUnlock", section, money, points);
    }

    @Test
    public void unlocks() {
        // Section 0 opens with nothing; section 1 needs row 0 filled and 500 money; section 6,
        // with row 5 all 2, needs 230000 money and 35000 points.
        assertTrue(unlocks(0, 0, 0));
        assertFalse(unlocks(1, 100000, 0));
        grid[0] = new byte[] { 2, 3, 4, 5, 2 };
        assertFalse(unlocks(1, 499, 0));
        assertTrue(unlocks(1, 500, 0));
        Arrays.fill(grid[5], (byte) 2);
        assertFalse(unlocks(6, 230000, 34999));
        assertTrue(unlocks(6, 230000, 35000));
        // With unlockedSections at 1, match (0, 3) reads 0 and is closed, and (1, 0) reads 1 yet
        // is still not available.
        Emulator.put(G, "unlockedSections", 1);
        grid[0][3] = 0;
        grid[1][0] = 1;
        assertTrue((Boolean) call("isAvailable", 0, 0));
        assertFalse((Boolean) call("isAvailable", 0, 3));
        assertFalse((Boolean) call("isAvailable", 1, 0));
        Emulator.put(G, "currentSection", 2);
        // Row {2,1,1,0,0} gives -1; once match 1 reads 2 the call returns 3 and sets that cell to
        // 1; then -1 again until match 3 reads 3, when match 4 follows.
        grid[2] = new byte[] { 2, 1, 1, 0, 0 };
        assertEquals(-1, call("openNextMatch"));
        grid[2][1] = 2;
        assertEquals(3, call("openNextMatch"));
        assertEquals(1, grid[2][3]);
        assertEquals(-1, call("openNextMatch"));
        grid[2][3] = 3;
        assertEquals(4, call("openNextMatch"));
    }

    private void play(int rank, int money, int points) {
        call("recordResult", rank);
        assertEquals(money, i("money"));
        assertEquals(points, i("points"));
    }

    @Test
    public void costsAndRewards() {
        Emulator.put(G, "currentSection", 1);
        Emulator.put(G, "currentMatch", 2);
        GameCanvas.playerCount = 4;
        grid[1][2] = 1;
        Emulator.put(G, "money", 1000);
        Emulator.put(G, "points", 0);
        // With four players each match costs 150 (1000, 850, 700); rank 1 adds 900 points and
        // leaves 3 in the cell, rank 3 adds none, rank 0 adds 600 and leaves 2.
        play(1, 850, 900);
        assertEquals(3, grid[1][2]);
        play(3, 700, 900);
        assertEquals(3, grid[1][2]);
        play(0, 550, 1500);
        assertEquals(2, grid[1][2]);
        Emulator.put(G, "money", 100);
        // Money stops at 0 instead of going negative, and a repeated first place adds no points.
        play(0, 0, 1500);
        Emulator.put(G, "currentSection", 0);
        Emulator.put(G, "currentMatch", 3);
        GameCanvas.playerCount = 2;
        grid[0][3] = 1;
        Emulator.put(G, "money", 1000);
        // With two players the cost is 100, points stay at 1500, and rank 1 leaves 5 in the cell.
        play(1, 900, 1500);
        assertEquals(5, grid[0][3]);
        Emulator.put(G, "currentSection", 4);
        grid[4] = new byte[] { 2, 2, 3, 4, 1 };
        // While match 4 of row 4 reads 1 there is no reward; at 2 the row scores 80 and pays 80000
        // money, and a second collect pays nothing.
        assertNull(call("collectReward"));
        grid[4][4] = 2;
        assertEquals(80, call("sectionScore", 4));
        Emulator.put(G, "money", 0);
        assertNotNull(call("collectReward"));
        assertEquals(80000, i("money"));
        assertNull(call("collectReward"));
        assertEquals(80000, i("money"));
    }
}
