/*
 * Immutable Parcelable record of about thirty ticket fields. Two constructors fill it: the first
 * checks and normalizes a few inputs and fixes spareTime and code to defaults, while the second
 * copies every argument as given. writeToParcel writes each field under a numbered id with
 * ParcelWriter, between a begin and a finish header call. CREATOR supplies the matching
 * Parcelable.Creator.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public final class ParcelableTicket extends ParcelableBase {

    /**
     * Every field is final and set only in a constructor, so an instance never changes after it is
     * built.
     */
    public final String id;
    public final String title;
    public final String subtitle;
    public final String location;
    public final long startTime;
    public final long endTime;
    public final String owner;
    public final boolean flagOne;
    public final boolean flagTwo;
    public final long createdAt;
    public final String status;
    public final long spareTime;
    public final long deadline;
    public final int priority;
    public final boolean pinned;
    public final boolean archived;
    public final String note;
    /**
     * A boxed Boolean, unlike the primitive flags, so it can hold null.
     */
    public final Boolean price;
    public final long amount;
    public final List tags;
    public final String code;
    public final String label;
    public final String category;
    public final String reference;
    public final boolean visible;
    public final long expiresAt;
    public final int level;
    public final String token;
    public final int count;
    public final long sequence;
    public final String detailsA;
    public final String detailsB;

    /**
     * createdAt is the fourth parameter here but the tenth in the other constructor, and this one
     * has no spareTime or code parameters. Callers must match the order of the overload they use.
     */
    public ParcelableTicket(String id, String title, String subtitle, long createdAt, String location, long startTime, long endTime, String owner, boolean flagOne, boolean flagTwo, String status, long deadline, int priority, boolean pinned, boolean archived, String note, Boolean price, long amount, List tags, String label, String category, String reference, boolean visible, long expiresAt, int level, String token, int count, long sequence, String detailsA, String detailsB) {
        Preconditions2.checkNotEmpty(id);
        this.id = id;
        // TextUtils.isEmpty is true for both null and "", so an empty title is stored as null
        // while "A" stays "A".
        this.title = true != TextUtils.isEmpty(title) ? title : null;
        this.subtitle = subtitle;
        this.createdAt = createdAt;
        this.location = location;
        this.startTime = startTime;
        this.endTime = endTime;
        this.owner = owner;
        this.flagOne = flagOne;
        this.flagTwo = flagTwo;
        this.status = status;
        // Fixed to 0, so a ticket built here always writes 0 for field 13.
        this.spareTime = 0L;
        this.deadline = deadline;
        this.priority = priority;
        this.pinned = pinned;
        this.archived = archived;
        this.note = note;
        this.price = price;
        this.amount = amount;
        this.tags = tags;
        // Always null from this constructor; only the second one can set code.
        this.code = null;
        this.label = label;
        this.category = category;
        this.reference = reference;
        this.visible = visible;
        this.expiresAt = expiresAt;
        this.level = level;
        this.token = token;
        this.count = count;
        this.sequence = sequence;
        this.detailsA = detailsA;
        this.detailsB = detailsB;
    }

    /**
     * Copies each argument unchanged. Unlike the first constructor, it does not pass id through
     * checkNotEmpty and does not turn an empty title into null.
     */
    public ParcelableTicket(String id, String title, String subtitle, String location, long startTime, long endTime, String owner, boolean flagOne, boolean flagTwo, long createdAt, String status, long spareTime, long deadline, int priority, boolean pinned, boolean archived, String note, Boolean price, long amount, ArrayList tags, String code, String label, String category, String reference, boolean visible, long expiresAt, int level, String token, int count, long sequence, String detailsA, String detailsB) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.location = location;
        this.startTime = startTime;
        this.endTime = endTime;
        this.owner = owner;
        this.flagOne = flagOne;
        this.flagTwo = flagTwo;
        this.createdAt = createdAt;
        this.status = status;
        this.spareTime = spareTime;
        this.deadline = deadline;
        this.priority = priority;
        this.pinned = pinned;
        this.archived = archived;
        this.note = note;
        this.price = price;
        this.amount = amount;
        this.tags = tags;
        this.code = code;
        this.label = label;
        this.category = category;
        this.reference = reference;
        this.visible = visible;
        this.expiresAt = expiresAt;
        this.level = level;
        this.token = token;
        this.count = count;
        this.sequence = sequence;
        this.detailsA = detailsA;
        this.detailsB = detailsB;
    }

    /**
     * Fields are written one by one, each tagged with a numeric id. Primitives are written as a
     * header carrying the id and a byte size, 8 for long and 4 for int or boolean, followed by the
     * raw value. Strings, the Boolean and the list go through dedicated ParcelWriter calls.
     */
    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // The returned start position must be handed to finishObjectHeader after the last field so
        // the object header can be completed.
        int start = ParcelWriter.beginObjectHeader(20293, parcel);
        ParcelWriter.writeString(parcel, 2, this.id, false);
        ParcelWriter.writeString(parcel, 3, this.title, false);
        ParcelWriter.writeString(parcel, 4, this.subtitle, false);
        ParcelWriter.writeString(parcel, 5, this.location, false);
        // Size 8 matches the single writeLong that follows; a header size that does not match its
        // value would misdescribe the field.
        ParcelWriter.writeHeader(parcel, 6, 8);
        parcel.writeLong(this.startTime);
        ParcelWriter.writeHeader(parcel, 7, 8);
        parcel.writeLong(this.endTime);
        ParcelWriter.writeString(parcel, 8, this.owner, false);
        // Booleans are stored as an int 1 or 0 under a 4-byte header.
        ParcelWriter.writeHeader(parcel, 9, 4);
        parcel.writeInt(this.flagOne ? 1 : 0);
        ParcelWriter.writeHeader(parcel, 10, 4);
        parcel.writeInt(this.flagTwo ? 1 : 0);
        ParcelWriter.writeHeader(parcel, 11, 8);
        parcel.writeLong(this.createdAt);
        ParcelWriter.writeString(parcel, 12, this.status, false);
        ParcelWriter.writeHeader(parcel, 13, 8);
        parcel.writeLong(this.spareTime);
        ParcelWriter.writeHeader(parcel, 14, 8);
        parcel.writeLong(this.deadline);
        ParcelWriter.writeHeader(parcel, 15, 4);
        parcel.writeInt(this.priority);
        ParcelWriter.writeHeader(parcel, 16, 4);
        parcel.writeInt(this.pinned ? 1 : 0);
        // Ids jump from 16 to 18 here; ids 1, 17, 20 and 33 are not written, so the numbering is
        // not contiguous.
        ParcelWriter.writeHeader(parcel, 18, 4);
        parcel.writeInt(this.archived ? 1 : 0);
        ParcelWriter.writeString(parcel, 19, this.note, false);
        // price goes through writeBooleanObject instead of the 1/0 int form used for the primitive
        // flags.
        ParcelWriter.writeBooleanObject(parcel, 21, this.price);
        ParcelWriter.writeHeader(parcel, 22, 8);
        parcel.writeLong(this.amount);
        // tags is written as a string list under id 23.
        ParcelWriter.writeStringList(parcel, 23, this.tags);
        ParcelWriter.writeString(parcel, 24, this.code, false);
        ParcelWriter.writeString(parcel, 25, this.label, false);
        ParcelWriter.writeString(parcel, 26, this.category, false);
        ParcelWriter.writeString(parcel, 27, this.reference, false);
        ParcelWriter.writeHeader(parcel, 28, 4);
        parcel.writeInt(this.visible ? 1 : 0);
        ParcelWriter.writeHeader(parcel, 29, 8);
        parcel.writeLong(this.expiresAt);
        ParcelWriter.writeHeader(parcel, 30, 4);
        parcel.writeInt(this.level);
        ParcelWriter.writeString(parcel, 31, this.token, false);
        ParcelWriter.writeHeader(parcel, 32, 4);
        parcel.writeInt(this.count);
        ParcelWriter.writeHeader(parcel, 34, 8);
        parcel.writeLong(this.sequence);
        ParcelWriter.writeString(parcel, 35, this.detailsA, false);
        ParcelWriter.writeString(parcel, 36, this.detailsB, false);
        // Closes the object header opened at the start, using the saved start position.
        ParcelWriter.finishObjectHeader(start, parcel);
    }
    /**
     * The creator that Android uses to rebuild ParcelableTicket instances from a Parcel.
     */
    public static final Parcelable.Creator<ParcelableTicket> CREATOR = new IndexedParcelCreator(8);
}
