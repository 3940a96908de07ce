/*
 * Records whether the device is rooted, next to the OS release and codename, which are read from
 * Build on each call and not stored. The constructor rejects a missing release or codename, and
 * equals, hashCode and toString each combine the two Build values with isRooted.
 */
package unnamed;

import android.os.Build;

public final class OsData
{
    public final boolean isRooted;
    
    public OsData(boolean isRooted) {
        if (Build.VERSION.RELEASE == null) {
            Log2.rootTree.e("Null osRelease");
            // throw null raises a NullPointerException.
            throw null;
        }
        if (Build.VERSION.CODENAME != null) {
            this.isRooted = isRooted;
            return;
        }
        Log2.rootTree.e("Null osCodeName");
        throw null;
    }
    
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof OsData) {
            final OsData other = (OsData)o;
            if (Build.VERSION.RELEASE.equals(Build.VERSION.RELEASE) && Build.VERSION.CODENAME.equals(Build.VERSION.CODENAME) && this.isRooted == other.isRooted) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // Uses 1000003 as both seed (0xF4243) and multiplier, with 1231 for true and 1237 for
        // false, the values Boolean.hashCode gives.
        return (((0xF4243 ^ Build.VERSION.RELEASE.hashCode()) * 1000003 ^ Build.VERSION.CODENAME.hashCode()) * 1000003 ^ (this.isRooted ? 1231 : 1237));
    }
    
    @Override
    public String toString() {
        return "OsData{osRelease=" + Build.VERSION.RELEASE + ", osCodeName=" + Build.VERSION.CODENAME + ", isRooted=" + this.isRooted + "}";
    }
}
