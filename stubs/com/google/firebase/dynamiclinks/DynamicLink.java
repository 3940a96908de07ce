// Stand-in for com.google.firebase.dynamiclinks.DynamicLink (firebase-dynamic-links is served (e.g.
// 18.0.0), but it needs the Dynamic Links server, which is not on these machines, and would have to
// run beside the in-process backend that stands in for the Firebase SDKs not served here: auth,
// firestore, database, storage, config, functions).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for DynamicLink: a long dynamic link in the documented form
 * {@code <domainUriPrefix>/?link=<deep link>&apn=..&amv=..&st=..&si=..}. The "short" link of the
 * stand-in is that long link, since no link service shortens it here.
 */
public final class DynamicLink {
    private final Uri uri;

    private DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static final class Builder {
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;
        private SocialMetaTagParameters socialParameters;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            this.androidParameters = parameters;
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters parameters) {
            this.socialParameters = parameters;
            return this;
        }

        public DynamicLink buildDynamicLink() {
            if (domainUriPrefix == null || link == null) {
                throw new IllegalArgumentException("Missing domain uri prefix or link");
            }
            Uri.Builder b = Uri.parse(domainUriPrefix).buildUpon().appendQueryParameter("link", link.toString());
            if (androidParameters != null) {
                if (androidParameters.packageName != null) b.appendQueryParameter("apn", androidParameters.packageName);
                if (androidParameters.minimumVersion > 0) b.appendQueryParameter("amv", Integer.toString(androidParameters.minimumVersion));
            }
            if (socialParameters != null) {
                if (socialParameters.title != null) b.appendQueryParameter("st", socialParameters.title);
                if (socialParameters.imageUrl != null) b.appendQueryParameter("si", socialParameters.imageUrl.toString());
            }
            return new DynamicLink(b.build());
        }

        public Task<ShortDynamicLink> buildShortDynamicLink() {
            try {
                final Uri built = buildDynamicLink().getUri();
                return Tasks.forResult(new ShortDynamicLink() {
                    @Override
                    public Uri getShortLink() {
                        return built;
                    }

                    @Override
                    public Uri getPreviewLink() {
                        return built.buildUpon().appendQueryParameter("d", "1").build();
                    }
                });
            } catch (IllegalArgumentException e) {
                return Tasks.forException(e);
            }
        }
    }

    public static final class AndroidParameters {
        final String packageName;
        final int minimumVersion;

        AndroidParameters(String packageName, int minimumVersion) {
            this.packageName = packageName;
            this.minimumVersion = minimumVersion;
        }

        public static final class Builder {
            private String packageName;
            private int minimumVersion;

            /**
             * Leaves the package name null, so buildDynamicLink adds no apn parameter; the real
             * no-argument builder uses the calling app's package name.
             */
            public Builder() {
            }

            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public Builder setMinimumVersion(int minimumVersion) {
                this.minimumVersion = minimumVersion;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName, minimumVersion);
            }
        }
    }

    public static final class SocialMetaTagParameters {
        final String title;
        final Uri imageUrl;

        SocialMetaTagParameters(String title, Uri imageUrl) {
            this.title = title;
            this.imageUrl = imageUrl;
        }

        public static final class Builder {
            private String title;
            private Uri imageUrl;

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                this.imageUrl = imageUrl;
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(title, imageUrl);
            }
        }
    }
}
