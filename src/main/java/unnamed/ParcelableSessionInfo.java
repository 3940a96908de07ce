/*
 * Wraps a SessionInfo for parceling together with derived SessionSettings and its SessionMeta. The
 * constructor picks settings from the sub sessions, and writeToParcel writes the three fields as
 * entries 1 to 3 inside one object header. The no-argument constructor leaves all fields null.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;

/** Parcelable SessionInfo holds a SessionInfo with a SessionSettings and SessionMeta. */
public final class ParcelableSessionInfo implements Parcelable2 {
    public static final Parcelable.Creator<ParcelableSessionInfo> CREATOR = new IndexedParcelableCreator(25);
    public SessionSettings sessionSettings;
    public SessionMeta sessionMeta;
    public SessionInfo sessionInfo;

    public ParcelableSessionInfo(SessionInfo sessionInfo) {
        Preconditions2.checkNotNull(sessionInfo);
        this.sessionInfo = sessionInfo;

        List<SubSession> subSessions = sessionInfo.subSessions;
        // Reset to null so the check after the loop can tell whether any sub session supplied
        // settings.
        this.sessionSettings = null;
        // the last sub session with non-empty settings wins
        for (int i = 0; i < subSessions.size(); i++) {
            // For raw settings "a", "", "b" the third sub session is the one kept, since later
            // matches overwrite earlier ones.
            if (!TextUtils.isEmpty(subSessions.get(i).rawSettings)) {
                this.sessionSettings =
                        new SessionSettings(
                                subSessions.get(i).id,
                                subSessions.get(i).rawSettings,
                                sessionInfo.settingsOption);
            }
        }

        // Reached for an empty sub session list or when all raw settings are empty; settings are
        // then built from settingsOption alone.
        if (sessionSettings == null) {
            this.sessionSettings = new SessionSettings(sessionInfo.settingsOption);
        }

        this.sessionMeta = sessionInfo.meta;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The value returned here is handed to finishObjectHeader, so entries must be written
        // between these two calls.
        int z = ParcelWriter.beginObjectHeader(20293, out);
        ParcelWriter.writeParcelable(out, 1, sessionInfo, flags, false);
        ParcelWriter.writeParcelable(out, 2, sessionSettings, flags, false);
        ParcelWriter.writeParcelable(out, 3, sessionMeta, flags, false);
        ParcelWriter.finishObjectHeader(z, out);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    public ParcelableSessionInfo() {}
}
