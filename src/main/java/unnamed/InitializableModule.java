package unnamed;

public abstract class InitializableModule extends ModuleBase {

    public boolean initialized = false;

    /**
     * Every constructed module is counted in the owner, whether or not it is ever initialized.
     */
    public InitializableModule(AppContext baseContext) {
        super(baseContext);
        ((AppContext) this.owner).moduleCount++;
    }

    /**
     * Called by {@link #initialize()}.
     * @return false to have this module marked as initialized right away
     */
    public abstract boolean onInitialize();

    /**
     * Initialize the module
     */
    public final void initialize() {
        if (initialized) {
            // A second call only logs and does not run onInitialize again.
            LogUtil.error("Can't initialize twice");
        } else {
            // Returning true leaves the module uninitialized and uncounted, so a later
            // initialize() runs onInitialize again.
            if (onInitialize()) return;
            ((AppContext) this.owner).initializedModuleCount.incrementAndGet();
            initialized = true;
        }
    }

    /**
     * Check whether module was initialized, reports an error if not
     */
    public final void checkInitialized() {
        if (!initialized) LogUtil.error("Not initialized");
    }
}
