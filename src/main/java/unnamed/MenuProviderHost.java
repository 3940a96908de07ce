/*
 * Contract for adding and removing menu provider listeners.
 */
package unnamed;

public interface MenuProviderHost {
  void addMenuProvider(Listener provider);

  void removeMenuProvider(Listener provider);
}
