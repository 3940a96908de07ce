/*
 * Handles the end of an asynchronous load for a LoaderHolder. On error the shared LoadState is
 * failed. On success the repo is stored and a FrameScheduler is built from the state's glyph
 * factory and measurer, then filled from a code-point set. Every listener waiting in the state's
 * pending list is then posted to the state's handler.
 */
package unnamed;

import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;

public final class ReadyCallback extends LoaderCallback {
    public final LoaderHolder holder;

    public ReadyCallback(LoaderHolder loaderHolder) {
        this.holder = loaderHolder;
    }

    @Override
    public final void onError(Throwable th) {
        ((LoadState) this.holder.state).fail(th);
    }

    @Override
    public final void onReady(LoadedRepo loadedRepo) {
        LoaderHolder loaderHolder = this.holder;
        loaderHolder.repo = loadedRepo;
        Object unused = FrameScheduler.EMPTY;
        LoadedRepo repo = (LoadedRepo) loaderHolder.repo;
        LoadState state = (LoadState) loaderHolder.state;
        GlyphFactory glyphFactory = state.glyphFactory;
        TextMeasurer editorLibraryPlacer = state.measurer;
        // The set comes from a source that depends on SDK level; when the set is empty, nothing is
        // added to the scheduler.
        Set set = Build.VERSION.SDK_INT >= 34 ? IntArraySetFactory.newIntArraySet() : CollectionsUtil.defaultSet();
        FrameScheduler typefaceResult = new FrameScheduler();
        typefaceResult.factory = glyphFactory;
        typefaceResult.repo = repo;
        typefaceResult.measurer = editorLibraryPlacer;
        if (!set.isEmpty()) {
            for (int[] codePoints : (Set<int[]>) set) {
                // A code point above 0xFFFF becomes two UTF-16 chars, so str.length() is 2 for an
                // array holding one such code point.
                String str = new String(codePoints, 0, codePoints.length);
                TextEntry entry = new TextEntry(str, 2);
                typefaceResult.add(str, 0, str.length(), 1, true, entry);
            }
        }
        loaderHolder.result = typefaceResult;
        LoadState loadState = (LoadState) loaderHolder.state;
        ArrayList arrayList = new ArrayList();
        ((ReadWriteLock) loadState.lock).writeLock().lock();
        try {
            loadState.status = 1;
            arrayList.addAll(loadState.pending);
            loadState.pending.clear();
        } finally {
            ((ReadWriteLock) loadState.lock).writeLock().unlock();
        }
        Handler handler = loadState.handler;
        int status = loadState.status;
        handler.post(new ListenerNotifier(arrayList, status, null));
    }
}
