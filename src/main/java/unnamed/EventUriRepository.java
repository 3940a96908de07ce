/*
 * Repository over a UriEventManager. Each supported query starts a task on a scope built from
 * ConfigConstants.dispatcher through WorkDataHelper.launchAsync. The running work is then exposed
 * to the caller as the SignalData returned by FutureAdapters.toFuture, so every call returns at
 * once rather than blocking.
 */
package unnamed;

import android.net.Uri;
import android.view.InputEvent;

import java.util.Objects;

public final class EventUriRepository extends AbstractEventRepository {

    public final UriEventManager source;

    public EventUriRepository(UriEventManager source) {
        this.source = source;
    }

    public SignalData handleRemoval(RemovalRequest request) {
        throw null;
    }

    @Override
    public SignalData handleEvent(Uri uri, InputEvent event) {
        // A null uri fails here on the calling thread, before any task is launched.
        Objects.requireNonNull(uri);
        return FutureAdapters.toFuture(WorkDataHelper.launchAsync(Scopes.of(ConfigConstants.dispatcher), new UriEventTask(this, uri, event, null, 4)));
    }

    public SignalData handleTriggerRequest(TriggerRequest request) {
        throw null;
    }

    public SignalData handleSourceRequest(SourceRequest request) {
        throw null;
    }

    /**
     * Starts a RepositoryTask with no key and returns right away; the result arrives through the
     * returned SignalData.
     */
    public SignalData getAll() {
        return FutureAdapters.toFuture(WorkDataHelper.launchAsync(Scopes.of(ConfigConstants.dispatcher), new RepositoryTask(this, null, 2)));
    }

    public SignalData getByUri(Uri uri) {
        // Same early null check as handleEvent.
        Objects.requireNonNull(uri);
        return FutureAdapters.toFuture(WorkDataHelper.launchAsync(Scopes.of(ConfigConstants.dispatcher), new UriTask(this, uri, null, 6)));
    }

}
