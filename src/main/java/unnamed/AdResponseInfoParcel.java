/*
 * Holds one entry of an ad response chain so it can cross a Binder boundary and be turned into
 * result objects. writeToParcel writes the five fields as numbered entries 1 to 5: the previous
 * entry is nested as a parcelable and the binder is written as is. CREATOR rebuilds the object on
 * the other side. toResponseInfo and getAdapterResponseInfo flatten the chain in the same way,
 * keeping the direct predecessor but none of its own predecessors.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

public final class AdResponseInfoParcel extends ParcelableBase {
    public static final Parcelable.Creator<AdResponseInfoParcel> CREATOR = new IntParcelCreator(9);
    public final int versionCode;
    public final String responseId;
    public final String adapterClassName;
    public AdResponseInfoParcel previousResponseInfo;
    public IBinder responseBinder;

    public AdResponseInfoParcel(int versionCode, String responseId, String adapterClassName, AdResponseInfoParcel previousResponseInfo, IBinder responseBinder) {
        this.versionCode = versionCode;
        this.responseId = responseId;
        this.adapterClassName = adapterClassName;
        this.previousResponseInfo = previousResponseInfo;
        this.responseBinder = responseBinder;
    }

    public final ResponseInfoResult toResponseInfo() {
        IResponseInfo adapterResponse;
        ResponseInfoWrapper adResponse = null;
        // The predecessor is copied one level deep only: its own previousResponseInfo is passed as
        // null and its binder is not carried over.
        ResponseInfoDetails previousInfo = this.previousResponseInfo == null ? null : new ResponseInfoDetails(
                this.previousResponseInfo.versionCode, this.previousResponseInfo.responseId, this.previousResponseInfo.adapterClassName, null
        );
        IBinder binder = this.responseBinder;
        if (binder == null) {
            adapterResponse = null;
        } else {
            // queryLocalInterface returns the object itself when the binder lives in this process.
            // Otherwise a ResponseInfoProxy is built so calls go through the binder.
            IInterface iinterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.client.IResponseInfo");
            if (iinterface instanceof IResponseInfo) adapterResponse = (IResponseInfo) iinterface;
            else adapterResponse = new ResponseInfoProxy(binder);
        }
        // With no binder, adResponse stays null and the result carries no adapter response.
        if (adapterResponse != null) {
            adResponse = new ResponseInfoWrapper(adapterResponse);
        }
        return new ResponseInfoResult(this.versionCode, this.responseId, this.adapterClassName, previousInfo, adResponse);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int v = ParcelWriter.beginObjectHeader(20293, parcel);
        ParcelWriter.writeHeader(parcel, 1, 4);
        parcel.writeInt(this.versionCode);
        ParcelWriter.writeString(parcel, 2, this.responseId, false);
        ParcelWriter.writeString(parcel, 3, this.adapterClassName, false);
        ParcelWriter.writeParcelable(parcel, 4, this.previousResponseInfo, flags, false);
        ParcelWriter.writeIBinder(parcel, 5, this.responseBinder);
        // Closes the header opened by beginObjectHeader, using the value it returned, so all field
        // writes must sit between the two calls.
        ParcelWriter.finishObjectHeader(v, parcel);
    }

    public final ResponseInfoDetails getAdapterResponseInfo() {
        return new ResponseInfoDetails(
                this.versionCode, this.responseId, this.adapterClassName, this.previousResponseInfo == null ? null :
                new ResponseInfoDetails(this.previousResponseInfo.versionCode, this.previousResponseInfo.responseId, this.previousResponseInfo.adapterClassName, null)
        );
    }
}
