/*
 * Builds work requests but refuses when backoff criteria were set on a spec that requires device
 * idle. In that case it logs an error and returns null; otherwise it builds a TaggedWorkRequest
 * from the id, spec and tags.
 */
package unnamed;

public final class IdleModeJobBuilder extends WorkRequestBuilderBase {

    @Override
    public final WorkRequest createJob() {
        if (this.backoffCriteriaSet && this.workSpec.constraints.requiresDeviceIdle) {
            Log2.rootTree.e("Cannot set backoff criteria on an idle mode job");
            return null;
        } else {
            return new TaggedWorkRequest(this.id, this.workSpec, this.tags);
        }
    }

    @Override
    public final WorkRequestBuilderBase asBuilder() {
        return this;
    }


    public IdleModeJobBuilder(Class worker) {
        super(worker);
    }
}
