package unnamed;

/**
 * Holds one shared EmptyMarker, created once when the interface is initialised.
 */
public interface Defaults {
    EmptyMarker defaultInstance = new EmptyMarker();
}
