/*
 * Size and merge helpers for protobuf map fields. computeMapFieldSize walks every entry. It sizes
 * the key as field 1 and the value as field 2, using the FieldType ordinals from the entry
 * metadata. It then folds each entry size, together with the outer tag size, into a running total.
 * mergeMapField combines two map fields and makes the target mutable before writing into it.
 */
package unnamed;

import java.util.Map;
import java.util.Set;

public final class MapFieldHelper {
    /**
     * i is the map's field number, obj the MapField and obj2 its MapEntryMetadata. An empty map
     * costs 0 bytes, and an unexpected FieldType ordinal returns 0 for the whole field.
     */
    public static int computeMapFieldSize(int i, Object obj, final Object obj2) {
        MapField mapField = (MapField) obj;
        final MapEntryMetadata mapEntryMetadata = (MapEntryMetadata) obj2;
        if (mapField.isEmpty()) {
            return 0;
        }
        int iC = 0;
        for (Map.Entry entry : (Set<Map.Entry>) mapField.entrySet()) {
            final Object key = entry.getKey();
            final Object value = entry.getValue();
            mapEntryMetadata.getClass();
            // The outer tag size depends only on i, so it is identical for every entry.
            int iM = ProtoSizes.computeTagSize(i);
            LoudnessHolder loudnessHolder = mapEntryMetadata.types;
            // The metadata's types holder carries the key type in second and the value type in
            // third.
            FieldType fieldType = (FieldType) loudnessHolder.second;
            int i2 = ProtoConstants.defaultSize;
            int iM2 = ProtoSizes.computeTagSize(1);
            // Groups are delimited by a start tag and an end tag, so the tag cost counts twice.
            if (fieldType == FieldType.GROUP) {
                iM2 *= 2;
            }
            // Ordinals 0 to 17 each select an encoding. The key's runtime type must match, or the
            // cast throws ClassCastException.
            switch (fieldType.ordinal()) {
                case 0:
                    ((Double) key).getClass();
                    iM2 += 8;
                    break;
                case 1:
                    ((Float) key).getClass();
                    iM2 += 4;
                    break;
                case 2:
                    // Varint types add the encoded length of the number itself, so small values
                    // cost fewer bytes.
                    iM2 += ProtoSizes.computeUInt64SizeNoTag(((Long) key).longValue());
                    break;
                case 3:
                    iM2 += ProtoSizes.computeUInt64SizeNoTag(((Long) key).longValue());
                    break;
                case 4:
                    iM2 += ProtoSizes.computeInt32SizeNoTag(((Integer) key).intValue());
                    break;
                case 5:
                    ((Long) key).getClass();
                    iM2 += 8;
                    break;
                case 6:
                    ((Integer) key).getClass();
                    iM2 += 4;
                    break;
                case 7:
                    ((Boolean) key).getClass();
                    iM2++;
                    break;
                case 8:
                    // Length-delimited keys add a varint length prefix plus the payload; for
                    // example, a 3-byte Sized key adds 1 + 3 = 4 bytes.
                    if (key instanceof Sized) {
                        int iSize = ((Sized) key).size();
                        iM2 += ProtoSizes.computeUInt32SizeNoTag(iSize) + iSize;
                    } else {
                        iM2 += ProtoSizes.computeStringSizeNoTag((String) key);
                    }
                    break;
                case 9:
                    // Unlike case 10, this adds the result of a() with no length prefix.
                    iM2 += ((androidx.datastore.preferences.protobuf.a) key).a();
                    break;
                case 10:
                    int iA = ((androidx.datastore.preferences.protobuf.a) key).a();
                    iM2 += ProtoSizes.computeUInt32SizeNoTag(iA) + iA;
                    break;
                case 11:
                    if (key instanceof Sized) {
                        int iSize2 = ((Sized) key).size();
                        iM2 += ProtoSizes.computeUInt32SizeNoTag(iSize2) + iSize2;
                    } else {
                        int length = ((byte[]) key).length;
                        iM2 += ProtoSizes.computeUInt32SizeNoTag(length) + length;
                    }
                    break;
                case 12:
                    iM2 += ProtoSizes.computeUInt32SizeNoTag(((Integer) key).intValue());
                    break;
                case 13:
                    iM2 += ProtoSizes.computeInt32SizeNoTag(((Integer) key).intValue());
                    break;
                case 14:
                    ((Integer) key).getClass();
                    iM2 += 4;
                    break;
                case 15:
                    ((Long) key).getClass();
                    iM2 += 8;
                    break;
                case 16:
                    // ZigZag maps signed values to unsigned before varint sizing. For example, -1
                    // becomes (-1 >> 31) ^ (-1 << 1) = -1 ^ -2 = 1, a 1-byte varint.
                    iM2 += ProtoSizes.computeUInt32SizeNoTag((((Integer) key).intValue() >> 31) ^ (((Integer) key).intValue() << 1));
                    break;
                case 17:
                    iM2 += ProtoSizes.computeUInt64SizeNoTag((((Long) key).longValue() << 1) ^ (((Long) key).longValue() >> 63));
                    break;
                default:
                    // Returning 0 here discards the sizes already summed for earlier entries.
                    ErrorReporter.report("There is no way to get here, but the compiler thinks otherwise.");
                    return 0;
            }
            int i3 = iM2;
            // The value side repeats the key logic, using field number 2 and the value's own type.
            FieldType fieldType2 = (FieldType) loudnessHolder.third;
            int iM3 = ProtoSizes.computeTagSize(2);
            if (fieldType2 == FieldType.GROUP) {
                iM3 *= 2;
            }
            switch (fieldType2.ordinal()) {
                case 0:
                    ((Double) value).getClass();
                    iM3 += 8;
                    break;
                case 1:
                    ((Float) value).getClass();
                    iM3 += 4;
                    break;
                case 2:
                    iM3 += ProtoSizes.computeUInt64SizeNoTag(((Long) value).longValue());
                    break;
                case 3:
                    iM3 += ProtoSizes.computeUInt64SizeNoTag(((Long) value).longValue());
                    break;
                case 4:
                    iM3 += ProtoSizes.computeInt32SizeNoTag(((Integer) value).intValue());
                    break;
                case 5:
                    ((Long) value).getClass();
                    iM3 += 8;
                    break;
                case 6:
                    ((Integer) value).getClass();
                    iM3 += 4;
                    break;
                case 7:
                    ((Boolean) value).getClass();
                    iM3++;
                    break;
                case 8:
                    if (value instanceof Sized) {
                        int iSize3 = ((Sized) value).size();
                        iM3 += ProtoSizes.computeUInt32SizeNoTag(iSize3) + iSize3;
                    } else {
                        iM3 += ProtoSizes.computeStringSizeNoTag((String) value);
                    }
                    break;
                case 9:
                    iM3 += ((androidx.datastore.preferences.protobuf.a) value).a();
                    break;
                case 10:
                    int iA2 = ((androidx.datastore.preferences.protobuf.a) value).a();
                    iM3 += ProtoSizes.computeUInt32SizeNoTag(iA2) + iA2;
                    break;
                case 11:
                    if (value instanceof Sized) {
                        int iSize4 = ((Sized) value).size();
                        iM3 += ProtoSizes.computeUInt32SizeNoTag(iSize4) + iSize4;
                    } else {
                        int length2 = ((byte[]) value).length;
                        iM3 += ProtoSizes.computeUInt32SizeNoTag(length2) + length2;
                    }
                    break;
                case 12:
                    iM3 += ProtoSizes.computeUInt32SizeNoTag(((Integer) value).intValue());
                    break;
                case 13:
                    iM3 += ProtoSizes.computeInt32SizeNoTag(((Integer) value).intValue());
                    break;
                case 14:
                    ((Integer) value).getClass();
                    iM3 += 4;
                    break;
                case 15:
                    ((Long) value).getClass();
                    iM3 += 8;
                    break;
                case 16:
                    // Same ZigZag transform as on the key side; the XOR operands are swapped,
                    // which gives the same result.
                    iM3 += ProtoSizes.computeUInt32SizeNoTag((((Integer) value).intValue() << 1) ^ (((Integer) value).intValue() >> 31));
                    break;
                case 17:
                    iM3 += ProtoSizes.computeUInt64SizeNoTag((((Long) value).longValue() >> 63) ^ (((Long) value).longValue() << 1));
                    break;
                default:
                    ErrorReporter.report("There is no way to get here, but the compiler thinks otherwise.");
                    return 0;
            }
            int i4 = i3 + iM3;
            // The entry size is passed twice, along with the outer tag size and the running total,
            // and the result becomes the new total.
            iC = SizeUtils.accumulate(i4, i4, iM, iC);
        }
        return iC;
    }

    // Merges the second map field into the first, copying the first if it is not mutable.
    public static MapField mergeMapField(Object obj, Object obj2) {
        MapField mapField = (MapField) obj;
        MapField mapField2 = (MapField) obj2;
        // An empty source returns the target unchanged, even when the target is not mutable.
        if (!mapField2.isEmpty()) {
            if (!mapField.isMutable) {
                // The copy, not the caller's object, receives the entries, so callers must use the
                // returned map.
                mapField = mapField.mutableCopy();
            }
            mapField.ensureMutable();
            if (!mapField2.isEmpty()) {
                mapField.putAll(mapField2);
            }
        }
        return mapField;
    }
}
