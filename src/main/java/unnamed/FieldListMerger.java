/*
 * Merges, grows and freezes list fields of a message object by reading and writing them at a raw
 * memory offset, so one accessor can serve any list field. mergeListsAt appends the source
 * message's list onto the target's, copying first if the target list is frozen. mutableListAt
 * stores a growable copy in place of a frozen list before returning it. markImmutable clears the
 * stored list's mutable flag.
 */
package unnamed;

import java.util.List;

public final class FieldListMerger extends MemoryAccessor {
    @Override
    public final void mergeListsAt(Object target, long offset, Object source) {
        UnsafeAccessor accessor = UnsafeUtil.MEMORY_ACCESSOR;
        ProtoArrayList targetList = (ProtoArrayList) accessor.getObject(offset, target);
        List sourceList = (ProtoArrayList) accessor.getObject(offset, source);
        int targetSize = targetList.size();
        int sourceSize = sourceList.size();
        // When either list is empty no copy is made: an empty target field is simply set to the
        // source's list object, so both messages then hold the same list.
        if (targetSize > 0 && sourceSize > 0) {
            if (!((BaseProtoList) targetList).mutable) {
                // The copy is sized for both lists together, e.g. 3 target plus 5 source elements
                // gives capacity 8.
                targetList = targetList.mutableCopyWithCapacity(sourceSize + targetSize);
            }
            targetList.addAll(sourceList);
        }
        UnsafeUtil.putObject(target, offset, targetSize > 0 ? targetList : sourceList);
    }

    @Override
    public final List mutableListAt(long offset, Object target) {
        ProtoArrayList u = (ProtoArrayList) UnsafeUtil.MEMORY_ACCESSOR.getObject(offset, target);
        if (!((BaseProtoList) u).mutable) {
            int size = u.size();
            // A frozen list is replaced by a copy that is written back into the field: capacity 10
            // when empty, otherwise double the size, e.g. 4 elements give capacity 8.
            if (size == 0) {
                size = 10;
            } else {
                size *= 2;
            }
            ProtoArrayList u2 = u.mutableCopyWithCapacity(size);
            UnsafeUtil.putObject(target, offset, u2);
            return u2;
        }
        return u;
    }

    @Override
    public final void markImmutable(long offset, Object target) {
        ((BaseProtoList) (ProtoArrayList) UnsafeUtil.MEMORY_ACCESSOR.getObject(offset, target)).mutable = false;
    }
}
