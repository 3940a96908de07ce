package unnamed;

import java.util.Set;
import java.util.UUID;

/**
 * A WorkRequest with no fields of its own; the id, spec and tags go straight to the base class.
 */
public final class TaggedWorkRequest extends WorkRequest {

    public TaggedWorkRequest(UUID id, WorkSpec workSpec, Set tags) {

        super(id, workSpec, tags);
    }
}
