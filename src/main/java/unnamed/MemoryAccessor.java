/*
 * Declares three abstract memory operations and holds two shared static instances, a
 * FieldListMerger and an UnsafeMemoryAccessor, both created once at class load.
 */
package unnamed;

import java.util.List;

/**
 * Abstract accessor with two shared implementations.
 */
public abstract class MemoryAccessor {

  public static final FieldListMerger safeAccessor = new FieldListMerger();
  public static final UnsafeMemoryAccessor unsafeAccessor = new UnsafeMemoryAccessor();

  public abstract void markImmutable(long address, Object message);

  public abstract void putObject(Object target, long offset, Object value);

  public abstract List getList(long address, Object t);
}
