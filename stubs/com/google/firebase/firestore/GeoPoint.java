// Stand-in for com.google.firebase.firestore.GeoPoint (firebase-firestore is not served here).
package com.google.firebase.firestore;

/** Stand-in for com.google.firebase.firestore.GeoPoint. */
public class GeoPoint implements Comparable<GeoPoint> {
    private final double latitude;
    private final double longitude;

    /**
     * Any values are stored unchecked; Firestore's GeoPoint throws IllegalArgumentException for a
     * latitude outside -90..90 or a longitude outside -180..180.
     */
    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    @Override
    public int compareTo(GeoPoint o) {
        int c = Double.compare(latitude, o.latitude);
        return c != 0 ? c : Double.compare(longitude, o.longitude);
    }

    @Override
    public boolean equals(Object o) { return o instanceof GeoPoint && compareTo((GeoPoint) o) == 0; }

    @Override
    public int hashCode() { return Double.hashCode(latitude) * 31 + Double.hashCode(longitude); }

    @Override
    public String toString() { return "GeoPoint { latitude=" + latitude + ", longitude=" + longitude + " }"; }
}
