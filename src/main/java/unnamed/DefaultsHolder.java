/*
 * Shares one DefaultDispatcher, built once as an implicitly static final interface constant.
 */
package unnamed;

public interface DefaultsHolder {
    DefaultDispatcher defaultDispatcher = RegularSet.of(new IndexedFactory(16));
}
