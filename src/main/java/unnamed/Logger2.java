/*
 * Fans each logging call out to every tree in Log2.trees, in list order, so with no planted trees
 * a call does nothing. Message overloads hand each tree its own copy of the argument array.
 * Throwable-only overloads pass the same exception object to every tree. The four-argument log
 * overload that takes a tag is the only one not forwarded; it throws AssertionError.
 */
package unnamed;

import java.util.Arrays;

/**
 * A LogTree that delegates to all planted trees in {@link Log2#trees}.
 * <p>
 * For example, a call like this:
 * <pre><code>
 *   Log2.rootTree.d("Hello, %s!", "World");
 * </code></pre>
 * Results in both of these statements:
 * <pre><code>
 *   tree1.d("Hello, %s!", "World");
 *   tree2.d("Hello, %s!", "World");
 * </code></pre>
 */
public final class Logger2 extends LogTree {
    /**
     * Each tree gets a fresh copy of args, so a tree that rewrites the array in place cannot
     * change what later trees receive. A null args array throws NullPointerException before any
     * tree is called.
     */
    @Override public void v(String message, Object... args) {
        for (LogTree tree : Log2.trees) {
            tree.v(message, Arrays.copyOf(args, args.length));
        }
    }

    /**
     * Same pattern with an exception attached; the Throwable itself is shared, and only the
     * argument array is copied.
     */
    @Override public void v(Throwable t, String message, Object... args) {
        for (LogTree tree : Log2.trees) {
            tree.v(t, message, Arrays.copyOf(args, args.length));
        }
    }

    /**
     * Nothing to copy here, so every tree receives the same Throwable reference.
     */
    @Override public void v(Throwable t) {
        for (LogTree tree : Log2.trees) {
            tree.v(t);
        }
    }

    /**
     * The debug, info, warn and error overloads below repeat the verbose pattern exactly,
     * differing only in which tree method they call.
     */
    @Override public void d(String message, Object... args) {
        for (LogTree tree : Log2.trees) {
            tree.d(message, Arrays.copyOf(args, args.length));
        }
    }

    @Override public void d(Throwable t, String message, Object... args) {
        for (LogTree tree : Log2.trees) {
            tree.d(t, message, Arrays.copyOf(args, args.length));
        }
    }

    @Override public void d(Throwable t) {
        for (LogTree tree : Log2.trees) {
            tree.d(t);
        }
    }

    @Override public void i(String message, Object... args) {
        for (LogTree tree : Log2.trees) {
            tree.i(message, Arrays.copyOf(args, args.length));
        }
    }

    @Override public void i(Throwable t, String message, Object... args) {
        for (LogTree tree : Log2.trees) {
            tree.i(t, message, Arrays.copyOf(args, args.length));
        }
    }

    @Override public void i(Throwable t) {
        for (LogTree tree : Log2.trees) {
            tree.i(t);
        }
    }

    @Override public void w(String message, Object... args) {
        for (LogTree tree : Log2.trees) {
            tree.w(message, Arrays.copyOf(args, args.length));
        }
    }

    @Override public void w(Throwable t, String message, Object... args) {
        for (LogTree tree : Log2.trees) {
            tree.w(t, message, Arrays.copyOf(args, args.length));
        }
    }

    @Override public void w(Throwable t) {
        for (LogTree tree : Log2.trees) {
            tree.w(t);
        }
    }

    @Override public void e(String message, Object... args) {
        for (LogTree tree : Log2.trees) {
            tree.e(message, Arrays.copyOf(args, args.length));
        }
    }

    @Override public void e(Throwable t, String message, Object... args) {
        for (LogTree tree : Log2.trees) {
            tree.e(t, message, Arrays.copyOf(args, args.length));
        }
    }

    @Override public void e(Throwable t) {
        for (LogTree tree : Log2.trees) {
            tree.e(t);
        }
    }

    /**
     * wtf is forwarded like the other levels; any extra behaviour for it is up to each tree.
     */
    @Override public void wtf(String message, Object... args) {
        for (LogTree tree : Log2.trees) {
            tree.wtf(message, Arrays.copyOf(args, args.length));
        }
    }

    @Override public void wtf(Throwable t, String message, Object... args) {
        for (LogTree tree : Log2.trees) {
            tree.wtf(t, message, Arrays.copyOf(args, args.length));
        }
    }

    @Override public void wtf(Throwable t) {
        for (LogTree tree : Log2.trees) {
            tree.wtf(t);
        }
    }

    /**
     * priority is forwarded as given, with no range check at this level.
     */
    @Override public void log(int priority, String message, Object... args) {
        for (LogTree tree : Log2.trees) {
            tree.log(priority, message, Arrays.copyOf(args, args.length));
        }
    }

    @Override public void log(int priority, Throwable t, String message,
            Object... args) {
        for (LogTree tree : Log2.trees) {
            tree.log(priority, t, message, Arrays.copyOf(args, args.length));
        }
    }

    /**
     * As with the level methods, every tree receives the same priority and Throwable.
     */
    @Override public void log(int priority, Throwable t) {
        for (LogTree tree : Log2.trees) {
            tree.log(priority, t);
        }
    }

    /**
     * Never expected to be called on this delegating tree.
     */
    @Override public void log(int priority, String tag, String message, Throwable t) {
        // Throwing makes any such call fail loudly instead of silently dropping the message.
        throw new AssertionError();
    }
}
