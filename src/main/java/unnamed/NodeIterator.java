/*
 * Walks the nodes of a LinkedCollection, starting after its header node and stopping when it wraps
 * back to the header. It fails fast: each step compares the collection's modification count with
 * the one captured at creation or at the last remove. Mode 1 yields each node's value; any other
 * mode yields the node itself.
 */
package unnamed;

import java.util.Iterator;

public final class NodeIterator implements Iterator {
    public LinkedNode lastReturned;
    public final int mode;
    public LinkedNode next;
    public final LinkedCollection owner;
    public int expectedModCount;

    public NodeIterator(LinkedCollection linkedCollection, int i) {
        this.mode = i;
        this.owner = linkedCollection;
        this.next = linkedCollection.header.next;
        this.lastReturned = null;
        this.expectedModCount = linkedCollection.modCount;
    }

    public final Object nextElement() {
        return nextNode();
    }

    /**
     * Exhaustion is checked before the modification count, so an exhausted iterator reports no
     * such element even after outside changes.
     */
    public final LinkedNode nextNode() {
        LinkedNode linkedListNode = this.next;
        LinkedCollection linkedCollection = this.owner;
        if (linkedListNode == linkedCollection.header) {
            ErrorReporter2.noSuchElement();
            return null;
        }
        if (linkedCollection.modCount == this.expectedModCount) {
            this.next = linkedListNode.next;
            this.lastReturned = linkedListNode;
            return linkedListNode;
        }
        LogUtil.concurrentModification();
        return null;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.next != this.owner.header;
    }

    @Override
    public Object next() {
        switch (this.mode) {
            case 1:
                return nextNode().value;
            default:
                return nextElement();
        }
    }

    @Override // java.util.Iterator
    public final void remove() {
        LinkedNode linkedListNode = this.lastReturned;
        if (linkedListNode != null) {
            LinkedCollection linkedCollection = this.owner;
            linkedCollection.removeInternal(linkedListNode, true);
            this.lastReturned = null;
            this.expectedModCount = linkedCollection.modCount;
        } else {
            LogUtil.illegalState();
        }
    }
}
