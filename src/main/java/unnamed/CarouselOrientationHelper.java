/*
 * Answers the Transport position queries from a CarouselLayoutManager, picking each value by mode:
 * 0 uses one formula and every other value uses another. Mode 0 gives o for end-after-padding, n
 * minus I() for end-without-padding, H() for start-after-padding, and zero for both counts. Other
 * modes give o minus G(), n, zero, J(), and then n or zero depending on J0().
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.carousel.CarouselLayoutManager;

public final class CarouselOrientationHelper extends Transport {

    public final int mode;
    public final CarouselLayoutManager layoutManager;

    public CarouselOrientationHelper(CarouselLayoutManager layoutManager, int orientation) {
        // mode keeps the raw orientation while super gets the flipped value: orientation 1 passes
        // 0, and any other orientation passes 1, with 2 as the second argument.
        super(orientation == 1 ? 0 : 1, 2);
        this.mode = orientation;
        this.layoutManager = layoutManager;
    }

    @Override
    public int getEndAfterPadding() {
        int currentMode = this.mode;
        RecyclerView.LayoutManager manager = this.layoutManager;
        int result;
        switch (currentMode) {
            case 0:
                result = manager.o;
                break;
            default:
                result = manager.o - layoutManager.G();
        }

        return result;
    }

    @Override
    public int getEndWithoutPadding() {
        int currentMode = this.mode;
        RecyclerView.LayoutManager manager = this.layoutManager;
        int result;
        switch (currentMode) {
            case 0:
                result = manager.n - layoutManager.I();
                break;
            default:
                result = manager.n;
        }

        return result;
    }

    @Override
    public int getStartAfterPadding() {
        int currentMode = this.mode;
        int result;
        // The labeled block only exits the switch; both paths return the same result.
        done: {
            switch (currentMode) {
                case 0:
                    result = layoutManager.H();
                    break done;
                default:
                    result = 0;
            }

            return result;
        }

        return result;
    }

    @Override
    public int getTotalCount() {
        int currentMode = this.mode;
        int result;
        done: {
            switch (currentMode) {
                case 0:
                    result = 0;
                    break done;
                default:
                    result = layoutManager.J();
            }

            return result;
        }

        return result;
    }


    @Override
    public int getCurrentStartCount() {
        int currentMode = this.mode;
        int result;
        done: {
            boolean useWidth = false;
            switch (currentMode) {
                case 0:
                    result = 0;
                    break done;
                default:
                    // Example: in mode 1, getCurrentStartCount returns the manager's n when J0()
                    // is true and 0 when it is false.
                    if (layoutManager.J0()) {
                        useWidth = true;
                    }

                    if (useWidth) {
                        result = layoutManager.n;
                        break done;
                    }

                    result = 0;
            }

            return result;
        }

        return result;
    }
}
