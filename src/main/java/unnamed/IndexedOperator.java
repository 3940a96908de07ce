/*
 * Declares an operator tied to an Index that reports its stability and kind and produces
 * PersistentSortedMap results by merging, transforming or rewriting nodes.
 */
package unnamed;

public interface IndexedOperator {
  boolean isStable();
  OperatorKind getKind();
  Index getIndex();

  PersistentSortedMap merge(PersistentSortedMap node, PersistentSortedMap source, ServiceRef optChangeAccumulator);

  PersistentSortedMap transform(PersistentSortedMap child, ChildNodes change);

  PersistentSortedMap rewrite(PersistentSortedMap node, NodeKey children, ChildNodes change, PathKey path, ChildSource newChild, ServiceRef optChangeAccumulator);
}
