// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads). The registry serves it
// (25.5.0), but it needs Play services and the ad servers, which are not on these machines: only
// the members the app calls. No ad server is reachable, so every load reports no fill and nothing
// is shown.
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public int getCode() { return code; }

    public String getMessage() { return message; }

    public String getDomain() { return domain; }

    @Override
    public String toString() {
        return "{ \"Code\": " + code + ", \"Message\": \"" + message + "\", \"Domain\": \"" + domain + "\" }";
    }
}
