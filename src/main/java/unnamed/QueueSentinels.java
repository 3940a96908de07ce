/*
 * Holds two shared ErrorLogEntry constants, labeled REMOVED_TASK and CLOSED_EMPTY, both built with
 * 3.
 */
package unnamed;

public abstract class QueueSentinels {
    public static final ErrorLogEntry removedTaskMarker =
            new ErrorLogEntry("REMOVED_TASK", 3);

    public static final ErrorLogEntry closedEmptyMarker =
            new ErrorLogEntry("CLOSED_EMPTY", 3);
}
