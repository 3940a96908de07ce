/*
 * Lets the user edit, for the chosen weekdays, a list of daily time ranges stored as HHMM integers
 * from 0 to 2400. The ranges are kept sorted by start in timePairs, and each has a
 * SchedulerTimeView row at a matching offset in mainLayout. Insertions and edits merge overlapping
 * or touching neighbours, then redraw the graph; the redraw also writes the flat start/stop array
 * back to the SchedulerViewModel. Editing a time is a two-step exchange with
 * CamPreferencesActivity. The fragment first records the clicked pair, or -1 for a new one, in the
 * view model and asks for dialog type 24 (start) or 25 (stop). It then receives the picked time in
 * onTimePickDialogResult.
 */
package unnamed;

import cz.renrotix.securitycamera.R;
import androidx.lifecycle.ViewModelProvider;

import android.animation.LayoutTransition;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.renrotix.securitycamera.common.SCException;
import cz.renrotix.securitycamera.monitor.CamPreferencesActivity;
import cz.renrotix.securitycamera.utils.SchedulerGraphView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Registered as the click listener of each row it creates, so onItemClicked receives the start,
 * stop and trash actions.
 */
public class SchedulerFragment extends Fragment implements ItemClickListener {
    /**
     * The add button is hidden once the list holds this many pairs or more, and removePair shows
     * it again below this bound.
     */
    private static final int MAX_TIME_PAIRS = 10;
    /**
     * List index i of timePairs corresponds to child TIME_VIEWS_START_POS + i of mainLayout, and
     * every insertion keeps that alignment.
     */
    private static final int TIME_VIEWS_START_POS = 3; //position of the first time view

    /**
     * Sorted by start time, with each entry holding its own row view. getPairsAsArray flattens it
     * for the graph, the view model and the activity.
     */
    private List<TimePair> timePairs;

    /**
     * Keeps the day data, the clicked pair position and a new pair's pending start between dialog
     * calls. Being a ViewModel, it outlives the fragment's view.
     */
    private SchedulerViewModel fragmentViewModel;

    private LinearLayout mainLayout;
    private FloatingActionButton addButton;
    private SchedulerGraphView graphView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cam_pref_sched_times, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        CamPreferencesActivity activity = (CamPreferencesActivity) requireActivity();
        fragmentViewModel = new ViewModelProvider(this).get(SchedulerViewModel.class);
        // With no data, the activity is finished as canceled and the rest of setup is skipped, so
        // mainLayout and the buttons stay unset. onStart checks the same flag.
        if (fragmentViewModel.isMissingData()) {
            Log2.rootTree.e("Fragment viewModel is missing data");
            activity.setCanceledAndFinish();
            return;
        }

        // Throws IllegalStateException when not attached. createNewPairAndView returns silently on
        // a null context, so this makes detachment fail here instead of silently dropping pairs.
        requireContext();
        // Flat start/stop values. E.g. {800, 1200, 1300, 1700} is the two pairs 8:00-12:00 and
        // 13:00-17:00, and null is treated as no pairs.
        int[] nums = fragmentViewModel.getDayData();
        // Used as indexes into the DateFormatSymbols weekday arrays, which are indexed by Calendar
        // weekday constants (1 is Sunday).
        int[] daysNums = fragmentViewModel.getDaysNoInCalendar();

        mainLayout = view.findViewById(R.id.scheduler_times_mainLayout);
        //display days
        DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
        String[] days;
        if (daysNums.length > 2) {
            //3 or more items are selected - use short weekday names
            days = dateFormatSymbols.getShortWeekdays();
        } else {
            days = dateFormatSymbols.getWeekdays();
        }
        StringBuilder sb = new StringBuilder();
        // E.g. {2, 4} in an English locale gives "Monday, Wednesday".
        for (int i = 0; i < daysNums.length; i++) {
            if (i>0)
                sb.append(", ");
            sb.append(days[daysNums[i]]);
        }
        TextView daysText = view.findViewById(R.id.scheduler_times_days);
        daysText.setText(sb.toString());

        //build time views here
        LinearLayout.LayoutParams timeViewParams = getTimeViewParams();
        if (nums == null) {
            timePairs = new ArrayList<>();
        } else {
            timePairs = new ArrayList<>(nums.length/2); //initial ArrayList size is half of nums size
            // Assumes an even length. Rows are appended in array order, with no sorting or merging
            // of the loaded data.
            for (int i = 0; i < nums.length; i+=2) {
                createNewPairAndView(nums[i], nums[i+1], i/2, timeViewParams);
            }
        }
        addButton = view.findViewById(R.id.scheduler_times_add);
        addButton.setOnClickListener(v -> onAddClicked());
        // Loaded pairs bypass addNewPairToListSafe, which otherwise hides the button, so the limit
        // is checked here as well.
        if (timePairs.size() >= MAX_TIME_PAIRS){
            addButton.setVisibility(View.GONE);
        }
        Button cancelButton = view.findViewById(R.id.sched_times_cancel);
        cancelButton.setOnClickListener(v -> finishCancel());
        Button okButton = view.findViewById(R.id.sched_times_ok);
        okButton.setOnClickListener(v -> finishOK());

        //prepare graph
        graphView = view.findViewById(R.id.scheduler_times_graph);
        // Also stores the loaded pairs back into the view model.
        drawGraph();

        // Set only after the initial rows exist, so they appear without animation while later
        // insertions and removals animate.
        mainLayout.setLayoutTransition(new LayoutTransition());
    }

    @Override
    public void onStart() {
        super.onStart();

        // onViewCreated has already finished the activity in this case, so the app bar is left
        // untouched.
        if (fragmentViewModel.isMissingData())
            return;

        CamPreferencesActivity activity = (CamPreferencesActivity) requireActivity();
        activity.setTopAppBarDefault(R.string.pref_cam_sched_title);
    }

    private void onAddClicked(){
        //add new pair at the end
        CamPreferencesActivity activity = (CamPreferencesActivity) getActivity();
        if (activity == null)
            return;
        // The proposed start is the current time when there are no pairs, otherwise the last
        // pair's stop. E.g. 1730 gives 17:30, and 2400 gives hour 24, minute 0.
        int hourStart, minStart;
        if (timePairs.isEmpty()) {
            Calendar now = Calendar.getInstance();
            hourStart = now.get(Calendar.HOUR_OF_DAY);
            minStart = now.get(Calendar.MINUTE);
        } else {
            TimePair pair = timePairs.get(timePairs.size()-1);
            hourStart = TimePair.getStop(pair) / 100;
            minStart = TimePair.getStop(pair) % 100;
        }
        // -1 tells onTimePickDialogResult that the coming dialogs build a new pair rather than
        // edit one.
        fragmentViewModel.setLastPairClicked(-1);
        //24 - start time dialog
        activity.showDialogTimePick(24, hourStart, minStart);
    }

    private void finishCancel(){
        if (getActivity() != null){
            CamPreferencesActivity activity = (CamPreferencesActivity) getActivity();
            activity.onBtnSchedTimesCancelClick();
        }
    }

    private void finishOK(){
        if (getActivity() != null){
            CamPreferencesActivity activity = (CamPreferencesActivity) getActivity();
            // Passes the weekdays and the pairs as they are in the list now, flattened by
            // getPairsAsArray.
            activity.onBtnSchedTimesOkClick(fragmentViewModel.getDaysNoInCalendar(),
                    getPairsAsArray());
        }
    }



    /**
     * Back navigation saves the pairs, the same as the OK button, rather than cancelling.
     */
    public void onBackPressed(){
        finishOK();
    }

    /**
     * Negative positions, such as -1 from getPairPosition, are ignored. The redraw also rewrites
     * the view model's day data, and a position past the end throws IndexOutOfBoundsException from
     * ArrayList.remove.
     */
    private void removePair(int posOfPair){
        if (posOfPair < 0){
            return;
        }
        TimePair pair = timePairs.remove(posOfPair);

        mainLayout.removeView(pair.getView());

        drawGraph();

        if (timePairs.size() < MAX_TIME_PAIRS){
            addButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClicked(SchedulerTimeView view, SchedulerTimeView.ItemAction itemAction) {
        CamPreferencesActivity activity = (CamPreferencesActivity) getActivity();
        if (activity == null)
            return;
        // A view that is no longer in the list yields -1, and the click is dropped.
        int pos = getPairPosition(view);
        if (pos < 0) {
            return;
        }
        // Stored even for TRASH. For START and STOP, this lets the dialog result find the pair
        // again; TRASH removes the pair at once with no dialog.
        fragmentViewModel.setLastPairClicked(pos);

        TimePair pair = timePairs.get(pos);
        if (itemAction == SchedulerTimeView.ItemAction.TRASH){
            removePair(pos);
        } else if (itemAction == SchedulerTimeView.ItemAction.START){
            activity.showDialogTimePick(24,
                    TimePair.getStart(pair)/100, TimePair.getStart(pair) % 100);
        } else if (itemAction == SchedulerTimeView.ItemAction.STOP){
            //25 - stop time dialog
            activity.showDialogTimePick(25,
                    TimePair.getStop(pair)/100, TimePair.getStop(pair) % 100);
        }
    }

    /**
     * Linear search by view equality, one row per pair; returns -1 when the view belongs to no
     * pair.
     */
    private int getPairPosition(SchedulerTimeView view) {
        for (int i = 0; i < timePairs.size(); i++) {
            if (timePairs.get(i).getView().equals(view)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Interleaves starts and stops in list order. E.g. 8:00-12:00 and 13:00-17:00 give {800, 1200,
     * 1300, 1700}, and an empty list gives an empty array.
     */
    private int[] getPairsAsArray(){
        int[] returned = new int[timePairs.size()*2];
        for (int i = 0; i < timePairs.size(); i++) {
            returned[i*2] = TimePair.getStart(timePairs.get(i));
            returned[i*2+1] = TimePair.getStop(timePairs.get(i));
        }
        return returned;
    }

    /**
     * Applies a picked time either to the pair being created (a position below 0) or to the
     * existing pair at the stored position. A stored position at or past the list end changes
     * nothing.
     */
    public void onTimePickDialogResult(int dialogType, int hours, int min) {
        // HHMM form, e.g. 7:05 gives 705. Elsewhere it is split back with / 100 and % 100.
        int time = hours*100 + min;
        //dialog was closed - hours and min holds result time
        int clickedPairPos = fragmentViewModel.getLastPairClicked();
        if (clickedPairPos < 0){
            //this was a new pair
            if (dialogType == 24){
                //user selected start time for a new pair - let's show dialog for stop time
                CamPreferencesActivity activity = (CamPreferencesActivity) getActivity();
                if (activity == null)
                    return;
                // The start waits in the view model until the stop dialog answers, and that dialog
                // opens preset to the same time.
                fragmentViewModel.setNewStartInt(time);
                activity.showDialogTimePick(25, hours, min);
            } else if (dialogType == 25) {
                if (time == 0){
                    //this is midnight - interpret it as 24:00
                    time = 2400;
                }
                // addNewPairToList deals with a range that wraps midnight and with a zero-length
                // range.
                addNewPairToList(fragmentViewModel.getNewStartInt(), time);
            }
        } else if (clickedPairPos < timePairs.size()) {
            TimePair clickedPair = timePairs.get(clickedPairPos);
            if (dialogType == 24) {
                // An earlier start may now cover pairs to the left, so only leftward merging is
                // done here.
                if (time < TimePair.getStop(clickedPair)) {
                    //expanding existing pair including left neighbour - update start and merge with left neighbour
                    TimePair.setStart2(clickedPair, time);
                    TimePair.getPairView((clickedPair)).setStart(time);
                    mergePairsWithStart(clickedPairPos);
                } else if (time == TimePair.getStop(clickedPair)){
                    //remove existing pair
                    removePair(clickedPairPos);
                } else {
                    //time > stop - the pair goes over midnight, split it in two
                    removePair(clickedPairPos);
                    // clickedPair is already out of the list but still holds its old stop. E.g.
                    // 800-1700 with a new start of 2200 becomes 0-1700 and 2200-2400.
                    addNewPairToListSafe(0, TimePair.getStop(clickedPair));
                    addNewPairToListSafe(time, 2400);
                }
            } else if (dialogType == 25) {
                if (time == 0) {
                    //this is midnight - interpret it as 24:00
                    time = 2400;
                }
                if (time > TimePair.getStart(clickedPair)) {
                    //expanding existing pair including right neighbour - update stop and merge with right neighbour
                    TimePair.setStop2(clickedPair, time);
                    TimePair.getPairView((clickedPair)).setStop(time);
                    mergePairsWithStop(clickedPairPos);
                } else if (time == TimePair.getStart(clickedPair)) {
                    //remove existing pair
                    removePair(clickedPairPos);
                } else {
                    //time < start - the pair goes over midnight, stop it at 24:00 and add the rest from 0:00
                    TimePair.setStop2(clickedPair, 2400);
                    // E.g. 2000-2300 with a new stop of 600 becomes 2000-2400 plus a new pair
                    // 0-600.
                    TimePair.getPairView(clickedPair).setStop(2400);
                    mergePairsWithStop(clickedPairPos);
                    addNewPairToListSafe(0, time);
                }
            }
        }

    }

    //this is for new time pairs
    private void addNewPairToList(int start, int stop){
        // E.g. 2200 to 600 becomes 2200-2400 and 0-600, while 900 to 900 adds nothing.
        if (start > stop){
            //this is over midnight
            //first part
            addNewPairToListSafe(start, 2400);
            //second part
            addNewPairToListSafe(0, stop);
        } else if (start < stop){
            //normal pair
            addNewPairToListSafe(start, stop);
        }
        //ignore pair with start == stop
    }

    private void addNewPairToListSafe(int start, int stop){
        //add new pair in list ordered by start time
        int i = 0;
        // Inserts after every pair whose start is less than or equal to the new start. E.g. starts
        // {100, 900} with start 900 give index 2.
        for (; i < timePairs.size(); i++) {
            if (TimePair.getStart(timePairs.get(i)) <= start) {
                continue;
            }
            break;
        }
        LinearLayout.LayoutParams timeViewParams = getTimeViewParams();
        createNewPairAndView(start, stop, i, timeViewParams);
        // Stores the list before merging; the merges store it again through drawGraph.
        fragmentViewModel.setDayData(getPairsAsArray());

        // Stop-side merging runs first because it removes only pairs after i, so i still points at
        // the new pair. Start-side merging removes pairs before i and would shift it.
        mergePairsWithStop(i);
        mergePairsWithStart(i);

        // Insertions from splitting a pair can also reach the limit, so the button is rechecked
        // here.
        if (timePairs.size() >= MAX_TIME_PAIRS){
            addButton.setVisibility(View.GONE);
        }
    }

    private void mergePairsWithStart(int pairIndex){
        // A negative count means the last merged pair only touches this one, so its start is
        // carried over; with overlap the earlier of the two starts is kept.
        int toMerge = getPairsIncludingStartTime(pairIndex);
        boolean shouldUpdateClickedPair = toMerge < 0;
        toMerge = Math.abs(toMerge);
        for (int i = 0; i < toMerge; i++) {
            pairIndex--;
            // After the decrement, the removed entry is the left neighbour, and the pair being
            // extended slides down into pairIndex.
            TimePair removedPair = timePairs.remove(pairIndex);
            mainLayout.removeView(TimePair.getPairView(removedPair));
            // A neighbour whose stop reaches past this pair's stop extends it.
            if (TimePair.getStop(removedPair) > TimePair.getStop(timePairs.get(pairIndex))) {
                TimePair.setStop2(timePairs.get(pairIndex), TimePair.getStop(removedPair));
                TimePair.getPairView(timePairs.get(pairIndex)).setStop(TimePair.getStop(removedPair));
            }
            // E.g. [100-500, 600-900, 800-1000] at index 2 merges one pair into [100-500,
            // 600-1000]. [100-500, 500-900] at index 1 touches and becomes 100-900.
            if (i == toMerge-1){
                if (shouldUpdateClickedPair || TimePair.getStart(removedPair) < TimePair.getStart(timePairs.get(pairIndex))) {
                    //this is the last pair to merge and we need to update the start
                    TimePair.setStart2(timePairs.get(pairIndex), TimePair.getStart(removedPair));
                    TimePair.getPairView(timePairs.get(pairIndex)).setStart(TimePair.getStart(removedPair));
                }
            }
        }
        drawGraph();
    }

    private void mergePairsWithStop(int pairIndex){
        int toMerge = getPairsIncludingStopTime(pairIndex);
        boolean shouldUpdateClickedPair = toMerge < 0;
        toMerge = Math.abs(toMerge);
        for (int i = 0; i < toMerge; i++) {
            // Each removal takes the entry just after pairIndex, so pairIndex keeps pointing at
            // the pair being extended.
            TimePair removedPair = timePairs.remove(pairIndex+1);
            mainLayout.removeView(TimePair.getPairView(removedPair));
            if (i == toMerge-1){
                // Only the last absorbed pair's stop is considered. E.g. [800-1000, 1000-1200] at
                // index 0 counts -1 and becomes 800-1200.
                if (shouldUpdateClickedPair || TimePair.getStop(removedPair) > TimePair.getStop(timePairs.get(pairIndex))) {
                    //this is the last pair to merge and we need to update the stop
                    TimePair.setStop2(timePairs.get(pairIndex), TimePair.getStop(removedPair));
                    TimePair.getPairView(timePairs.get(pairIndex)).setStop(TimePair.getStop(removedPair));
                }
            }
        }
        drawGraph();
    }


    /**
     * Returns number of pairs against the start of clicked pair.
     * If negative, start of the clicked pair should be updated.
     */
    private int getPairsIncludingStartTime(int clickedPairPos) {
        // Walks left while a neighbour's stop reaches this pair's start, and ends early at an
        // exact touch. E.g. stops 900 then 500 against start 800 give 1.
        int toMerge = 0;
        int i = clickedPairPos-1;
        while (i >= 0){
            if (TimePair.getStop(timePairs.get(i)) >= TimePair.getStart(timePairs.get(clickedPairPos))) {
                //pair i should be merged
                toMerge++;
                if (TimePair.getStop(timePairs.get(i)) == TimePair.getStart(timePairs.get(clickedPairPos))) {
                    //they match - exchange number and return;
                    return toMerge*-1;
                }
            } else {
                break;
            }
            i--;
        }
        return toMerge;
    }

    /**
     * Returns number of pairs against the stop of clicked pair.
     * If negative, stop of the clicked pair should be updated.
     */
    private int getPairsIncludingStopTime(int clickedPairPos) {
        // Walks right while a neighbour's start is at or before this pair's stop, and ends early
        // at an exact touch. E.g. start 1000 against stop 1000 gives -1.
        int toMerge = 0;
        int i = clickedPairPos+1;
        while (i < timePairs.size()){
            if (TimePair.getStart(timePairs.get(i)) <= TimePair.getStop(timePairs.get(clickedPairPos))) {
                //pair i should be merged
                toMerge++;
                if (TimePair.getStart(timePairs.get(i)) == TimePair.getStop(timePairs.get(clickedPairPos))) {
                    //they match - exchange number and return;
                    return toMerge*-1;
                }
            } else {
                break;
            }
            i++;
        }
        return toMerge;
    }

    /**
     * Width fills the layout and height wraps the row, with the same margin dimension on all four
     * sides.
     */
    private LinearLayout.LayoutParams getTimeViewParams(){
        LinearLayout.LayoutParams timeViewParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = getResources().getDimensionPixelSize(R.dimen.activity_standard_025_margin);
        timeViewParams.setMargins(margin, margin, margin, margin);
        return timeViewParams;
    }

    /**
     * Inserts the pair at list index i and its row at child TIME_VIEWS_START_POS + i, keeping both
     * aligned. With a null context nothing is added to either.
     */
    private void createNewPairAndView(int start, int stop, int i, LinearLayout.LayoutParams timeViewParams){
        Context context = getContext();
        if (context == null)
            return;
        TimePair pair = new TimePair(start, stop);

        SchedulerTimeView timeView = new SchedulerTimeView(context);
        timeView.setData(start, stop);
        timeView.setOnClickListener(this);

        pair.setView(timeView);
        timePairs.add(i,pair);

        mainLayout.addView(timeView, TIME_VIEWS_START_POS+i, timeViewParams);
    }

    /**
     * Sends the current pairs to the graph and then to the view model. An SCException from the
     * graph is only logged, and the view model is updated anyway.
     */
    private void drawGraph(){
        int[] dayData = getPairsAsArray();
        try {
            graphView.setData(dayData);
        } catch (SCException e) {
            Log2.rootTree.e(e, "Cannot set day data to graph %s", Arrays.toString(dayData));
        }
        fragmentViewModel.setDayData(getPairsAsArray());
    }


    /**
     * One time range in HHMM form plus its row view. The setters change only the numbers, so
     * callers update the row with setStart or setStop themselves.
     */
    public static class TimePair {
        /**
         * 2400 is midnight at the end of the day; a stop of 0 from a dialog is stored as 2400.
         */
        private int start, stop; //contains data 0000 .. 2400
        private SchedulerTimeView view;

        public TimePair(int start, int stop){
            this.start = start;
            this.stop = stop;
        }

        public static int getStart(TimePair pair) {
            return pair.start;
        }

        public static int getStop(TimePair pair) {
            return pair.stop;
        }

        public static void setStart2(TimePair pair, int start) {
            pair.start = start;
        }

        public static void setStop2(TimePair pair, int stop) {
            pair.stop = stop;
        }

        public static SchedulerTimeView getPairView(TimePair pair) {
            return pair.view;
        }

        public SchedulerTimeView getView() {
            return view;
        }

        public void setView(SchedulerTimeView view) {
            this.view = view;
        }
    }

}
