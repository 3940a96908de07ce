// Stand-in for com.google.firebase.firestore.Filter (firebase-firestore is not served here).
package com.google.firebase.firestore;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Stand-in for com.google.firebase.firestore.Filter: a predicate on one document of the in-process store. */
public class Filter {
    interface Predicate {
        boolean test(String docId, Map<String, Object> data);
    }

    final Predicate predicate;
    final FieldPath inequalityField; // for the implicit order of inequality queries

    Filter(Predicate predicate, FieldPath inequalityField) {
        this.predicate = predicate;
        this.inequalityField = inequalityField;
    }

    /**
     * The filter is a predicate run against documents held in this process, unlike the Firestore
     * SDK, where a Filter only describes the query and the backend or local cache evaluates it.
     */
    static Filter field(FieldPath path, String op, Object value) {
        final Object v = com.google.firebase.StandIn.toPlain(value instanceof java.util.Date ? new com.google.firebase.Timestamp((java.util.Date) value) : value);
        boolean inequality = op.equals("<") || op.equals("<=") || op.equals(">") || op.equals(">=") || op.equals("!=") || op.equals("not-in");
        return new Filter((id, data) -> {
            Object f = FirestoreStore.field(id, data, path);
            if (f == FirestoreStore.NOT_PRESENT) return false;
            switch (op) {
                case "==": return FirestoreStore.valuesEqual(f, v);
                case "!=": return f != null && !FirestoreStore.valuesEqual(f, v);
                case "<": return FirestoreStore.typeOrder(f) == FirestoreStore.typeOrder(v) && FirestoreStore.compareValues(f, v) < 0;
                case "<=": return FirestoreStore.typeOrder(f) == FirestoreStore.typeOrder(v) && FirestoreStore.compareValues(f, v) <= 0;
                case ">": return FirestoreStore.typeOrder(f) == FirestoreStore.typeOrder(v) && FirestoreStore.compareValues(f, v) > 0;
                case ">=": return FirestoreStore.typeOrder(f) == FirestoreStore.typeOrder(v) && FirestoreStore.compareValues(f, v) >= 0;
                case "array-contains":
                    if (!(f instanceof List)) return false;
                    for (Object o : (List<?>) f) if (FirestoreStore.valuesEqual(o, v)) return true;
                    return false;
                case "array-contains-any":
                    if (!(f instanceof List)) return false;
                    for (Object o : (List<?>) f) for (Object w : (List<?>) v) if (FirestoreStore.valuesEqual(o, w)) return true;
                    return false;
                case "in":
                    for (Object w : (List<?>) v) if (FirestoreStore.valuesEqual(f, w)) return true;
                    return false;
                case "not-in":
                    if (f == null) return false;
                    for (Object w : (List<?>) v) if (FirestoreStore.valuesEqual(f, w)) return false;
                    return true;
                default: throw new IllegalArgumentException("Unknown operator " + op);
            }
        }, inequality ? path : null);
    }

    private static FieldPath fieldPath(String field) { return FieldPath.fromDotSeparatedPath(field); }

    public static Filter equalTo(String field, Object value) { return field(fieldPath(field), "==", value); }
    public static Filter equalTo(FieldPath field, Object value) { return field(field, "==", value); }
    public static Filter notEqualTo(String field, Object value) { return field(fieldPath(field), "!=", value); }
    public static Filter notEqualTo(FieldPath field, Object value) { return field(field, "!=", value); }
    public static Filter greaterThan(String field, Object value) { return field(fieldPath(field), ">", value); }
    public static Filter greaterThan(FieldPath field, Object value) { return field(field, ">", value); }
    public static Filter greaterThanOrEqualTo(String field, Object value) { return field(fieldPath(field), ">=", value); }
    public static Filter greaterThanOrEqualTo(FieldPath field, Object value) { return field(field, ">=", value); }
    public static Filter lessThan(String field, Object value) { return field(fieldPath(field), "<", value); }
    public static Filter lessThan(FieldPath field, Object value) { return field(field, "<", value); }
    public static Filter lessThanOrEqualTo(String field, Object value) { return field(fieldPath(field), "<=", value); }
    public static Filter lessThanOrEqualTo(FieldPath field, Object value) { return field(field, "<=", value); }
    public static Filter arrayContains(String field, Object value) { return field(fieldPath(field), "array-contains", value); }
    public static Filter arrayContains(FieldPath field, Object value) { return field(field, "array-contains", value); }
    public static Filter arrayContainsAny(String field, List<? extends Object> values) { return field(fieldPath(field), "array-contains-any", values); }
    public static Filter arrayContainsAny(FieldPath field, List<? extends Object> values) { return field(field, "array-contains-any", values); }
    public static Filter inArray(String field, List<? extends Object> values) { return field(fieldPath(field), "in", values); }
    public static Filter inArray(FieldPath field, List<? extends Object> values) { return field(field, "in", values); }
    public static Filter notInArray(String field, List<? extends Object> values) { return field(fieldPath(field), "not-in", values); }
    public static Filter notInArray(FieldPath field, List<? extends Object> values) { return field(field, "not-in", values); }

    public static Filter or(Filter... filters) {
        List<Filter> l = Arrays.asList(filters);
        return new Filter((id, d) -> {
            for (Filter f : l) if (f.predicate.test(id, d)) return true;
            return false;
        }, null);
    }

    public static Filter and(Filter... filters) {
        List<Filter> l = Arrays.asList(filters);
        FieldPath ineq = null;
        for (Filter f : l) if (f.inequalityField != null) ineq = f.inequalityField;
        return new Filter((id, d) -> {
            for (Filter f : l) if (!f.predicate.test(id, d)) return false;
            return true;
        }, ineq);
    }
}
