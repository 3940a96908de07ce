package unnamed;

import com.google.firebase.firestore.FieldValue;

/** Represents a transform to a server timestamp. */
public final class ServerTimestampFieldValue extends RtcStatusKeys {
  /**
   * Fixed label naming the server timestamp transform.
   */
  @Override
  public final String describe() {
    return "FieldValue.serverTimestamp";
  }
}
