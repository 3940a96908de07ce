/*
 * Empty final class whose only role is being Serializable.
 */
package unnamed;

import java.io.Serializable;

public final class SerializableMarker implements Serializable {
}
