/*
 * Holds a ConfigNode, null until assigned, and a ConfigEntry; class initialization calls clone()
 * on both ArrayTables tables.
 */
package unnamed;

final public class ConfigHolder {

    public ConfigNode config = null;
    public ConfigEntry entry;

    static {
        ArrayTables.primaryTable.clone();
        ArrayTables.secondaryTable.clone();
    }

    public ConfigHolder() {
    }
}
