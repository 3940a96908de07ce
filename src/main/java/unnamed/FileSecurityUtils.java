/*
 * Static one-line wrappers around platform APIs. They mark an ACL entry builder as ALLOW, look up
 * the principal named OWNER@, enable StrictMode's unbuffered I/O detection and set POSIX file
 * permissions.
 */
package unnamed;

import android.os.StrictMode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.HashSet;

public abstract class FileSecurityUtils {

    public static AclEntry.Builder allowEntry(AclEntry.Builder builder) {
        return builder.setType(AclEntryType.ALLOW);
    }

    public static UserPrincipal lookupOwner(UserPrincipalLookupService uls) throws IOException {
        return uls.lookupPrincipalByName("OWNER@");
    }

    public static void enableUnbufferedIoDetection(StrictMode.ThreadPolicy.Builder builder) {
        builder.detectUnbufferedIo();
    }

    /**
     * Elements of the raw set must be PosixFilePermission values or Files throws
     * ClassCastException; file systems without POSIX attributes throw
     * UnsupportedOperationException.
     */
    public static void setPosixPermissions(Path path, HashSet perms) throws IOException {
        Files.setPosixFilePermissions(path, perms);
    }
}
