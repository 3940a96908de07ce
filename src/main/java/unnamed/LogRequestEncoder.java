/*
 * Encodes a LogRequest into an ObjectEncoderContext as the single field "logRequest", holding its
 * logRequests value; the object must also be a LogRequestData or the cast throws.
 */
package unnamed;

import java.io.IOException;

public final class LogRequestEncoder implements ObjectEncoder {
  public static final LogRequestEncoder INSTANCE = new LogRequestEncoder();
  public static final FieldDescriptor logRequestKey = FieldDescriptor.of("logRequest");

  @Override
  public final void encode(Object obj, Object objCtx) throws IOException {

    LogRequest request = (LogRequest) obj;
    ObjectEncoderContext ctx = (ObjectEncoderContext) objCtx;
    ctx.add(logRequestKey, ((LogRequestData) request).logRequests);
  }
}
