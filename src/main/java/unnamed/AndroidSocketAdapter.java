/*
 * Applies TLS extensions to an SSLSocket through reflective method handles passed in at
 * construction, and reads back the negotiated ALPN protocol. configureTlsExtensions sets session
 * tickets and the hostname only when a hostname is given. It then sets the ALPN protocols only if
 * the socket's runtime class has the setter. getSelectedProtocol finds the getter the same way and
 * decodes the bytes to a String. The SDK version given to the constructor is returned unchanged.
 */
package unnamed;

import java.security.Provider;
import java.util.List;

import javax.net.ssl.SSLSocket;

public final class AndroidSocketAdapter extends SocketPlatform {
    public final int sdkVersion;
    public final ReflectiveMethod setUseSessionTickets;
    public final ReflectiveMethod setHostname;
    public final ReflectiveMethod getAlpnProtocol;
    public final ReflectiveMethod setAlpnProtocols;

    public AndroidSocketAdapter(ReflectiveMethod setUseSessionTickets, ReflectiveMethod setHostname, ReflectiveMethod getAlpnProtocol, ReflectiveMethod setAlpnProtocols, Provider provider, int sdkVersion) {
        super(provider);
        this.setUseSessionTickets = setUseSessionTickets;
        this.setHostname = setHostname;
        this.getAlpnProtocol = getAlpnProtocol;
        this.setAlpnProtocols = setAlpnProtocols;
        this.sdkVersion = sdkVersion;
    }

    @Override
    public void configureTlsExtensions(SSLSocket sslSocket, String hostname, List protocols) {

        if (hostname != null) {
            this.setUseSessionTickets.invokeOptional(sslSocket, new Object[]{true});
            this.setHostname.invokeOptional(sslSocket, new Object[]{hostname});
        }

        // The ALPN setter is looked up on the concrete socket class on every call; when that class
        // lacks it, no protocols are configured and no error is raised.
        Class<? extends SSLSocket> socketClass = sslSocket.getClass();
        ReflectiveMethod alpnSetter = this.setAlpnProtocols;

        if (alpnSetter.findMethod(socketClass) != null) {
            alpnSetter.invokeRequired(sslSocket, new Object[]{SocketPlatform.alpnProtocolBytes(protocols)});
        }
    }

    @Override
    public String getSelectedProtocol(SSLSocket sslSocket) {
        Class<? extends SSLSocket> socketClass = sslSocket.getClass();
        ReflectiveMethod alpnGetter = this.getAlpnProtocol;
        if (alpnGetter.findMethod(socketClass) != null) {
            byte[] protocolBytes = (byte[]) alpnGetter.invokeRequired(sslSocket);

            String protocol;
            // A null byte array from the getter gives null, and so does a socket class that lacks
            // the getter.
            if (protocolBytes != null) {
                protocol = new String(protocolBytes, CharsetConstants.textCharset);
            } else {
                protocol = null;
            }

            return protocol;
        } else {
            return null;
        }
    }

    @Override
    public int getSdkVersion() {
        return sdkVersion;
    }
}
