/*
 * Parcelable wrapper around an Android Messenger built from a binder. Equality and the hash code
 * both come from the underlying binder, so two wrappers over the same binder are equal. Parceling
 * writes only that binder, as a strong binder.
 */
package unnamed;

import android.os.IBinder;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;

public final class MessengerWrapper implements Parcelable {
    public static final Parcelable.Creator<MessengerWrapper> CREATOR = new CredentialsCreator(10);
    public final Messenger messenger;

    public MessengerWrapper(IBinder binder) {
        this.messenger = new Messenger(binder);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final boolean equals(Object obj) {
        // An argument that is not a MessengerWrapper throws ClassCastException at the cast, which
        // is caught and returned as false.
        if (obj != null) {
            try {
                Messenger messenger = this.messenger;
                // The getClass calls serve only as null checks on the two messenger fields.
                messenger.getClass();
                IBinder binder = messenger.getBinder();
                Messenger messenger2 = ((MessengerWrapper) obj).messenger;
                messenger2.getClass();
                return binder.equals(messenger2.getBinder());
            } catch (ClassCastException e) {
                return false;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        Messenger messenger = this.messenger;
        messenger.getClass();
        return messenger.getBinder().hashCode();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        Messenger messenger = this.messenger;
        messenger.getClass();
        parcel.writeStrongBinder(messenger.getBinder());
    }
}
