package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.math.MathUtils;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import cz.renrotix.securitycamera.monitor.CamPreferencesActivity;

/**
 * Motion-detection blocks screen: a grid of blocks to mask and the range of moving blocks that
 * raises an alarm. The block count string is "WxH[xStart[xEnd[xLmb]]]"; the extra fields are
 * written only for camera versions that read them (127, 145, 156), as in CamPreferencesFragment.
 * OK hands the string and the mask to CamPreferencesActivity.onBtnBlocksOkClick.
 */
public class BlockCountFragment extends Fragment {

    private CameraViewModel viewModel;
    private BlockGridView grid;
    private TextView minEdit;
    private TextView maxEdit;
    private CheckBox minCheck;
    private CheckBox maxCheck;
    private CheckBox neighboring;
    private TextView minWarning;

    private int blocksW;
    private int blocksH;
    private int minAlarmBlocks = 1;
    private int maxAlarmBlocks = 1;
    private int cameraVersionCode;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_cam_pref_blocks, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel = new ViewModelProvider(requireActivity()).get(CameraViewModel.class);
        // Without camera data nothing is bound, and onStart checks the same.
        if (viewModel.isMissingData()) return;

        BaseCameraSettings camData = viewModel.getCameraData();
        cameraVersionCode = camData.getAppCodeVersion();

        // A missing setting becomes "null". It fails to parse and leaves the 4x3 default. Example:
        // "8x6x2x10x1" is 8 by 6 blocks, range 2 to 10, neighbouring on.
        String[] blockCount = String.valueOf(camData.getSettingsString("blockCount")).split("x");
        blocksW = 4;
        blocksH = 3;
        int lmb = 0;
        // Fields parsed before a failure keep their values. For example "8" gives 8 by 3.
        try {
            blocksW = Integer.parseInt(blockCount[0]);
            blocksH = Integer.parseInt(blockCount[1]);
            if (blockCount.length >= 3) minAlarmBlocks = Integer.parseInt(blockCount[2]);
            if (blockCount.length >= 4) maxAlarmBlocks = Integer.parseInt(blockCount[3]);
            if (blockCount.length >= 5) lmb = Integer.parseInt(blockCount[4]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            Log2.rootTree.e(e, "Wrong block count %s", camData.getSettingsString("blockCount"));
        }

        grid = view.findViewById(ViewIds.prefBlocks);
        grid.setData(blocksW, blocksH, false);
        String mask = camData.getSettingsString("maskedBlocks");
        // A mask of any other length is ignored.
        if (mask != null && mask.length() == blocksW * blocksH) {
            grid.setMaskInterpolated(blocksW, blocksH, mask);
        }
        if (blockCount.length < 4) {
            // no end of the range stored: the whole range of unmasked blocks
            maxAlarmBlocks = grid.getUnmaskedBlocksCount();
        }
        grid.setMaskListener(newMask -> onMaskChanged());

        minEdit = view.findViewById(ViewIds.prefBlocksMinEdit);
        maxEdit = view.findViewById(ViewIds.prefBlocksMaxEdit);
        minCheck = view.findViewById(ViewIds.prefBlocksMinCheck);
        maxCheck = view.findViewById(ViewIds.prefBlocksMaxCheck);
        neighboring = view.findViewById(ViewIds.prefBlocksNeighboring);
        minWarning = view.findViewById(ViewIds.prefBlocksMinWarning);

        CamPreferencesActivity activity = (CamPreferencesActivity) requireActivity();
        // The dialog gets the current value with the unmasked count as its limit. The result
        // returns through setMinAlarmBlocks or setMaxAlarmBlocks.
        minEdit.setOnClickListener(v -> activity.onBtnChangeMinAlarmBlocks(minAlarmBlocks, grid.getUnmaskedBlocksCount()));
        maxEdit.setOnClickListener(v -> activity.onBtnChangeMaxAlarmBlocks(maxAlarmBlocks, grid.getUnmaskedBlocksCount()));
        // A box starts checked only when the stored bound differs from the full range 1..unmasked.
        minCheck.setChecked(minAlarmBlocks > 1);
        maxCheck.setChecked(maxAlarmBlocks < grid.getUnmaskedBlocksCount());
        // Toggling keeps the stored values. It only changes what is shown and written.
        minCheck.setOnCheckedChangeListener((b, checked) -> showAlarmBlocks());
        maxCheck.setOnCheckedChangeListener((b, checked) -> showAlarmBlocks());
        neighboring.setChecked(lmb > 0);

        // the range fields are shown only to cameras that read them
        view.findViewById(ViewIds.prefBlocksMinContainer).setVisibility(cameraVersionCode >= 127 ? View.VISIBLE : View.GONE);
        view.findViewById(ViewIds.prefBlocksMaxContainer).setVisibility(cameraVersionCode >= 145 ? View.VISIBLE : View.GONE);
        view.findViewById(ViewIds.prefBlocksMinMaxTitle).setVisibility(cameraVersionCode >= 127 ? View.VISIBLE : View.GONE);
        neighboring.setVisibility(cameraVersionCode >= 156 ? View.VISIBLE : View.GONE);

        view.findViewById(ViewIds.pref_blocks_btn_done).setOnClickListener(v -> onDoneClick());
        view.findViewById(ViewIds.pref_blocks_btn_cancel).setOnClickListener(v -> activity.onBtnBlocksCancelClick());

        // Clamps the parsed range to this grid before it is first shown. For example a minimum of
        // 20 on a 4x3 grid becomes 12.
        updateMinMaxAlarmBlocks();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (viewModel.isMissingData()) return;
        ((CamPreferencesActivity) requireActivity()).setTopAppBarDefault(StringResources.pref_cam_blocks_title);
    }

    /** Masking a block lowers the number of blocks that can move, so the range is clamped again. */
    private void onMaskChanged() {
        updateMinMaxAlarmBlocks();
    }

    /**
     * No clamping here. The check box listener redraws only when its state flips.
     */
    public void setMinAlarmBlocks(int value) {
        minAlarmBlocks = value;
        minCheck.setChecked(value > 1);
    }

    public void setMaxAlarmBlocks(int value) {
        maxAlarmBlocks = value;
        maxCheck.setChecked(value < grid.getUnmaskedBlocksCount());
    }

    /** After the minimum changed: the maximum is raised to at least the minimum. */
    public void updateMinMaxAlarmBlocks() {
        int unmasked = grid.getUnmaskedBlocksCount();
        // The minimum is clamped first so that it bounds the maximum. Example: with 12 unmasked,
        // min 5 and max 3, both become 5.
        minAlarmBlocks = MathUtils.clamp(minAlarmBlocks, 1, unmasked);
        maxAlarmBlocks = MathUtils.clamp(maxAlarmBlocks, minAlarmBlocks, unmasked);
        showAlarmBlocks();
    }

    /** After the maximum changed: the minimum is lowered to at most the maximum. */
    public void updateMaxMinAlarmBlocks() {
        int unmasked = grid.getUnmaskedBlocksCount();
        // Example: with 12 unmasked, max 3 and min 5, both become 3.
        maxAlarmBlocks = MathUtils.clamp(maxAlarmBlocks, 1, unmasked);
        minAlarmBlocks = MathUtils.clamp(minAlarmBlocks, 1, maxAlarmBlocks);
        showAlarmBlocks();
    }

    private int getStart() {
        // An unchecked box stands for the full range bound.
        return minCheck.isChecked() ? minAlarmBlocks : 1;
    }

    private int getEnd() {
        return maxCheck.isChecked() ? maxAlarmBlocks : grid.getUnmaskedBlocksCount();
    }

    private void showAlarmBlocks() {
        minEdit.setText(Integer.toString(getStart()));
        maxEdit.setText(Integer.toString(getEnd()));
        minEdit.setEnabled(minCheck.isChecked());
        maxEdit.setEnabled(maxCheck.isChecked());
        // a high minimum makes small movements go unnoticed
        minWarning.setVisibility(getStart() > 1 ? View.VISIBLE : View.GONE);
    }

    /** Builds the block count string in the format the camera of this version reads. */
    public String getBlockCountString() {
        // Fields are positional, gated by the same versions as the visibility in onViewCreated.
        // Example: version 150 gives "8x6x2x10", and version 160 adds "x1" with neighbouring on.
        String result = blocksW + "x" + blocksH;
        if (cameraVersionCode >= 127)
            result += "x" + getStart();
        if (cameraVersionCode >= 145)
            result += "x" + getEnd();
        if (cameraVersionCode >= 156)
            result += "x" + (neighboring.isChecked() ? 1 : 0);
        return result;
    }

    private void onDoneClick() {
        ((CamPreferencesActivity) requireActivity()).onBtnBlocksOkClick(getBlockCountString(), grid.getMaskedBlocks());
    }

    /** Back leaves the screen without saving, like Cancel. */
    public void onBackPressed() {
        ((CamPreferencesActivity) requireActivity()).onBtnBlocksCancelClick();
    }
}
