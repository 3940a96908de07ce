/*
 * Array-backed binary min-heap ordered by compareTo, with the smallest entry at slot 0. Each entry
 * keeps its own slot in index and its container, so it can be removed directly without a search.
 * swap keeps index in step with every move, and the size lives in a volatile field reached through
 * SIZE_UPDATER.
 */
package unnamed;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

// Binary min-heap whose entries remember their own index in the array.
public class HeapQueue {
    // Updates the size field, which is looked up by name.
    public static final AtomicIntegerFieldUpdater SIZE_UPDATER = AtomicIntegerFieldUpdater.newUpdater(HeapQueue.class, "_size$volatile");
    private volatile int _size$volatile;
    public HeapEntry[] heap;

    /**
     * The heap object must also be a HeapContainer or the cast throws. The array starts at 4 slots
     * and doubles whenever it is full: 4, 8, 16.
     */
    public final void add(HeapEntry entry) {
        entry.setContainer((HeapContainer) this);
        HeapEntry[] heap = this.heap;
        if (heap == null) {
            heap = new HeapEntry[4];
            this.heap = heap;
        } else if (SIZE_UPDATER.get(this) >= heap.length) {
            heap = Arrays.copyOf(heap, SIZE_UPDATER.get(this) * 2);
            this.heap = heap;
        }
        int index = SIZE_UPDATER.get(this);
        SIZE_UPDATER.set(this, index + 1);
        heap[index] = entry;
        entry.index = index;
        siftUp(index);
    }

    public final void remove(HeapEntry entry) {
        synchronized (this) {
            // A null container means the entry was already removed, which makes the call a no-op.
            if (entry.getContainer() != null) {
                removeAt(entry.index);
            }
        }
    }

    /**
     * Expects 0 <= i < size. The last entry moves into slot i, then sifts up if it is smaller than
     * its parent, else down toward its smaller child; e.g. with size 5, removeAt(1) swaps slots 1
     * and 4 first.
     */
    public final HeapEntry removeAt(int i) {
        HeapEntry[] heap = this.heap;
        SIZE_UPDATER.set(this, SIZE_UPDATER.get(this) - 1);
        if (i < SIZE_UPDATER.get(this)) {
            swap(i, SIZE_UPDATER.get(this));
            int parent = (i - 1) / 2;
            if (i > 0 && heap[i].compareTo(heap[parent]) < 0) {
                swap(i, parent);
                siftUp(parent);
            } else {
                while (true) {
                    int left = (2 * i) + 1;
                    if (left >= SIZE_UPDATER.get(this)) {
                        break;
                    }
                    HeapEntry[] current = this.heap;
                    int child = left;
                    int right = left + 1;
                    if (right < SIZE_UPDATER.get(this)) {
                        if (current[right].compareTo(current[left]) < 0) {
                            child = right;
                        }
                    }
                    if (current[i].compareTo(current[child]) <= 0) {
                        break;
                    }
                    swap(i, child);
                    i = child;
                }
            }
        }
        // After the swap the removed entry sits in the old last slot; clearing its container and
        // setting index to -1 marks it as detached.
        HeapEntry removed = heap[SIZE_UPDATER.get(this)];
        removed.setContainer(null);
        removed.index = -1;
        heap[SIZE_UPDATER.get(this)] = null;
        return removed;
    }

    public final void siftUp(int i) {
        while (i > 0) {
            HeapEntry[] heap = this.heap;
            int parent = (i - 1) / 2;
            HeapEntry parentEntry = heap[parent];
            HeapEntry entry = heap[i];
            // Strict greater-than stops at equal keys; e.g. slot 5 compares with its parent at
            // (5-1)/2 = 2.
            if (parentEntry.compareTo(entry) > 0) {
                swap(i, parent);
                i = parent;
            } else {
                return;
            }
        }
    }

    public final void swap(int i, int j) {
        HeapEntry[] heap = this.heap;
        HeapEntry first = heap[j];
        HeapEntry second = heap[i];
        heap[i] = first;
        heap[j] = second;
        first.index = i;
        second.index = j;
    }
}
