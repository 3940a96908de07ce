package unnamed;

public abstract class StaticDefaults
{
	// The instance is created and discarded during class initialization.
	static {
		new FlaggedValue(false, null);
	}
}
