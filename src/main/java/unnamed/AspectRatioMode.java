/*
 * Three aspect-ratio choices: no forcing, forced square, or forced rectangle.
 */
package unnamed;

public enum AspectRatioMode {
    FORCE_NONE,
    FORCE_SQUARE,
    FORCE_RECTANGLE
}
