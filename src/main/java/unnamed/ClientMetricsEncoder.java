/*
 * Serializes a ClientMetrics value into an ObjectEncoderContext as four named fields: window,
 * logSourceMetrics, globalMetrics and appNamespace. Each field has a static FieldDescriptor whose
 * properties map Annotated to an AnnotatedImpl numbered 1 to 4, and encode adds the fields in that
 * same order. A single shared INSTANCE is provided.
 */
package unnamed;

import java.io.IOException;

public final class ClientMetricsEncoder implements ObjectEncoder {
    public static final ClientMetricsEncoder INSTANCE = new ClientMetricsEncoder();
    public static final FieldDescriptor WINDOW_DESCRIPTOR = new FieldDescriptor("window", Flags.unmodifiable(Flags.mapWith(Annotated.class, new AnnotatedImpl(1))));
    public static final FieldDescriptor LOG_SOURCE_METRICS_DESCRIPTOR = new FieldDescriptor("logSourceMetrics", Flags.unmodifiable(Flags.mapWith(Annotated.class, new AnnotatedImpl(2))));
    public static final FieldDescriptor GLOBAL_METRICS_DESCRIPTOR = new FieldDescriptor("globalMetrics", Flags.unmodifiable(Flags.mapWith(Annotated.class, new AnnotatedImpl(3))));
    public static final FieldDescriptor APP_NAMESPACE_DESCRIPTOR = new FieldDescriptor("appNamespace", Flags.unmodifiable(Flags.mapWith(Annotated.class, new AnnotatedImpl(4))));

    @Override
    public final void encode(Object obj, Object obj2) throws IOException {
        // Both arguments are cast without checks, so a value of any other type throws
        // ClassCastException before any field is written.
        ClientMetrics clientMetrics = (ClientMetrics) obj;
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) obj2;
        objectEncoderContext.add(WINDOW_DESCRIPTOR, clientMetrics.window);
        objectEncoderContext.add(LOG_SOURCE_METRICS_DESCRIPTOR, clientMetrics.logSourceMetrics);
        objectEncoderContext.add(GLOBAL_METRICS_DESCRIPTOR, clientMetrics.globalMetrics);
        objectEncoderContext.add(APP_NAMESPACE_DESCRIPTOR, clientMetrics.appNamespace);
    }
}
