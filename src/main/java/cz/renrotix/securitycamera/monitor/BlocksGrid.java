package cz.renrotix.securitycamera.monitor;

import unnamed.Log2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cz.renrotix.securitycamera.R;
import unnamed.CameraUtils;


/**
 * Square table of touchable cells; each cell's tag stores MASKED or UNMASKED, and the mask string
 * has one '0' or '1' per cell.
 */
public class BlocksGrid extends TableLayout {

    // define default number of blocks (if not specified by view props)
    private static final int DEFAULT_GRID_X = 4;
    private static final int DEFAULT_GRID_Y = 3;

    // define values - if block is masked or not
    private static final int UNMASKED = 0;
    private static final int MASKED = 1;

    // define pointers to cells and number of cells (count of block in each axis)
    private View[][] cells;
    private int blockCountX, blockCountY;
    private boolean portraitMode;

    // on touch, we define if we are now masking or unmasking the views
    private boolean nowMasking = false;

    private OnMaskChangeListener maskListener;

    public interface OnMaskChangeListener {
        void onMaskChange(String newMask);
    }

    public BlocksGrid(Context context) {
        this(context, null);
    }

    public BlocksGrid(Context context, AttributeSet attrs) {
        super(context, attrs);

        // check for layout defined params
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BlocksGrid, 0, 0);
        int gridX = a.getInt(R.styleable.BlocksGrid_gridX, DEFAULT_GRID_X);
        int gridY = a.getInt(R.styleable.BlocksGrid_gridY, DEFAULT_GRID_Y);

        // Starts in landscape order; setData can rebuild the grid later with other counts.
        setData(gridX, gridY, false);

    }

    private View getCell(View gridView, int x, int y) {
        // retrieve cell view based on x and y coordination

        int width = gridView.getWidth();
        int height = gridView.getHeight();

        // Touches dragged outside the grid still arrive while the finger is down, so coordinates
        // beyond the view give no cell instead of an out-of-range index.
        if (x < 0 || x >= width || y < 0 || y >= height)
            return null;

        float cellSizeX = width / (float)blockCountX;
        float cellSizeY = height / (float)blockCountY;

        // Cells are equal fractions of the view, e.g. width 400 with 4 columns gives 100 px each,
        // so x=250 maps to column 2.
        return cells[(int)(y/cellSizeY)][(int)(x/cellSizeX)];

    }

    private boolean isCellMasked(View v) {
        // A cell with no tag yet counts as unmasked, which is the state setData creates.
        return (v.getTag() != null) && (((int) v.getTag()) == MASKED);
    }

    private void setCellMask(View v, boolean mask) {
        // mask or unmask cell, based on current state
        if (mask != isCellMasked(v)) {
            // Only changes the look and tag when the state differs, so repeated move events over
            // one cell cost nothing.
            v.setBackgroundResource(mask ? R.drawable.grid_cell_border_masked : R.drawable.grid_cell_border);
            v.setTag(mask ? MASKED : UNMASKED);
        }
    }

    private void setMaskLandscape(String newMask) {

        // mask the array
        for (int i = 0; i < blockCountY; i++) {
            for (int j = 0; j < blockCountX; j++) {
                // Landscape order is row by row: on a 4x3 grid, cell row 1 column 2 is character
                // 6.
                int pos = i*blockCountX + j;
                // A short mask string stops early and leaves the remaining cells as they were;
                // extra characters are ignored.
                if (pos >= newMask.length()) {
                    Log2.rootTree.d("Mask set, but wrong length %1$d, should be %2$d: %s", newMask.length(), getBlockCount(), newMask);
                    return;
                }
                // Any character other than '1' unmasks the cell.
                boolean cellMask = newMask.charAt(pos) == '1';
                setCellMask(cells[i][j], cellMask);
            }
        }
        Log2.rootTree.d("Mask set OK: %s", newMask);

    }

    private void setMaskPortrait(String newMask) {

        int pos;
        for (int j = 0; j < blockCountX; j++) {
            for (int i = 0; i < blockCountY; i++) {
                // Portrait order is column by column: on a 4x3 grid, cell row 1 column 2 is
                // character 2*3+1 = 7.
                pos = j*blockCountY + i;
                if (pos >= newMask.length()) {
                    Log2.rootTree.d("Mask set, but wrong length %1$d, should be %2$d: %s", newMask.length(), getBlockCount(), newMask);
                    return;
                }
                boolean cellMask = newMask.charAt(pos) == '1';
                setCellMask(cells[i][j], cellMask);
            }
        }

        Log2.rootTree.d("Mask set OK: %s", newMask);

    }

    private void setTouchCellDown(View v) {
        // we touched a cell - need to decide if we are masking or unmasking

        // if it is masked, we will unmasking any view that will be touched next,
        // otherwise you will mask them
        nowMasking = !isCellMasked(v);
        setCellMask(v, nowMasking);
    }

    // returns block string
    String getMaskedBlocks() {
        // The string order matches the orientation given to setData, so it can be fed back to the
        // matching setMask method.
        return portraitMode ? getMaskedBlocksPortrait() : getMaskedBlocksLandscape();
    }

    // returns count of blocks masked
    int getMaskedBlocksCount() {
        int result = 0;
        for (int i = 0; i < blockCountY; i++) {
            for (int j = 0; j < blockCountX; j++) {
                if (isCellMasked(cells[i][j]))
                    result++;
            }
        }
        return result;
    }

    // returns block string, always in landscape mode
    String getMaskedBlocksLandscape() {
        StringBuilder maskedBlocks = new StringBuilder();
        for (int i = 0; i < blockCountY; i++) {
            for (int j = 0; j < blockCountX; j++) {
                maskedBlocks.append(isCellMasked(cells[i][j]) ? '1' : '0');
            }
        }
        return maskedBlocks.toString();
    }

    // returns block string, always in portrait mode
    String getMaskedBlocksPortrait() {
        StringBuilder maskedBlocks = new StringBuilder();
        for (int j = 0; j < blockCountX; j++) {
            for (int i = 0; i < blockCountY; i++) {
                maskedBlocks.append(isCellMasked(cells[i][j]) ? '1' : '0');
            }
        }
        return maskedBlocks.toString();
    }

    // returns count of unmasked blocks
    int getUnmaskedBlocksCount() {return this.getBlockCount() - this.getMaskedBlocksCount();}

    // returns block count in total
    int getBlockCount() {return blockCountX*blockCountY;}

    // creates cells and prepares view. Deletes all previous views
    public void setData(int blockCountX, int blockCountY, boolean portraitMode) {
        // Rebuilding clears every cell, so any previous mask is lost; callers restore it
        // afterwards, e.g. through setMaskInterpolated.
        removeAllViews();
        this.blockCountX = blockCountX;
        this.blockCountY = blockCountY;
        cells = new View[blockCountY][blockCountX];
        this.portraitMode = portraitMode;

        Log2.rootTree.d("Creating TableLayout " + blockCountX + "x" + blockCountY);

        for (int y = 0; y < blockCountY; y++) {
            TableRow row = new TableRow(getContext());
            for (int x = 0; x < blockCountX; x++) {
                TextView cell = new TextView(getContext());
                cell.setGravity(Gravity.CENTER);
                cell.setBackgroundResource(R.drawable.grid_cell_border);
                cell.setHintTextColor(Color.TRANSPARENT);
                // Width 0 with weight 1 gives every column the same width, which getCell relies on
                // when mapping touches.
                row.addView(cell, new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1));
                cells[y][x] = cell;
            }

            // Height 0 with weight 1 gives every row the same height, matching getCell's equal
            // division.
            addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 0, 1));

        }
    }

    void setMaskInterpolated(int oldXCount, int oldYCount, String oldMask) {
        // generate interpolation; in portrait mode the target axes are swapped
        if (portraitMode) {
            // In portrait the grid's columns hold the target's rows, so the target counts are
            // passed as blockCountY by blockCountX.
            String newMask = CameraUtils.interpolateMask(oldXCount, oldYCount, blockCountY, blockCountX, oldMask);
            setMaskPortrait(newMask);
        } else {
            String newMask = CameraUtils.interpolateMask(oldXCount, oldYCount, blockCountX, blockCountY, oldMask);
            setMaskLandscape(newMask);
        }
    }

    void setMaskListener(OnMaskChangeListener listener) {
        // when we have activity/fragment ready, we will attach the listener that handle change of the mask
        maskListener = listener;
        // now setup the events on the grid
        this.setOnTouchListener((v, event) -> {
            int x = (int) event.getX();
            int y = (int) event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN : {
                    View touchedView = getCell(v, x, y);
                    if (touchedView != null)
                        setTouchCellDown(touchedView);
                    // The listener gets the full mask after every down and move event, even when
                    // no cell changed.
                    if (maskListener != null)
                        maskListener.onMaskChange(getMaskedBlocks());
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    View touchedView = getCell(v, x, y);
                    if (touchedView != null) {
                        setCellMask(touchedView, nowMasking);
                    }
                    if (maskListener != null)
                        maskListener.onMaskChange(getMaskedBlocks());
                    break;
                }
                default:
                    break;
            }
            return true;
        });

        Log2.rootTree.d("Now processing touches");

    }

}
