/*
 * Wraps a node's children and, when an index applies, iterates them through a lazily built
 * index-ordered ImmutableSet2 instead of the children's own order. insert returns a new map rather
 * than changing this one. The new map's cache is EMPTY_NODE, null so it is rebuilt on the next
 * iteration, or the old cache patched by removing the old entry and adding the new one. buildCache
 * stores EMPTY_NODE when the index is natural or applies to no child.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class PersistentSortedMap implements Iterable<NamedChild> {

    public final ChildNodes tree;
    public static final ImmutableSet2 EMPTY_NODE = new ImmutableSet2(null, Collections.EMPTY_LIST);
    public final NodeIndex comparator;
    /**
     * A null cache means it is not built yet; buildCache fills it on the first iteration.
     */
    public ImmutableSet2 cachedNode;

    public PersistentSortedMap(ChildNodes ChildNodes, NodeIndex comparator) {
        this.comparator = comparator;
        this.tree = ChildNodes;
        this.cachedNode = null;
    }

    public PersistentSortedMap(ChildNodes ChildNodes, NodeIndex comparator, ImmutableSet2 immutableSetAbstract) {
        this.comparator = comparator;
        this.tree = ChildNodes;
        this.cachedNode = immutableSetAbstract;
    }

    /**
     * Wraps the given children with the default index.
     */
    public static PersistentSortedMap of(ChildNodes ChildNodes) {
        return new PersistentSortedMap(ChildNodes, DefaultIndex.INSTANCE);
    }

    public final PersistentSortedMap insert(NodeKey key, ChildNodes value) {
        var newChildTree = tree.updateChild(key, value);

        var newCache = EMPTY_NODE;

        // When ak4.s holds for the cache and EMPTY_NODE and the index does not apply to the new
        // value, EMPTY_NODE carries over without a rebuild.
        if (ak4.s(cachedNode, EMPTY_NODE) && !this.comparator.appliesTo(value)) {
            return new PersistentSortedMap(newChildTree, this.comparator, newCache);
        }

        // With no usable cache, it is left null so the next iteration rebuilds it from the updated
        // children.
        if (this.cachedNode == null || ak4.s(this.cachedNode, EMPTY_NODE)) {
            return new PersistentSortedMap(newChildTree, this.comparator, null);
        }

        var oldChildNode = this.tree.getChild(key);
        // Drops the entry for the old child first; an empty value acts as a deletion and is not
        // re-added.
        newCache = this.cachedNode.remove(new NamedChild(key, oldChildNode));
        if (!value.isEmpty()) {
            newCache = newCache.insert(new NamedChild(key, value));
        }
        return new PersistentSortedMap(newChildTree, this.comparator, newCache);
    }

    @Override
    public final Iterator<NamedChild> iterator() {
        this.buildCache();
        // In this case iteration falls back to the children's own order.
        if (ak4.s(this.cachedNode, EMPTY_NODE)) {
            return this.tree.iterator();
        }

        return this.cachedNode.iterator();
    }

    public final void buildCache() {
        if (this.cachedNode != null) {
            return;
        }

        var index = this.comparator;

        // The natural index needs no separate ordering, so EMPTY_NODE is cached.
        if (index.equals(NaturalIndex.INSTANCE)) {
            this.cachedNode = EMPTY_NODE;
            return;
        }

        boolean anyInner = false;
        List<NamedChild> nodeList = new ArrayList<>();
        for (Object item : this.tree) {
            NamedChild m = (NamedChild) item;
            // The cache is only kept once the index applies to some child
            if (anyInner || this.comparator.appliesTo(m.node)) {
                anyInner = true;
            }
            // Every child is copied, including those seen before the first match, so the indexed
            // set holds all children.
            nodeList.add(new NamedChild(m.key, m.node));
        }
        if (anyInner) {
            this.cachedNode = new ImmutableSet2(index, nodeList);
        } else {
            this.cachedNode = EMPTY_NODE;
        }
    }
}
