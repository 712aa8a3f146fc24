import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The jobs that play, pause or leave a match, each from the game's start in MicroEmulator. */
public class MatchJobsTest extends Jobs {

    private static Object member(Object o, String name) {
        return Emulator.get(o, name);
    }

    private Object hand(int player) {
        return member(((Object[]) e.get("players"))[player], "board");
    }

    /** The tiles of a Board, head first. */
    private static List<Object> tiles(Object board) {
        List<Object> list = new ArrayList<Object>();
        for (Object n = board == null ? null : member(board, "head"); n != null; n = member(n, "next")) {
            list.add(n);
        }
        return list;
    }

    private int pips(int player) {
        int sum = 0;
        for (Object n : tiles(hand(player))) {
            sum += (Byte) member(n, "valueA") + (Byte) member(n, "valueB");
        }
        return sum;
    }

    /** The tile indexes (into cards) in each hand, then the centre tile. */
    private String hands() {
        String round = "";
        for (int k = 0; k < e.i("playerCount"); k++) {
            for (Object n : tiles(hand(k))) {
                round += member(n, "index") + " ";
            }
            round += "| ";
        }
        return round + e.get("centreTile");
    }

    /** In the player's turn: moves the cursor to the first tile that fits, lays it and returns it. */
    private Object lay() throws Exception {
        List<Object> hand = tiles(hand(0));
        Object tile = hand.stream().filter(n -> ((Byte) member(n, "mark") & 0xff) != 0).findFirst().get();
        for (int k = 0; k < 20 && e.get("selectedCard") != tile; k++) {
            e.key(hand.indexOf(e.get("selectedCard")) < hand.indexOf(tile) ? RIGHT : LEFT);
        }
        e.key(FIRE);
        return tile;
    }

    private int pausedAt(int id) throws Exception {
        e.key(SOFT_LEFT);
        e.waitFor(5);
        e.dialog();
        e.select(id);
        e.dialog();
        return e.i("menuScreen");
    }

    /** Whether the tile is the centre tile or lies in the lane (in any lane when lane is null). */
    private boolean onTable(Object tile, Integer lane) {
        Object[] lanes = (Object[]) e.get("lanes");
        boolean found = tile == e.get("centreTile");
        for (int k = 0; k < lanes.length; k++) {
            found |= tiles(lanes[k]).contains(tile) && (lane == null || lane == k);
        }
        return found;
    }

    /**
     * Job 5: computer players and the player lay tiles, no fitting tile means a draw, the round is
     * scored, the match ends with standings and prize, and the result is saved in GLDFP.
     */
    @Test
    public void match() throws Exception {
        e = Emulator.boot(false).menu().quick().newCareer().match(1);
        e.set("handSize", 3);
        // seen: a draw, a computer player's tile, the player's tile, the player's choice of end
        boolean[] seen = new boolean[4];
        Object[] laid = new Object[1];
        Integer[] lane = new Integer[1];
        Object[] stock = { null, 0 };
        int[] score = { -1 };
        e.until("the prize", 60, () -> {
            int s = e.i("activeSubState");
            Object now = e.get("stock");
            seen[0] |= now != null && now == stock[0] && tiles(now).size() < (Integer) stock[1];
            seen[1] |= s == 9 && e.i("currentPlayerIndex") != 0;
            stock[0] = now;
            stock[1] = tiles(now).size();
            if (e.i("passesInRow") > 0) {
                assertEquals("a pass only when the stock is empty", 0, stock[1]);
            }
            if ((s == 2 || s == 17) && laid[0] != null) {
                assertTrue("the tile lies on the chosen end", onTable(laid[0], lane[0]));
                seen[2] = true;
                seen[3] |= lane[0] != null;
                laid[0] = null;
            }
            if (s == 17 && score[0] < 0) {
                int w = e.i("winnerSeat");
                score[0] = -pips(w);
                for (int k = 0; k < e.i("playerCount"); k++) {
                    score[0] += k == w ? 0 : pips(k);
                }
                assertEquals(score[0], member(((Object[]) e.get("players"))[w], "totalScore"));
            }
            if (s == 17 && seen[0] && seen[1] && seen[2] && seen[3]) {
                e.set("targetScore", 1);
            }
            if (s == 17 || s == 20 || s == 24 || s == 25) {
                e.dialog();
                e.key(FIRE);
            } else if (s == 2) {
                laid[0] = lay();
                lane[0] = null;
            } else if (s == 3) {
                lane[0] = 1;
                e.key(RIGHT);
            }
            return s == 21;
        });
        int result = ((byte[][]) e.get("levelGrid"))[0][1];
        assertTrue(result >= 2);
        e.dialog();
        e.key(FIRE);
        e.waitFor(1);
        assertEquals(result, record("GLDFP")[3 + 1]);
    }

    /**
     * Job 6: resume, 8019 behind Yes/No, options, help (the match's three pages), exit behind
     * Yes/No, quit level to the map.
     */
    @Test
    public void pauseMenu() throws Exception {
        e = Emulator.boot(false).menu().quick().newCareer().match(0);
        e.turn();
        e.key(SOFT_LEFT);
        e.waitFor(5);
        e.dialog();
        assertEquals(4, e.call("getPreviousState"));
        assertArrayEquals(new int[] { 8005, 8019, 8007, 8006, 8008, 8010, 8009 }, list(7));
        e.key(FIRE);
        e.waitFor(4, 2);
        assertEquals(6, pausedAt(8019));
        e.key(FIRE);
        e.dialog();
        assertEquals(0, e.i("menuScreen"));
        e.select(8008);
        e.dialog();
        assertEquals(1, e.i("menuScreen"));
        e.key(SOFT_RIGHT);
        e.dialog();
        assertEquals(0, e.i("menuScreen"));
        e.select(8010);
        e.waitFor(7);
        e.key(LEFT);
        assertEquals(2, e.i("helpPage"));
        e.key(SOFT_RIGHT);
        e.waitFor(5);
        e.dialog();
        e.select(8009);
        e.dialog();
        assertEquals(3, e.i("menuScreen"));
        e.key(FIRE);
        e.dialog();
        e.select(8019);
        e.dialog();
        e.key(LEFT, FIRE);
        e.waitFor(4);
        assertEquals(4, pausedAt(8007));
        e.key(LEFT, FIRE);
        e.loaded();
        e.waitFor(6);
    }

    /** Job 7: leaving a match for the main menu keeps the round (GLDFI); Continue resumes it. */
    @Test
    public void continueRound() throws Exception {
        e = Emulator.boot(false).menu().quick().newCareer().match(0);
        e.turn();
        String round = hands();
        assertEquals(2, pausedAt(8006));
        e.key(LEFT, FIRE);
        e.waitFor(2, 1);
        assertEquals(150, record("GLDFI").length);
        assertEquals(8001, e.i("listSelectedId"));
        e.key(FIRE);
        e.loaded();
        e.waitFor(4);
        assertEquals(round, hands());
    }

    /** Job 11: winning the last region's last match leads to the ending, which unlocks prize 5. */
    @Test
    public void careerEnding() throws Exception {
        e = Emulator.boot(false).quick();
        byte[][] grid = (byte[][]) e.get("levelGrid");
        for (byte[] row : grid) {
            Arrays.fill(row, (byte) 2);
        }
        grid[6][4] = 1;
        e.set("unlockedSections", 0x7f);
        e.set("points", 40000);
        e.set("savedSection", 6);
        e.set("savedMatch", 4);
        e.set("hasCareer", true);
        e.menu().key(FIRE);
        e.loaded();
        e.waitFor(6, 7);
        e.match(0).turn();
        // the cheat gives the player the match's goal in points, which the table then counts up one a frame
        e.set("targetScore", 20);
        e.key('7', '3', '9', '1', '1', '*', '0', '2');
        e.until("the prize", () -> {
            if (e.i("activeSubState") == 17) {
                e.dialog();
                e.key(FIRE);
            }
            return e.i("activeSubState") == 21;
        });
        e.dialog();
        e.key(FIRE);
        e.waitFor(9, 1);
        while (e.i("currentState") == 9) {
            e.key(FIRE);
        }
        e.waitFor(11);
        assertEquals(2, grid[6][4]);
        assertEquals(16, e.i("prizesRevealed") & 16);
        assertEquals(16, record("GLDFP")[54] & 16);
        e.until("the ending's last page", () -> {
            e.dialog();
            e.key(FIRE);
            return e.i("currentState") != 11;
        });
        e.waitFor(13);
    }

    /** Job 14: hideNotify holds the loop and the sound; showNotify resumes, or in a match pauses. */
    @Test
    public void interruption() throws Exception {
        e = Emulator.boot(true).menu();
        e.until("music", () -> e.get("musicPlayer") != null);
        e.shown(false);
        int tick = e.i("tickCount");
        Thread.sleep(300);
        assertEquals(tick, e.i("tickCount"));
        assertNull(e.get("musicPlayer"));
        e.shown(true);
        e.frames(3);
        e.until("music", () -> e.get("musicPlayer") != null);
        assertEquals(2, e.i("currentState"));
        e.quick().newCareer().match(0).turn();
        e.shown(false);
        e.shown(true);
        e.waitFor(5);
        assertEquals(4, e.call("getPreviousState"));
    }

    /** Job 15: 7 3 9 1 1, then * 0 and a digit, on the map, in the prize room and in a match. */
    @Test
    public void cheatCodes() throws Exception {
        e = Emulator.boot(false).menu().quick().newCareer();
        e.key('7', '3', '9', '1', '1', '*', '0', '0');
        assertEquals(Arrays.asList(400), e.vibrations);
        assertEquals(0x7f, e.i("unlockedSections"));
        e.key(FIRE);
        e.waitFor(6, 8);
        e.key('*', '0', '7');
        assertEquals(1, ((byte[][]) e.get("levelGrid"))[0][4]);
        e.key(SOFT_RIGHT);
        e.waitFor(6, 7);
        e.key(SOFT_RIGHT);
        e.waitFor(2, 1);
        e.select(8017);
        e.loaded();
        e.waitFor(12, 0);
        e.key('*', '0', '8');
        assertEquals(0x1f, e.i("prizesRevealed"));
        assertEquals(8033, ((int[]) e.get("listItemIds"))[1]);
        e.key(SOFT_RIGHT);
        e.waitFor(2, 1);
        e.key(FIRE);
        e.loaded();
        e.waitFor(6, 7);
        e.match(0).turn();
        Object hand = hand(0);
        e.key('*', '0', '5');
        assertNotSame(hand, hand(0));
        assertNull(e.get("centreTile"));
        e.turn();
        assertEquals(5, tiles(hand(0)).size());
    }
}
