/*
 * Looks up RawMessageInfo by message class and checks whether a class is present.
 */
package unnamed;

public interface ComponentRegistry {

	RawMessageInfo find (Class messageType);

	boolean contains (Class messageType);

}
