/*
 * Runs one of three zero-argument actions on the bound receiver, chosen by mode. Modes 0 and 1
 * both invoke the same method on the receiver and return nh4.a. Any other mode shuts down a
 * CoroutineHolder: it cancels its scope's job, resets the holder and closes its connection
 * manager's closeable.
 */
package unnamed;

public final class ScopeCloseAction extends BoundMethodReference implements ThrowingSupplier {
    public final int mode;

    public ScopeCloseAction(int b,Object refresh,Class listener,String webview,String layout,int refreshableWebView,int webViewClient,int recyclerView)
    {
        super(b,refresh,listener,webview,layout,refreshableWebView,webViewClient);
        this.mode = recyclerView;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                ((androidx.activity.b)this.receiver).d();
                return nh4.a;
            case 1:
                ((androidx.activity.b)this.receiver).d();
                return nh4.a;
            default:
                Object unit = null;
                try {
                    CoroutineHolder coroutineHolder = (CoroutineHolder) this.receiver;

                    CoroutineScopeRef coroutineScopeRef = coroutineHolder.scopeRef;
                    // An unset scope reference is reported through z32.x with the field name, and
                    // the branch then throws.
                    if (coroutineScopeRef == null) {
                        z32.x("coroutineScope");
                        throw null;
                    }

                    i52 job = (i52) coroutineScopeRef.scope.C(to2.e);
                    if (job != null) {
                        job.f(null);
                        coroutineHolder.reset();

                        ConnectionManager2 connectionManager = coroutineHolder.connectionManager;
                        if (connectionManager == null) {
                            z32.x("connectionManager");
                            throw null;
                        }

                        ((Closeable2) connectionManager.closeable).close();
                        unit = nh4.a;

                    } else {
                        // Without a job there is nothing to cancel, so AssertionHelper.fail
                        // receives the scope and message, and null is returned instead of nh4.a.
                        AssertionHelper.fail(coroutineScopeRef, "Scope cannot be cancelled because it does not have a job: ");
                        unit = null;

                    }
                    return unit;
                } catch (Throwable throwable) {
                    // Any throwable, checked ones included, propagates unchanged through rethrow
                    // without being wrapped.
                    throw rethrow(throwable);
                }
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
