/*
 * Abstract list base that adds only the RandomAccess marker and ListLike to AbstractListBase.
 */
package unnamed;

import java.util.RandomAccess;

public abstract class RandomAccessBase extends AbstractListBase implements RandomAccess, ListLike {
}
