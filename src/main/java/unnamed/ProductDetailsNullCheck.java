/*
 * A Consumer that only logs an error when passed null. A non-null argument must be a
 * ProductDetailsParams, or the cast throws.
 */
package unnamed;

import java.util.function.Consumer;

public final class ProductDetailsNullCheck implements Consumer {

    @Override
    public final void accept(Object response) {
        if ((ProductDetailsParams) response == null) {
            Log2.rootTree.e("ProductDetailsParams cannot be null.");
        }
    }
}
