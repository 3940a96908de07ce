/*
 * Immutable value object holding an application's identifier, version, display version,
 * installation UUID, development platform and platform version. equals and hashCode cover all six
 * fields, so instances built from equal strings compare equal and hash alike. toString prints the
 * fields in a fixed labelled order.
 */
package unnamed;

/**
 * Fields are set once in the constructor and never reassigned; identifier and version must be
 * non-null because equals and hashCode call methods on them directly, while the other four may be
 * null.
 */
public final class ApplicationInfo extends ApplicationInfoBase {

    public final String identifier;
    public final String version;
    public final String displayVersion;
    public final String installationUuid;
    public final String developmentPlatform;
    public final String developmentPlatformVersion;

    public ApplicationInfo(String identifier, String version, String displayVersion, String installationUuid, String developmentPlatform, String developmentPlatformVersion) {
        this.identifier = identifier;
        this.version = version;
        this.displayVersion = displayVersion;
        this.installationUuid = installationUuid;
        this.developmentPlatform = developmentPlatform;
        this.developmentPlatformVersion = developmentPlatformVersion;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof ApplicationInfoBase) {
            ApplicationInfo application = (ApplicationInfo) ((ApplicationInfoBase) obj);
            // identifier and version use plain equals, so a null in this instance throws
            // NullPointerException; the remaining four fields use null-tolerant checks where two
            // nulls count as equal.
            if (!this.identifier.equals(application.identifier) || !this.version.equals(application.version)) {
                return false;
            }
            String ownDisplayVersion = this.displayVersion;
            String otherDisplayVersion = application.displayVersion;
            // Later fields are checked in turn and the first mismatch returns false; a display
            // version mismatch falls through to the final return false.
            if (ownDisplayVersion == null ? otherDisplayVersion == null : ownDisplayVersion.equals(otherDisplayVersion)) {
                String ownUuid = this.installationUuid;
                String otherUuid = application.installationUuid;
                if (!(ownUuid == null ? otherUuid == null : ownUuid.equals(otherUuid))) {
                    return false;
                }
                String ownPlatform = this.developmentPlatform;
                String otherPlatform = application.developmentPlatform;
                if (!(ownPlatform == null ? otherPlatform == null : ownPlatform.equals(otherPlatform))) {
                    return false;
                }
                String ownPlatformVersion = this.developmentPlatformVersion;
                String otherPlatformVersion = application.developmentPlatformVersion;
                return ownPlatformVersion == null ? otherPlatformVersion == null : ownPlatformVersion.equals(otherPlatformVersion);
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int displayVersionHash;
        // Fields are folded in declaration order by xor-ing each hash into the running value and
        // multiplying by a large odd constant, with int overflow wrapping; a null field
        // contributes 0, which keeps this consistent with equals.
        int hash = (((this.identifier.hashCode() ^ 1000003) * 1000003) ^ this.version.hashCode()) * 1000003;
        String displayVersion = this.displayVersion;
        if (displayVersion == null) {
            displayVersionHash = 0;
        } else {
            displayVersionHash = displayVersion.hashCode();
        }
        String installationUuid = this.installationUuid;
        String developmentPlatform = this.developmentPlatform;
        int partialHash = (((((hash ^ displayVersionHash) * -721379959) ^ (installationUuid == null ? 0 : installationUuid.hashCode())) * 1000003) ^ (developmentPlatform == null ? 0 : developmentPlatform.hashCode())) * 1000003;
        String platformVersion = this.developmentPlatformVersion;
        return partialHash ^ (platformVersion != null ? platformVersion.hashCode() : 0);
    }

    @Override
    public final String toString() {
        String identifier = this.identifier;
        String version = this.version;
        String displayVersion = this.displayVersion;
        String installationUuid = this.installationUuid;
        String developmentPlatform = this.developmentPlatform;
        String developmentPlatformVersion = this.developmentPlatformVersion;
        StringBuilder sb = new StringBuilder("Application{identifier=");
        sb.append(identifier);
        sb.append(", version=");
        sb.append(version);
        sb.append(", displayVersion=");
        sb.append(displayVersion);
        // The organization entry always prints the literal text null, since a null reference is
        // appended.
        sb.append(", organization=");
        sb.append((Object) null);
        sb.append(", installationUuid=");
        sb.append(installationUuid);
        sb.append(", developmentPlatform=");
        sb.append(developmentPlatform);
        sb.append(", developmentPlatformVersion=");
        // The last value and the closing brace go through a helper that returns the finished
        // string.
        return StringUtils2.appendAndToString(sb, developmentPlatformVersion, "}");
    }
}
