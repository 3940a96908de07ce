/*
 * Mutable box holding one object reference, null until it is set.
 */
package unnamed;

public final class Holder {
    public Object value;
}
