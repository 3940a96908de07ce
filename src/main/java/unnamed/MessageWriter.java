/*
 * Writes the fixed payload to the event's channel and then flushes it, wrapped in an envelope with
 * the key from the bus's current state.
 */
package unnamed;

public final class MessageWriter implements TaskListener {
  public final MessageBus holder;

  public final com.google.protobuf.g payload;

  public MessageWriter(MessageBus messageBus, com.google.protobuf.g payload) {
    this.holder = messageBus;
    this.payload = payload;
  }

  @Override
  public final void writeMessage(TaskEvent event) {
    MessageChannel taskChannel = event.channel;
    // The cast requires the bus state to be a MessageState; any other type throws
    // ClassCastException.
    MessageState state = (MessageState) holder.core.state;
    MessageKey key = state.key;
    com.google.protobuf.g message = payload;
    MessageEnvelope envelope = new MessageEnvelope(message, key);
    taskChannel.send(envelope);
    taskChannel = event.channel;
    taskChannel.flush();
  }
}
