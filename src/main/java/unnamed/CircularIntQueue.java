/*
 * FIFO queue of ints kept in a power-of-two ring array, so indices wrap with a bit mask instead of
 * a modulo. It doubles its storage when it fills up.
 */
package unnamed;

public final class CircularIntQueue {
    public int head;
    public int[] elements;
    /**
     * Always capacity - 1. With 8 slots it is 7, so index & mask wraps 8 back to 0.
     */
    public int mask;
    public int tail;

    public CircularIntQueue() {
        int capacity;
        // 8 is a power of two, so the capacity is 8 and the mask is 7.
        if ((Integer.bitCount(8) != 1)) {
            capacity = Integer.highestOneBit(7) << 1;
        }
        else {
            capacity = 8;
        }
        this.mask = capacity - 1;
        this.elements = new int[capacity];
    }

    public final void enqueue(final int value) {
        final int[] elements = this.elements;
        final int tail = this.tail;
        elements[tail] = value;
        // + binds tighter than &, so this is (tail + 1) & mask. At capacity 8, a tail of 7 wraps
        // to 0.
        final int tail2 = this.mask & tail + 1;
        this.tail = tail2;
        final int head = this.head;
        // The write has already filled the slot, so tail reaching head means all slots hold
        // values. The queue must grow now, or the next dequeue would see head == tail and treat it
        // as empty.
        if (tail2 == head) {
            // queue is full: grow to double the capacity
            final int length = elements.length;
            final int headCount = length - head;
            final int newCapacity = length << 1;
            if (newCapacity >= 0) {
                final int[] grown = new int[newCapacity];
                // Unrolls the ring in order: the run from head to the end goes first, then the
                // slots before head. With length 8 and head 3, old slots 3..7 land at 0..4 and
                // 0..2 land at 5..7, giving head 0 and tail 8.
                ArrayCopier.copyRange(0, head, length, elements, grown);
                ArrayCopier.copyRange(headCount, 0, this.head, this.elements, grown);
                this.elements = grown;
                this.head = 0;
                this.tail = length;
                this.mask = newCapacity - 1;
                return;
            }
            // Reached only when doubling overflows int into a negative size.
            ErrorReporter.report("Max array capacity exceeded");
        }
    }

    public final int dequeue() {
        final int head = this.head;
        // head == tail means empty, and dequeue then throws instead of returning a value.
        if (head != this.tail) {
            final int[] elements = this.elements;
            final int head2 = head + 1;
            final int value = elements[head];
            this.head = (head2 & this.mask);
            return value;
        }
        throw new ArrayIndexOutOfBoundsException();
    }
}
