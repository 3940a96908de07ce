/*
 * Base fragment for tip pages. newInstance builds a subclass by class name and stores the page
 * number and whether the previous and next buttons appear. onAttach reads the page back and casts
 * the host activity to TipButtonsListener. Subclasses call prepareButtons with their inflated
 * view; it shows or hides the previous and next buttons and routes each button tap to that
 * listener.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Base implementations of Fragment for tips in the Help activity
 */
public abstract class BaseTipFragment extends Fragment {

  /**
   * Argument keys shared by newInstance, onAttach and prepareButtons; renaming one on only one
   * side means saved arguments are no longer found.
   */
  private static final String ARG_PAGE = "page";
  private static final String ARG_PREV_BTN = "prevBtn";
  private static final String ARG_NEXT_BTN = "nextBtn";

  FragmentActivity mActivity;
  int page;
  TipButtonsListener tipBtnsEvents;

  public static Fragment newInstance(FragmentManager fm, String fragName, int page,
                                     boolean includePrevBtn, boolean includeNextBtn) {
    // fragName must name a Fragment subclass loadable by the app class loader. Arguments are
    // attached before returning, so page and the button flags survive re-creation.
    Fragment fragment = fm.getFragmentFactory().instantiate(BaseTipFragment.class.getClassLoader(), fragName);

    Bundle args = new Bundle();
    args.putInt(ARG_PAGE, page);
    args.putBoolean(ARG_PREV_BTN, includePrevBtn);
    args.putBoolean(ARG_NEXT_BTN, includeNextBtn);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    mActivity = getActivity();
    // The host activity must implement TipButtonsListener, or this cast throws ClassCastException.
    tipBtnsEvents = (TipButtonsListener) mActivity;
    // Without arguments, page keeps its default of 0.
    if (getArguments() == null) return;
    page = getArguments().getInt(ARG_PAGE);
  }

  /**
   * The previous and next buttons are optional in the layout and are skipped when absent. A
   * disabled one is made INVISIBLE, so it still takes its space. The done button must be present,
   * because it is used without a null check.
   */
  public void prepareButtons(View view) {
    Button btn;
    btn = (Button) view.findViewById(ViewIds.help_gesture_btn_prev);
    if (btn != null) {
      if (getArguments() != null && getArguments().getBoolean(ARG_PREV_BTN)) {
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(v -> onPrevClick(v));
      }
      else btn.setVisibility(View.INVISIBLE);
    }
    btn = (Button) view.findViewById(ViewIds.help_gesture_btn_next);
    if (btn != null) {
      if (getArguments() != null && getArguments().getBoolean(ARG_NEXT_BTN)) {
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(v -> onNextClick(v));
      }
      else btn.setVisibility(View.INVISIBLE);
    }
    ((Button) view.findViewById(ViewIds.help_gesture_btn_done)).setOnClickListener(v -> onDoneClick(v));
  }

  private void onPrevClick(View view) {
    tipBtnsEvents.onTipPrevClick();
  }

  private void onNextClick(View view) {
    tipBtnsEvents.onTipNextClick();
  }

  private void onDoneClick(View view) {
    tipBtnsEvents.onTipDoneClick();
  }

}
