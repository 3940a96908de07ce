/*
 * Read-only indexed list backed by an array of enum constants. Lookups treat a constant's ordinal
 * as its position and accept it only when the array holds that exact instance there. Serialization
 * always goes through EnumListProxy: writeReplace substitutes the proxy, and readObject rejects
 * any stream that targets this class directly.
 */
package unnamed;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Objects;

public final class ImmutableEnumList extends CollectionBase implements IndexedCollection, Serializable {
    public final Enum[] constants;

    public ImmutableEnumList(Enum[] enumArr) {
        super(0);
        Objects.requireNonNull(enumArr);
        this.constants = enumArr;
    }

    private final void readObject(ObjectInputStream objectInputStream) throws InvalidObjectException {
        throw new InvalidObjectException("Deserialization is supported via proxy only");
    }

    private final Object writeReplace() {
        return new EnumListProxy(this.constants);
    }

    @Override
    public final boolean contains(Object obj) {
        if (!(obj instanceof Enum)) {
            return false;
        }
        Enum element = (Enum) obj;
        Enum[] enumArr = this.constants;
        int ordinal = element.ordinal();
        // A match needs constant i to sit at index i: an element with ordinal 2 is found only if
        // constants[2] is that same instance, compared by identity.
        Enum found = (Enum) ArrayAccess.getOrNull(ordinal, enumArr);
        return found == element;
    }

    @Override
    public final Object get(int i) {
        Enum[] enumArr = this.constants;
        int length = enumArr.length;
        // Out-of-range indexes are reported through Logger.indexError with a message built from
        // the index and the size; null is returned if that call comes back.
        if (i < 0 || i >= length) {
            Logger.indexError(MessageBuilder.join(i, length, "index: ", ", size: "));
            return null;
        }
        return enumArr[i];
    }

    @Override
    public final int indexOf(Object obj) {
        if (!(obj instanceof Enum)) {
            return -1;
        }
        Enum element = (Enum) obj;
        int ordinal = element.ordinal();
        Enum found = (Enum) ArrayAccess.getOrNull(ordinal, this.constants);
        // A non-Enum, an ordinal beyond the array, or another instance at that slot all give -1.
        if (found != element) {
            return -1;
        }
        return ordinal;
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (!(obj instanceof Enum)) {
            return -1;
        }
        Enum element = (Enum) obj;
        int ordinal = element.ordinal();
        Enum found = (Enum) ArrayAccess.getOrNull(ordinal, this.constants);
        if (found != element) {
            return -1;
        }
        return ordinal;
    }

    @Override
    public final int getSize() {
        return this.constants.length;
    }
}
