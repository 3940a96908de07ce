/*
 * Mutable holder for a RecyclerView with its enabled flag, item count and scroll values.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

public final class RecyclerState {
    public boolean enabled;
    public RecyclerView recyclerView;
    public int itemCount;
    public int scrollOffset;
    public int scrollPosition;

}
