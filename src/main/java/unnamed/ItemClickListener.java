package unnamed;

/** Receives the clicks on the parts of a SchedulerTimeView (start, stop, trash). */
public interface ItemClickListener {
    /**
     * Gets the clicked view and which of its parts was hit.
     */
    void onItemClicked(SchedulerTimeView view, SchedulerTimeView.ItemAction itemAction);
}
