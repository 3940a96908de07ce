/*
 * Declares one operation that turns a Transformable into another Transformable.
 */
package unnamed;

public interface Transformer {
    Transformable transform(Transformable update);
}
