/*
 * Board tests check tile order and links after adds and removals; solver tests reset two
 * MoveSolvers and the GameCanvas statics they read before each test, then compare the marks
 * markCandidates leaves and the tile chooseMove returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Board's insertion and removal, and MoveSolver's candidate marking and move choice. */
public class BoardAndSolverTest {
    private static Node tile(int a, int b) {
        return new Node((byte) a, (byte) b, (byte) 0);
    }

    private static Board board(Node... tiles) {
        Board b = new Board();
        for (Node n : tiles) {
            b.add(n, 0);
        }
        return b;
    }

    /**
     * A "!" after a tile means its successor's prev does not point back to it, so a broken
     * back-link fails the string comparison.
     */
    private static String order(Board b) {
        StringBuilder s = new StringBuilder();
        for (Node n = b.head; n != null; n = n.next) {
            s.append(n.valueA).append(n.valueB).append(n.next == null || n.next.prev == n ? " " : "! ");
        }
        return s.toString().trim();
    }

    @Test
    public void boardInsertion() {
        Node a = tile(1, 2), c = tile(3, 4), d = tile(5, 6);
        Board b = board(a, c, d);
        // Each add with key 0 puts the tile in front, so the walk reverses insertion; index 0 is
        // the head, so c is at 1 and a at 2.
        assertEquals("56 34 12", order(b));
        assertSame(d, b.tail);
        assertEquals(3, b.size);
        assertSame(c, b.findByKey(1));
        assertEquals(2, b.indexOf(a));
        assertSame(c, b.get(1));
        Node x = tile(0, 1), y = tile(2, 3), z = tile(4, 5);
        Board lane = new Board();
        // With key 2 position matters: y, placed at (0, 40), ends behind x, while z, never placed,
        // goes in front.
        lane.add(x, 2);
        y.setPosition(0, 40);
        lane.add(y, 2);
        lane.add(z, 2);
        assertEquals("45 01 23", order(lane));
    }

    @Test
    public void boardRemoval() {
        Node a = tile(1, 2), c = tile(3, 4), d = tile(5, 6);
        Board b = board(a, c, d);
        b.remove(a);
        assertEquals("56 34", order(b));
        assertSame(d, b.tail);
        b.add(a, 0);
        b.remove(c);
        assertEquals("12 56", order(b));
        assertNull(c.next);
        assertNull(c.prev);
        b.remove(a);
        assertEquals("56", order(b));
        assertSame(d, b.tail);
        b.remove(d);
        assertNull(b.head);
        assertEquals(0, b.size);
        // On this board d is both head and tail; removing it must make c the tail and leave the
        // new head with no prev.
        Board e = board(a, c, d);
        e.remove(d);
        assertSame(c, e.tail);
        assertNull(e.head.prev);
    }

    private MoveSolver me, other;

    @Before
    public void table() {
        // Emulator.put narrows each int to the field's byte type; the opponent holds only the
        // double six.
        me = new MoveSolver((byte) -1, (byte) 2);
        other = new MoveSolver((byte) 0, (byte) 2);
        other.board = board(tile(6, 6));
        GameCanvas.players = new MoveSolver[] { me, other };
        GameCanvas.playerCount = 2;
        GameCanvas.laneCount = 2;
        GameCanvas.ruleVariant = 0;
        GameCanvas.centreTile = null;
        GameCanvas.laneEnds = new byte[] { -1, -1 };
        Emulator.put(GameCanvas.class, "currentPlayerIndex", 0);
        Emulator.put(GameCanvas.class, "currentPlayer", me);
    }

    /**
     * Marks are read unsigned, so -1 prints as 255.
     */
    private static String marks(Board b) {
        StringBuilder s = new StringBuilder();
        for (Node n = b.head; n != null; n = n.next) {
            s.append(n.mark & 0xff).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void firstMove() {
        // With no centre tile the walk lists 3-4, 5-5, 2-2, and only the double five is expected
        // to get 255.
        me.board = board(tile(2, 2), tile(5, 5), tile(3, 4));
        assertTrue(me.markCandidates());
        assertEquals("0 255 0", marks(me.board));
        me.board = board(tile(1, 2), tile(3, 4));
        // A hand without doubles gives false while the opponent's total is 0, but true, with both
        // marks 255, once that total is 5.
        assertFalse(me.markCandidates());
        other.totalScore = 5;
        assertTrue(me.markCandidates());
        assertEquals("255 255", marks(me.board));
        other.totalScore = 0;
        GameCanvas.ruleVariant = 6;
        me.side = 0;
        me.board = board(tile(2, 2), tile(3, 4));
        assertTrue(me.markCandidates());
        assertEquals("0 2", marks(me.board));
    }

    @Test
    public void laterMoves() {
        GameCanvas.centreTile = tile(3, 5);
        GameCanvas.laneEnds = new byte[] { 3, 5 };
        // The walk lists 1-3, 6-5, 3-5, 2-2 with marks 1, 2, 3, 0: 1-3 shares lane 0's 3, 6-5 lane
        // 1's 5, 3-5 both, 2-2 neither.
        me.board = board(tile(2, 2), tile(3, 5), tile(6, 5), tile(1, 3));
        assertTrue(me.markCandidates());
        assertEquals("1 2 3 0", marks(me.board));
        me.board = board(tile(2, 2), tile(6, 6));
        assertFalse(me.markCandidates());
        GameCanvas.ruleVariant = 5;
        // Under variant 5 the walk is 2-6, 4-4, 6-1, 0-0, 1-1; none shares a value with ends 3 and
        // 5, yet markCandidates returns true.
        me.board = board(tile(1, 1), tile(0, 0), tile(6, 1), tile(4, 4), tile(2, 6));
        assertTrue(me.markCandidates());
        assertEquals("2 1 255 255 0", marks(me.board));
    }

    @Test
    public void moveChoice() {
        GameCanvas.centreTile = tile(3, 5);
        GameCanvas.laneEnds = new byte[] { 3, 5 };
        Node fits = tile(5, 1);
        me.board = board(tile(6, 6), fits, tile(2, 2));
        // Only 5-1 shares a value with the ends; twenty rounds check that the choice and its mark
        // of 1 are the same every time.
        for (int k = 0; k < 20; k++) {
            me.markCandidates();
            assertSame(fits, me.chooseMove());
            assertEquals(1, fits.mark);
        }
        GameCanvas.laneCount = 4;
        GameCanvas.laneEnds = new byte[] { 3, 5, 3, 5 };
        Node twin = tile(3, 3);
        // Twelve extra 1-0 tiles pad the hand; the double three must win every round, and choosing
        // must leave the four lane ends unchanged.
        me.board = board(tile(5, 1), twin, tile(3, 6), tile(6, 6));
        for (int k = 0; k < 12; k++) {
            me.board.add(tile(1, 0), 0);
        }
        for (int k = 0; k < 20; k++) {
            me.markCandidates();
            assertSame(twin, me.chooseMove());
            assertTrue(twin.mark == 0 || twin.mark == 2);
            assertEquals("[3, 5, 3, 5]", java.util.Arrays.toString(GameCanvas.laneEnds));
        }
    }
}
