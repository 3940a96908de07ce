package unnamed;

public final class ConfigHolder {
    public ConfigEntry entry;

    static {
        // The clones are discarded; this block only forces ArrayTables to load before ConfigHolder
        // is used.
        ArrayTables.primaryTable.clone();
        ArrayTables.secondaryTable.clone();
    }
}
