package unnamed;

/** A parsed URL with its host and effective port. */
public final class UrlInfo {
	public final String host;
	public final int port;
	public final String url;

	/**
	 * Port -1 means no explicit port: http gets 80, https 443, and any other scheme keeps -1.
	 */
	public UrlInfo(UrlBuilder parts) {
		String scheme = (String) parts.scheme;
		this.host = (String) parts.host;
		int parsedPort = parts.port;
		if (parsedPort == -1) {
			if (scheme.equals("http")) {
				parsedPort = 80;
			} else if (scheme.equals("https")) {
				parsedPort = 443;
			} else {
				parsedPort = -1;
			}
		}
		this.port = parsedPort;
		this.url = parts.toString();
	}

	@Override
	public final boolean equals(Object other) {
		// Equality and hashing use only the full URL string, never host or port on their own.
		return other instanceof UrlInfo && ((UrlInfo) other).url.equals(this.url);
	}

	@Override
	public final int hashCode() {
		return url.hashCode();
	}

	@Override
	public final String toString() {
		return url;
	}

	/** Returns the value of the hex digit c, or -1 if c is not a hex digit. */
	public static int hexDigitValue(char c) {
		if (c >= '0' && c <= '9') return c - '0';
		if (c >= 'a' && c <= 'f') return c - 'a' + 10;
		if (c >= 'A' && c <= 'F') return c - 'A' + 10;
		return -1;
	}
}
