/*
 * Holds one logging tag, built by Logger3.makeTag from the name InputMerger.
 */
package unnamed;

public abstract class InputMergerTag {
    public static final String TAG = Logger3.makeTag("InputMerger");
}
