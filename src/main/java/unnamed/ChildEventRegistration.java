/*
 * Registration keyed by repo, query spec and path that can detach itself from the EventRegistry it
 * was attached to. An atomic flag lets removal run at most once. Under a lock on the registry's
 * map, removal takes this exact instance out of its own list and, for a non-default path, out of
 * the list stored under a registration rebuilt with QueryPath.of this path's path. Lists left
 * empty are taken out of the map.
 */
package unnamed;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ChildEventRegistration {
	public final QuerySpec querySpec;
	public final Repo repo;
	public final QueryPath path;
	public EventRegistry registry;
	/**
	 * Set by the first remove call, so repeated or concurrent calls detach only once.
	 */
	public final AtomicBoolean removed = new AtomicBoolean(false);
	/**
	 * When true, remove asserts that this instance was found in its own list.
	 */
	public boolean pendingRemoval = false;

	public ChildEventRegistration(Repo repo, QuerySpec querySpec, QueryPath path) {
		this.repo = repo;
		this.querySpec = querySpec;
		this.path = path;
	}

	/**
	 * The copy has the same repo and query spec but fresh flags and no registry.
	 */
	public final ChildEventRegistration withPath(QueryPath path) {
		return new ChildEventRegistration(this.repo, this.querySpec, path);
	}

	public final QueryPath getPath() {
		return this.path;
	}

	public final void remove() {
		// Only the first call passes compareAndSet; with no registry attached the flag is still
		// set and nothing else happens.
		if (this.removed.compareAndSet(false, true) && this.registry != null) {
			EventRegistry registry = this.registry;
			synchronized(registry.registrations) {
				List listeners = (List)registry.registrations.get(this);
				boolean found = false;
				if (listeners != null) {
					int i = 0;

					while(true) {
						if (i >= listeners.size()) {
							break;
						}

						// Matched by identity, so other equal registrations in the same list are
						// left in place.
						if (listeners.get(i) == this) {
							listeners.remove(i);
							found = true;
							break;
						}

						i++;
					}

					if (listeners.isEmpty()) {
						registry.registrations.remove(this);
					}
				}

				// The check fails only if pendingRemoval was set and this instance was not in its
				// own list.
				Assertions.check(found || !this.pendingRemoval);
				if (!this.getPath().isDefault()) {
					ChildEventRegistration parentRegistration = this.withPath(QueryPath.of(this.getPath().path));
					List parentListeners = (List)registry.registrations.get(parentRegistration);
					if (parentListeners != null) {
						for(int i = 0; i < parentListeners.size(); ++i) {
							if (parentListeners.get(i) == this) {
								parentListeners.remove(i);
								break;
							}
						}

						if (parentListeners.isEmpty()) {
							registry.registrations.remove(parentRegistration);
						}
					}
				}
			}

			// Cleared after the lock is released; equals and hashCode ignore it, so map lookups
			// are unaffected.
			this.registry = null;
		}

	}

	@Override
	public final boolean equals(Object obj) {
		if (obj instanceof ChildEventRegistration) {
			ChildEventRegistration other = (ChildEventRegistration)obj;
			return other.querySpec.equals(this.querySpec) && other.repo.equals(this.repo) && other.path.equals(this.path);
		} else {
			return false;
		}
	}

	@Override
	public final int hashCode() {
		return 31 * (this.querySpec.hashCode() * 31 + this.repo.hashCode()) + this.path.hashCode();
	}

	@Override
	public final String toString() {
		return "ChildEventRegistration";
	}
}
