/*
 * Singleton encoder that writes a holder's event as its only field, named messagingClientEvent and
 * tagged with a ProtoAnnotation carrying 1; the descriptor is built once at class initialization.
 */
package unnamed;

import java.io.IOException;
import java.util.HashMap;

public final class MessagingEventEncoder implements ObjectEncoder {

  public static final MessagingEventEncoder INSTANCE;

  public static final FieldDescriptor descriptor;

  /**
   * obj must be a MessagingEventHolder and obj2 an ObjectEncoderContext, or the casts throw
   * ClassCastException.
   */
  @Override
  public final void encode(Object obj, Object obj2) throws IOException {
    ((ObjectEncoderContext) obj2).add(descriptor, ((MessagingEventHolder) obj).event);
  }

  static {
    MessagingEventEncoder messagingEventEncoder = new MessagingEventEncoder();
    INSTANCE = messagingEventEncoder;
    final HashMap hashMap =
        CodeHelpers.singletonHashMap(ProtoAnnotation.class, new ProtoAnnotationImpl(1));
    descriptor =
        new FieldDescriptor("messagingClientEvent", CodeHelpers.unmodifiable(hashMap));
  }
}
