/*
 * Parses the java.version system property once, at class load, into majorVersion, and uses 6 when
 * neither parsing attempt succeeds.
 */
package unnamed;

public abstract class JavaMajorVersion {

    public static final int majorVersion;

    static {
        int major = -1;
        String version = System.getProperty("java.version");

        // Try way 1: old versions are reported as "1.x"
        try {
            // For example "1.8.0_292" gives 8, because the leading 1 is skipped, and "11.0.2"
            // gives 11.
            String[] arr = version.split("\\.");
            major = Integer.parseInt(arr[0]);
            if (major == 1 && arr.length > 1) {
                major = Integer.parseInt(arr[1]);
            }
        } catch (NumberFormatException exc) {
            major = -1;
        }
        if (major == -1) {
            // Try way 2: leading digits
            try {
                // Reached when the first field is not a number. "17-ea" yields 17 from its leading
                // digits, while a version with no leading digit makes parseInt fail and leaves -1.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < version.length(); i++) {
                    char ch = version.charAt(i);
                    if (Character.isDigit(ch)) {
                        sb.append(ch);
                    } else {
                        break;
                    }
                }
                major = Integer.parseInt(sb.toString());

            } catch (NumberFormatException exc) {
                // ignore
            }
        }
        if (major == -1) {
            major = 6;
        }
        majorVersion = major;
    }

}
