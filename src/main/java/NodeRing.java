/**
 * Keeps two chains of Actor nodes linked through their previous and next references. The first is
 * a working chain from head to tail, built from the constructor's array. The second is filled by
 * moveHeadToTail with nodes taken off the head, running from first to last. moveToTail unlinks any
 * node from wherever it is and appends it at the tail of the working chain.
 */
public class NodeRing {
    private static final int FIRST_INDEX = 2;
    private Actor head;
    private Actor tail;
    private Actor first;
    private Actor last;

    public NodeRing(Actor[] nodes) {
        // With a null array or fewer than two nodes, all four ends stay null and moveHeadToTail
        // returns null.
        if (nodes != null && nodes.length >= 2) {
            head = nodes[0];
            tail = nodes[nodes.length - 1];
            // Link the array entries into a doubly linked chain.
            for (int i = 0; i < nodes.length; i++) {
                if (i < nodes.length - 1) {
                    nodes[i].setPrevious(nodes[i + 1]);
                } else {
                    nodes[i].setPrevious(null);
                }
                if (i > 0) {
                    nodes[i].setNext(nodes[i - 1]);
                } else {
                    nodes[i].setNext(null);
                }
            }
        }
    }

    public final Actor moveHeadToTail() {
        if (head != null) {
            if (head.getPrevious() != null) {
                head.getPrevious().setNext(null);
            }
            // Example with [A, B, C]: the first call returns A and makes B the head; the second
            // returns B, links B.next = A, and leaves last = B with first = A.
            Actor newHead = head.getPrevious();
            head.setPrevious(null);
            if (last != null) {
                head.setNext(last);
                last.setPrevious(head);
            }
            last = head;
            if (first == null) {
                first = head;
            }
            if (tail == head) {
                tail = null;
            }
            Actor oldHead = head;
            head = newHead;
            return oldHead;
        }
        return null;
    }

    public final void moveToTail(Actor node) {
        if (node.getNext() != null) {
            node.getNext().setPrevious(node.getPrevious());
        }
        if (node.getPrevious() != null) {
            node.getPrevious().setNext(node.getNext());
        }
        if (first == node) {
            first = node.getPrevious();
        }
        if (last == node) {
            last = node.getNext();
        }
        if (head == node) {
            head = node.getPrevious();
        }
        if (tail == node) {
            tail = node.getNext();
        }
        node.setPrevious(null);
        // If removing the node emptied the working chain, the node becomes both head and tail.
        if (head == null) {
            head = node;
            node.setNext(null);
        }
        if (tail != null) {
            node.setNext(tail);
            tail.setPrevious(node);
        } else {
            node.setNext(null);
        }
        tail = node;
    }

    /**
     * Returns the end of the second chain, which is the node moveHeadToTail appended most recently
     * unless moveToTail has since moved it out.
     */
    public final Actor getFirst() {
        return last;
    }
}
