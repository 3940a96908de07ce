// Stand-in for com.google.firebase.functions.HttpsCallableOptions (firebase-functions is not served here).
package com.google.firebase.functions;

/** Stand-in for com.google.firebase.functions.HttpsCallableOptions. */
public class HttpsCallableOptions {
    final boolean limitedUseAppCheckTokens;

    private HttpsCallableOptions(boolean limited) { limitedUseAppCheckTokens = limited; }

    public boolean getLimitedUseAppCheckTokens() { return limitedUseAppCheckTokens; }

    public static class Builder {
        private boolean limited;

        public Builder setLimitedUseAppCheckTokens(boolean limited) { this.limited = limited; return this; }

        public HttpsCallableOptions build() { return new HttpsCallableOptions(limited); }
    }
}
