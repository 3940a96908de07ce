/*
 * Holds a message's field map together with the rules for encoding single values and for freezing
 * the map. writeElement is static and encodes one value with its tag according to a CommonTypes
 * kind. makeImmutable freezes nested GeneratedMessageLite values, then the SortedFieldMap by
 * wrapping its overflow maps as unmodifiable, and only then sets its own flag. equals and hashCode
 * delegate to the field map, so two instances match exactly when their maps do.
 */
package unnamed;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.GeneratedMessageLite;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public final class ImmutableMessage {
    public static final int EMPTY_FIELD_COUNT = 0;
    /**
     * Shared empty instance, built and frozen at class load through the int constructor.
     */
    private static final ImmutableMessage EMPTY_FIELD_SET = new ImmutableMessage(0);
    public boolean immutable;
    public final SortedFieldMap fields;

    /**
     * The argument is never read; this builds a zero-capacity field map and freezes the instance.
     */
    public ImmutableMessage(int ignore) {
        this.fields = new SortedFieldMap(0);
        this.makeImmutable();
        this.makeImmutable();
    }

    public static void writeElement(CodedOutputWriter output, CommonTypes type, int number, Object object) throws IOException {
        // Groups have no length prefix: the body sits between a start tag (wire type 3) and an end
        // tag (wire type 4) with the same field number, so this case must return before the
        // generic tag write below.
        if (type == CommonTypes.GROUP) {
            AbstractMessageLite message = (AbstractMessageLite) object;
            output.writeTag(number, 3);
            message.writeTo(output);
            output.writeTag(number, 4);
            return;
        }
        // Every other kind writes one tag using the kind's own wire type, then the payload chosen
        // by ordinal.
        output.writeTag(number, type.wireType);
        switch (type.ordinal()) {
            case 0:
                // Doubles and floats are written as their raw IEEE bit patterns in fixed-width
                // form.
                output.writeFixed64NoTag(Double.doubleToRawLongBits(((Double) object).doubleValue()));
                return;
            case 1:
                output.writeFixed32NoTag(Float.floatToRawIntBits(((Float) object).floatValue()));
                return;
            case 2:
                output.writeUInt64NoTag(((Long) object).longValue());
                return;
            case 3:
                output.writeUInt64NoTag(((Long) object).longValue());
                return;
            case 4:
                output.writeInt32NoTag(((Integer) object).intValue());
                return;
            case 5:
                output.writeFixed64NoTag(((Long) object).longValue());
                return;
            case 6:
                output.writeFixed32NoTag(((Integer) object).intValue());
                return;
            case 7:
                // A boolean takes one byte, 1 for true and 0 for false.
                output.write((byte) (((Boolean) object).booleanValue() ? 1 : 0));
                return;
            case 8:
                // This kind accepts either a BytesValue or a String.
                if (object instanceof BytesValue) {
                    output.writeBytesNoTag((BytesValue) object);
                    return;
                } else {
                    output.writeStringNoTag((String) object);
                    return;
                }
            case 9:
                ((AbstractMessageLite) object).writeTo(output);
                return;
            case 10:
                // Written with a length prefix, unlike the bare writeTo in the case above.
                output.writeMessageNoTag((AbstractMessageLite) object);
                return;
            case 11:
                if (object instanceof BytesValue) {
                    output.writeBytesNoTag((BytesValue) object);
                    return;
                }
                byte[] bArr = (byte[]) object;
                output.writeByteArrayNoTag(bArr.length, bArr);
                return;
            case 12:
                output.writeUInt32NoTag(((Integer) object).intValue());
                return;
            case 13:
                // Accepts an EnumValue, written as its number, or a plain Integer.
                if (object instanceof EnumValue) {
                    output.writeInt32NoTag(((EnumValue) object).getNumber());
                    return;
                } else {
                    output.writeInt32NoTag(((Integer) object).intValue());
                    return;
                }
            case 14:
                output.writeFixed32NoTag(((Integer) object).intValue());
                return;
            case 15:
                output.writeFixed64NoTag(((Long) object).longValue());
                return;
            case 16:
                // ZigZag maps signed to unsigned so small magnitudes stay short: -1 gives (-1 ^
                // -2) = 1, and 1 gives (0 ^ 2) = 2.
                int intValue = ((Integer) object).intValue();
                output.writeUInt32NoTag((intValue >> 31) ^ (intValue << 1));
                return;
            case 17:
                long longValue = ((Long) object).longValue();
                // Same ZigZag mapping on 64 bits, with the arithmetic shift by 63 spreading the
                // sign bit.
                output.writeUInt64NoTag((longValue >> 63) ^ (longValue << 1));
                return;
            default:
                return;
        }
    }

    public final void makeImmutable() {
        // Once the flag is set, further calls return at once.
        if (this.immutable) {
            return;
        }
        // Only array-backed entries are visited here; each nested GeneratedMessageLite is frozen
        // through its schema serializer and then marked immutable.
        for (int i = 0; i < this.fields.entryList.size(); i++) {
            Map.Entry entry = this.fields.getArrayEntryAt(i);
            if (entry.getValue() instanceof GeneratedMessageLite) {
                GeneratedMessageLite message = (GeneratedMessageLite) entry.getValue();
                // These getClass() calls act as null checks, throwing NullPointerException on a
                // null value.
                message.getClass();
                SchemaRegistry schemaRegistry = SchemaRegistry.INSTANCE;
                schemaRegistry.getClass();
                schemaRegistry.getSerializer(message.getClass()).makeImmutable(message);
                message.markImmutable();
            }
        }
        SortedFieldMap fieldMap = this.fields;
        // A map not yet frozen is frozen only when it holds no entries; otherwise the first array
        // entry, or failing that the first overflow entry, leads to unexpectedEntry instead, and
        // neither flag is set.
        if (!fieldMap.immutable) {
            if (fieldMap.entryList.size() > 0) {
                fieldMap.getArrayEntryAt(0).getKey().getClass();
                FieldMapErrors.unexpectedEntry();
                return;
            }
            Iterator iterator = fieldMap.getOverflowEntries().iterator();
            if (iterator.hasNext()) {
                ((Map.Entry) iterator.next()).getKey().getClass();
                FieldMapErrors.unexpectedEntry();
                return;
            }
        }
        if (!fieldMap.immutable) {
            Map map = fieldMap.overflowEntries;
            // Empty overflow maps are swapped for the shared empty map, non-empty ones for
            // unmodifiable views.
            fieldMap.overflowEntries = map.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(map);
            Map map2 = fieldMap.descendingOverflowEntries;
            fieldMap.descendingOverflowEntries = map2.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(map2);
            fieldMap.immutable = true;
        }
        this.immutable = true;
    }

    @Override
    public final Object clone() {
        // The copy starts from a fresh map of capacity 16 and is returned unchanged only when the
        // source has no entries at all.
        ImmutableMessage immutableMessage = new ImmutableMessage();
        SortedFieldMap fieldMap = this.fields;
        if (fieldMap.entryList.size() <= 0) {
            Iterator iterator = fieldMap.getOverflowEntries().iterator();
            if (!iterator.hasNext()) {
                return immutableMessage;
            }
            Map.Entry entry = (Map.Entry) iterator.next();
            // A null key throws NullPointerException through throw null; any other entry goes to
            // unexpectedEntry and the method returns null.
            if (entry.getKey() == null) {
                entry.getValue();
                throw null;
            }
            FieldMapErrors.unexpectedEntry();
            return null;
        }
        Map.Entry entry = fieldMap.getArrayEntryAt(0);
        if (entry.getKey() == null) {
            entry.getValue();
            throw null;
        }
        FieldMapErrors.unexpectedEntry();
        return null;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ImmutableMessage)) {
            return false;
        }
        return this.fields.equals(((ImmutableMessage) obj).fields);
    }

    @Override
    public final int hashCode() {
        return this.fields.hashCode();
    }

    public ImmutableMessage() {
        this.fields = new SortedFieldMap(16);
    }
}
