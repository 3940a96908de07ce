/*
 * Passes an id, a job spec and a tag set to JobRequest.
 */
package unnamed;

import java.util.Set;
import java.util.UUID;

public final class TaggedWorkRequest2 extends JobRequest {

    public TaggedWorkRequest2(UUID id, JobSpec workSpec, Set tags) {
        super(id, workSpec, tags);
    }
}
