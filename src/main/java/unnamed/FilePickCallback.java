/*
 * Packs many small callbacks into one class: each interface method casts the stored target to the
 * type it needs and acts on it, and kind picks the branch where one method serves several uses.
 * Kind and target are set once in the constructor, and a caller must pair a kind with a target of
 * the matching type or the cast fails at run time. Most methods only forward to a static helper.
 * Others do real work: activating fetched remote configuration, sending keyboard-committed
 * content, loading rule tensors from a file, resetting metric counters, and backfilling index
 * entries one collection group at a time.
 */
package unnamed;

import android.content.ClipData;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.preference.Preference;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.firebase.abt.AbtException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;
import com.google.firebase.storage.StorageRegistrar;

import cz.renrotix.securitycamera.monitor.AlarmPagerAdapter;
import cz.renrotix.securitycamera.monitor.ImagesPreviewFragment;
import cz.renrotix.securitycamera.monitor.NotifPref26Activity;
import cz.renrotix.securitycamera.monitor.PreviewHotActivity;
import cz.renrotix.securitycamera.monitor.VideosPreviewFragment;
import cz.renrotix.securitycamera.webrtc.AudioDeviceCallback;
import cz.renrotix.securitycamera.webrtc.AudioDeviceManager;
import cz.renrotix.securitycamera.webrtc.MonRtcDemoActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;

public final class FilePickCallback implements BooleanCallback, ResultConsumer, Continuation, HttpRequestInitializer, ObjectMatcher, ActivityResultHandler, ResultListener3, CompleteListener, ValueSupplier, AudioDeviceCallback, PreferenceClickListener, CameraVideoCapturer.CameraTorchHandler, InsetsHandler, InsetsListener, TouchInterceptor, ConfigListener, EventConsumer, ValueProvider {
    /**
     * Chooses the behavior of the multi-use methods; only then, onComplete, onActivityResult,
     * onMenuItemClick and report read it.
     */
    public final int kind;
    /**
     * Object the callback acts on; its real type depends on which method is called and, for the
     * switched methods, on kind.
     */
    public final Object target;

    public FilePickCallback(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public Object then(Task task) {
        boolean z;
        // Kind 3 reports whether activation succeeded, kind 8 chains an optional session filter,
        // and every other kind releases a latch and returns null.
        switch (this.kind) {
            case 3:
                RemoteConfigLoader remoteConfigLoader = (RemoteConfigLoader) this.target;
                if (task.isSuccessful()) {
                    RemoteConfigStore fetchedStore = remoteConfigLoader.fetchedStore;
                    // The cached task becomes an already completed null result under the store's
                    // lock, and only then is the storage client cleared; both happen before the
                    // fetch result is read.
                    synchronized (fetchedStore) {
                        fetchedStore.cachedTask = Tasks.forResult(null);
                    }
                    fetchedStore.storageClient.clear();
                    FetchResult fetchResult = (FetchResult) task.getResult();
                    // A null result is only logged; the branch still returns true, because the
                    // task itself succeeded.
                    if (fetchResult != null) {
                        JSONArray jSONArray = fetchResult.abtExperiments;
                        AbtIntegration abtIntegration = remoteConfigLoader.abtIntegration;
                        if (abtIntegration != null) {
                            // Failures to parse or apply the experiments are logged and swallowed,
                            // so rollout notification below still runs.
                            try {
                                abtIntegration.updateExperiments(RemoteConfigLoader.parseAbtExperiments(jSONArray));
                            } catch (JSONException e) {
                                Log.e("FirebaseRemoteConfig", "Could not parse ABT experiments from the JSON response.", e);
                            } catch (AbtException e2) {
                                Log.w("FirebaseRemoteConfig", "Could not update ABT experiments.", e2);
                            }
                        }
                        DuplicateDetector duplicateDetector = remoteConfigLoader.rolloutsHandler;
                        try {
                            RolloutsState rolloutsState = ((RolloutsStateFactory) duplicateDetector.stateFactory).fromConfig(fetchResult);
                            // Every registered subscriber gets its own notifier task on the
                            // handler's executor, and all of them share one state built from the
                            // fetch result.
                            for (RolloutSubscriber rolloutSubscriber : (Set<RolloutSubscriber>) duplicateDetector.subscribers) {
                                ((Executor) duplicateDetector.executor).execute(new RolloutsNotifier(rolloutSubscriber, rolloutsState, 0));
                            }
                        } catch (FirebaseRemoteConfigException e3) {
                            Log.w("FirebaseRemoteConfig", "Exception publishing RolloutsState to subscribers. Continuing to listen for changes.", e3);
                        }
                    } else {
                        Log.e("FirebaseRemoteConfig", "Activated configs written to disk are null.");
                    }
                    z = true;
                } else {
                    // A failed task gives false and leaves the store untouched.
                    z = false;
                }
                return Boolean.valueOf(z);
            case 8:
                SessionPublisher sessionPublisher = (SessionPublisher) this.target;
                ParcelableSessionInfo parcelableSessionInfo = (ParcelableSessionInfo) task.getResult();
                SessionFilter sessionFilter = sessionPublisher.filter;
                // Without a filter, the session info is returned as an already completed task.
                // Otherwise the filter is applied through the session's client and its result is
                // continued with a session continuation.
                if (sessionFilter == null) {
                    return Tasks.forResult(parcelableSessionInfo);
                }
                return parcelableSessionInfo.client.applyFilter(sessionFilter).continueWith(new SessionContinuation(parcelableSessionInfo, 0));
            // All other kinds treat the target as a latch and count it down once each time a task
            // completes.
            default:
                ((CountDownLatch) this.target).countDown();
                return null;
        }
    }

    /**
     * Turns content committed by the keyboard into a clip and passes it to the target's
     * receive-content path, returning true only when that call returns null.
     */
    public boolean commitContent(InputContentInfoCompat inputContentInfoCompat, int i, Bundle bundle) {
        InputConnectionTarget inputConnectionTarget = (InputConnectionTarget) this.target;
        int sdkInt = Build.VERSION.SDK_INT;
        // On API 25 and later, flag bit 1 asks for a read permission first, and a failure returns
        // false. The content info parcelable then goes into a copy of the extras, so the caller's
        // bundle is not changed.
        if (sdkInt >= 25 && (i & 1) != 0) {
            try {
                ((ContentInfoImpl) inputContentInfoCompat.impl).requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            Parcelable parcelable = (Parcelable) ((ContentInfoImpl) inputContentInfoCompat.impl).getInfoParcelable();
            if (bundle == null) {
                bundle = new Bundle();
            } else {
                bundle = new Bundle(bundle);
            }
            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable);
        }
        ContentInfoImpl contentInfo = (ContentInfoImpl) inputContentInfoCompat.impl;
        ClipData clipData = new ClipData(contentInfo.getDescription(), new ClipData.Item(contentInfo.getContentUri()));
        ClipDataBuilder builder;
        // API 31 and later use the platform builder, while older versions set the legacy builder's
        // fields directly; both get source value 2.
        if (sdkInt >= 31) {
            builder = new ClipDataBuilderApi31(clipData, 2);
        } else {
            ClipDataBuilderPre31 legacyBuilder = new ClipDataBuilderPre31();
            builder = legacyBuilder;
            legacyBuilder.clip = clipData;
            legacyBuilder.source = 2;
        }
        builder.setLinkUri(contentInfo.getLinkUri());
        builder.setExtras(bundle);
        return ViewCache.performReceiveContent(inputConnectionTarget, builder.build()) == null;
    }

    @Override
    public void onComplete(Provider2 provider2) {
        // Runs when a deferred component becomes available; kind decides what is done with the
        // provided value.
        switch (this.kind) {
            case 1:
                AuthHolder authHolder = (AuthHolder) this.target;
                // Storing the provider, refreshing state and registering the token listener happen
                // under the holder's lock, so they form one step relative to other code
                // synchronized on the holder.
                synchronized (authHolder) {
                    authHolder.authProvider = (AuthProvider) provider2.get();
                    authHolder.refreshState();
                    ((FirebaseAuth) authHolder.authProvider).a(authHolder.tokenListener);
                }
                return;
            case 2:
                TokenHolder tokenHolder = (TokenHolder) this.target;
                AuthToken authToken = (AuthToken) provider2.get();
                // The token is stored in the holder's reference before a listener is attached to
                // it.
                tokenHolder.tokenRef.set(authToken);
                ((TokenSource) authToken).addListener(new TokenCallback(13));
                return;
            default:
                RolloutSubscriber rolloutSubscriber = (RolloutSubscriber) this.target;
                // Other kinds add the target to the rollout handler's subscribers and then attach
                // a success callback to the config store's current task. That callback gets the
                // handler, the task and the subscriber, and runs on the handler's executor.
                DuplicateDetector duplicateDetector = ((ConfigComponent) ((ConfigRoot) provider2.get())).getConfig().rolloutsHandler;
                ((Set) duplicateDetector.subscribers).add(rolloutSubscriber);
                RemoteConfigStore remoteConfigStore = (RemoteConfigStore) duplicateDetector.configStore;
                Task configTask = remoteConfigStore.get();
                configTask.addOnSuccessListener((Executor) duplicateDetector.executor, new SuccessCallback2(duplicateDetector, configTask, rolloutSubscriber, 4));
                // This logs at debug level (3) only; both paths return the same way.
                if (Log.isLoggable("FirebaseCrashlytics", 3)) {
                    Log.d("FirebaseCrashlytics", "Registering RemoteConfig Rollouts subscriber", null);
                    return;
                }
                return;
        }
    }

    @Override
    public void initialize(HttpRequest httpRequest) {
        GoogleDriveLoader.applyHttpTimeout((HttpRequestInitializer) this.target, httpRequest);
    }

    @Override
    public int matches(Object obj) {
        // Returns 1 only when the event's label equals the size's label or its default label, and
        // the event both fits the size (with false as the second argument) and is compatible with
        // it; otherwise it returns 0.
        VideoSize videoSize = (VideoSize) this.target;
        SizeEvent sizeEvent = (SizeEvent) obj;
        String str = sizeEvent.label;
        if (str.equals(videoSize.label) || str.equals(SizeLabels.defaultLabel(videoSize))) {
            return (sizeEvent.fits(videoSize, false) && sizeEvent.isCompatible(videoSize)) ? 1 : 0;
        }
        return 0;
    }

    @Override
    public Object create(DependencyContainer container) {
        return StorageRegistrar.a((StorageRegistrar) this.target, container);
    }

    @Override
    public void onResult(boolean z) {
        ParsedUrl parsedUrl;
        String str = (String) this.target;
        // Only a true result leads to parsing the target string. A parse with no host or no path
        // is dropped, and any exception from parsing or writing is swallowed, so this method never
        // throws.
        if (z) {
            try {
                ParsedUrl parsedUrl2 = new ParsedUrl(str);
                if (parsedUrl2.host == null || parsedUrl2.path == null) {
                    parsedUrl = null;
                } else {
                    parsedUrl = parsedUrl2;
                }
                if (parsedUrl != null) {
                    LogUtil.write(parsedUrl2.name, parsedUrl2.toString());
                }
            } catch (Exception unused) {
            }
        }
    }

    @Override
    public void accept(Object obj) {
        ((ImmutableListBuilder) this.target).add((ListItem) obj);
    }

    @Override
    public WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat dt) {
        return PreviewHotActivity.applyToolbarInsets((PreviewHotActivity) this.target, view, dt);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return NotifPref26Activity.SettingsFragment.onPreferenceClicked((NotifPref26Activity.SettingsFragment) this.target, preference);
    }

    @Override
    public boolean OnInterceptTouch(MotionEvent motionEvent) {
        return LockScreenFragment.onInterceptTouch((LockScreenFragment) this.target, motionEvent);
    }

    @Override
    public void onActivityResult(Object obj) {
        // Kind 11 passes the result to a result handler; every other kind treats the target as the
        // siren dialog that receives the picked file.
        switch (this.kind) {
            case 11:
                ((ResultHandler) this.target).invoke((ActivityResultData) obj);
                return;
            default:
                SirenPreferenceDialog.runSirenFilePicked((SirenPreferenceDialog) this.target, (ActivityResultData) obj);
                return;
        }
    }

    @Override
    public void loadRuleFile(File file) {
        // The target is the list of rule entries that each receive the rule set built from this
        // file.
        ArrayList ruleEntries = (ArrayList) this.target;
        HashMap currentAliases = RuleSet.aliases;
        HashMap tensors;
        // The labeled blocks act as early exits. Leaving parsed keeps the tensor map, while a
        // short file, an overrun, any caught error, or a disabled guard class falls through to
        // tensors = null.
        parsed: {
            failed: {
                // Reading is skipped when RuleStorage is in the crash shield's disabled set.
                // Exceptions are swallowed silently, and other throwables are reported to the
                // shield under that class.
                if (!CrashShield.disabledClasses.contains(RuleStorage.class)) {
                    try {
                        // Layout: 4-byte little-endian length of a JSON header with the tensor shapes,
                        // then the float data of each tensor in sorted name order.
                        InputStream stream = new FileInputStream(file);
                        // The buffer size comes from available(), and readFully throws if the
                        // stream ends before the buffer is full.
                        int available = stream.available();
                        DataInputStream dataStream = new DataInputStream(stream);
                        byte[] bytes = new byte[available];
                        dataStream.readFully(bytes);
                        dataStream.close();
                        // Example: a header value of 20 puts the JSON at bytes 4 to 23 and the
                        // first tensor at offset 24. A file shorter than 4 bytes, or shorter than
                        // 24 bytes here, yields no tensors.
                        if (available >= 4) {
                            ByteBuffer header = ByteBuffer.wrap(bytes, 0, 4);
                            header.order(ByteOrder.LITTLE_ENDIAN);
                            int jsonLength = header.getInt();
                            int offset = jsonLength + 4;
                            if (available >= offset) {
                                String json = new String(bytes, 4, jsonLength, TextCharsets.UTF_8);
                                JSONObject shapes = new JSONObject(json);
                                JSONArray names = shapes.names();
                                int count = names.length();
                                String[] keys = new String[count];
                                for (int k = 0; k < count; k++) {
                                    keys[k] = names.getString(k);
                                }
                                // JSON key order is not relied on: after sorting, each key claims
                                // the next consecutive block of floats.
                                if (count > 1) {
                                    Arrays.sort(keys);
                                }
                                tensors = new HashMap<>();
                                for (int k = 0; k < count; k++) {
                                    String key = keys[k];
                                    if (key != null) {
                                        JSONArray shape = shapes.getJSONArray(key);
                                        int rank = shape.length();
                                        int[] dims = new int[rank];
                                        // The element count is the product of the dimensions at 4
                                        // bytes per float. For example, shape [2,3] gives 6 floats
                                        // and 24 bytes, and the offset then advances by 24.
                                        int elementCount = 1;
                                        for (int d = 0; d < rank; d++) {
                                            elementCount *= dims[d] = shape.getInt(d);
                                        }
                                        int byteCount = elementCount * 4;
                                        int end = offset + byteCount;
                                        // A block that runs past the end discards every tensor
                                        // already read, not just this one.
                                        if (end > available) {
                                            break failed;
                                        }
                                        ByteBuffer body = ByteBuffer.wrap(bytes, offset, byteCount);
                                        body.order(ByteOrder.LITTLE_ENDIAN);
                                        Tensor tensor = new Tensor(dims);
                                        body.asFloatBuffer().get(tensor.data, 0, elementCount);
                                        tensors.put(key, tensor);
                                        offset = end;
                                    }
                                }
                                break parsed;
                            }
                        }
                    } catch (Exception e) {
                    } catch (Throwable e) {
                        CrashShield.handleThrowable(RuleStorage.class, e);
                    }
                }
            }
            tensors = null;
        }
        HashMap renamedTensors;
        mapped: {
            missing: {
                // The second pass renames tensors through the alias table when RuleSet is not
                // disabled and reading the table does not throw. Keys without an alias keep their
                // name.
                if (tensors != null) {
                    renamedTensors = new HashMap<>();
                    Map aliasMap;
                    if (!CrashShield.disabledClasses.contains(RuleSet.class)) {
                        try {
                            aliasMap = RuleSet.aliases;
                        } catch (Throwable e) {
                            CrashShield.handleThrowable(RuleSet.class, e);
                            aliasMap = null;
                        }
                    } else {
                        aliasMap = null;
                    }
                    for (Map.Entry entry : (Set<Map.Entry>) tensors.entrySet()) {
                        String key = (String) entry.getKey();
                        if (aliasMap != null && aliasMap.containsKey(entry.getKey())) {
                            key = (String) aliasMap.get(entry.getKey());
                            // A key that is in the table but maps to null cancels the renaming, so
                            // no rule set is built at all.
                            if (key == null) {
                                break missing;
                            }
                        }
                        renamedTensors.put(key, entry.getValue());
                    }
                    break mapped;
                }
            }
            renamedTensors = null;
        }
        RuleSet ruleSet;
        if (renamedTensors != null) {
            try {
                // Any exception while building the rule set is swallowed and leaves it null, so no
                // entry is processed.
                ruleSet = new RuleSet(renamedTensors);
            } catch (Exception unused) {
                ruleSet = null;
            }
        } else {
            ruleSet = null;
        }
        if (ruleSet != null) {
            // Each entry's file lives in the rule directory, named from its id, an underscore and
            // its name with the rule suffix appended.
            int size = ruleEntries.size();
            int index = 0;
            while (index < size) {
                Object item = ruleEntries.get(index);
                index++;
                RuleEntry ruleEntry = (RuleEntry) item;
                StringBuilder builder = new StringBuilder().append(ruleEntry.id).append('_');
                String fileName = TextBuilder.appendAll(ruleEntry.name, "_rule", builder);
                String url = ruleEntry.url;
                FileCallbackDispatcher callback = new FileCallbackDispatcher(26, ruleEntry, ruleSet);
                File ruleFile = new File(RuleStorage.getRuleDir(), fileName);
                // A missing file with a URL is handed to a background downloader together with the
                // callback. Otherwise the callback loads the local path at once, even if that file
                // does not exist.
                if (url != null && !ruleFile.exists()) {
                    new RuleDownloader(url, ruleFile, callback).execute(new String[0]);
                    continue;
                }
                callback.loadRuleFile(ruleFile);
            }
        }
    }

    @Override
    public void onAudioDeviceChanged(AudioDeviceManager.AudioDevice audioDevice) {
        MonRtcDemoActivity.notifyAudioDevicesChanged((MonRtcDemoActivity) this.target, audioDevice);
    }

    @Override
    public void onTorchSwitched(boolean z) {
        CameraSession.handleTorchSwitched((CameraSession) this.target, z);
    }

    @Override
    public void onZoomed(boolean z) {
        AlarmPagerAdapter.invokeZoomChanged((AlarmPagerAdapter) this.target, z);
    }

    @Override
    public Object getValue2() {
        // Inside one transaction, this deletes all dropped-event rows and stamps the clock's
        // current time as the last metrics upload. Success is marked only after both statements
        // run, so endTransaction in finally rolls both back if either throws.
        MetricsStore metricsStore = (MetricsStore) ((MetricsHolder) this.target).store;
        SQLiteDatabase database = metricsStore.getDatabase();
        database.beginTransaction();
        try {
            database.compileStatement("DELETE FROM log_event_dropped").execute();
            database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + metricsStore.clock.getTime()).execute();
            database.setTransactionSuccessful();
            return null;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public Object get() {
        // Backfills index entries one collection group after another until the document budget is
        // used up. It returns how many documents were processed, which is maxDocuments minus what
        // remains.
        NotificationBuilderData notificationBuilderData = (NotificationBuilderData) this.target;
        PersistenceRef indexRef = (PersistenceRef) notificationBuilderData.indexManagerRef;
        IndexManager indexManager = (IndexManager) indexRef.store.indexManager;
        HashSet processed = new HashSet<>();
        int maxDocuments = notificationBuilderData.maxDocuments;
        int remaining = maxDocuments;
        while (true) {
            // The loop ends when the budget reaches zero or below, when the next index to update
            // has no group, or when that group was already handled in this call. Each group is
            // therefore processed at most once per call.
            if (remaining > 0) {
                Checks.check(indexManager.started, "IndexManager not started");
                IndexEntry nextIndex = (IndexEntry) indexManager.nextIndexToUpdate.peek();
                String collectionGroup = nextIndex != null ? nextIndex.collectionGroup : null;
                if (collectionGroup != null && !processed.contains(collectionGroup)) {
                    LogHelper.log(1, "IndexBackfiller", "Processing collection: %s", collectionGroup);
                    IndexManager currentIndexManager = (IndexManager) indexRef.store.indexManager;
                    SqlComponent localDocuments = (SqlComponent) ((PersistenceRef) notificationBuilderData.documentsRef).store.localDocuments;
                    // Computing the minimum offset requires at least one index on the group, hence
                    // the check.
                    Collection fieldIndexes = currentIndexManager.getFieldIndexes(collectionGroup);
                    Checks.check(!fieldIndexes.isEmpty(), "minOffset was called for collection without indexes");
                    IndexOffset existingOffset = IndexManager.getMinOffset(fieldIndexes);
                    SqlComponent remoteDocuments = (SqlComponent) localDocuments.backingStore;
                    IndexManager parentsIndex = (IndexManager) remoteDocuments.attachment;
                    Checks.check(parentsIndex.started, "IndexManager not started");
                    ArrayList parents = new ArrayList<>();
                    // Every parent path recorded for the group is collected, and the group id is
                    // appended to each to form the collection paths to read.
                    SqlComponent parentsQuery = parentsIndex.db.query("SELECT parent FROM collection_parents WHERE collection_id = ?");
                    parentsQuery.bind(collectionGroup);
                    try (Cursor cursor = parentsQuery.cursor()) {
                        while (cursor.moveToNext()) {
                            parents.add(PathCodec.decode(cursor.getString(0)));
                        }
                    }
                    ArrayList collectionPaths = new ArrayList<>(parents.size());
                    Iterator iterator = parents.iterator();
                    while (iterator.hasNext()) {
                        collectionPaths.add((DocPath) ((DocPath) iterator.next()).append(collectionGroup));
                    }
                    Map documents;
                    // Paths are read in one call while paths times 9 stays under 900, which allows
                    // up to 99 paths. Larger sets are read in batches of 100; e.g. 250 paths give
                    // calls for 0 to 99, 100 to 199 and 200 to 249.
                    if (collectionPaths.isEmpty()) {
                        documents = Collections.EMPTY_MAP;
                    } else if (collectionPaths.size() * 9 < 900) {
                        documents = remoteDocuments.getAll(collectionPaths, existingOffset, remaining, null, null);
                    } else {
                        HashMap batched = new HashMap<>();
                        int end;
                        for (int start = 0; start < collectionPaths.size(); start = end) {
                            int size = collectionPaths.size();
                            end = start + 100;
                            batched.putAll(remoteDocuments.getAll(collectionPaths.subList(start, Math.min(size, end)), existingOffset, remaining, null, null));
                        }
                        OffsetComparator comparator = IndexOffset.DOCUMENT_COMPARATOR;
                        SecureRandom random = Randoms.RANDOM;
                        // Each batch applies the limit on its own, so their union can exceed it.
                        // In that case the entries are sorted with a comparator built on the
                        // document offset order, and only the first remaining ones are kept.
                        if (batched.size() <= remaining) {
                            documents = batched;
                        } else {
                            ArrayList sorted = new ArrayList<>(batched.entrySet());
                            Collections.sort(sorted, new EntryComparator(comparator, 2));
                            HashMap firstEntries = new HashMap<>();
                            documents = firstEntries;
                            for (int k = 0; k < remaining; k++) {
                                firstEntries.put(((Map.Entry) sorted.get(k)).getKey(), ((Map.Entry) sorted.get(k)).getValue());
                            }
                        }
                    }
                    Map overlays;
                    // Budget left over after the documents is filled with overlays whose batch id
                    // is above the group's largest. They are ordered by batch id, path and
                    // document id, and the row limit equals what remains.
                    if (remaining - documents.size() > 0) {
                        SqlComponent overlayCache = (SqlComponent) localDocuments.attachment;
                        int sinceBatchId = existingOffset.largestBatchId;
                        int count = remaining - documents.size();
                        HashMap result = new HashMap<>();
                        String[] lastCollectionPath = new String[1];
                        String[] lastDocumentId = new String[1];
                        int[] lastBatchId = new int[1];
                        TaskBatch backgroundQueue = new TaskBatch();
                        SqliteDb overlayDb = (SqliteDb) overlayCache.backingStore;
                        SqlComponent overlayQuery = overlayDb.query("SELECT overlay_mutation, largest_batch_id, collection_path, document_id  FROM document_overlays WHERE uid = ? AND collection_group = ? AND largest_batch_id > ? ORDER BY largest_batch_id, collection_path, document_id LIMIT ?");
                        overlayQuery.bind((String) overlayCache.attachment, collectionGroup, sinceBatchId, count);
                        OverlayRowConsumer rowConsumer = new OverlayRowConsumer(overlayCache, lastBatchId, lastCollectionPath, lastDocumentId, backgroundQueue, result);
                        overlays = result;
                        overlayQuery.forEach(rowConsumer);
                        // When the row consumer recorded a last path, the remaining overlays of
                        // that same batch after that path and document id are read too, even
                        // beyond the row limit.
                        if (lastCollectionPath[0] != null) {
                            SqlComponent sameBatchQuery = overlayDb.query("SELECT overlay_mutation, largest_batch_id FROM document_overlays WHERE uid = ? AND collection_group = ? AND (collection_path > ? OR (collection_path = ? AND document_id > ?)) AND largest_batch_id = ?");
                            String overlayUid = (String) overlayCache.attachment;
                            String collectionPath = lastCollectionPath[0];
                            sameBatchQuery.bind(overlayUid, collectionGroup, collectionPath, collectionPath, lastDocumentId[0], lastBatchId[0]);
                            try (Cursor cursor = sameBatchQuery.cursor()) {
                                while (cursor.moveToNext()) {
                                    overlayCache.processOverlay(backgroundQueue, overlays, cursor);
                                }
                            }
                            // Work queued while processing overlays is drained before the overlays
                            // are used.
                            backgroundQueue.drain();
                        }
                    } else {
                        overlays = new HashMap<>();
                    }
                    int largestBatchId = -1;
                    // Overlaid keys missing from the documents are added: patch mutations fetch
                    // the stored document, and other mutations get an invalid placeholder. The
                    // largest overlay batch id is tracked, starting from -1.
                    for (Overlay overlay : (Collection<Overlay>) overlays.values()) {
                        if (!documents.containsKey(overlay.mutation.key)) {
                            Mutation mutation = overlay.mutation;
                            Descriptor descriptor = mutation.key;
                            documents.put(descriptor, mutation instanceof PatchMutation ? ((SqlComponent) localDocuments.backingStore).getDocument(descriptor) : MutableDocument.newInvalidDocument(descriptor));
                        }
                        largestBatchId = Math.max(largestBatchId, overlay.largestBatchId);
                    }
                    localDocuments.populateOverlays(overlays, documents.keySet());
                    BatchResult batchResult = BatchResult.of(largestBatchId, localDocuments.computeViews(documents, overlays, Collections.EMPTY_SET));
                    DocumentMap changedDocuments = batchResult.documents;
                    // Index entries are rewritten for the computed documents. The new offset takes
                    // the greatest of the old offset and each changed document's offset, with the
                    // larger of the overlay batch id and the old offset's batch id.
                    currentIndexManager.updateIndexEntries(changedDocuments);
                    Iterator changedIterator = changedDocuments.iterator();
                    IndexOffset maxOffset = existingOffset;
                    while (changedIterator.hasNext()) {
                        IndexOffset candidate = IndexOffset.fromDocument((MutableDocument) ((Map.Entry) changedIterator.next()).getValue());
                        if (candidate.compareTo(maxOffset) > 0) {
                            maxOffset = candidate;
                        }
                    }
                    SnapshotTime readTime = maxOffset.readTime;
                    Descriptor documentKey = maxOffset.documentKey;
                    int batchId = Math.max(batchResult.batchId, existingOffset.largestBatchId);
                    IndexOffset newOffset = new IndexOffset(readTime, documentKey, batchId);
                    LogHelper.log(1, "IndexBackfiller", "Updating offset: %s", newOffset);
                    Checks.check(currentIndexManager.started, "IndexManager not started");
                    // One sequence number increment covers every index of the group. Each index
                    // gets its state row replaced in index_state and is memoized with the new
                    // state.
                    currentIndexManager.sequenceNumber += 1L;
                    for (IndexEntry fieldIndex : (Collection<IndexEntry>) currentIndexManager.getFieldIndexes(collectionGroup)) {
                        int indexId = fieldIndex.indexId;
                        String group = fieldIndex.collectionGroup;
                        ArrayList segments = fieldIndex.segments;
                        long sequenceNumber = currentIndexManager.sequenceNumber;
                        IndexState indexState = new IndexState(sequenceNumber, newOffset);
                        IndexEntry updatedIndex = new IndexEntry(indexId, group, segments, indexState);
                        SqliteDb db = currentIndexManager.db;
                        Integer id = fieldIndex.indexId;
                        String uid = currentIndexManager.uid;
                        Long sequence = currentIndexManager.sequenceNumber;
                        SnapshotTime offsetTime = newOffset.readTime;
                        db.execute("REPLACE INTO index_state (index_id, uid,  sequence_number, read_time_seconds, read_time_nanos, document_key, largest_batch_id) VALUES(?, ?, ?, ?, ?, ?, ?)",
                                id, uid, sequence, offsetTime.timestamp.seconds, offsetTime.timestamp.nanos, PathCodec.encode(newOffset.documentKey.path), newOffset.largestBatchId);
                        currentIndexManager.memoizeIndex(updatedIndex);
                    }
                    // The budget shrinks by the number of changed documents, and the group is
                    // marked so it is not picked again during this call.
                    remaining -= changedDocuments.size();
                    processed.add(collectionGroup);
                    continue;
                }
            }
            return maxDocuments - remaining;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Kind 19 means the images preview; every other kind means the videos preview.
        switch (this.kind) {
            case 19:
                return ImagesPreviewFragment.handleMenuItemClick((ImagesPreviewFragment) this.target, menuItem);
            default:
                return VideosPreviewFragment.handleMenuItemClick((VideosPreviewFragment) this.target, menuItem);
        }
    }

    public void report(long timestamp, CssReader cssReader) {
        // Kinds 4 and 23 make the same update call on different target types; all other kinds call
        // the alternate update with a state target.
        switch (this.kind) {
            case 4:
                FieldUpdaterBase.update(timestamp, cssReader, ((ReportSource) this.target).value);
                return;
            case 23:
                FieldUpdaterBase.update(timestamp, cssReader, ((ReportState) this.target).value);
                return;
            default:
                FieldUpdaterBase.updateOther(timestamp, cssReader, ((ReportState) this.target).value);
                return;
        }
    }
}
