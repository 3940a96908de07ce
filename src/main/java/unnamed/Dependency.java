/*
 * Pairs a mutex handle with an optional subscriber and gives the pair value equality, with the
 * mutex matched by identity and the subscriber by Objects2.areEqual.
 */
package unnamed;

public final class Dependency {
    public final MutexHandle mutex;

    public DependencySubscriber subscriber;

    public Dependency(MutexHandle mutex) {
        this.mutex = mutex;
        this.subscriber = null;
    }

    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Dependency) {
                Dependency dependency = (Dependency)other;
                return this.mutex == dependency.mutex && Objects2.areEqual(this.subscriber, dependency.subscriber);
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public final int hashCode() {
        // Uses the usual multiply-by-31 scheme, so the mutex must be non-null, and a null
        // subscriber adds 0. Because subscriber is mutable, reassigning it changes both the hash
        // and equality, so leave it alone while the instance sits in a hashed collection.
        int result = this.mutex.hashCode() * 31;
        DependencySubscriber subscriber = this.subscriber;
        return result + (subscriber != null ? subscriber.hashCode() : 0);
    }

    public final String toString() {
        return "Dependency(mutex=" + this.mutex + ", subscriber=" + this.subscriber + ")";
    }
}
