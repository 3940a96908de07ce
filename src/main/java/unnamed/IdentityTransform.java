/*
 * Transformer that returns the given payload itself, unchanged.
 */
package unnamed;

public final class IdentityTransform implements Transformer {
    @Override
    public final Payload transform(Payload payload) {
        return payload;
    }
}
