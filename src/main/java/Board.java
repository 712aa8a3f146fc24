/**
 * Doubly linked list in which each node's order field stores its insertion count, which findByKey
 * searches. tail is the most recently added node, not the last in the chain.
 */
public final class Board {
    public Node head = null;
    public Node tail;
    public int size = 0;

    /**
     * A new node goes to the front. In mode 2, it goes right after the previous addition instead,
     * when the new node lies beyond it (GameCanvas.liesBeyond).
     */
    public final void add(Node node, int mode) {
        if (this.head == null) {
            this.head = node;
            this.head.prev = null;
            this.head.next = null;
        } else if (mode == 2 && GameCanvas.liesBeyond(this.tail, node)) {
            // insert right after the last added node
            node.next = this.tail.next;
            node.prev = this.tail;
            if (this.tail.next != null) {
                this.tail.next.prev = node;
            }

            this.tail.next = node;
        } else {
            this.head.prev = node;
            node.next = this.head;
            this.head = node;
        }

        // The key is cut to a byte, so sizes above 127 wrap, and keys can repeat after removals.
        node.order = (byte)this.size;
        this.tail = node;
        ++this.size;
    }

    public final void remove(Node node) {
        if (node == this.head) {
            this.head = node.next;
            if (this.head != null) {
                this.head.prev = null;
            }

            if (node == this.tail) {
                // The new tail is the node keyed size - 2 if it still exists, otherwise a
                // neighbour.
                this.tail = this.findByKey(this.size - 2);
                if (this.tail == null) {
                    this.tail = this.head;
                }
            }
        } else {
            if (node.next != null) {
                // A node that is not head always has a prev.
                node.prev.next = node.next;
                node.next.prev = node.prev;
            } else {
                node.prev.next = null;
            }

            if (node == this.tail) {
                this.tail = this.findByKey(this.size - 2);
                if (this.tail == null) {
                    this.tail = node.prev;
                }
            }
        }

        node.next = null;
        node.prev = null;
        --this.size;
    }

    /**
     * There is no bounds check, so index must be below size.
     */
    public final Node get(int index) {
        Node node = this.head;

        while (index-- > 0) {
            node = node.next;
        }

        return node;
    }

    public final int indexOf(Node target) {
        int index = 0;
        Node node = this.head;

        // The list must be non-empty, because head is read before any null check.
        do {
            if (node == target) {
                return index;
            }

            ++index;
        } while ((node = node.next) != null);

        return -1;
    }

    public final Node findByKey(int key) {
        Node node = this.head;

        while (node != null) {
            if (node.order == key) {
                return node;
            }

            node = node.next;
        }

        return null;
    }
}
