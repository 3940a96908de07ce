/*
 * Turns a JSON array of ICE server descriptions into WebRTC PeerConnection.IceServer objects, and
 * wraps the array with a creation timestamp so it can be cached and passed through a Parcel.
 * writeToParcel writes the array as a JSON string followed by the timestamp, and the Parcel
 * constructor reads them back in that order. A string that fails to parse becomes an empty array,
 * while the timestamp is still restored. Cache validity compares the entry's age against 90
 * seconds.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public class IceServerDecoder implements Parcelable {
    /**
     * An entry counts as valid while its age, truncated to whole seconds, is below this.
     */
    private static final int MAX_ICES_AGE_SECONDS = 90;

    public static final Creator<IceServerDecoder> CREATOR = new Creator<IceServerDecoder>() {
        @Override
        public IceServerDecoder createFromParcel(Parcel in) {
            return new IceServerDecoder(in);
        }

        @Override
        public IceServerDecoder[] newArray(int size) {
            return new IceServerDecoder[size];
        }
    };

    private final JSONArray iceServers;
    /**
     * Wall-clock milliseconds at construction; a copy read from a Parcel keeps the original value,
     * so its age keeps counting from first creation.
     */
    private final long timeStamp;

    /**
     * Each entry needs a urls array, a non-empty urls string or a non-empty url, and they are
     * preferred in that order. A missing username or credential becomes an empty string through
     * optString. The first entry that is not an object, or has no address, throws, and no partial
     * list is returned.
     */
    public static List<PeerConnection.IceServer> getDecodedIces(JSONArray iceServers) throws JSONException {
        final List<PeerConnection.IceServer> iceServerArray = new ArrayList<>();
        for (int i = 0; i < iceServers.length(); i++) {
            final JSONObject jsonSrv = iceServers.getJSONObject(i);
            final String username = jsonSrv.optString("username");
            final String credential = jsonSrv.optString("credential");

            final JSONArray urls = jsonSrv.optJSONArray("urls");
            // urls is read both ways because it may be an array or a single string; the array form
            // wins below.
            final String urlsSingle = jsonSrv.optString("urls");
            final String url = jsonSrv.optString("url");

            // For example, {"url": ""} with no urls key throws here.
            if (urls == null && urlsSingle.isEmpty() && url.isEmpty()) {
                throw new JSONException("No url nor urls in turn server " + jsonSrv.toString());
            }

            PeerConnection.IceServer.Builder srvBuilder;
            if (urls != null) {
                final List<String> urlList = new ArrayList<>(urls.length());
                for (int iUrls = 0; iUrls < urls.length(); iUrls++) {
                    urlList.add(urls.getString(iUrls));
                }
                srvBuilder = PeerConnection.IceServer.builder(urlList);
            } else if (!urlsSingle.isEmpty()) {
                srvBuilder = PeerConnection.IceServer.builder(urlsSingle);
            } else {
                srvBuilder = PeerConnection.IceServer.builder(url);
            }

            srvBuilder.setUsername(username);
            srvBuilder.setPassword(credential);
            iceServerArray.add(srvBuilder.createIceServer());
        }
        return iceServerArray;
    }

    public JSONArray getIces() {
        return iceServers;
    }

    public List<PeerConnection.IceServer> getDecodedIces() throws JSONException {
        return getDecodedIces(iceServers);
    }

    /**
     * Integer division truncates: an age of 89 999 ms gives 89 and is valid, 90 000 ms gives 90
     * and is not. The age uses the wall clock, so changing the device time shifts it.
     */
    public boolean isCacheValid() {
        return (System.currentTimeMillis() - timeStamp) / 1000L < MAX_ICES_AGE_SECONDS;
    }

    /**
     * Tells whether the entry will still be valid etaMs from now: created 60 s ago with etaMs
     * 30000, (60000 + 30000) / 1000 = 90, which is not below 90, so false.
     */
    public boolean isCacheValidAfter(long etaMs) {
        return (System.currentTimeMillis() + etaMs - timeStamp) / 1000L < MAX_ICES_AGE_SECONDS;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor.
        dest.writeString(iceServers.toString());
        dest.writeLong(timeStamp);
    }

    public IceServerDecoder(JSONArray iceServers) {
        this.iceServers = iceServers;
        timeStamp = System.currentTimeMillis();
    }

    public IceServerDecoder(Parcel in) {
        JSONArray iceServers;
        try {
            // Reads the JSON string first and the timestamp second, matching writeToParcel.
            iceServers = new JSONArray(in.readString());
        } catch (JSONException e) {
            // An unparsable string yields an empty array, so getDecodedIces then returns an empty
            // list.
            iceServers = new JSONArray();
        }
        this.iceServers = iceServers;
        timeStamp = in.readLong();
    }
}
