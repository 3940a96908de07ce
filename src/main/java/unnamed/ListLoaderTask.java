/*
 * Runs one list load for a DataReference's repository and publishes the result back to it. The
 * kind given at construction picks how the query runs. Kind 0 calls the store's query directly on
 * the running thread; any other value sends a StoreQueryTask through the store's executor. In both
 * cases the primary store is used only when the request's source kind equals SourceKinds.PRIMARY,
 * and the secondary store otherwise.
 */
package unnamed;

import java.util.List;

public final class ListLoaderTask implements Runnable {
    public final int kind;
    public final DataReference source;
    public final LoadRequest request;

    public ListLoaderTask(DataReference dataReference, LoadRequest loadRequest, int i) {
        this.kind = i;
        this.source = dataReference;
        this.request = loadRequest;
    }

    @Override
    public final void run() {
        int i = this.kind;
        LoadRequest loadRequest = this.request;
        DataReference dataReference = this.source;
        switch (i) {
            case 0: {
                ListRepository repository = dataReference.repository;
                List list;
                // Calling equals on the constant sends a null source kind to the secondary store,
                // which matches the explicit null check in the other case.
                if (SourceKinds.PRIMARY.equals(loadRequest.target.source.getKind())) {
                    ListStore store = repository.primaryStore;
                    list = store.query(loadRequest.target, loadRequest, null);
                } else {
                    ListStore store = repository.secondaryStore;
                    list = store.query(loadRequest.target, loadRequest, null);
                }
                repository.publish(list);
                return;
            }
            default: {
                ListRepository repository = dataReference.repository;
                List list;
                SourceKind sourceKind = loadRequest.target.source.getKind();
                if (sourceKind == null || !sourceKind.equals(SourceKinds.PRIMARY)) {
                    ListStore store = repository.secondaryStore;
                    // The executor's return value is cast to List, so a non-null result of another
                    // type fails here, before publish.
                    list = (List) store.executor.call(new StoreQueryTask(3, store, loadRequest));
                } else {
                    ListStore store = repository.primaryStore;
                    list = (List) store.executor.call(new StoreQueryTask(3, store, loadRequest));
                }
                repository.publish(list);
                return;
            }
        }
    }
}
