/*
 * Stateless marker: any two RetryAction instances are equal, share a hash code derived from the
 * class name, and print as Retry.
 */
package unnamed;

/**
 * Retry marker; all instances are equal.
 */
public final class RetryAction extends ObjectFactory {

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return RetryAction.class.getName().hashCode();
  }

  @Override
  public String toString() {
    return "Retry";
  }

}
