package unnamed;

/**
 * Hands a {@link Runnable} over for execution.
 */
public interface RunnableDispatcher {

    /**
     * Passes the runnable on with the context it should run under.
     */
    void dispatch(DispatchContext context, Runnable runnable);
}
