/*
 * Wraps a single int as a Parcelable value object. Equality and hashCode use only value.
 * writeToParcel frames the int with a field header inside a block: the position returned by
 * beginHeader is what endHeader takes to close the block. CREATOR reads the value back.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public final class IntParcelable2 extends ParcelableBase {
	public static final Parcelable.Creator<IntParcelable2> CREATOR =
			new ParcelableCreator(3);

	public final int value;

	public IntParcelable2 (int value) {
		this.value = value;
	}

	@Override
	public final boolean equals (Object obj) {
		if (!(obj instanceof IntParcelable2)) {
			return false;
		}
		IntParcelable2 intParcelable2 = (IntParcelable2) obj;
		return Preconditions.equal(Integer.valueOf(value),
				Integer.valueOf(intParcelable2.value));
	}

	@Override
	public final int hashCode () {
		return Arrays.hashCode(new Object[]{value});
	}

	@Override
	public final void writeToParcel (Parcel out, int flags) {
		int beginHeader = ParcelWriter.beginHeader(20293, out);
		ParcelWriter.writeHeader(out, 1, 4);
		out.writeInt(value);
		ParcelWriter.endHeader(beginHeader, out);
	}
}
