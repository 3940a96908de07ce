/*
 * Static pass-throughs to text platform calls, each returning or applying the underlying result
 * unchanged.
 */
package unnamed;

import android.icu.text.DecimalFormatSymbols;
import android.text.PrecomputedText;
import android.widget.TextView;

/** Static wrappers around text-related platform APIs. */
public abstract class TextApiHelper {

  /**
   * No conversion is needed, because PrecomputedText already is a CharSequence, so the argument is
   * returned as it is.
   */
  public static CharSequence asCharSequence(PrecomputedText text) {
    return text;
  }

  public static String[] getDigitStrings(DecimalFormatSymbols symbols) {
    return symbols.getDigitStrings();
  }

  public static PrecomputedText.Params getTextMetricsParams(TextView textView) {
    return textView.getTextMetricsParams();
  }

  public static void setFirstBaselineToTopHeight(
      TextView textView, int firstBaselineToTopHeight) {
    textView.setFirstBaselineToTopHeight(firstBaselineToTopHeight);
  }
}
