/*
 * Applies ALPN protocol lists to SSL sockets and reads the negotiated protocol back by invoking
 * two Method objects supplied at construction, so the caller decides which platform API is used.
 * configureProtocols edits the socket's SSLParameters through the setter method and writes them
 * back. getSelectedProtocol calls the getter method on the socket itself. Reflection failures are
 * reported and never thrown to the caller.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * An SSL socket adapter that sets and reads ALPN protocols through reflected methods.
 */
public final class AlpnSocketAdapter extends SocketAdapter {
    public final Method setAlpnProtocolsMethod;
    public final Method getAlpnSelectedProtocolMethod;

    public AlpnSocketAdapter(Provider provider, Method setAlpnProtocolsMethod, Method getAlpnSelectedProtocolMethod) {
        super(provider);
        this.setAlpnProtocolsMethod = setAlpnProtocolsMethod;
        this.getAlpnSelectedProtocolMethod = getAlpnSelectedProtocolMethod;
    }

    @Override
    public final void configureProtocols(SSLSocket socket, String hostname, List protocols) {
        // The parameters are changed and then written back at the end; if the reflected call
        // fails, the method returns before that write and leaves the socket untouched.
        SSLParameters sslParameters = socket.getSSLParameters();
        ArrayList<String> names = new ArrayList<>(protocols.size());
        for (AppProtocol protocol : (List<AppProtocol>) protocols) {
            // HTTP_1_0 is never offered, so a list of HTTP_1_0 and HTTP_1_1 yields a single
            // protocol id.
            if (protocol == AppProtocol.HTTP_1_0) continue;
            names.add(protocol.protocolId);
        }
        try {
            // The String array is wrapped in an Object array so invoke passes it as one argument
            // instead of spreading it as varargs.
            setAlpnProtocolsMethod.invoke(sslParameters, new Object[]{names.toArray(new String[names.size()])});
        } catch (IllegalAccessException e) {
            ErrorReporter.report(e);
            return;
        } catch (InvocationTargetException e) {
            ErrorReporter.report(e);
            return;
        }
        socket.setSSLParameters(sslParameters);
    }

    @Override
    public final String getSelectedProtocol(SSLSocket socket) {
        try {
            // Called with no arguments; the result is null both when the method returns null and
            // when invocation fails.
            return (String) getAlpnSelectedProtocolMethod.invoke(socket, (Object[]) null);
        } catch (IllegalAccessException e) {
            ErrorReporter.report(e);
            return null;
        } catch (InvocationTargetException e) {
            ErrorReporter.report(e);
            return null;
        }
    }

    @Override
    public final int getPlatformLevel() {
        return 1;
    }

}
