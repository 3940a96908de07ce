/*
 * Immutable value holding a platform code, a version, a build version and a jailbreak flag, with
 * field-wise equality, a matching hash and a readable string.
 */
package unnamed;

public final class OperatingSystem extends PlatformInfo {
    /**
     * Arguments arrive as version, platform, build version, jailbroken, which is not the field
     * order: sdkVersion lands in version and versionCode lands in buildVersion.
     */
    public OperatingSystem(String sdkVersion, int platform, String versionCode, boolean jailbroken) {
        this.platform = platform;
        this.version = sdkVersion;
        this.buildVersion = versionCode;
        this.jailbroken = jailbroken;
    }
    
    /**
     * version and buildVersion must be non-null, because both equals and hashCode call methods on
     * them.
     */
    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof PlatformInfo) {
            OperatingSystem that = (OperatingSystem) o;
            return (this.platform == that.platform)
                    && (this.version.equals(that.version))
                    && (this.buildVersion.equals(that.buildVersion))
                    && (this.jailbroken == that.jailbroken);
        }
        return false;
    }
    
    @Override
    public final int hashCode() {
        // Each field is mixed in by multiplying by 1000003 and then XOR-ing its hash. 1231 and
        // 1237 are the values Boolean.hashCode uses for true and false, so equal objects hash
        // equally.
        int h = 1;
        h *= 1000003;
        h ^= this.platform;
        h *= 1000003;
        h ^= this.version.hashCode();
        h *= 1000003;
        h ^= this.buildVersion.hashCode();
        h *= 1000003;
        h ^= this.jailbroken ? 1231 : 1237;
        return h;
    }
    
    @Override
    public final String toString() {
        return "OperatingSystem{"
                + "platform=" + platform + ", "
                + "version=" + version + ", "
                + "buildVersion=" + buildVersion + ", "
                + "jailbroken=" + jailbroken
                + "}";
    }
    
    /**
     * The platform integer code for this OperatingSystem.
     */
    public final int platform;
    /**
     * The operating system version.
     */
    public final String version;
    /**
     * The operating system specific build version.
     */
    public final String buildVersion;
    /**
     * Whether the operating system is reported as jailbroken.
     */
    public final boolean jailbroken;
}
