/*
 * Routes data operations through a tree of sync points keyed by path and collects the events their
 * views produce. A write-tree overlay holds pending local writes. Operations enter at the root and
 * descend one path segment at a time. Each level passes down the nearest complete server cache
 * found so far, narrowed to the child, and a node's own events follow those of its descendants.
 * Tagged operations skip the walk and go straight to the sync point at the query's path. Server
 * overwrites and registration removals run inside a persistence transaction.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class SyncTree {
    public long nextQueryTag = 1L;
    public TreeNode syncPointTree = TreeNode.EMPTY;
    public final WriteTreeOverlay pendingWriteNode;
    public final HashMap syncPointMap;
    public final HashMap queryToTagMap;
    public final ProxyEventHandler listenProvider;
    public final PersistenceManager persistenceManager;
    public final LogWrapper logger;

    public SyncTree(LoggerProvider loggerProvider, PersistenceManager persistenceManager, ProxyEventHandler listenProvider) {
        // The overlay starts with no visible writes, an empty write list and lastWriteId -1.
        WriteTreeOverlay writeTreeOverlay = new WriteTreeOverlay();
        writeTreeOverlay.visibleWrites = CompoundWrite.EMPTY;
        writeTreeOverlay.allWrites = new ArrayList<>();
        writeTreeOverlay.lastWriteId = -1L;

        this.pendingWriteNode = writeTreeOverlay;
        this.syncPointMap = new HashMap<>();
        this.queryToTagMap = new HashMap<>();
        new HashSet<>();
        this.listenProvider = listenProvider;
        this.persistenceManager = persistenceManager;
        this.logger = loggerProvider.getLogger("SyncTree");
    }

    public static ArrayList applyOperationToSyncPoints(SyncTree syncTree, WriteContext context) {
        TreeNode tree = syncTree.syncPointTree;
        WriteTreeOverlay writeTree = syncTree.pendingWriteNode;
        PathKey root = PathKey.EMPTY;
        // Starts with no server cache, so the walk uses the first complete cache a sync point
        // offers on the way down.
        return syncTree.eventsAlongPath(context, tree, null, new WriteTreeRef(root, writeTree));
    }

    public static ArrayList applyTaggedOperation(SyncTree syncTree, QueryRef query, WriteContext context) {
        PathKey queryPath = query.path;
        SyncPoint syncPoint = (SyncPoint) syncTree.syncPointTree.get(queryPath);
        // A tagged query with no sync point at its path fails a hard assertion; the sync point
        // receives a null server cache.
        Assertions.hardAssert("Missing sync point for query tag that we're tracking", syncPoint != null);
        WriteTreeOverlay writeTree = syncTree.pendingWriteNode;
        return syncPoint.applyOperation(context, new WriteTreeRef(queryPath, writeTree), null);
    }

    /** Collects the views of all sync points in the subtree, stopping at complete views. */
    public static void collectEventsForPath(TreeNode tree, ArrayList views) {
        SyncPoint syncPoint = (SyncPoint) tree.value;
        // A complete view already covers every query below it, so children are not visited.
        if (syncPoint != null && syncPoint.hasCompleteView()) {
            views.add(syncPoint.getCompleteView());
            return;
        }
        if (syncPoint != null) {
            views.addAll(syncPoint.getQueryViews());
        }
        Iterator iterator = tree.children.iterator();
        while (iterator.hasNext()) {
            collectEventsForPath((TreeNode) ((Map.Entry) iterator.next()).getValue(), views);
        }
    }

    public static QueryRef queryForListening(QueryRef query) {
        // A non-default query that still loads all data is replaced by the default query at the
        // same path; any other query is returned as is.
        return query.params.loadsAllData() && !query.isDefault() ? QueryRef.defaultQueryAtPath(query.path) : query;
    }

    public final ArrayList eventsAtAndBelow(WriteContext context, TreeNode tree, Node serverCache, WriteTreeRef writeTreeRef) {
        SyncPoint syncPoint = (SyncPoint) tree.value;
        // With no cache from above, this node's own complete server cache, if any, serves it and
        // its descendants.
        Node resolvedServerCache = serverCache == null && syncPoint != null ? syncPoint.getCompleteServerCache(PathKey.EMPTY) : serverCache;
        ArrayList events = new ArrayList<>();
        // Descendants are visited first, so their events come before this node's.
        tree.children.inOrderTraversal(new DescendantOperationVisitor(this, resolvedServerCache, writeTreeRef, context, events));
        if (syncPoint != null) {
            events.addAll(syncPoint.applyOperation(context, writeTreeRef, resolvedServerCache));
        }
        return events;
    }

    public final ArrayList eventsAlongPath(WriteContext context, TreeNode tree, Node serverCache, WriteTreeRef writeTreeRef) {
        // Example: for path /a/b the call recurses to child a with the operation for b, then to
        // child b with an empty path, where eventsAtAndBelow takes over.
        PathKey path = (PathKey) context.path;
        if (path.isEmpty()) {
            return eventsAtAndBelow(context, tree, serverCache, writeTreeRef);
        }
        SyncPoint syncPoint = (SyncPoint) tree.value;
        if (serverCache == null && syncPoint != null) {
            serverCache = syncPoint.getCompleteServerCache(PathKey.EMPTY);
        }
        ArrayList events = new ArrayList<>();
        ChildKey front = path.getFront();
        WriteContext childContext = context.operationForChild(front);
        TreeNode childTree = (TreeNode) tree.children.get(front);
        // The descent stops when no subtree exists for the child or the operation has nothing for
        // it.
        if (childTree != null && childContext != null) {
            events.addAll(eventsAlongPath(
                    childContext,
                    childTree,
                    serverCache != null ? serverCache.getImmediateChild(front) : null,
                    new WriteTreeRef(((PathKey) writeTreeRef.treePath).child(front), (WriteTreeOverlay) writeTreeRef.writeTree)));
        }
        if (syncPoint != null) {
            events.addAll(syncPoint.applyOperation(context, writeTreeRef, serverCache));
        }
        return events;
    }

    public final List applyServerOverwrite(PathKey path, Node newData) {
        // Runs inside one persistence transaction and returns the list the callable produces.
        PathCallable callable = new PathCallable(this, path, newData, 0);
        return (List) persistenceManager.runInTransaction(callable);
    }

    public final Node calcCompleteEventCache(PathKey path, ArrayList writeIdsToExclude) {
        TreeNode tree = this.syncPointTree;
        SyncPoint rootSyncPoint = (SyncPoint) tree.value;
        PathKey pathSoFar = PathKey.EMPTY;
        Node serverCache = null;
        PathKey remaining = path;
        // Walks down from the root one segment per pass. It stops at the first sync point with a
        // complete server cache for the rest of the path, or at the end of the path. Example: for
        // /a/b, the first pass asks the sync point at /a for a cache of /b.
        do {
            ChildKey front = remaining.getFront();
            remaining = remaining.popFront();
            pathSoFar = pathSoFar.child(front);
            PathKey relativePath = PathKey.getRelative(pathSoFar, path);
            // A null front means the path has run out, so the empty tree is used.
            if (front != null) {
                tree = tree.getChild(front);
            } else {
                tree = TreeNode.EMPTY;
            }
            SyncPoint syncPoint = (SyncPoint) tree.value;
            if (syncPoint != null) {
                serverCache = syncPoint.getCompleteServerCache(relativePath);
            }
        } while (!remaining.isEmpty() && serverCache == null);
        // Pending writes, minus the excluded ids, are layered over the cache found, which may
        // still be null.
        return pendingWriteNode.calcCompleteEventCache(path, serverCache, writeIdsToExclude, true);
    }

    public final List removeEventRegistration(QueryRef query, EventRegistration eventRegistration, DatabaseError cancelError) {
        // Runs in a persistence transaction, like applyServerOverwrite.
        QueryCallable callable = new QueryCallable(this, query, eventRegistration, cancelError, 1);
        return (List) persistenceManager.runInTransaction(callable);
    }

    public final Tag tagForQuery(QueryRef query) {
        // Null when no tag is stored for the query.
        return (Tag) queryToTagMap.get(query);
    }
}
