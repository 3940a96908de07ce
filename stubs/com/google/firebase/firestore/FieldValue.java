// Stand-in for com.google.firebase.firestore.FieldValue (firebase-firestore is not served here).
package com.google.firebase.firestore;

import java.util.Arrays;
import java.util.List;

/** Stand-in for com.google.firebase.firestore.FieldValue: sentinels resolved by the in-process store on write. */
public abstract class FieldValue {
    FieldValue() {}

    abstract String getMethodName();

    static final class DeleteFieldValue extends FieldValue {
        String getMethodName() { return "FieldValue.delete"; }
    }

    static final class ServerTimestampFieldValue extends FieldValue {
        String getMethodName() { return "FieldValue.serverTimestamp"; }
    }

    static final class ArrayUnionFieldValue extends FieldValue {
        final List<Object> elements;
        ArrayUnionFieldValue(List<Object> elements) { this.elements = elements; }
        String getMethodName() { return "FieldValue.arrayUnion"; }
    }

    static final class ArrayRemoveFieldValue extends FieldValue {
        final List<Object> elements;
        ArrayRemoveFieldValue(List<Object> elements) { this.elements = elements; }
        String getMethodName() { return "FieldValue.arrayRemove"; }
    }

    static final class NumericIncrementFieldValue extends FieldValue {
        final Number operand;
        NumericIncrementFieldValue(Number operand) { this.operand = operand; }
        String getMethodName() { return "FieldValue.increment"; }
    }

    private static final DeleteFieldValue DELETE_INSTANCE = new DeleteFieldValue();
    private static final ServerTimestampFieldValue SERVER_TIMESTAMP_INSTANCE = new ServerTimestampFieldValue();

    public static FieldValue delete() { return DELETE_INSTANCE; }

    public static FieldValue serverTimestamp() { return SERVER_TIMESTAMP_INSTANCE; }

    public static FieldValue arrayUnion(Object... elements) { return new ArrayUnionFieldValue(Arrays.asList(elements)); }

    public static FieldValue arrayRemove(Object... elements) { return new ArrayRemoveFieldValue(Arrays.asList(elements)); }

    public static FieldValue increment(long l) { return new NumericIncrementFieldValue(l); }

    public static FieldValue increment(double l) { return new NumericIncrementFieldValue(l); }

    @Override
    public String toString() { return getMethodName(); }
}
