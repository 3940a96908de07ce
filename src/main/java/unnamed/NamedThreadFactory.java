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

    public NamedThreadFactory(ThreadFactory threadFactory, String str, AtomicLong atomicLong, Boolean bool) {
        this.backingThreadFactory = threadFactory;
        this.nameFormat = str;
        this.count = atomicLong;
        this.daemon = bool;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        Thread newThread = this.backingThreadFactory.newThread(runnable);
        Objects.requireNonNull(newThread);
        String str = this.nameFormat;
        if (str != null) {
            AtomicLong atomicLong = this.count;
            Objects.requireNonNull(atomicLong);
            // The counter is shared and advances only when a name is formatted, so a format like
            // "worker-%d" gives worker-0, worker-1 and so on.
            Object[] objArr = {Long.valueOf(atomicLong.getAndIncrement())};
            // Locale.ROOT keeps digits in thread names from changing with the device locale.
            Locale locale = Locale.ROOT;
            newThread.setName(String.format(locale, str, objArr));
        }
        Boolean bool = this.daemon;
        if (bool != null) {
            newThread.setDaemon(bool.booleanValue());
        }
        return newThread;
    }
}
