/*
 * Applies a field-masked patch to a mutable document state. Only paths listed in mask are copied
 * from value, and entries computed by h or i are written on top. Method a applies the patch
 * locally and merges field masks, while b applies it with a server result. When b.matches rejects
 * the state, the masked values are not written.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class PatchMutation extends Mutation {
    public final FieldMask mask;
    public final MutationValues value;

    public PatchMutation(Descriptor key, MutationValues value, FieldMask mask, MutationOptions precondition) {
        this(key, value, mask, precondition, new ArrayList());
    }

    public PatchMutation(Descriptor key, MutationValues value, FieldMask mask, MutationOptions precondition, List keys) {
        super(key, precondition, keys);
        this.value = value;
        this.mask = mask;
    }

    /**
     * Writes the masked values, then the entries from h, so for a path in both the h entry wins.
     * The state then gets status 1 and version dz3.b. The returned mask unites the incoming mask,
     * this mask and the first of each CompositeKey in c, e.g. {a}, {b} and c yields {a, b, c}. A
     * null incoming mask returns null after the write.
     */
    @Override
    public final FieldMask a(MutationState state, FieldMask transformResults, Options localWriteTime) {
        j(state);
        if (!b.matches(state)) {
            return transformResults;
        }
        HashMap updated = h(localWriteTime, state);
        HashMap parsed = k();
        MutationValues current = state.values;
        current.setAll(parsed);
        current.setAll(updated);
        state.update(state.version, state.values);
        state.status = 1;
        state.version = dz3.b;
        if (transformResults == null) {
            return null;
        }
        HashSet set = new HashSet(transformResults.a);
        set.addAll(this.mask.a);
        ArrayList arrayList = new ArrayList();
        Iterator it = this.c.iterator();
        while (it.hasNext()) {
            arrayList.add(((CompositeKey) it.next()).first);
        }
        set.addAll(arrayList);
        return new FieldMask(set);
    }

    /**
     * A rejected state is reset to empty values of kind 4 at the result version. Otherwise the
     * masked values and then the entries from i are written at the result version. Status becomes
     * 2 in both cases.
     */
    @Override
    public final void b(MutationState mutableDocument, MutationMessage mutationResult) {
        j(mutableDocument);
        if (!b.matches(mutableDocument)) {
            mutableDocument.version = mutationResult.version;
            mutableDocument.kind = 4;
            mutableDocument.values = new MutationValues();
            mutableDocument.status = 2;
            return;
        }
        HashMap i = i(mutableDocument, mutationResult.payload);
        HashMap parsed = k();
        MutationValues values = mutableDocument.values;
        values.setAll(parsed);
        values.setAll(i);
        mutableDocument.update(mutationResult.version, mutableDocument.values);
        mutableDocument.status = 2;
    }

    @Override
    public final FieldMask d() {
        return this.mask;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || PatchMutation.class != o.getClass()) {
            return false;
        }
        PatchMutation patchMutation = (PatchMutation) o;
        if (!e(patchMutation)) {
            return false;
        }
        if (this.value.equals(patchMutation.value) && this.c.equals(patchMutation.c)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Built from f() and value only, so patches that differ just in mask or c can share a
        // hash.
        return (f() * 31) + this.value.hashCode();
    }

    /**
     * Maps each non-empty masked path to value.get of that path, so a masked path absent from
     * value is still written with whatever get returns.
     */
    public final HashMap k() {
        HashMap hashMap = new HashMap();
        Iterator it = this.mask.a.iterator();
        while (it.hasNext()) {
            Name path = (Name) it.next();
            if (!path.isEmpty()) {
                hashMap.put(path, this.value.get(path));
            }
        }
        return hashMap;
    }

    @Override
    public final String toString() {
        return "PatchMutation{" + g() + ", mask=" + this.mask + ", value=" + this.value + "}";
    }
}
