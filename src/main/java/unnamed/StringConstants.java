/*
 * Holds one shared StringFieldType built from two CommonTypes.STRING arguments and an empty
 * string.
 */
package unnamed;

public abstract class StringConstants {
    public static final StringFieldType EMPTY_STRING = new StringFieldType(CommonTypes.STRING, CommonTypes.STRING, "");
}
