package unnamed;

// A source that is always at the end of its data.
public final class EmptySource implements DataSource {

    @Override
    public final long read(long position, Buffer2 buffer) {
        return -1L;
    }

    @Override
    public final SourceTimeout timeout() {
        return SourceTimeout.NONE;
    }

    @Override
    public final void close() {}
}
