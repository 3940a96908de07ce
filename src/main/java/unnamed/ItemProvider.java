/*
 * Single-method source of an ItemRequest, read through getRequest.
 */
package unnamed;

public interface ItemProvider {
    ItemRequest getRequest();
}
