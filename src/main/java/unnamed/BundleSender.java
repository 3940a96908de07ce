/*
 * Serves two roles, and the constructor picks which. With a Request target, invoke adds offsetUs
 * and flags to a playback reporter's per-key totals and counts. With a MetadataWriter target,
 * accept serializes a timed list of items into a Bundle and commits it as one sample. Each method
 * casts target to its own type, so calling the other one fails with ClassCastException.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.HashMap;

public final class BundleSender implements Callback, EventConsumer {
    public final long offsetUs;
    public final int flags;
    public final Object target;

    /**
     * The fourth argument is not stored.
     */
    public BundleSender(Request request, int flags, long offsetUs, long ignored) {
        this.target = request;
        this.flags = flags;
        this.offsetUs = offsetUs;
    }

    public BundleSender(MetadataWriter writer, long offsetUs, int flags) {
        this.target = writer;
        this.offsetUs = offsetUs;
        this.flags = flags;
    }

    @Override
    public final void invoke(Object obj) {
        Request request = (Request) this.target;
        PlaybackReporter playbackReporter = (PlaybackReporter) obj;
        HashMap countsByKey = playbackReporter.countsByKey;
        HashMap totalsByKey = playbackReporter.totalsByKey;
        Item item = request.item;
        // A request without an item leaves both maps untouched.
        if (item != null) {
            String key = playbackReporter.keyResolver.getKey(request.source, item);
            Long total = (Long) totalsByKey.get(key);
            Long count = (Long) countsByKey.get(key);
            long previous = 0;
            // Missing entries start at 0. Example: a total of 100 with offsetUs 50 gives 150, and
            // a missing count with flags 1 becomes 1.
            totalsByKey.put(key, Long.valueOf((total == null ? 0L : total.longValue()) + this.offsetUs));
            if (count != null) {
                previous = count.longValue();
            }
            countsByKey.put(key, Long.valueOf(previous + this.flags));
        }
    }

    @Override
    public final void accept(Object obj) {
        MetadataWriter writer = (MetadataWriter) this.target;
        long timeUs = this.offsetUs;
        TimedItems timedItems = (TimedItems) obj;
        int sampleFlags = this.flags;
        ScratchBuffer scratch = writer.scratch;
        Checks.checkNotNull(writer.videoSize);
        RegularSet regularSet = timedItems.items;
        long duration = timedItems.duration;
        MappingFunction mapper = new MappingFunction(16);
        ArrayList arrayList = new ArrayList(regularSet.size());
        int size = regularSet.size();
        int index = 0;
        while (index < size) {
            arrayList.add((Bundle) mapper.apply(regularSet.get(index)));
            index++;
        }
        Bundle bundle = new Bundle();
        // The items go under key c and the duration under key d.
        bundle.putParcelableArrayList("c", arrayList);
        bundle.putLong("d", duration);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        byte[] bytes = parcel.marshall();
        // The parcel is recycled only after marshall has copied its bytes out.
        parcel.recycle();
        scratch.reset(bytes.length, bytes);
        writer.output.writeData(bytes.length, scratch);
        long startTime = timedItems.startTime;
        VideoSize videoSize = writer.videoSize;
        // A start time of Long.MIN_VALUE + 1 keeps offsetUs as the sample time, and the check
        // requires that no subsample offset is set.
        if (startTime == -9223372036854775807L) {
            Checks.checkState(videoSize.subsampleOffset == Long.MAX_VALUE);
        } else {
            long offset = videoSize.subsampleOffset;
            // Example: offsetUs 1000 and startTime 500 give 1500 when the offset is
            // Long.MAX_VALUE; with an offset of 200 the time is 700 and offsetUs is dropped.
            if (offset == Long.MAX_VALUE) {
                timeUs += startTime;
            } else {
                timeUs = startTime + offset;
            }
        }
        // The lowest flag bit is always set on the committed sample.
        writer.output.commitSample(timeUs, sampleFlags | 1, bytes.length, 0, null);
    }
}
