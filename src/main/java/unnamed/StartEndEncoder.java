/*
 * Writes a TimeSpan as two fields, startMs and then endMs, into a ValueEncoderContext. The two
 * field descriptors carry the values 1 and 2 in their annotation maps. A single shared INSTANCE
 * serves all calls.
 */
package unnamed;

import java.io.IOException;

public final class StartEndEncoder implements ObjectEncoder {
    public static final StartEndEncoder INSTANCE = new StartEndEncoder();
    /**
     * Both descriptors are built once, when the class loads, and are shared across every encode
     * call.
     */
    public static final FieldDescriptor startMsDescriptor = new FieldDescriptor("startMs", StringUtils2.of(StringUtils2.newAnnotationMap(Annotated.class, new IntegerEncoder(1))));
    public static final FieldDescriptor endMsDescriptor = new FieldDescriptor("endMs", StringUtils2.of(StringUtils2.newAnnotationMap(Annotated.class, new IntegerEncoder(2))));

    @Override
    public final void encode(Object value, Object context) throws IOException {
        TimeSpan timeSpan = (TimeSpan) value;
        ValueEncoderContext valueEncoderContext = (ValueEncoderContext) context;
        valueEncoderContext.add(startMsDescriptor, timeSpan.startMs);
        valueEncoderContext.add(endMsDescriptor, timeSpan.endMs);
    }
}
