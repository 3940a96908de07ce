/*
 * Holds one shared map-entry descriptor with string keys and message values, using ValueMessage's
 * default instance as the default value.
 */
package unnamed;

public abstract class CodecHolder {
    public static final MapEntryMetadata codec;

    static {
        MapEntryMetadata metadata = new MapEntryMetadata(FieldType.STRING, FieldType.MESSAGE, ValueMessage.getDefaultInstance());
        codec = metadata;
    }
}
