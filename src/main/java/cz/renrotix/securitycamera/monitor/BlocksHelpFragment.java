/*
 * Builds one help page in code, without a layout file. create stores the page index in the
 * fragment arguments, and onCreateView reads it back to pick a title and a body string for a
 * vertical column.
 */
package cz.renrotix.securitycamera.monitor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import unnamed.StringResources;

/**
 * One page of the motion blocks help (BlocksHelpActivity): page 0 explains masking blocks, page 1
 * the number of moving blocks that raises an alarm.
 */
public class BlocksHelpFragment extends Fragment {
    private static final String ARG_PAGE = "page";

    /**
     * The index goes into the arguments bundle rather than a field because the system recreates
     * fragments through the no-argument constructor and restores only their arguments.
     */
    public static BlocksHelpFragment create(int position) {
        BlocksHelpFragment fragment = new BlocksHelpFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int page = requireArguments().getInt(ARG_PAGE, 0);
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; at density 2.0 this gives 32 px on every side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(requireContext());
        // Any page other than 0 gets the second pair of texts, so an index of 2 or more shows page
        // 1's content.
        title.setText(page == 0 ? StringResources.pref_cam_blocks_help_1a : StringResources.pref_cam_blocks_help_2a);
        title.setTextSize(18);
        TextView text = new TextView(requireContext());
        text.setText(page == 0 ? StringResources.pref_cam_blocks_help_1b : StringResources.pref_cam_blocks_help_2b);
        layout.addView(title);
        layout.addView(text);
        return layout;
    }
}
