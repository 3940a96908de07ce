package unnamed;

import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

/**
 * State of the schedule times screen (SchedulerFragment). It starts from the fragment arguments:
 * the calendar numbers of the edited days and their time pairs, and keeps the edits and the pair
 * being picked across recreation.
 */
public class SchedulerViewModel extends ViewModel {
    /**
     * These two keys must match the fragment's argument keys, since the handle starts from those
     * arguments.
     */
    private static final String DAYS = "cz.renrotix.securitycamera.schedulerDays";
    private static final String DAY_DATA = "cz.renrotix.securitycamera.schedulerDayData";
    private static final String LAST_PAIR = "lastPairClicked";
    private static final String NEW_START = "newStartInt";

    private final SavedStateHandle savedStateHandle;

    public SchedulerViewModel(SavedStateHandle savedStateHandle) {
        this.savedStateHandle = savedStateHandle;
    }

    /** True when the screen was opened without days or day data. */
    public boolean isMissingData() {
        // When this is true, getDaysNoInCalendar or getDayData returns null.
        return savedStateHandle.get(DAYS) == null || savedStateHandle.get(DAY_DATA) == null;
    }

    public int[] getDaysNoInCalendar() {
        return savedStateHandle.get(DAYS);
    }

    public int[] getDayData() {
        return savedStateHandle.get(DAY_DATA);
    }

    public void setDayData(int[] dayData) {
        // The stored array is replaced, and the edit survives recreation.
        savedStateHandle.set(DAY_DATA, dayData);
    }

    public int getLastPairClicked() {
        Integer v = savedStateHandle.get(LAST_PAIR);
        // -1 means no pair has been picked.
        return v != null ? v : -1;
    }

    public void setLastPairClicked(int pos) {
        savedStateHandle.set(LAST_PAIR, pos);
    }

    public int getNewStartInt() {
        Integer v = savedStateHandle.get(NEW_START);
        // 0 until a start time has been set.
        return v != null ? v : 0;
    }

    public void setNewStartInt(int time) {
        savedStateHandle.set(NEW_START, time);
    }
}
