/*
 * DocumentField is a multi-role holder whose final kind decides how first, second and flag are
 * read. Kind 0 is a status of a flag, a message and an optional cause. Kind 3 listens on a
 * transport through a TransportInfo and a TransportStream: shutdown sets flag, and terminated
 * requires it. Kind 6 is a parse context pairing a ParseAccumulator with a field path and checking
 * path segments. Kind 2 prints as an http or https address, and kind 5 only holds a builder. The
 * static filter collects the documents that match a query.
 */
package unnamed;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

public class DocumentField implements TransportListener {

    /**
     * Kind 0 with flag true and no message or cause; ofMessage and ofMessageAndCause build the
     * flag-false counterparts.
     */
    public static final DocumentField DEFAULT = new DocumentField(true, null, null);
    /**
     * Methods cast first and second without checking kind, so each method must be called only on
     * an instance built for the matching role.
     */
    public final int kind;
    public Object second;
    public Object first;
    public boolean flag;

    public DocumentField(TransportInfo transportInfo, TransportStream transportStream) {
        this.kind = 3;
        this.first = transportInfo;
        this.flag = false;
        this.second = transportStream;
    }

    public DocumentField(Object obj, Comparable comparable, boolean z, int kind) {
        this.kind = kind;
        this.second = obj;
        this.first = comparable;
        this.flag = z;
    }

    /**
     * Starts from an empty set ordered by the query's comparator and walks the map's entries,
     * keeping each entry's value that the query matches. The set returned by each insert replaces
     * the previous one, so an empty map gives the empty starting set.
     */
    public static ImmutableSet2 filter(DocumentQuery indexSegment, DocumentMap collectionGroup) {
        List emptyList = Collections.EMPTY_LIST;
        DocumentComparator documentKeyComparator = indexSegment.comparator();
        ImmutableSet2 treeSet = new ImmutableSet2(documentKeyComparator, emptyList);
        Iterator it = collectionGroup.iterator();
        while (true) {
            if (!it.hasNext()) {
                return treeSet;
            }
            Document document = (Document) ((Map.Entry) it.next()).getValue();
            if (indexSegment.matches(document)) {
                treeSet = treeSet.insert(document);
            }
        }
    }

    public DocumentField(boolean z, String str, Exception exc) {
        this.kind = 0;
        this.flag = z;
        this.second = str;
        this.first = exc;
    }

    public static DocumentField ofMessage(String str) {
        return new DocumentField(false, str, null);
    }

    public static DocumentField ofMessageAndCause(String str, Exception exc) {
        return new DocumentField(false, str, exc);
    }

    /**
     * Requires second to be a ParseAccumulator; its fieldPaths is a HashSet, so adding the same
     * path twice keeps one copy.
     */
    public void add(Name path) {
        ((HashSet) ((ParseAccumulator) this.second).fieldPaths).add(path);
    }

    /**
     * Begins with what the cache returns for this query and offset, then inserts every document of
     * the given set under its own key. The loop reads the wrapped source's hasNext, so the set's
     * iterator must be a WrappedIterator.
     */
    public DocumentMap build(ImmutableSet2 immutableSet2, DocumentQuery indexSegment, QueryOffset baseDocument) {
        DocumentMap existingDocs = ((DocumentCache) this.second).getAll(indexSegment, baseDocument, null);
        Iterator it = immutableSet2.iterator();
        while (true) {
            WrappedIterator setIterator = (WrappedIterator) it;
            if (!setIterator.source.hasNext()) {
                return existingDocs;
            }
            Document document = (Document) setIterator.next();
            existingDocs = existingDocs.insert(document.key, document);
        }
    }

    /**
     * The new kind-6 context shares this accumulator, with flag false. Its path is the current
     * path extended by the argument, or null when there is no current path. Every segment of that
     * path is then validated, so for a base path a and an argument b, both "a" and "b" are
     * checked, and an empty or, in strict mode, "__"-wrapped segment throws.
     */
    public DocumentField subset(Name path) {
        SegmentPath nestedField = (Name) this.first;
        if (nestedField == null) {
            nestedField = null;
        } else {
            nestedField = (Name)
                    nestedField.concat(path);
        }
        DocumentField r = new DocumentField((ParseAccumulator) this.second, nestedField, false, 6);
        if (nestedField != null) {
            for (int i = 0; i < nestedField.segments.size(); ++i) {
                r.validate(nestedField.getSegment(i));
            }
        }
        return r;
    }

    /**
     * Returns the exception rather than throwing it, and callers throw it. The field suffix
     * appears only when a non-empty path is set.
     */
    public IllegalArgumentException invalidData(String message) {
        final Name name = (Name) this.first;
        final String s = "";
        final String suffix;
        if (name != null && !name.isEmpty()) {
            suffix = " (found in field " + name.canonicalString() + ")";
        } else {
            suffix = s;
        }
        return new IllegalArgumentException(HashHelper.concat("Invalid data. ", message, suffix));
    }

    /**
     * Data sources with ordinals 0 to 2 are strict and 3 to 4 are lenient. Any other ordinal
     * reaches the fail branch, which names the raw dataSource value in its message.
     */
    public boolean isStrict() {
        final ParseAccumulator accumulator = (ParseAccumulator) this.second;
        switch (StringUtils2.ordinalOf(accumulator.dataSource)) {
            case 0:
            case 1:
            case 2: {
                return true;
            }
            case 3:
            case 4: {
                return false;
            }
            default: {
                String s = null;
                switch (accumulator.dataSource) {
                    case 5: {
                        s = "ArrayArgument";
                        break;
                    }
                    case 4: {
                        s = "Argument";
                        break;
                    }
                    case 3: {
                        s = "Update";
                        break;
                    }
                    case 2: {
                        s = "MergeSet";
                        break;
                    }
                    case 1: {
                        s = "Set";
                        break;
                    }
                    default: {
                        throw null;
                    }
                }
                AnimatorEndListener.fail("Unexpected case for UserDataSource: %s", s);
                throw null;
            }
        }
    }

    /**
     * Holds second's monitor and keeps the future only while flag is still false, so once flag is
     * set the stored future is not replaced.
     */
    public void setFuture(ScheduledFuture scheduledFuture) {
        synchronized (this.second) {
            if (!this.flag) {
                this.first = scheduledFuture;
            }
        }
    }

    /**
     * Posts the in-use change to the transport's synchronization context instead of applying it on
     * the calling thread.
     */
    public void dispatch(boolean lastInputOnStream) {
        TransportInfo transportInfo = (TransportInfo) this.first;
        TransportStream transportStream = (TransportStream) this.second;

        transportInfo.syncContext.execute(new InUseUpdate(1, transportInfo, transportStream, lastInputOnStream));
    }

    /**
     * Flag must be set here because terminated checks it; the notifier runs later on the sync
     * context.
     */
    public void shutdown(ConnectivityStatus status) {
        TransportInfo transportInfo = (TransportInfo) this.first;
        transportInfo.logger.log(2, "{0} SHUTDOWN with {1}", ((TransportStream) this.second).getLogId(), TransportInfo.describeStatus(status));
        this.flag = true;
        transportInfo.syncContext.execute(new ShutdownNotifier(1, this, status));
    }

    /**
     * Fails unless shutdown ran first. It drops the tracker entry keyed by the stream's log id,
     * then queues the in-use update with false ahead of the termination notifier on the same
     * context.
     */
    public void terminated() {
        Preconditions4.checkState(
                this.flag, "transportShutdown() must be called before transportTerminated().");
        TransportInfo transportInfo = (TransportInfo) this.first;
        Preconditions2 preconditions2 = transportInfo.logger;
        Loggable transportStream = (TransportStream) this.second;
        preconditions2.log(2, "{0} Terminated", transportStream.getLogId());

        TrackedTransport performedShutdown = (TrackedTransport)
                transportInfo.tracker.entries.remove(Long.valueOf(transportStream.getLogId().id));
        ExecutionGuard synchronizationContext = transportInfo.syncContext;
        synchronizationContext.execute(new InUseUpdate(1, transportInfo, transportStream, false));
        synchronizationContext.execute(new TerminationNotifier(this, 1));
    }

    /**
     * An empty name is always rejected, while a name such as "__x__" is rejected only when
     * isStrict holds. That check reads the accumulator, so it applies to kind-6 instances.
     */
    public void validate(String name) {
        if (name.isEmpty()) {
            throw invalidData("Document fields must not be empty");
        }
        if (isStrict() && name.startsWith("__") && name.endsWith("__")) {
            throw invalidData("Document fields cannot begin and end with \"__\"");
        }
    }

    /**
     * For kind-0 instances, second holds the message string.
     */
    public String getText() {
        return (String) this.second;
    }

    @Override
    public String toString() {
        switch (kind) {
            case 2:
                StringBuilder s = new StringBuilder("http");
                s.append(flag ? "s" : "")
                        .append("://");
                s.append((String) second);
                return s.toString();
        }

        return super.toString();
    }

    /**
     * Kind 5 sets only second; first stays null and flag stays false.
     */
    public DocumentField(Object builder) {
        this.kind = 5;
        this.second = builder;
    }

    /**
     * Only kind is set; first and second stay null and flag stays false.
     */
    public DocumentField(int i) {
        this.kind = i;
    }
}
