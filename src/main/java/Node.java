/**
 * A tile on the board, kept in a doubly-linked list. Holds its two values, position,
 * orientation flags, derived bounds and the mark the selection logic reads.
 */
public final class Node {

    public byte valueA;
    public byte valueB;
    public byte order;
    public byte index;
    /**
     * Bit i set means the node can be played on lane i; reset clears it to 0.
     */
    public byte mark;           // bit mask of playable lanes
    public byte direction;      // 0, 1
    public byte orientation;    // 0, 4
    public byte flags;          // bit 0: upright, bit 1: inverted
    public int x;               // x component of location
    public int y;               // y component of location
    public int x1;              // x of the first value's point
    public int y1;              // y of the first value's point
    public int x2;              // x of the second value's point
    public int y2;              // y of the second value's point
    public int width;           // 17, 31
    public int height;          // 31, 17
    public Node prev;
    public Node next;

    /**
     * The node starts unlinked and upright, not inverted, at position 0, 0.
     */
    public Node(byte valA, byte valB, byte index) {
        valueA = valA;
        valueB = valB;
        this.index = index;

        reset();
    }

    public final void reset() {
        mark = 0;
        flags = 0;
        // Run after flags are cleared so that setFlags only sets bits.
        setFlags(true, false);
        next = prev = null;
    }

    /**
     * Sets the upright and inverted flags and recomputes the bounds.
     */
    public final void setFlags(boolean upright, boolean invert) {
        // If upright, set the flag otherwise unset it
        if (upright) {
            // Upright uses a 17 by 31 box and direction 0; lying flat swaps the size to 31 by 17
            // and uses direction 1.
            flags |= 1;
            width = 17;
            height = 31;
            direction = 0;
        } else {
            flags &= ~1;
            width = 31;
            height = 17;
            direction = 1;
        }

        if (invert)
            flags |= 2;
        else
            flags &= ~2;

        // Orientation is 4 for upright and 0 otherwise, derived again on every call.
        orientation = upright ? (byte) 4 : (byte) 0;
        updateBounds();
    }

    public final void setPosition(int newX, int newY) {
        x = newX;
        y = newY;
        // Value points depend on the position, so they are recomputed whenever it changes.
        updateBounds();
    }

    /**
     * The two value points sit 1 and 15 pixels from the corner. For x = 10 upright and not
     * inverted: (11, y + 1) and (11, y + 15).
     */
    private void updateBounds() {
        // Upright?
        if ((flags & 1) != 0) {
            // Inverted swaps the vertical offsets
            if ((flags & 2) == 0) {
                x1 = x + 1;
                y1 = y + 1;
                x2 = x + 1;
                y2 = y + 15;
            } else {
                x1 = x + 1;
                y1 = y + 15;
                x2 = x + 1;
                y2 = y + 1;
            }
        } else {
            // Inverted swaps the horizontal offsets
            if ((flags & 2) != 0) {
                x1 = x + 15;
                y1 = y + 1;
                x2 = x + 1;
                y2 = y + 1;
            } else {
                x1 = x + 1;
                y1 = y + 1;
                x2 = x + 15;
                y2 = y + 1;
            }
        }
    }
}
