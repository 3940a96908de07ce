/*
 * Shows a week scheduler as seven SchedulerDayView rows and lets the user mark days or edit their
 * times through the host CamPreferencesActivity. Data comes from the camera setting
 * "schedulerData" or, after recreation, from the saved bundle together with the marked flags. A
 * plain click opens one day's times when nothing is marked, and otherwise toggles marking like a
 * long click. The menu's edit action opens times for all marked days and then unmarks them.
 * onTimesFragmentResult writes the returned times back, and onBackPressed either clears marks or
 * hands the serialized data to the activity.
 */
package unnamed;

import cz.renrotix.securitycamera.R;
import androidx.lifecycle.ViewModelProvider;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cz.renrotix.securitycamera.common.SCException;
import cz.renrotix.securitycamera.monitor.CamPreferencesActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class SchedulerDaysFragment extends Fragment {

    private static final String DATA_STR = "dataStr";
    private static final String MARKED_LIST = "markedList";

    /**
     * Indexed by array day number (Monday 0 to Sunday 6), not by display order, so it lines up
     * with the scheduler data and the marked flags.
     */
    private SchedulerDayView[] dayViews;
    /**
     * The click handlers and unmarkAll keep this equal to the number of marked views. It controls
     * the edit item's visibility, the title and what a plain click does.
     */
    private int markedCount;
    private CameraViewModel viewModel;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cam_pref_sched_days, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        viewModel = new ViewModelProvider(requireActivity()).get(CameraViewModel.class);
        // Without camera data nothing is built and dayViews stays null, which onSaveInstanceState
        // checks for.
        if (viewModel.isMissingData()) return;

        final CamPreferencesActivity prefActivity = (CamPreferencesActivity) requireActivity();
        final Context context = requireContext();

        final String dataStr;
        final boolean[] markedList;
        if (savedInstanceState != null) {
            // restore state from savedInstanceState
            dataStr = savedInstanceState.getString(DATA_STR);
            markedList = savedInstanceState.getBooleanArray(MARKED_LIST);
        } else {
            // load from camera settings, no items marked yet
            dataStr = viewModel.getCameraData().getSettingsString("schedulerData");
            markedList = new boolean[7]; // initialized as all false - none marked
        }
        final int[][] data = CameraUtils.schedulerDataFromStrToArr(dataStr);

        // set position (number) of first day in week
        final int firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek(); // monday=2, sunday=1

        final boolean is24Format = DateFormat.is24HourFormat(context);

        // text for time hours on scheduler
        final CharSequence aa_am;
        final CharSequence aa_pm;
        final Calendar c = Calendar.getInstance();
        // Fixed times of 06:00 and 18:00 are formatted with "aa" only to get the locale's AM and
        // PM markers; the date itself does not matter.
        c.set(1974, 4, 14, 6, 0, 0);
        aa_am = DateFormat.format("aa", c);
        c.set(1974, 4, 14, 18, 0, 0);
        aa_pm = DateFormat.format("aa", c);
        // set text for hours on scheduler
        final LinearLayout mainLayout = view.findViewById(R.id.scheduler_main);
        ((TextView) mainLayout.findViewById(R.id.scheduler_timetable_6)).setText(is24Format ? getString(R.string.pref_cam_sched_hrs_24, 6) : getString(R.string.pref_cam_sched_hrs_12, 6, aa_am));
        ((TextView) mainLayout.findViewById(R.id.scheduler_timetable_12)).setText(is24Format ? getString(R.string.pref_cam_sched_hrs_24, 12) : getString(R.string.pref_cam_sched_hrs_12, 12, aa_pm));
        ((TextView) mainLayout.findViewById(R.id.scheduler_timetable_18)).setText(is24Format ? getString(R.string.pref_cam_sched_hrs_24, 18) : getString(R.string.pref_cam_sched_hrs_12, 6, aa_pm));

        // add scheduler as 7 item views
        dayViews = new SchedulerDayView[7];
        markedCount = 0;
        // Row i gets a Calendar day number (1 Sunday to 7 Saturday) and an array index (Monday 0
        // to Sunday 6). With firstDayOfWeek 2: i=0 gives cal (0+2-1)%7+1=2 and arr (0+2+5)%7=0,
        // and i=6 gives cal 1 and arr 6. With firstDayOfWeek 1: i=0 gives cal 1 and arr 6.
        for (int i=0; i<7; i++) {
            final int dayNoInCal = ((i + firstDayOfWeek) - 1) % 7 + 1;
            final int dayNoInArr = (i + firstDayOfWeek + 5) % 7;
            final SchedulerDayView itemView = new SchedulerDayView(context);
            try {
                // If the values are rejected, the error is logged and the row is still added and
                // wired.
                itemView.setValues(data[dayNoInArr], dayNoInCal);
            } catch (SCException ex) {
                Log2.rootTree.e(ex, "Cannot set data to scheduler day %s", Arrays.toString(data[dayNoInArr]));
            }
            dayViews[dayNoInArr] = itemView;
            itemView.setMarked(markedList[dayNoInArr]);
            if (markedList[dayNoInArr]) markedCount++;
            itemView.setOnClickListener(SchedulerDaysFragment.this::onDayClick);
            itemView.setOnLongClickListener(SchedulerDaysFragment.this::onDayViewLongClick);
            // Rows go in from child position 3 on, after the layout's first three children, in
            // display order.
            mainLayout.addView(itemView, 3 + i);
        }

        // enable action menu
        prefActivity.addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.mon_scheduler_menu, menu);
            }

            @Override
            public void onPrepareMenu(Menu menu) {
                // Runs after each invalidateMenu, so the edit item and the title follow
                // markedCount.
                menu.findItem(R.id.action_scheduler_edit).setVisible(markedCount > 0);
                setTitleByMarkedCount(markedCount);
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.action_scheduler_edit) {
                    // edit times for marked days
                    openTimesForMarked();
                    return true;
                }
                return false;
            }

            @Override
            public void onMenuClosed(Menu menu) {
                // nothing to do
            }

        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }


    /**
     * Uses the array index order that onViewCreated reads back from the bundle. dayViews must
     * already be built.
     */
    private boolean[] getMarkedList() {
        boolean[] res = new boolean[7];
        for (int i=0; i<7; i++) {
            final SchedulerDayView dayView = dayViews[i];
            res[i] = dayView.isMarked();
        }
        return res;
    }

    /**
     * Each view's slot comes from converting its calendar day back through CameraUtils, not from
     * its position in dayViews.
     */
    private String getSchedulerData() {
        int[][] data = new int[7][];
        for (SchedulerDayView dayView : dayViews) {
            final int calendarWeekDayNo = dayView.getDayNoInCalendar();
            final int arrayWeekDayNo = CameraUtils.calendarDayNoToArrayNo(calendarWeekDayNo);
            data[arrayWeekDayNo] = dayView.getData();
        }
        return CameraUtils.schedulerDataFromArrToStr(data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // dayViews is null when onViewCreated returned early, and then nothing is saved.
        if (dayViews != null) {
            outState.putString(DATA_STR, getSchedulerData());
            outState.putBooleanArray(MARKED_LIST, getMarkedList());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Called every time dayView is clicked, click action depends on state
     */
    private void onDayClick(View view) {
        if ((view instanceof SchedulerDayView)) {
            final SchedulerDayView dayView = (SchedulerDayView) view;
            if (markedCount > 0) {
                // further selection by clicks
                onDayViewLongClick(view);
            } else {
                // open times for one day
                openTimesFragment(new int[]{dayView.getDayNoInCalendar()}, dayView.getData());
            }
        }
    }

    /**
     * Toggles the mark, moves markedCount by one to match, and refreshes the menu. Returning true
     * consumes the long click.
     */
    private boolean onDayViewLongClick(View view) {
        if ((view instanceof SchedulerDayView)) {
            final SchedulerDayView dayView = (SchedulerDayView) view;
            final boolean newState = dayView.toggleMarked();
            if (newState == true) {
                markedCount++;
            } else {
                markedCount--;
            }
            if (getActivity() != null) getActivity().invalidateMenu();
            return true;
        }
        return false;
    }

    /**
     * Update title by number of currently marked items
     */
    private void setTitleByMarkedCount(int markedCnt) {
        // Does nothing once the fragment is detached from its activity.
        final CamPreferencesActivity activity = (CamPreferencesActivity) getActivity();
        if (activity == null) return;

        if (markedCnt > 0) {
            activity.setTopAppBarMarkedCount(markedCnt);
        } else {
            activity.setTopAppBarDefault(R.string.pref_cam_sched_title);
        }
    }

    /**
     * A back press first clears any marks. Only a press with nothing marked hands the data back to
     * the activity.
     */
    public void onBackPressed() {
        if (markedCount > 0) {
            unmarkAll();
        } else {
            setResultAndFinish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Same guard as in onViewCreated: without data the title is left unchanged.
        if (viewModel.isMissingData()) return;

        final CamPreferencesActivity activity = (CamPreferencesActivity) requireActivity();
        activity.setTopAppBarDefault(R.string.pref_cam_sched_title);
    }

    private void unmarkAll() {
        for (SchedulerDayView view : dayViews) {
            view.setMarked(false);
        }
        markedCount = 0;
        if (getActivity() != null) getActivity().invalidateMenu();
    }

    private void setResultAndFinish() {
        final CamPreferencesActivity activity = (CamPreferencesActivity) getActivity();
        if (activity != null) {
            activity.onBtnSchedDaysOkClick(getSchedulerData());
        }
    }

    /**
     * open scheduler times fragment for marked dayViews
     */
    private void openTimesForMarked() {
        // make list of marked week days
        final ArrayList<Integer> dayLst = new ArrayList<Integer>(markedCount);
        // The times of the first marked view in dayViews order, from Monday on, seed the editor
        // for all marked days. With no marked view an empty array is passed. Marks are cleared
        // once the editor has been requested.
        int[] dayDataExample = null;
        for (SchedulerDayView dayView : dayViews) {
            if (dayView.isMarked() == false) continue;
            dayLst.add(dayView.getDayNoInCalendar());
            if (dayDataExample == null) dayDataExample = dayView.getData();
        }
        // copy to int[] array
        final int[] daysInCal = new int[dayLst.size()];
        for (int i=0; i<dayLst.size(); i++) {
            daysInCal[i] = dayLst.get(i);
        }
        // open times for them
        openTimesFragment(daysInCal, dayDataExample != null ? dayDataExample : new int[0]);
        // unmark days
        unmarkAll();
    }

    /**
     * Does nothing when the fragment is not attached.
     */
    private void openTimesFragment(int[] calendarDayNumbers, int[] dataTimes) {
        // open times for selected days
        if (getActivity() != null) {
            ((CamPreferencesActivity) getActivity()).onOpenTimesFragment(calendarDayNumbers, dataTimes);
        }
    }

    /**
     * Each calendar day number is matched to the first view with that day, and that view gets the
     * same result array. Day numbers with no matching view are ignored, and errors from setData
     * are logged.
     */
    public void onTimesFragmentResult(int[] calendarDayNumbers, int[] resultTimesList) {

        for (int dayNoInCal : calendarDayNumbers) {
            for (SchedulerDayView dayView : dayViews) {
                if (dayView.getDayNoInCalendar() == dayNoInCal) {
                    try {
                        dayView.setData(resultTimesList);
                    } catch (SCException e) {
                        Log2.rootTree.e(e, "Error setting new scheduler data %s", Arrays.toString(resultTimesList));
                    }
                    break;
                }
            }
        }

    }

}
