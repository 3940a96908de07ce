/*
 * Registers a ValueSupplier2 built with 2 in Preconditions when this class is first initialized.
 */
package unnamed;

public final class DefaultSetup {
	static {
		Preconditions.register(new ValueSupplier2(2));
	}
}
