/*
 * Holds an index and implements both Callback and Invocable by casting the received object to
 * PlaybackReporter. Neither method reads the index.
 */
package unnamed;

public final class IndexedConsumer implements Callback, Invocable {

    public final int index;


    public IndexedConsumer(int index) {
        this.index = index;
    }

    @Override
    public void accept(Object r, ValueSink sink) {
        PlaybackReporter callback = (PlaybackReporter) r;
    }

    @Override
    public void invoke(Object r) {
        // No index triggers any action on the reporter.
        PlaybackReporter callback = (PlaybackReporter) r;
    }
}
