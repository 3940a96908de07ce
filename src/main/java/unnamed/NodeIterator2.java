/*
 * Iterates a linked chain of ListEntry nodes from current up to and including end. It follows next
 * when direction is 0 and previous otherwise. removeNode keeps the iterator valid when a node is
 * unlinked during iteration.
 */
package unnamed;

import java.util.Iterator;

public final class NodeIterator2 extends NodeRemovalHandler implements Iterator {
    public final int direction;
    public ListEntry end;
    public ListEntry current;

    public NodeIterator2(ListEntry current, ListEntry end, int i) {
        super();
        this.direction = i;
        this.end = end;
        this.current = current;
    }

    @Override
    public final void removeNode(ListEntry node) {
        ListEntry expectedEnd = this.end;
        if (expectedEnd == node && node == this.current) {
            this.current = null;
            this.end = null;
        }
        if (this.end == node) {
            switch (this.direction) {
                case 0:
                    this.end = node.previous;
                    break;
                default:
                    this.end = node.next;
                    break;
            }
        }
        ListEntry entry = this.current;
        if (entry == node) {
            ListEntry newEnd = this.end;
            this.current = entry != newEnd && newEnd != null ? advance(entry) : null;
        }
    }

    public final ListEntry advance(ListEntry current) {
        switch (this.direction) {
            case 0:
                return current.next;
            default:
                return current.previous;
        }
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.current != null;
    }

    @Override // java.util.Iterator
    public final Object next() {
        ListEntry entry = this.current;
        ListEntry expectedEnd = this.end;
        this.current = entry != expectedEnd && expectedEnd != null ? advance(entry) : null;
        return entry;
    }
}
