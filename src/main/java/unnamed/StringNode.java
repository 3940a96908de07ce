/*
 * A leaf node holding a string and its child nodes. Ordering, equality, hashing and a versioned
 * text form are all based on that string.
 */
package unnamed;

public final class StringNode extends LeafNode {
    public final String text;

    public StringNode(String str, ChildNodes childNodes) {
        super(childNodes);
        this.text = str;
    }

    @Override
    public final Object getValue() {
        return this.text;
    }

    @Override
    public final int compareValue(LeafNode leafNode) {
        // Casts the other node, so comparing with a leaf of another type throws
        // ClassCastException.
        return this.text.compareTo(((StringNode) leafNode).text);
    }

    @Override
    public final ChildNodes copyWith(ChildNodes childNodes) {
        return new StringNode(this.text, childNodes);
    }

    @Override
    public final String render(int i) {
        // Version 0 gives the raw text and version 1 the encoded text; for text ab, version 0
        // gives hashPrefix(i) + string:ab. Any other version logs an error and returns null, so
        // callers must handle null.
        int version = StringUtils2.ordinal(i);
        String str = this.text;
        if (version == 0) {
            return hashPrefix(i) + "string:" + str;
        }
        if (version == 1) {
            return hashPrefix(i) + "string:" + StringEncoder.encode(str);
        }
        Log2.rootTree.e("Invalid hash version for string node: ".concat(MessageFormatter.describe(i)));
        return null;
    }

    @Override
    public final int getNodeType() {
        return 4;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof StringNode) {
            StringNode stringNode = (StringNode) obj;
            if (this.text.equals(stringNode.text) && this.childNodes.equals(stringNode.childNodes)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Uses the same two fields as equals, so equal nodes get equal hash codes.
        return this.childNodes.hashCode() + this.text.hashCode();
    }
}
