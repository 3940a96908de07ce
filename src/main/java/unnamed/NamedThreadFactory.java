package unnamed;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Decorates another factory; a null name format or null daemon flag leaves that property as the
 * backing factory set it.
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final ThreadFactory backingThreadFactory;
    public final Boolean daemon;
    public final String nameFormat;
    public final AtomicLong count;

    public NamedThreadFactory(ThreadFactory threadFactory, String nameFormat, AtomicLong count, Boolean daemon) {
        this.backingThreadFactory = threadFactory;
        this.nameFormat = nameFormat;
        this.count = count;
        this.daemon = daemon;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread newThread = this.backingThreadFactory.newThread(runnable);
        Objects.requireNonNull(newThread);
        String nameFormat = this.nameFormat;
        if (nameFormat != null) {
            AtomicLong count = this.count;
            Objects.requireNonNull(count);
            // The counter is shared and advances only when a name is formatted, so a format like
            // "worker-%d" gives worker-0, worker-1 and so on.
            // Locale.ROOT keeps digits in thread names from changing with the device locale.
            newThread.setName(String.format(Locale.ROOT, nameFormat, count.getAndIncrement()));
        }
        Boolean daemon = this.daemon;
        if (daemon != null) {
            newThread.setDaemon(daemon);
        }
        return newThread;
    }
}
