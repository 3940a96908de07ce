package unnamed;

/**
 * Enum describing current state of loading
 */
public enum LoadState {
    /**
     * Loading is not yet started
     */
    NOT_LOADED,
    /**
     * Loading is in progress
     */
    LOADING,
    /**
     * Successfully loaded
     */
    SUCCESS,
    /**
     * Error while loading
     */
    ERROR
}
