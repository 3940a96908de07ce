/*
 * Supplies one of three values, chosen by kind; any other kind throws IllegalStateException.
 */
package unnamed;

import android.util.Base64;

public final class ValueSupplier2 implements ValueSupplier {

    public final int kind;
    
    public ValueSupplier2(int i) {
        this.kind = i;
    }
    
    @Override
    public final Object get() {
        switch (this.kind) {
            case 0: {
                final byte[] array = new byte[12];
                RandomSource.random.nextBytes(array);
                // Flags 10 combine URL_SAFE and NO_WRAP; 12 bytes encode to exactly 16 characters
                // with no padding.
                return Base64.encodeToString(array, 10);
            }
            case 1: {
                return new EmptyRecord();
            }
            case 2: {
                Class<?> forName;
                try {
                    // If the class cannot be loaded, the exception is reported and null is
                    // returned.
                    forName = Class.forName("androidx.media3.effect.DefaultVideoFrameProcessor$Factory$Builder");
                }
                catch (Exception ex) {
                    ErrorReporter.report(ex);
                    forName = null;
                }
                return forName;
            }
            default:
                throw new IllegalStateException();
        }
    }
}
