/*
 * Holds the JsonFeature bit mask and the current write context for generator subclasses. It tests
 * single features against that mask and turns a BigDecimal into text, either plain or in toString
 * form, depending on WRITE_BIGDECIMAL_AS_PLAIN.
 */
package unnamed;

import java.math.BigDecimal;

/**
 * Base class for generators, holding the enabled feature flags and the write context.
 */
public abstract class JsonGeneratorBase extends StreamGenerator
{
    /**
     * Integer bit mask that defines set of {@link JsonFeature}s
     * that are enabled.
     */
    public int featureFlags;

    public boolean mClosed;

    /**
     * Currently active write context.
     */
    public JsonWriteContext mWriteContext;

    static {
        int numbersAsStringsMask = JsonFeature.WRITE_NUMBERS_AS_STRINGS.mask;
        int escapeNonAsciiMask = JsonFeature.ESCAPE_NON_ASCII.mask;
        int strictDuplicateDetectionMask = JsonFeature.STRICT_DUPLICATE_DETECTION.mask;
    }

    public final boolean hasFeature(JsonFeature mask) {
        // A feature counts as on when its mask shares any bit with featureFlags, e.g. flags 0b0110
        // with mask 0b0100 gives true, with mask 0b0001 false.
        return (this.featureFlags & mask.mask) != 0;
    }

    public final String formatBigDecimal(BigDecimal value) {
        if (JsonFeature.WRITE_BIGDECIMAL_AS_PLAIN.enabledIn(this.featureFlags)) {
            final int scale = value.scale();
            // Plain output is allowed only for scales from -9999 to 9999 inclusive, e.g. scale
            // 10000 or -10000 is reported as an error.
            if (scale < -FULL_BIGDECIMAL_SCALE || scale > FULL_BIGDECIMAL_SCALE) {
                StreamGenerator.reportError(String.format(
                        "Attempt to write plain `java.math.BigDecimal` (see JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN) with illegal scale (%d): needs to be between [-%d, %d]",
                        scale, NR_BIGDECIMAL_SCALE_MAX, NR_BIGDECIMAL_SCALE_MAX));
                throw null;
            }
            return value.toPlainString();
        }
        // Without the feature, toString may use exponent notation, e.g. unscaled 1 with scale -3
        // gives 1E+3, while toPlainString above would give 1000.
        return value.toString();
    }

    protected  static final int FULL_BIGDECIMAL_SCALE = 9999;
    protected  static final int NR_BIGDECIMAL_SCALE_MAX = 9999;
}
