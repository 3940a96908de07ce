/*
 * Supplies the fixed label "FieldValue.delete" through describe().
 */
package unnamed;

import com.google.firebase.firestore.FieldValue;

public final class DeleteFieldValue extends RtcStatusKeys {
    @Override
    public final String describe() {
        return "FieldValue.delete";
    }
}
