/*
 * One Parcelable.Creator serves 30 parcelable classes. The type given at construction picks which
 * class createFromParcel builds and which array newArray allocates. Many branches pass the Parcel
 * to a constructor, while others read fields inline. In those inline branches the read order must
 * mirror the order in which the fields were written. Values 0 to 28 each name a class, and every
 * other value falls to SenderRequest.
 */
package unnamed;

import android.content.Intent;
import android.content.IntentSender;
import android.os.BaseBundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.firebase.ui.auth.FirebaseUiException;

import java.util.ArrayList;
import java.util.HashMap;

public final class TypedParcelCreator implements Parcelable.Creator {
    /**
     * The same value drives both methods, so createFromParcel and newArray always agree on the
     * class.
     */
    public final int type;

    public TypedParcelCreator(int type) {
        this.type = type;
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        switch (this.type) {
            case 0:
                return new SessionState(parcel);
            case 1:
                IntSavedState intState = new IntSavedState();
                // The whole state is a single int read into a new instance.
                intState.value = parcel.readInt();
                return intState;
            case 2:
                return new ActivityResultData(parcel);
            case 3:
                CheckedSavedState checkedState = new CheckedSavedState(parcel);
                // Any nonzero byte is read as true.
                checkedState.checked = parcel.readByte() != 0;
                return checkedState;
            case 4:
                LayoutSettings layoutSettings = new LayoutSettings();
                // The -1 default is overwritten by the parcel read two lines below.
                layoutSettings.extraViewId = -1;
                layoutSettings.layoutId = parcel.readInt();
                layoutSettings.extraViewId = parcel.readInt();
                BaseBundle readBundle = parcel.readBundle(LayoutSettings.class.getClassLoader());
                layoutSettings.viewIds = new HashMap();
                // Each bundle key is copied with its int value into a new HashMap; getInt returns
                // 0 for a key whose value is not an int.
                for (String str : readBundle.keySet()) {
                    layoutSettings.viewIds.put(str, Integer.valueOf(readBundle.getInt(str)));
                }
                return layoutSettings;
            case 5:
                return new ProviderConfig(parcel);
            case 6:
                return new ItemSavedState(parcel);
            case 7:
                return new ListSavedState(parcel);
            case 8:
                return new ModelSavedState(parcel);
            case 9:
                return new androidx.fragment.app.b(parcel);
            case 10:
                return new BackStackEntry(parcel);
            case 11:
                RangePoint start = (RangePoint) parcel.readParcelable(RangePoint.class.getClassLoader());
                RangePoint end = (RangePoint) parcel.readParcelable(RangePoint.class.getClassLoader());
                RangePoint openAt = (RangePoint) parcel.readParcelable(RangePoint.class.getClassLoader());
                PointValidator validator = (PointValidator) parcel.readParcelable(PointValidator.class.getClassLoader());
                // The parcel order is start, end, open-at point and then validator, but the
                // constructor takes the validator before the open-at point, followed by a trailing
                // int.
                return new RangeConstraints(start, end, validator, openAt, parcel.readInt());
            case 12:
                return new ContentSavedState(parcel);
            case 13:
                return new DialogSavedState(parcel);
            case 14:
                // The whole validator state is one long value.
                return new PointValidator(parcel.readLong());
            case 15:
                // The read order is key, name, label, start time and end time, so the parcel must
                // hold three strings followed by two longs.
                RecordInfo recordInfo = new RecordInfo();
                recordInfo.key = parcel.readString();
                recordInfo.name = parcel.readString();
                recordInfo.label = parcel.readString();
                recordInfo.startTime = parcel.readLong();
                recordInfo.endTime = parcel.readLong();
                return recordInfo;
            case 16:
                return new OptionSavedState(parcel);
            case 17:
                return new TrackSavedState(parcel);
            case 18:
                return new TextSavedState(parcel);
            case 19:
                return new FieldSavedState(parcel);
            case 20:
                // Three ints are read, then four strings; the last three constructor arguments are
                // fixed as null, null and false rather than restored.
                return new ConfigRecord(parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), null, null, false);
            case 21:
                String name = parcel.readString();
                ArrayList entries = parcel.createTypedArrayList(ProviderConfig.CREATOR);
                ProviderConfig defaultEntry = (ProviderConfig) parcel.readParcelable(ProviderConfig.class.getClassLoader());
                int firstId = parcel.readInt();
                int secondId = parcel.readInt();
                String firstText = parcel.readString();
                String secondText = parcel.readString();
                // Each boolean is stored as an int, and any nonzero value means true.
                boolean firstFlag = parcel.readInt() != 0;
                boolean secondFlag = parcel.readInt() != 0;
                boolean thirdFlag = parcel.readInt() != 0;
                boolean fourthFlag = parcel.readInt() != 0;
                boolean fifthFlag = parcel.readInt() != 0;
                // After the five flags, a string, the credentials and the layout settings are read
                // inline as constructor arguments, in that order.
                return new FlowSettings(name, entries, defaultEntry, firstId, secondId, firstText, secondText, firstFlag, secondFlag, thirdFlag, fourthFlag, fifthFlag, parcel.readString(), (SignInCredentials) parcel.readParcelable(SignInCredentials.class.getClassLoader()), (LayoutSettings) parcel.readParcelable(LayoutSettings.class.getClassLoader()));
            case 22:
                LaunchedEntry launchedEntry = new LaunchedEntry();
                launchedEntry.key = parcel.readString();
                launchedEntry.code = parcel.readInt();
                return launchedEntry;
            case 23:
                FragmentManagerSavedState managerState = new FragmentManagerSavedState();
                // The parcel reads that follow replace all three of these defaults.
                managerState.primaryId = null;
                managerState.keys = new ArrayList();
                managerState.entries = new ArrayList();
                managerState.activeIds = parcel.createStringArrayList();
                managerState.addedIds = parcel.createStringArrayList();
                // Nested arrays and lists are rebuilt through their element classes' CREATOR
                // fields in a fixed order: active ids, added ids, records, index, primary id,
                // keys, entries, then launched.
                managerState.records = parcel.createTypedArray(androidx.fragment.app.b.CREATOR);
                managerState.index = parcel.readInt();
                managerState.primaryId = parcel.readString();
                managerState.keys = parcel.createStringArrayList();
                managerState.entries = parcel.createTypedArrayList(BackStackEntry.CREATOR);
                managerState.launched = parcel.createTypedArrayList(LaunchedEntry.CREATOR);
                return managerState;
            case 24:
                return new androidx.fragment.app.t(parcel);
            case 25:
                return new NodeSavedState(parcel);
            case 26:
                return new PagerSavedState(parcel);
            case 27:
                // The boolean is true only when the int is exactly 1, unlike the nonzero tests
                // elsewhere, and the error is read with readSerializable rather than as a
                // parcelable.
                return new ViewState((AccountUser) parcel.readParcelable(AccountUser.class.getClassLoader()), parcel.readString(), parcel.readString(), parcel.readInt() == 1, (FirebaseUiException) parcel.readSerializable(), (PendingCredential) parcel.readParcelable(PendingCredential.class.getClassLoader()));
            case 28:
                return new LayoutSavedState(parcel);
            default:
                Parcelable readParcelable = parcel.readParcelable(IntentSender.class.getClassLoader());
                // getClass() acts as a null check and throws NullPointerException if no
                // IntentSender was written.
                readParcelable.getClass();
                // After the sender come an Intent and two ints, in that order.
                return new SenderRequest((IntentSender) readParcelable, (Intent) parcel.readParcelable(Intent.class.getClassLoader()), parcel.readInt(), parcel.readInt());
        }
    }

    @Override
    public final Object[] newArray(int i) {
        // Uses the same type mapping as createFromParcel, so the array's element class matches the
        // objects it will hold.
        switch (this.type) {
            case 0:
                return new SessionState[i];
            case 1:
                return new IntSavedState[i];
            case 2:
                return new ActivityResultData[i];
            case 3:
                return new CheckedSavedState[i];
            case 4:
                return new LayoutSettings[i];
            case 5:
                return new ProviderConfig[i];
            case 6:
                return new ItemSavedState[i];
            case 7:
                return new ListSavedState[i];
            case 8:
                return new ModelSavedState[i];
            case 9:
                return new androidx.fragment.app.b[i];
            case 10:
                return new BackStackEntry[i];
            case 11:
                return new RangeConstraints[i];
            case 12:
                return new ContentSavedState[i];
            case 13:
                return new DialogSavedState[i];
            case 14:
                return new PointValidator[i];
            case 15:
                return new RecordInfo[i];
            case 16:
                return new OptionSavedState[i];
            case 17:
                return new TrackSavedState[i];
            case 18:
                return new TextSavedState[i];
            case 19:
                return new FieldSavedState[i];
            case 20:
                return new ConfigRecord[i];
            case 21:
                return new FlowSettings[i];
            case 22:
                return new LaunchedEntry[i];
            case 23:
                return new FragmentManagerSavedState[i];
            case 24:
                return new androidx.fragment.app.t[i];
            case 25:
                return new NodeSavedState[i];
            case 26:
                return new PagerSavedState[i];
            case 27:
                return new ViewState[i];
            case 28:
                return new LayoutSavedState[i];
            default:
                // Every type outside 0 to 28 gets a SenderRequest array, matching the default in
                // createFromParcel.
                return new SenderRequest[i];
        }
    }
}
