/*
 * The fields are final but the constructor does not check them, so any of the four Integer values
 * may be null.
 */
package unnamed;

/**
 * A container for holding four Integer values.
 */
public final class IntegerQuad {
    public final Integer valueA;
    public final Integer valueB;
    public final Integer valueC;
    public final Integer valueD;

    public IntegerQuad(Integer a, Integer b, Integer c, Integer d) {
        this.valueA = a;
        this.valueB = b;
        this.valueC = c;
        this.valueD = d;
    }
}
