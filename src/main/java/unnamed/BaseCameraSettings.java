package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public class BaseCameraSettings implements Parcelable {
    public BaseCameraSettings() {}
    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel dest, int flags) {}
}
