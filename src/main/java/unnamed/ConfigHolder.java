package unnamed;

final public class ConfigHolder {

    /**
     * Stays null until a caller assigns it.
     */
    public ConfigNode config = null;

    public ConfigHolder() {
    }
}
