/*
 * Records the latest pair of values and copies each one that isn't the MIN_VALUE marker into
 * minimumX or minimumY, with the targets swapped in rtl mode.
 */
package unnamed;

public final class RangeTracker {

    public int x;
    public int y;


    public int minimumY;
    public int maximumY;

    public int minimumX;
    public int maximumX;

    public boolean rtl;

    public boolean hasUpdate;

    // Integer.MIN_VALUE marks a value as unset; in rtl mode the two values are stored swapped.
    public void update(int ascent, int descent) {
        // x and y keep the raw values, markers included; for example update(5, MIN_VALUE) sets
        // minimumX to 5 and leaves minimumY, while with rtl set it sets minimumY to 5 instead.
        x = ascent;
        y = descent;
        hasUpdate = true;

        if(rtl) {
            if (descent != Integer.MIN_VALUE) {
                minimumX = descent;
            }
            if (ascent != Integer.MIN_VALUE) {
                minimumY = ascent;
            }
            return;
        }
        if (ascent != Integer.MIN_VALUE) {
            minimumX = ascent;
        }
        if (descent != Integer.MIN_VALUE) {
            minimumY = descent;
        }
    }
}
