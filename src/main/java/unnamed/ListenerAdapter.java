/*
 * Forwards each task event to that event's own queue as a TaskAction with code 17, bound to the
 * owning MessageBus and the event.
 */
package unnamed;

public final class ListenerAdapter implements TaskListener {
    public final MessageBus owner;

    public ListenerAdapter(MessageBus messageBus) {
        this.owner = messageBus;
    }

    @Override
    public final void onMessage(TaskEvent taskEvent) {
        taskEvent.queue.enqueue(new TaskAction(17, this.owner, taskEvent, false));
    }
}
