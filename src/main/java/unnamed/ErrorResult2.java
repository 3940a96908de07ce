/*
 * Immutable pair of a tag and a FirebaseException; the tag goes through checkNotEmpty before it is
 * stored, while the error is stored unchecked.
 */
package unnamed;

import com.google.firebase.FirebaseException;

public final class ErrorResult2 {
    public final String tag;
    public final FirebaseException error;

    public ErrorResult2(String tag, FirebaseException error) {
        Preconditions2.checkNotEmpty(tag);
        this.tag = tag;
        this.error = error;
    }
}
