/*
 * Builder whose build returns a TaggedWorkRequest2 from the id, spec and tags, but logs and
 * returns null when backoff is set on an idle-requiring spec or the spec is expedited.
 */
package unnamed;

public final class WorkRequestBuilder extends WorkRequestBuilderBase {
  public WorkRequestBuilder(final Class clazz) {
    super(clazz);
  }

  @Override
  public final WorkRequest build() {
    if (this.backoffCriteriaSet && this.workSpec.constraints.requiresDeviceIdle) {
      Log2.rootTree.e("Cannot set backoff criteria on an idle mode job");
      return null;
    }
    if (!this.workSpec.expedited) {
      return new TaggedWorkRequest2(this.id, this.workSpec, this.tags);
    }
    Log2.rootTree.e("PeriodicWorkRequests cannot be expedited");
    return null;
  }

  @Override
  public final WorkRequestBuilderBase getBuilder() {
    return this;
  }
}
