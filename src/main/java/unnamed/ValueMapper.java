/*
 * Maps Node values by combining two, mapping one, or mapping one with Options.
 */
package unnamed;

public interface ValueMapper {
    Node combine(Node first, Node second);

    Node mapOne(Node node);

    Node mapWithOptions(Node node, Options options);
}
