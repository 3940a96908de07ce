/*
 * ResultSource whose result is known at construction: it never reports pending and always returns
 * the payload it was given.
 */
package unnamed;

public final class FixedResult implements ResultSource {
  public final Payload result;

  public FixedResult(Payload result) {
    this.result = result;
  }


  @Override
  public final boolean isPending() {
    return false;
  }

  @Override
  public final Payload getResult() {
    return this.result;
  }
}
