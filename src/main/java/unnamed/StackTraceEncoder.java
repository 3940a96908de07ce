/*
 * Encodes a crash report's exception record into an ObjectEncoderContext as five named fields,
 * added in the order type, reason, frames, causedBy and overflowCount. The report must also be an
 * ExceptionRecord and the context an ObjectEncoderContext, or the casts throw ClassCastException.
 * INSTANCE is one shared instance with no mutable state, and the field descriptors are created
 * once per class load.
 */
package unnamed;

import java.io.IOException;

public final class StackTraceEncoder implements ObjectEncoder {
  public static final StackTraceEncoder INSTANCE = new StackTraceEncoder();
  public static final FieldDescriptor typeKey = FieldDescriptor.of("type");
  public static final FieldDescriptor reasonKey = FieldDescriptor.of("reason");
  public static final FieldDescriptor framesKey = FieldDescriptor.of("frames");
  public static final FieldDescriptor causedByKey = FieldDescriptor.of("causedBy");
  public static final FieldDescriptor overflowCountKey = FieldDescriptor.of("overflowCount");

  @Override
  public final void encode(Object obj, Object objCtx) throws IOException {

    CrashReport report = (CrashReport) obj;
    ObjectEncoderContext ctx = (ObjectEncoderContext) objCtx;
    ctx.add(typeKey, ((ExceptionRecord) report).type);
    ctx.add(reasonKey, ((ExceptionRecord) report).reason);
    ctx.add(framesKey, ((ExceptionRecord) report).frames);
    ctx.add(causedByKey, ((ExceptionRecord) report).causedBy);
    ctx.add(overflowCountKey, ((ExceptionRecord) report).overflowCount);
  }
}
