/*
 * Abstract subclass of BaseDataSource that adds no members of its own.
 */
package unnamed;

public abstract class AbstractMediaSource extends BaseDataSource {

}
