/*
 * Runs a paged sequence of help tips shown as fragments in one container and keeps per-user tip
 * state in SharedPreferences files named by the user id. activityTipRequest counts visits per tips
 * group and decides when tips are due. The first constructor shows page 0, and showNext and
 * showPrev move through the page list while recording each page shown in viewed. storeConfirmed
 * writes confirmation flags for those values. saveToBundle and the Bundle constructor carry
 * position, pages and viewed across recreation.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import cz.renrotix.securitycamera.common.AppSettings;

public class HelpTipsManager{

	/**
	 * Group numbers index TIPS_GROUP_START_AFTER and TIPS_GROUP_FREQUENCY and form the prefix of
	 * the preference keys.
	 */
	public static final int TIPS_GROUP_MONITOR = 0;
	public static final int TIPS_GROUP_ALERTS = 1;
	public static final int TIPS_GROUP_PREVIEW = 2;
	public static final int TIPS_GROUP_RTC = 3;

	/**
	 * Page ids are indices into FRAGMENT_CLASSES, so they must stay in 0..6 and match that array's
	 * order.
	 */
	public static final int PAGE_MONITOR_SWIPE_LR = 0;
	public static final int PAGE_MONITOR_MOVE_UD = 1;
	public static final int PAGE_ALERTS_SELECT_BUNDLE = 2;
	public static final int PAGE_ALERTS_SELECT_DAY = 3;
	public static final int PAGE_PREVIEW_HIRES = 4;
	public static final int PAGE_RTC_MENU = 5;
	public static final int PAGE_ALERTS_RECORDING_METHOD = 6;

	/**
	 * Entry n is the fragment class for page id n, and several page ids share a class.
	 */
	private static final String[] FRAGMENT_CLASSES = {
			MonitorTipFragment.class.getName(),
			MonitorTipFragment.class.getName(),
			InsetsApplier.class.getName(),
			InsetsApplier.class.getName(),
			MarginInsets.class.getName(),
			HandGestureTipFragment.class.getName(),
			AlertsHelpFragment.class.getName()
	};

	private static final int START_AFTER_DEFAULT = 5;
	/**
	 * Lowest counter value at which a group's tips may appear; only group 3 differs, starting at
	 * 2.
	 */
	private static final int[] TIPS_GROUP_START_AFTER = {
			START_AFTER_DEFAULT, START_AFTER_DEFAULT, START_AFTER_DEFAULT, 2
	};
	private static final int FREQUENCY_DEFAULT = 5;
	/**
	 * Tips appear only when the counter is a multiple of this value. Group 3 uses 3 and the others
	 * use 5.
	 */
	private static final int[] TIPS_GROUP_FREQUENCY = {
			FREQUENCY_DEFAULT, FREQUENCY_DEFAULT, FREQUENCY_DEFAULT, 3
	};

	private final int tipsGroup;
	private final int[] pages;

	/**
	 * Index into pages of the page on screen; -1 until the first page has been committed.
	 */
	private int position;
	/**
	 * Distinct page ids shown so far, in first-shown order.
	 */
	private final ArrayList<Integer> viewed;

	private static final String EXTRA_TIPS_GROUP = "TipsGroup";
	private static final String EXTRA_TIP_PAGES = "Tips_pages";
	private static final String EXTRA_TIP_POSITION = "Tips_Position";
	private static final String EXTRA_TIP_VIEWED = "Tips_Viewed";

	private static final String COUNTER_KEY = "tip2_count_";
	private static final String CONFIRMED_KEY = "tip2_conf_";

	public static final int RESULT_OK = 0;
	public static final int RESULT_ERROR = -1;
	public static final int RESULT_WAITING = 1;

	public static final int RESULT_YES = 1;
	public static final int RESULT_NO = 0;

	private static String getConfirmedKey(int tipsGroup){
		// The group number comes first, so group 3 gives the key "3tip2_conf_".
		return tipsGroup + CONFIRMED_KEY;
	}

	private static String getCounterKey(int tipsGroup){
		return tipsGroup + COUNTER_KEY;
	}

	public HelpTipsManager(androidx.fragment.app.FragmentActivity activity, int tipsGroup, int[] pages){
		this.tipsGroup = tipsGroup;
		this.pages = pages;
		// Starting at -1 makes the first showFragment call skip the slide animations.
		this.position = -1;
		this.viewed = new ArrayList<>(pages.length);
		// With an empty pages array, or a fragment manager whose state is already saved, nothing
		// is shown and position stays -1.
		showFragment(activity, 0);
	}

	/**
	 * Shows no fragment itself. Call isSavedInBundle first, because a missing key yields 0 for the
	 * ints and null for the array and list.
	 */
	public HelpTipsManager(Bundle savedInstanceState){
		this.tipsGroup = savedInstanceState.getInt(EXTRA_TIPS_GROUP);
		this.pages = savedInstanceState.getIntArray(EXTRA_TIP_PAGES);
		this.position = savedInstanceState.getInt(EXTRA_TIP_POSITION);
		this.viewed = savedInstanceState.getIntegerArrayList(EXTRA_TIP_VIEWED);
	}

	public static boolean isSavedInBundle(Bundle savedInstanceState){
		return savedInstanceState.containsKey(EXTRA_TIPS_GROUP)
				&& savedInstanceState.containsKey(EXTRA_TIP_PAGES)
				&& savedInstanceState.containsKey(EXTRA_TIP_POSITION)
				&& savedInstanceState.containsKey(EXTRA_TIP_VIEWED);
	}

	/**
	 * Each call increments the group's counter and returns RESULT_OK when tips are due,
	 * RESULT_WAITING otherwise, or RESULT_ERROR when there is no user id.
	 */
	public static int activityTipRequest(Context context, int tipsGroup){
		String userId = AppSettings.getInstance(context).getUserId();
		if(userId == null){
			return RESULT_ERROR;
		}
		SharedPreferences prefs = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
		int counter = prefs.getInt(getCounterKey(tipsGroup), 0) + 1;
		prefs.edit().putInt(getCounterKey(tipsGroup), counter).apply();
		Log2.rootTree.d("+++ Increased tip counter for activity %1$d to %2$d", tipsGroup, counter);
		// Groups beyond the arrays fall back to the defaults of 5 and 5.
		int startAfter = (tipsGroup < TIPS_GROUP_START_AFTER.length)? TIPS_GROUP_START_AFTER[tipsGroup] : START_AFTER_DEFAULT;
		int frequency = (tipsGroup < TIPS_GROUP_FREQUENCY.length)? TIPS_GROUP_FREQUENCY[tipsGroup] : FREQUENCY_DEFAULT;
		// For group 3 (start 2, frequency 3), counters 1 and 2 wait, 3 is due, 4 and 5 wait, and 6
		// is due again. For group 0, the counter is due at 5, 10, 15 and so on.
		if(counter >= startAfter && counter % frequency == 0){
			return RESULT_OK;
		}else{
			return RESULT_WAITING;
		}
	}

	public static void clearAllTips(Context context){
		String userId = AppSettings.getInstance(context).getUserId();
		if(userId == null){
			return;
		}
		SharedPreferences.Editor prefs = context.getSharedPreferences(userId, Context.MODE_PRIVATE).edit();
		//removes counters and confirmations of the first ten tip groups
		for(int tipsGroup = 0; tipsGroup < 10; tipsGroup++){
			// Groups 10 and above keep their keys, and all removals go through one editor applied
			// once.
			prefs.remove(getCounterKey(tipsGroup));
			prefs.remove(getConfirmedKey(tipsGroup));
		}
		prefs.apply();
	}

	public static void setActivityTipPrepared(Context context, int tipsGroup){
		String userId = AppSettings.getInstance(context).getUserId();
		if(userId == null){
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
		// Takes one step back from the counter; starting from an absent key, the stored value
		// becomes -1.
		int counter = prefs.getInt(getCounterKey(tipsGroup), 0) - 1;
		prefs.edit().putInt(getCounterKey(tipsGroup), counter).apply();
	}

	/**
	 * Returns RESULT_YES or RESULT_NO, which share their values with RESULT_WAITING and RESULT_OK,
	 * so results from the two methods must not be mixed.
	 */
	public static int isTipConfirmed(Context context, int tipsGroup){
		String userId = AppSettings.getInstance(context).getUserId();
		if(userId == null){
			return RESULT_ERROR;
		}else{
			SharedPreferences prefs = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
			boolean value = prefs.getBoolean(getConfirmedKey(tipsGroup), false);
			Log2.rootTree.d("+++ Tip for %1$d confirmed %2$s", tipsGroup, value);
			return value ? RESULT_YES : RESULT_NO;
		}
	}

	public static void confirmTips(Context context, List<Integer> tipsGroups){
		String userId = AppSettings.getInstance(context).getUserId();
		if(userId == null){
			return;
		}
		SharedPreferences.Editor prefs = context.getSharedPreferences(userId, Context.MODE_PRIVATE).edit();
		// Every listed value gets its flag set to true in one batch, and an empty list writes
		// nothing.
		for(int tipsGroup : tipsGroups){
			prefs.putBoolean(getConfirmedKey(tipsGroup), true);
		}
		prefs.apply();
	}

	public void storeConfirmed(Context context){
		// The values passed are the page ids collected in viewed.
		confirmTips(context, viewed);
	}

	public int getTipsGroup(){
		return tipsGroup;
	}

	public void saveToBundle(Bundle savedInstanceState){
		savedInstanceState.putInt(EXTRA_TIPS_GROUP, tipsGroup);
		savedInstanceState.putIntArray(EXTRA_TIP_PAGES, pages);
		savedInstanceState.putInt(EXTRA_TIP_POSITION, position);
		savedInstanceState.putIntegerArrayList(EXTRA_TIP_VIEWED, viewed);
	}

	private void showFragment(androidx.fragment.app.FragmentActivity activity, int position){
		// Out-of-range positions are ignored, which keeps showPrev on the first page and showNext
		// on the last from doing anything.
		if(position < 0 || position >= this.pages.length){
			return;
		}
		androidx.fragment.app.FragmentManager fm = activity.getSupportFragmentManager();
		// After state is saved, commit() would throw IllegalStateException, so the request is
		// dropped and position is left unchanged.
		if(fm.isStateSaved()){
			return;
		}
		// The two flags tell the fragment whether a previous page and a next page exist.
		Fragment f = BaseTipFragment.newInstance(fm, FRAGMENT_CLASSES[this.pages[position]], this.pages[position], position > 0, position < pages.length - 1);
		androidx.fragment.app.FragmentTransaction tr = fm.beginTransaction();
		if(this.position >= 0){//not for the first start of fragments
			// Moving forward uses the next animations; moving back or staying on the same position
			// uses the prev ones.
			if(position > this.position){
				tr.setCustomAnimations(FragmentAnimResources.help_fragment_next_in, FragmentAnimResources.help_fragment_next_out, 0, 0);
			}else{
				tr.setCustomAnimations(FragmentAnimResources.help_fragment_prev_in, FragmentAnimResources.help_fragment_prev_out, 0, 0);
			}
		}
		// close looks the fragment up by this tag, so both places must use the same string.
		tr.replace(ViewIds.help_pager, f, "FragmentHelpAlerts");
		tr.commit();
		// Recording happens only after a commit, so pages skipped by the guards above are never
		// counted as viewed.
		if(!this.viewed.contains(this.pages[position])){
			this.viewed.add(this.pages[position]);
		}
		this.position = position;
	}

	public void showNext(androidx.fragment.app.FragmentActivity activity){
		showFragment(activity, this.position + 1);
	}

	public void showPrev(androidx.fragment.app.FragmentActivity activity){
		showFragment(activity, this.position - 1);
	}

	public void close(androidx.fragment.app.FragmentActivity activity){
		androidx.fragment.app.FragmentManager fm = activity.getSupportFragmentManager();
		// When no fragment with the tag is attached, nothing is committed.
		Fragment f = fm.findFragmentByTag("FragmentHelpAlerts");
		if(f != null){
			androidx.fragment.app.FragmentTransaction tr = fm.beginTransaction();
			tr.remove(f);
			tr.commit();
		}
	}

}
