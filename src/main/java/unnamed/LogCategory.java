/*
 * Lists logging categories. Each constant is used only as a flag, and none carries data.
 */
package unnamed;

public enum LogCategory {
    REQUESTS,
    INCLUDE_ACCESS_TOKENS,
    INCLUDE_RAW_RESPONSES,
    CACHE,
    APP_EVENTS,
    DEVELOPER_ERRORS,
    GRAPH_API_DEBUG_WARNING,
    GRAPH_API_DEBUG_INFO;

    LogCategory() {
    }
}
