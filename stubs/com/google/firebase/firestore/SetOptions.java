// Stand-in for com.google.firebase.firestore.SetOptions (firebase-firestore is not served here).
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for com.google.firebase.firestore.SetOptions. */
public final class SetOptions {
    final boolean merge;
    final List<FieldPath> fields; // null = all fields

    private SetOptions(boolean merge, List<FieldPath> fields) {
        this.merge = merge;
        this.fields = fields;
    }

    static final SetOptions OVERWRITE = new SetOptions(false, null);
    private static final SetOptions MERGE_ALL = new SetOptions(true, null);

    public static SetOptions merge() { return MERGE_ALL; }

    public static SetOptions mergeFields(String... fields) {
        List<FieldPath> list = new ArrayList<>();
        for (String f : fields) list.add(FieldPath.fromDotSeparatedPath(f));
        return new SetOptions(true, list);
    }

    public static SetOptions mergeFields(List<String> fields) {
        return mergeFields(fields.toArray(new String[0]));
    }

    public static SetOptions mergeFieldPaths(List<FieldPath> fields) {
        return new SetOptions(true, new ArrayList<>(fields));
    }
}
