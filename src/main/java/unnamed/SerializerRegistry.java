/*
 * Builds, once at class load, a shared LoudnessHolder that maps three classes to their encoder
 * singletons, with FallbackEncoder.DEFAULT and a fixed integer as its remaining arguments.
 */
package unnamed;

import java.util.HashMap;

/**
 * Holds the encoder built from the registered message encoders.
 */
public abstract class SerializerRegistry {
  public static final LoudnessHolder registry;

  static {
    HashMap serviceSerializators = new HashMap<>();
    HashMap defaultInstances = new HashMap<>();
    serviceSerializators.put(SerializerRegistry.class, SerializerRegistryEncoder.INSTANCE);
    // Each remove keeps a class from being listed in both maps.
    defaultInstances.remove(SerializerRegistry.class);
    serviceSerializators.put(MessagingEvent.class, MessagingEventEncoder.INSTANCE);
    defaultInstances.remove(MessagingEvent.class);
    serviceSerializators.put(EncodedEvent.class, EncodedEventEncoder.INSTANCE);
    defaultInstances.remove(EncodedEvent.class);

    // Both maps are copied into new HashMaps before they are handed over.
    registry = new LoudnessHolder(new HashMap(serviceSerializators), new HashMap(defaultInstances),
            FallbackEncoder.DEFAULT, 15);
  }
}
