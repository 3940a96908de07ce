package unnamed;

/**
 * Immutable pairing of a reference location and the node data read at it.
 */
public final class DataSnapshot {

    /**
     * The internal representation of this DataSnapshot and its children
     */
    public final DataNode node;

    /**
     * The reference this DataSnapshot came from
     */
    public final DataReference ref;

    public DataSnapshot(DataReference ref, DataNode node) {
        this.node = node;
        this.ref = ref;
    }

    /**
     * Get the another DataSnapshot for the location at childPath relative to the location of this DataSnapshot.
     */
    public final DataSnapshot child(String childPath) {
        // Builds both the child reference and the child data from the same relative path.
        DataReference childRef = ref.child(childPath);
        ChildNodes childNodes = node.node.getChild(new PathKey(childPath));
        DataNode childNode = DataNode.wrap(childNodes);
        return new DataSnapshot(childRef, childNode);
    }

    /**
     * Get the object stored in this location.
     */
    public final Object getValue() {
        return node.node.getValue();
    }

    /**
     * Returns true if the specified child exists.
     */
    public final boolean hasChild(String path) {
        DataReference ref = this.ref;
        PathKey pathKey = ref.path.getParent();
        // A reference whose path has no parent is at the root.
        DataReference refParentKey = pathKey != null ? new DataReference(ref.source, pathKey) : null;

        // the path is checked as a root path when this reference has no parent
        if (refParentKey == null) {
            Logger3.checkRootPath(path);
        }else {
            Logger3.checkPath(path);
        }
        PathKey pathKey1 = new PathKey(path);
        // A child counts as present only when its node is non-empty.
        return !node.node.getChild(pathKey1).isEmpty();
    }

    /**
     * Returns a representation of this DataSnapshot as a String.
     */
    public final String toString() {
        // Calls getValue(true) here, not the plain getValue used by getValue().
        return "DataSnapshot { key = " + ref.getKey() + ", value = " + node.node.getValue(true) + " }";
    }
}
