/*
 * Concrete span that passes its start and end to SpanBase unchanged.
 */
package unnamed;

public final class Span extends SpanBase {

    public Span(int start, int end) {
        super(start, end);
    }
}
