package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import cz.renrotix.securitycamera.R;
import cz.renrotix.securitycamera.monitor.MediaRecord;

/**
 * View settings of the alerts list kept in the default preferences: the grid mode drawn over the
 * alert images (0 none, 1 blocks with motion, 2 with their borders, 3 all blocks) and the grouping
 * mode, i.e. how close in time alerts must be to share one box.
 */
public final class AlarmViewPreferences {
    private static final String PREF_GRID_MODE = "alarmGridMode";
    private static final String PREF_GROUPING_MODE = "alarmGroupingMode";
    /**
     * Grid mode 1 (blocks with motion) is used until the user picks another; a stored grid mode is
     * not range-checked here.
     */
    private static final int DEFAULT_GRID_MODE = 1;
    private static final int DEFAULT_GROUPING_MODE = 1;
    /**
     * Indexed by the grouping mode: 0 is one minute, 1 five minutes, 2 fifteen minutes and 3 one
     * hour.
     */
    private static final int[] GROUPING_TIMES_MS = {60_000, 300_000, 900_000, 3_600_000};

    private AlarmViewPreferences() {}

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getAlarmGridMode(Context context) {
        return prefs(context).getInt(PREF_GRID_MODE, DEFAULT_GRID_MODE);
    }

    public static void setAlarmGridMode(Context context, int mode) {
        prefs(context).edit().putInt(PREF_GRID_MODE, mode).apply();
    }

    public static String[] getAlarmGridModeList(Context context) {
        return context.getResources().getStringArray(R.array.mon_alarms_grid_modes);
    }

    public static int getAlarmGroupingMode(Context context) {
        return prefs(context).getInt(PREF_GROUPING_MODE, DEFAULT_GROUPING_MODE);
    }

    public static void setAlarmGroupingMode(Context context, int mode) {
        prefs(context).edit().putInt(PREF_GROUPING_MODE, mode).apply();
    }

    public static String[] getAlarmGroupingModeList(Context context) {
        return context.getResources().getStringArray(R.array.mon_alarms_grouping_modes);
    }

    /** Largest gap in ms between two alerts of one box. */
    public static int getAlarmGroupingTime(Context context) {
        int mode = getAlarmGroupingMode(context);
        // A stored mode outside the table, e.g. 7, falls back to mode 1, i.e. 300,000 ms.
        if (mode < 0 || mode >= GROUPING_TIMES_MS.length) {
            mode = DEFAULT_GROUPING_MODE;
        }
        return GROUPING_TIMES_MS[mode];
    }

    /**
     * True when the two alerts are at most groupingDiff ms apart; a missing alert (start of a new box)
     * counts as close.
     */
    public static boolean areAlarmsClose(MediaRecord first, MediaRecord second, int groupingDiff) {
        if (first == null || second == null) {
            return true;
        }
        // The bound is inclusive and the order of the two alerts does not matter: alerts exactly
        // 300,000 ms apart still share a box at mode 1.
        return Math.abs(second.getDate().getTime() - first.getDate().getTime()) <= groupingDiff;
    }
}
