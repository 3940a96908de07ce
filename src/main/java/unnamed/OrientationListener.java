/*
 * A callback interface whose one method receives an orientation value as an int.
 */
package unnamed;

public interface OrientationListener {

    void onOrientationChange(int degrees);
}
