/*
 * Pairs a key string with a value string. DEFAULT is a shared static ClientHolder.
 */
package unnamed;

public final class NamePair {
    public static final ClientHolder DEFAULT = new ClientHolder(11);

    public final String key;

    public final String value;

    public NamePair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
