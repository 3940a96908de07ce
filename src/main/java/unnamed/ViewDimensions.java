/*
 * Mutable holder for a float x/y offset and an integer maximum width and height.
 */
package unnamed;

public final class ViewDimensions {

    public float offsetX;
    public float offsetY;
    public int maxWidth;
    public int maxHeight;
}
