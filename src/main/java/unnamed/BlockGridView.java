package unnamed;

import android.annotation.SuppressLint;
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

import cz.renrotix.securitycamera.monitor.BlocksGrid;

/**
 * Custom View containing a grid of blocks allowing to mask/unmask them.
 */
public class BlockGridView extends TableLayout {
    /**
     * Used when the layout attributes give no gridX or gridY value.
     */
    private static final int DEFAULT_GRID_X = 4;
    private static final int DEFAULT_GRID_Y = 3;
    /**
     * Values stored as each cell's tag; a cell without a tag counts as unmasked.
     */
    private static final int UNMASKED = 0;
    private static final int MASKED = 1;
    private int blockCountX;
    private int blockCountY;
    private View[][] cells;
    private BlocksGrid.OnMaskChangeListener maskListener;
    private boolean portraitMode;
    /**
     * Chosen on ACTION_DOWN and reused by every ACTION_MOVE of the same gesture, so one drag only
     * masks or only unmasks.
     */
    private boolean nowMasking = false;

    public BlockGridView(Context context) {
        this(context, null);
    }

    public BlockGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, Styleables.BlocksGrid, 0, 0);
        // Attribute-created grids start in landscape (row-major) order.
        setData(a.getInt(Styleables.BlocksGrid_gridX, DEFAULT_GRID_X), a.getInt(Styleables.BlocksGrid_gridY, DEFAULT_GRID_Y), false);
    }

    /**
     * Forwards a touch event on the given view to the grid's touch handling.
     *
     * @param grid  grid receiving the event
     * @param v     view that was touched
     * @param event touch event
     * @return always true
     */
    public static boolean handleTouch(BlockGridView grid, View v, MotionEvent event) {
        return grid.processTouch(v, event);
    }

    /**
     * @return the cell under the given point of the view, or null if the point lies outside the view
     */
    private View getCell(View v, int x, int y) {
        int width = v.getWidth();
        int height = v.getHeight();
        // Points dragged outside the view yield no cell and are ignored.
        if (x < 0 || x >= width || y < 0 || y >= height)
            return null;

        // let's compute cell size, as a result of dividing widget size by cell count
        float cellWidth = (float) width / blockCountX;
        float cellHeight = (float) height / blockCountY;

        // we know widget size, we know the cell size, we know the touch on widget,
        // so computing x,y of the touched view is now just a matter of division of x,y by cellSize x, cellSize y
        int xc = (int) (x / cellWidth);
        int yc = (int) (y / cellHeight);
        // The array is indexed row first: cells[row][column].
        return cells[yc][xc];
    }

    /**
     * @return true iff a cell is masked (it's tag is set to MASKED = 1)
     */
    private boolean isCellMasked(View v) {
        // Assumes any tag present is an Integer.
        return v.getTag() != null && ((Integer) v.getTag()) == MASKED;
    }

    /**
     * Masks or unmasks the touched cells and notifies the mask listener about changes.
     *
     * @param v     view that was touched
     * @param event touch event
     * @return always true
     */
    private boolean processTouch(View v, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int action = event.getAction();
        switch (action) {
            // on move
            case MotionEvent.ACTION_MOVE:
                View moveCell = getCell(v, x, y);
                if (moveCell != null && setCellMask(moveCell, nowMasking)) {
                    if (maskListener != null)
                        maskListener.onMaskChange(getMaskedBlocks());
                }
                break;

            // on initial touch
            case MotionEvent.ACTION_DOWN:
                View downCell = getCell(v, x, y);
                if (downCell != null && setTouchCellDown(downCell)) {
                    if (maskListener != null)
                        maskListener.onMaskChange(getMaskedBlocks());
                }
                break;
        }

        // Consuming ACTION_DOWN is what keeps the following ACTION_MOVE events coming to this
        // listener.
        return true;
    }

    /**
     * @param cell
     * @param mask
     * @return true if cell state was changed and the mask listener needs to be notified
     */
    private boolean setCellMask(View cell, boolean mask) {
        // No change and no notification when the cell is already in the requested state.
        if (mask == isCellMasked(cell))
            return false;
        // if we want to mask, but only 1 unmasked cell is left, we give up
        if (mask && getUnmaskedBlocksCount() == 1)
            return false;
        cell.setBackgroundResource(mask ? DrawableIds.grid_cell_border_masked : DrawableIds.grid_cell_border);
        // The tag, not the background, is what all mask getters read.
        cell.setTag(mask ? MASKED : UNMASKED);
        return true;
    }

    /**
     * Applies a row-major mask: index = y * blockCountX + x, so in a 4x3 grid cell (x=1, y=2)
     * reads char 9. Any char other than '1' unmasks. A short mask stops early and leaves the rest
     * unchanged; extra chars are ignored. With an all-'1' mask the last cell stays unmasked
     * because of the rule in setCellMask.
     */
    private void setMaskLandscape(String mask) {
        for (int y = 0; y < blockCountY; y++) {
            for (int x = 0; x < blockCountX; x++) {
                int cellNo = y * blockCountX + x;
                if (cellNo >= mask.length()) {
                    Log2.rootTree.d("Mask set, but wrong length %1$d, should be %2$d: %s", mask.length(), getBlockCount(), mask);
                    return;
                }
                boolean maskCell = (mask.charAt(cellNo) == '1');
                setCellMask(cells[y][x], maskCell);
            }
        }
        Log2.rootTree.d("Mask set OK: %s", mask);
    }

    /**
     * Column-major variant: index = x * blockCountY + y, so in a 4x3 grid cell (x=1, y=2) reads
     * char 5.
     */
    private void setMaskPortrait(String mask) {
        for (int x = 0; x < blockCountX; x++) {
            for (int y = 0; y < blockCountY; y++) {
                int cellNo = x * blockCountY + y;
                if (cellNo >= mask.length()) {
                    Log2.rootTree.d("Mask set, but wrong length %1$d, should be %2$d: %s", mask.length(), getBlockCount(), mask);
                    return;
                }
                boolean maskCell = (mask.charAt(cellNo) == '1');
                setCellMask(cells[y][x], maskCell);
            }
        }
        Log2.rootTree.d("Mask set OK: %s", mask);
    }

    /**
     * Called on an initial user touch (MotionEvent.ACTION_DOWN). Decides, if we should MASK or UNMASK everything during this brush move.
     * Decision is based on the state of cell, which was touched initially and availability of unmasked blocks (we must keep at least one
     * un-masked block). This will set only that cell's state. Secondary cells state will be set
     * by MotionEvent.ACTION_MOVE events later on.
     *
     * @param cell cell, which was first touched by user
     * @return true, when cell's state changed
     */
    private boolean setTouchCellDown(View cell) {
        // Touching the last unmasked cell starts an unmasking drag, because masking it is not
        // allowed.
        boolean shouldMask = !isCellMasked(cell) && getUnmaskedBlocksCount() > 1;
        nowMasking = shouldMask;
        return setCellMask(cell, nowMasking);
    }

    /**
     * @return total block count (including masked and unmasked ones)
     */
    public int getBlockCount() {
        return blockCountX * blockCountY;
    }

    /**
     * @return mask string of all blocks, '1' for masked and '0' for unmasked ones (length of returned value is getBlockCount())
     */
    public String getMaskedBlocks() {
        // Same ordering that setMaskInterpolated uses to apply masks, so a returned string can be
        // fed back in.
        return portraitMode ? getMaskedBlocksPortrait() : getMaskedBlocksLandscape();
    }

    public int getMaskedBlocksCount() {
        int masked = 0;
        for (int y = 0; y < blockCountY; y++) {
            for (int x = 0; x < blockCountX; x++) {
                View cell = cells[y][x];
                if (isCellMasked(cell)) {
                    masked++;
                }
            }
        }
        return masked;
    }

    /**
     * Row by row; in a 2x2 grid with only the top-right cell masked this gives "0100".
     */
    public String getMaskedBlocksLandscape() {
        StringBuilder sb = new StringBuilder();
        for (int y = 0; y < blockCountY; y++) {
            for (int x = 0; x < blockCountX; x++) {
                View cell = cells[y][x];
                sb.append(isCellMasked(cell) ? '1' : '0');
            }
        }
        return sb.toString();
    }

    /**
     * Column by column; the same 2x2 example gives "0010".
     */
    public String getMaskedBlocksPortrait() {
        StringBuilder sb = new StringBuilder();
        for (int x = 0; x < blockCountX; x++) {
            for (int y = 0; y < blockCountY; y++) {
                View cell = cells[y][x];
                sb.append(isCellMasked(cell) ? '1' : '0');
            }
        }
        return sb.toString();
    }

    public int getUnmaskedBlocksCount() {
        // Recounted from the cell tags on every call, so it costs one pass over the grid.
        return getBlockCount() - getMaskedBlocksCount();
    }

    public void setData(int x, int y, boolean portraitMode) {
        // Rebuilding drops the previous mask; all new cells start unmasked with no tag.
        removeAllViews();
        blockCountX = x;
        blockCountY = y;
        cells = new View[y][x];
        this.portraitMode = portraitMode;
        Log2.rootTree.d("Creating TableLayout " + blockCountX + "x" + blockCountY);
        for (int y1 = 0; y1 < y; y1++) {
            TableRow tableRow = new TableRow(getContext());
            for (int x1 = 0; x1 < x; x1++) {
                TextView cell = new TextView(getContext());
                cell.setGravity(Gravity.CENTER);
                cell.setBackgroundResource(DrawableIds.grid_cell_border);
                cell.setHintTextColor(Color.TRANSPARENT);
                // Zero width with weight 1 gives every column the same width, which getCell relies
                // on.
                TableRow.LayoutParams tableRowLayoutParams = new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
                tableRow.addView(cell, tableRowLayoutParams);
                cells[y1][x1] = cell;
            }
            // Zero height with weight 1 gives every row the same height, as getCell assumes.
            LayoutParams tableLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
            this.addView(tableRow, tableLayoutParams);
        }
    }

    /**
     * Interpolates the given block mask from the old dimensions onto the current grid and applies it.
     *
     * @param oldImageWidth
     * @param oldImageHeight
     * @param blocksMask
     */
    public void setMaskInterpolated(int oldImageWidth, int oldImageHeight, String blocksMask) {
        if (portraitMode) {
            // In portrait the X and Y counts are swapped for interpolation and the result is
            // applied column-major.
            String newMask = CameraUtils.interpolateMask(oldImageWidth, oldImageHeight, blockCountY, blockCountX, blocksMask);
            setMaskPortrait(newMask);
        } else {
            String newMask = CameraUtils.interpolateMask(oldImageWidth, oldImageHeight, blockCountX, blockCountY, blocksMask);
            setMaskLandscape(newMask);
        }
    }

    /**
     * Sets the mask listener and starts processing touches on this grid.
     *
     * @param listener
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setMaskListener(BlocksGrid.OnMaskChangeListener listener) {
        this.maskListener = listener;
        // Touches do nothing until a listener is set here.
        setOnTouchListener((v, event) -> handleTouch(this, v, event));

        Log2.rootTree.d("Now processing touches");
    }
}
