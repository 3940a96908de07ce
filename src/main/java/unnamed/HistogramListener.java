package unnamed;

/**
 * Callback that receives histogram values as an int array.
 */
public interface HistogramListener {
    /**
     * Receives histogram data.
     * @param histogram histogram values
     */
    void onHistogramData(int[] histogram);
}
