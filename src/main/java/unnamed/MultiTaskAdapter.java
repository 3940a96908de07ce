/*
 * Packs up to four Object slots and a kind code into one object that implements several unrelated
 * callback interfaces. Each interface method casts the slots to the types it needs.
 * onPreferenceChange and then choose a branch by kind. The other callbacks ignore kind and assume
 * one fixed slot layout. A mismatched layout fails with ClassCastException only when the callback
 * runs. The get path stages a local write batch, stores it in SQL tables and saves overlays.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Point;
import android.view.View;

import androidx.preference.Preference;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.navigation.NavigationView;

import cz.renrotix.securitycamera.monitor.CamPreferencesActivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MultiTaskAdapter implements PreferenceChangeListener, TrackInfoFactory, ResultListener, Continuation, ComponentInstanceFactory, ValueSupplier, WindowInsetsListener {
    /**
     * Read only by onPreferenceChange (0 versus any other value) and by then (4 versus any other
     * value).
     */
    public final int kind;
    public final Object first;
    public final Object fourth;
    public final Object second;
    public final Object third;

    /**
     * This is the preset layout for the smart-home branch. kind 1 sends onPreferenceChange to its
     * default case, which reads the slots in exactly this order.
     */
    public MultiTaskAdapter(SmartHomeController controller, Context context, CamPreferencesActivity activity, BaseCameraSettings settings) {
        kind = 1;
        this.first = controller;
        this.fourth = context;
        this.second = activity;
        this.third = settings;
    }

    /**
     * The first result wins. The first call completes the task with its value, and each later call
     * hands its value to the scheduler instead.
     */
    @Override
    public void onSuccess(Object result) {
        TaskSource source = (TaskSource) first;
        AtomicBoolean fulfilled = (AtomicBoolean) second;
        TaskCompletionSource completion = (TaskCompletionSource) third;
        FrameScheduler scheduler = (FrameScheduler) fourth;
        ResultValue value = (ResultValue) result;
        // compareAndSet picks a single winner even across threads. checkState then throws if the
        // task was already completed elsewhere.
        if (fulfilled.compareAndSet(false, true)) {
            AnimatorEndListener.checkState(!completion.getTask().isComplete(), "Already fulfilled first user task");
            completion.setResult(value);
        } else {
            scheduler.enqueue(new QuotaRunnable(24, source, value));
        }

    }

    /**
     * Builds one TrackCandidate per format in the group and flags whether each format fits the
     * viewport. The viewport is taken from the Point slot when non-null, otherwise from params.
     */
    @Override
    public ImmutableItemList createCandidates(int trackGroupIndex, MediaTrackGroup trackGroup, int[] formatSupport) {
        TrackSelectionParams params = (TrackSelectionParams) first;
        String selectedLanguage = (String) second;
        int[] groupSupports = (int[]) third;
        Point viewport = (Point) fourth;
        int groupSupport = groupSupports[trackGroupIndex];
        int viewportWidth;
        if (viewport != null) {
            viewportWidth = viewport.x;
        } else {
            viewportWidth = params.viewportWidth;
        }
        int viewportHeight;
        if (viewport != null) {
            viewportHeight = viewport.y;
        } else {
            viewportHeight = params.viewportHeight;
        }
        boolean orientationMayChange = params.viewportOrientationMayChange;
        int maxPixels;
        // A viewport side of Integer.MAX_VALUE means no limit, so maxPixels stays unbounded and
        // every format counts as within the viewport.
        if (viewportWidth != Integer.MAX_VALUE && viewportHeight != Integer.MAX_VALUE) {
            // maxPixels ends as the smallest pixel count among formats that nearly fill the
            // viewport. If no format qualifies, it stays MAX_VALUE and no format is excluded.
            maxPixels = Integer.MAX_VALUE;
            for (int index = 0; index < trackGroup.length; index++) {
                TrackFormat format = trackGroup.formats[index];
                int width = format.width;
                int height = format.height;
                if (width > 0 && height > 0) {
                    int fitWidth;
                    int fitHeight;
                    // swap the viewport sides when the orientation may change and differs from the format's
                    if (orientationMayChange && (width > height ? 1 : 0) != (viewportWidth > viewportHeight ? 1 : 0)) {
                        fitWidth = viewportHeight;
                        fitHeight = viewportWidth;
                    } else {
                        fitHeight = viewportHeight;
                        fitWidth = viewportWidth;
                    }
                    // Cross-multiplying compares aspect ratios, and the side that meets the
                    // viewport first is pinned. Example: a 1920x1080 format in a 1920x1080
                    // viewport gives 2073600 for both products. maxSize then becomes (1920,
                    // 2073600/1920 = 1080).
                    int widthByFitHeight = width * fitHeight;
                    int heightByFitWidth = height * fitWidth;
                    Point maxSize;
                    if (widthByFitHeight >= heightByFitWidth) {
                        maxSize = new Point(fitWidth, MediaUtil.ceilDivide(heightByFitWidth, width));
                    } else {
                        maxSize = new Point(MediaUtil.ceilDivide(widthByFitHeight, height), fitHeight);
                    }
                    int formatWidth = format.width;
                    int pixels = formatWidth * height;
                    // A format qualifies only when each side reaches 98% of maxSize. In the
                    // example, 1920 >= 1881 and 1080 >= 1058, so maxPixels becomes 2073600. A
                    // 1280x720 format fails 1280 >= 1881 and is not counted.
                    if (formatWidth >= (int) (maxSize.x * 0.98F) && height >= (int) (maxSize.y * 0.98F) && pixels < maxPixels) {
                        maxPixels = pixels;
                    }
                }
            }
        } else {
            maxPixels = Integer.MAX_VALUE;
        }
        ImmutableListBuilder builder = RegularSet.builder();
        for (int index = 0; index < trackGroup.length; index++) {
            TrackFormat format = trackGroup.formats[index];
            int width = format.width;
            int height;
            int pixelCount;
            // A side of -1 marks an unknown size, and such formats get pixelCount -1.
            if (width != -1 && (height = format.height) != -1) {
                pixelCount = width * height;
            } else {
                pixelCount = -1;
            }
            // Unknown-size formats pass only when no limit was found. Otherwise a format passes
            // when its pixel count does not exceed maxPixels.
            boolean withinViewport = maxPixels == Integer.MAX_VALUE || pixelCount != -1 && pixelCount <= maxPixels;
            builder.add(new TrackCandidate(trackGroupIndex, trackGroup, index, params, formatSupport[index], selectedLanguage, groupSupport, withinViewport));
        }
        return builder.build();
    }

    /**
     * kind 0 expects a fragment, smart-home data, settings and a context in slots one to four.
     * Every other kind uses the layout set by the four-argument constructor.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean changed;
        switch (kind) {
            case 0:
                changed = CameraSettingsFragment.onIpCredentialsChange((CameraSettingsFragment) this.first, (SmartHomeSettings.SmartHomeData) this.second, (BaseCameraSettings) this.third, (Context) this.fourth, preference, newValue);
                break;
            default:
                changed = SmartHomeController.onSmartHomePreferenceChange((SmartHomeController) this.first, (Context) this.fourth, (CamPreferencesActivity) this.second, (BaseCameraSettings) this.third, preference, newValue);
        }

        return changed;
    }

    /**
     * The slots hold four qualifier keys. The first three resolve to Executors and the fourth to a
     * ScheduledExecutorService, and all are passed along with the app instance and a stats
     * provider.
     */
    @Override
    public Object create(ComponentLookup container) {
        return new RemoteConfigFactory((AppInstance) container.get(AppInstance.class), container.getProvider(StatsProvider.class), (Executor) container.getQualified((Key) first), (Executor) container.getQualified((Key) second), (Executor) container.getQualified((Key) third), (ScheduledExecutorService) container.getQualified((Key) fourth));
    }

    /**
     * Stages one local write. It reads the documents for the key set, computes base values for
     * field transforms, and stores the batch along with per-document rows. It then saves overlays.
     * Every mutation's key must be in the key set, because its merged document is dereferenced
     * without a null check.
     */
    @Override
    public Object get() {
        TargetChangeProcessor processor = (TargetChangeProcessor) first;
        HashSet keys = (HashSet) second;
        List mutations = (List) third;
        Options writeTime = (Options) fourth;
        HashMap documents = ((LoudnessHolder) processor.remoteDocuments).readAll(keys);
        // Keys whose document has flag 1 are remembered. Their overlay is later built with a null
        // mask.
        HashSet flaggedKeys = new HashSet<>();
        for (Map.Entry entry : (Set<Map.Entry>) documents.entrySet()) {
            if (Flags.same(((TargetInfo) entry.getValue()).flags, 1)) {
                flaggedKeys.add((Descriptor) entry.getKey());
            }
        }
        LoudnessHolder documentsView = (LoudnessHolder) processor.documentsView;
        HashMap overlays = new HashMap<>();
        documentsView.collectOverlays(overlays, documents.keySet());
        HashMap overlayedDocuments = documentsView.mergeResults(documents, overlays, new HashSet<>());
        ArrayList baseMutations = new ArrayList<>();
        // Each transform is applied to the current merged field value. A mutation with at least
        // one non-null result gets a patch base mutation covering exactly those fields.
        for (DocMutation mutation : (List<DocMutation>) mutations) {
            TargetInfo document = ((TargetEntry) overlayedDocuments.get(mutation.key)).info;
            SnapshotHandler baseValue = null;
            for (CompositeKey transform : (List<CompositeKey>) mutation.transforms) {
                DocumentFieldPath path = transform.first;
                ProtoValue existing = document.reader.get(path);
                ProtoValue computed = transform.second.apply(existing);
                if (computed != null) {
                    if (baseValue == null) {
                        baseValue = new SnapshotHandler();
                    }
                    baseValue.set(transform.first, computed);
                }
            }
            if (baseValue != null) {
                baseMutations.add(new PatchDocMutation(mutation.key, baseValue, SnapshotHandler.extractMask(baseValue.build().fieldsMap()), new PatchOptions(null, Boolean.TRUE)));
            }
        }
        ViewSnapshotHandler queue = (ViewSnapshotHandler) processor.mutationQueue;
        // Batch ids come from the queue's counter, which is read and then incremented, so
        // consecutive calls get consecutive ids.
        int batchId = queue.nextBatchId;
        queue.nextBatchId = batchId + 1;
        BatchInfo batch = new BatchInfo(batchId, writeTime, baseMutations, mutations);
        RemoteSerializer remoteSerializer = (RemoteSerializer) queue.remoteSerializer;
        // The proto records the id, the encoded write time, the base writes, and then the user
        // writes. Each edit of builder.instance is preceded by prepare.
        ByteStringBase builder = BatchProto.newBuilder();
        builder.prepare();
        BatchProto proto = (BatchProto) builder.instance;
        int id = batch.batchId;
        BatchProto.setBatchId(proto, id);
        Serializer serializer = (Serializer) remoteSerializer.serializer;
        com.google.protobuf.m timestamp = Serializer.encodeTimestamp(batch.writeTime);
        builder.prepare();
        BatchProto.setWriteTime((BatchProto) builder.instance, timestamp);
        ArrayList batchBaseMutations = batch.baseMutations;
        int size = batchBaseMutations.size();
        int index = 0;
        while (index < size) {
            Object item = batchBaseMutations.get(index);
            index++;
            WriteProto write = serializer.encodeMutation((DocMutation) item);
            builder.prepare();
            BatchProto.addBaseWrite((BatchProto) builder.instance, write);
        }
        for (DocMutation mutation : (List<DocMutation>) batch.mutations) {
            WriteProto write = serializer.encodeMutation(mutation);
            builder.prepare();
            BatchProto.addWrite((BatchProto) builder.instance, write);
        }
        com.google.protobuf.a message = (BatchProto) builder.build();
        QueryPipeline database = (QueryPipeline) queue.database;
        String uid = (String) queue.uid;
        // One row per batch holds the serialized proto. The per-document rows below reuse one
        // compiled statement, with bindings cleared before each key.
        database.execute("INSERT INTO mutations (uid, batch_id, mutations) VALUES (?, ?, ?)", uid, batchId, message.d());
        HashSet writtenKeys = new HashSet<>();
        SQLiteStatement statement = database.db.compileStatement("INSERT INTO document_mutations (uid, path, batch_id) VALUES (?, ?, ?)");
        for (DocMutation mutation : (List<DocMutation>) mutations) {
            Descriptor key = mutation.key;
            // Duplicate keys among the mutations produce only one document_mutations row and one
            // index update.
            if (!writtenKeys.add(key)) {
                continue;
            }
            Object[] args = {uid, EncodingProto.encode(key.path), batchId};
            statement.clearBindings();
            QueryPipeline.bindArgs(statement, args);
            statement.executeUpdateDelete();
            ((CollectionIndex) queue.indexManager).add(key.parent());
        }
        HashMap overlayMutations = new HashMap<>();
        // For each key the batch touches, applyTo folds the batch into the merged document and
        // yields the mask used to build that key's overlay. A null overlay is not stored.
        for (Descriptor key : (HashSet<Descriptor>) batch.keys()) {
            TargetInfo document = ((TargetEntry) overlayedDocuments.get(key)).info;
            MaskedFields mask = batch.applyTo(document, ((TargetEntry) overlayedDocuments.get(key)).changedFields);
            if (flaggedKeys.contains(key)) {
                mask = null;
            }
            DocMutation overlay = DocMutation.fromDocument(document, mask);
            if (overlay != null) {
                overlayMutations.put(key, overlay);
            }
            // Documents with flag 1 have their version reset to VersionStamp.EMPTY after their
            // overlay is computed.
            if (Flags.same(document.flags, 1)) {
                document.setVersion(VersionStamp.EMPTY);
            }
        }
        ((LoudnessHolder) processor.overlayCache).saveOverlays(id, overlayMutations);
        // The result carries the batch id and the merged document map.
        return WriteResult.of(id, overlayedDocuments);
    }

    /**
     * Forwards to the status fragment's inset handler with the toolbar, a view and the navigation
     * view from the slots.
     */
    @Override
    public InsetsSnapshot onApplyWindowInsets(View view, InsetsSnapshot windowInsets) {
        return CamStatusFragment.applyInsets((CamStatusFragment) first, (MaterialToolbar) this.second, (View) this.third, (NavigationView) this.fourth, view, windowInsets);
    }

    /**
     * kind 4 continues an email-link sign-in. Any other kind performs a callable function request
     * once the task yields a call context.
     */
    @Override
    public Object then(Task task) {
        Object result;
        int kind = this.kind;
        Object fourth = this.fourth;
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        String functionName;
        URL url;
        switch (kind) {
            case 4:
                EmailLinkHandler handler = (EmailLinkHandler) first;
                LinkHelper linkHelper = (LinkHelper) second;
                LinkCredential credential = (LinkCredential) third;
                ViewState response = (ViewState) fourth;
                Application application = handler.getApplication();
                linkHelper.getClass();
                LinkHelper.prepare(application);
                Task linked;
                // On success, the credential is linked to the session in the result, and the chain
                // continues with the response; failures of that chain are logged. On failure, the
                // incoming task is returned unchanged, so its error propagates.
                if (task.isSuccessful()) {
                    linked = ((ParcelableSessionInfo) task.getResult()).sessionInfo.link(credential).continueWithTask(new SequenceTask(response, 3)).addOnFailureListener(new FailureListener(3, "EmailLinkSignInHandler", "linkWithCredential+merge failed."));
                } else {
                    linked = task;
                }

                result = linked;
                break;
            default:
                CloudCallConfig config = (CloudCallConfig) first;
                functionName = (String) second;
                CallOptions options = (CallOptions) fourth;
                // A failed context task becomes a failed task carrying the same exception.
                if (!task.isSuccessful()) {
                    result = Tasks.forException(task.getException());
                } else {
                    FunctionResult callContext = (FunctionResult) task.getResult();
                    // Region, project id and function name fill the default host pattern. A
                    // configured customOrigin replaces it with the origin, a slash and the
                    // function name.
                    String defaultUrl = String.format("https://%1$s-%2$s.cloudfunctions.net/%3$s", config.region, config.projectId, functionName);
                    String customOrigin = config.customOrigin;
                    String target = customOrigin != null ? Flags.concat(customOrigin, "/", functionName) : defaultUrl;

                    try {
                        url = new URL(target);
                    } catch (MalformedURLException e) {
                        ErrorReporter.report(e);
                        return null;
                    }

                    result = config.call(url, third, callContext, options);
                }
        }

        return result;
    }

    /**
     * General constructor. The caller must fill the slots in the layout expected by the callback
     * that will be invoked.
     */
    public MultiTaskAdapter(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
}
