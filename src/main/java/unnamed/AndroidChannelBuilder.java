/*
 * Builds a gRPC managed channel over an OkHttp transport and wraps it in an AndroidChannel with
 * the stored context. build reads all transport settings from the OkHttp builder held in options.
 * It picks a socket factory by negotiation type, then assembles a transport factory and a channel
 * implementation. Optional census stats and tracing are probed by reflection along the way.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public final class AndroidChannelBuilder extends Preconditions {
    /**
     * The constructor does not set this field, so build passes whatever the caller assigned, or
     * null, to AndroidChannel.
     */
    public Context context;
    public final OkHttpBuilder options;

    static {
        // Only checks that the OkHttp provider can be loaded and constructed; the instance is not kept
        load:
        {
            Class providerClass;
            try {
                // asSubclass throws ClassCastException if the OkHttp provider is not a
                // ManagedChannelProvider, and that ends the probe with a warning.
                providerClass = OkHttpChannelProvider.class.asSubclass(ManagedChannelProvider.class);
            } catch (ClassCastException e) {
                Log.w("AndroidChannelBuilder", "Couldn't cast OkHttpChannelProvider to ManagedChannelProvider", e);
                break load;
            }
            ManagedChannelProvider okHttpChannelProvider;
            try {
                // Uses the public no-argument constructor; any reflective or constructor failure
                // is logged and ends the probe.
                okHttpChannelProvider = (ManagedChannelProvider) providerClass.getConstructor(null).newInstance(null);
            } catch (Exception e2) {
                Log.w("AndroidChannelBuilder", "Failed to construct OkHttpChannelProvider", e2);
                break load;
            }
            okHttpChannelProvider.getClass();
        }
    }

    public AndroidChannelBuilder(OkHttpBuilder okHttpBuilder) {
        this.options = okHttpBuilder;
    }

    public final ManagedChannel build() {
        CoreChannelBuilder channelBuilder = this.options.managedBuilder;
        // getClass here acts only as a null check: a missing managed builder throws
        // NullPointerException before any work is done.
        channelBuilder.getClass();
        Object obj = ChannelWrapper.referenceQueue;
        Object obj2 = ChannelImpl.shutdownStatus;
        // The inner builder is cast to OkHttpBuilder; the keep-alive, executor, TLS and size
        // settings below all come from it.
        OkHttpBuilder okHttpBuilder = (OkHttpBuilder) channelBuilder.transportFactoryBuilder.builder;
        // Long.MAX_VALUE marks keep-alive as off, so z is true only when a finite keep-alive time
        // was set.
        boolean z = okHttpBuilder.keepAliveTimeNanos != Long.MAX_VALUE;
        ObjectPool executorPool = okHttpBuilder.executorPool;
        ObjectPool scheduledExecutorPool = okHttpBuilder.scheduledExecutorPool;
        ChannelWrapper channel;
        build:
        {
            SSLSocketFactory sSLSocketFactory;
            // Ordinal 0 needs TLS and ordinal 1 is plaintext with no socket factory. Any other
            // ordinal reports an error and leaves channel null.
            switch (StringUtils2.ordinal(okHttpBuilder.negotiationType)) {
                case 0:
                    try {
                        // The default TLS socket factory is created once and stored back on the
                        // builder, so later builds reuse it.
                        if (okHttpBuilder.sslSocketFactory == null) {
                            okHttpBuilder.sslSocketFactory = SSLContext.getInstance("Default", SecurityPlatform.INSTANCE.provider).getSocketFactory();
                        }
                        sSLSocketFactory = okHttpBuilder.sslSocketFactory;
                    } catch (GeneralSecurityException e) {
                        ExceptionHelper.rethrow("TLS Provider failure", e);
                        channel = null;
                        break build;
                    }
                    break;
                case 1:
                    sSLSocketFactory = null;
                    break;
                default:
                    ErrorReporter.report("Unknown negotiation type: ".concat(MessageFormatter.nameOf(okHttpBuilder.negotiationType)));
                    channel = null;
                    break build;
            }
            TransportFactory transportFactory = new TransportFactory(executorPool, scheduledExecutorPool, sSLSocketFactory, okHttpBuilder.connectionSpec, z, okHttpBuilder.keepAliveTimeNanos, okHttpBuilder.keepAliveTimeoutNanos, okHttpBuilder.maxMessageSize, okHttpBuilder.flowControlWindow, okHttpBuilder.transportTracerFactory);
            AnalyticsManager analyticsManager = new AnalyticsManager(9);
            SharedResourcePool executorResourcePool = new SharedResourcePool(ChannelUtil.sharedChannelExecutor);
            StopwatchSupplier stopwatchSupplier = ChannelUtil.stopwatchSupplier;
            ArrayList arrayList = channelBuilder.interceptors;
            // Copies the interceptor list, so later changes to the builder's list do not reach
            // this channel.
            ArrayList list = new ArrayList(arrayList);
            synchronized (GlobalInterceptors.class) {
            }
            // Census stats are looked up by reflection, so the channel still builds without the
            // census library. A missing class or method is logged at FINE and skipped.
            if (channelBuilder.statsEnabled) {
                try {
                    Class<?> cls = Class.forName("io.grpc.census.InternalCensusStatsAccessor");
                    Class cls2 = Boolean.TYPE;
                    if (cls.getDeclaredMethod("getClientInterceptor", cls2, cls2, cls2, cls2).invoke(null, channelBuilder.recordStartedRpcs, channelBuilder.recordFinishedRpcs, Boolean.FALSE, channelBuilder.recordRealTimeMetrics) != null) {
                        throw new ClassCastException();
                    }
                } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    CoreChannelBuilder.logger.log(Level.FINE, "Unable to apply census stats", e);
                }
            }
            if (channelBuilder.tracingEnabled) {
                try {
                    if (Class.forName("io.grpc.census.InternalCensusTracingAccessor").getDeclaredMethod("getClientInterceptor", null).invoke(null, null) != null) {
                        throw new ClassCastException();
                    }
                } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e2) {
                    CoreChannelBuilder.logger.log(Level.FINE, "Unable to apply census stats", e2);
                }
            }
            // The channel implementation gets the builder, transport factory, shared executor
            // pool, stopwatch supplier and copied interceptors, and is then wrapped in
            // ChannelWrapper.
            channel = new ChannelWrapper(new ChannelImpl(channelBuilder, transportFactory, analyticsManager, executorResourcePool, stopwatchSupplier, list));
        }
        return new AndroidChannel(channel, this.context);
    }

    @Override
    public final String toString() {
        ToStringBuilder helper = ToStringHelpers.of(this);
        helper.add(this.options, "delegate");
        return helper.toString();
    }
}
