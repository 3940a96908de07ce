/*
 * Bundles many unrelated deferred actions into one Runnable. The kind chosen at construction picks
 * a branch of run(), and target is cast to the type that branch expects. The branches cover an
 * idle-connection check, session startup with replay of stored writes, a WebSocket connect and
 * handshake, and a blocking socket writer loop. Others handle menu, pager and search-field
 * refreshes, RPC timeouts, ad-callback failure notices and a wake-lock timeout release. The only
 * state is those two fields, and each run acts on the target's state at that moment.
 */
package unnamed;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.internal.ads.zzblr;
import com.google.android.gms.internal.ads.zzbwh;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.tubesock.WebSocketException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public final class DispatchRunnable8 implements Runnable {
    /**
     * Selects the branch in run(): values 0 to 28 have their own cases, and any other value falls
     * to the default branch.
     */
    public final int kind;
    /**
     * Must be of the type the chosen branch casts to, or run() fails with a ClassCastException.
     */
    public final Object target;

    /**
     * Always sets kind 29, which run() handles in its default branch, so target must be a
     * ConfigHolder.
     */
    public DispatchRunnable8(ConfigHolder target, boolean enabled) {
        this.kind = 29;
        this.target = target;
    }

    /**
     * The caller must pair kind with a target of the matching type.
     */
    public DispatchRunnable8(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                AnalyticsLogger logger = (AnalyticsLogger) this.target;
                logger.idleTimer = null;
                long now = System.currentTimeMillis();
                // Disconnects only when the logger is active and more than 60000 ms have passed
                // since lastActivity. With lastActivity 10000 and now 70000, 70000 <= 70000 holds,
                // so reset() runs. At now 70001 an active logger disconnects with reason
                // connection_idle.
                if (!logger.isActive() || now <= logger.lastActivity + 60000) {
                    logger.reset();
                    return;
                } else {
                    logger.disconnect("connection_idle");
                    return;
                }
            }
            case 1:
                ((ServiceHolder) this.target).service.stop();
                return;
            case 2:
                ((SyncWorker) this.target).flush();
                return;
            case 3: {
                // Starts a session: builds the connection and its settings, queues setup tasks,
                // connects, picks persisted or empty write storage, builds the local and server
                // sync trees and replays stored writes into the server tree.
                SessionInitializer init = (SessionInitializer) this.target;
                SessionParams params = init.params;
                String sessionId = params.sessionId;
                String key = params.key;
                boolean persistent = params.persistent;
                DocumentField docField = new DocumentField(sessionId, key, persistent, 2);
                SessionContext context = init.context;
                FrameScheduler frameScheduler = context.frameScheduler();
                DataHolder store = context.store;
                EventBridge cache = context.cache;
                QuerySpec spec1 = context.buildSpec();
                FocusChangeListener focus = new FocusChangeListener(14, cache, spec1);
                InstanceIdRecord instanceId = context.instanceId;
                QuerySpec spec2 = context.buildSpec();
                FocusChangeListener focus1 = new FocusChangeListener(14, instanceId, spec2);
                QuerySpec spec3 = context.buildSpec();
                boolean persist = context.persist;
                String appKey = context.appKey;
                AppConfig config = context.config;
                config.load();
                String name = config.info.name;
                // Mode 0 is Context.MODE_PRIVATE, so settings receive the path of a private app
                // directory named sslcache.
                String absolutePath = ((Context) context.frameScheduler().appContext).getApplicationContext().getDir("sslcache", 0).getAbsolutePath();
                SessionSettings settings = new SessionSettings(store, focus, focus1, spec3, persist, appKey, name, absolutePath);
                frameScheduler.getClass();
                AnalyticsLogger analytics = new AnalyticsLogger(settings, docField, init);
                ((AppConfig) frameScheduler.fetcher).addListener(new ForegroundStateListener(analytics));
                init.analytics = analytics;
                EventBridge cache2 = context.cache;
                QuerySpec querySpec = (QuerySpec) context.clients.spec;
                // Two tasks are queued, on the lazies of cache and of instanceId, each paired with
                // the clients spec, and both are queued before connect() is called.
                BodyLogEntry taskBody = new BodyLogEntry(init, 7);
                ((Lazy2) cache2.lazy).schedule(new ScheduledTask(querySpec, taskBody, 2));
                InstanceIdRecord instanceId2 = context.instanceId;
                QuerySpec querySpec2 = (QuerySpec) context.clients.spec;
                DelegateHolder delegateTask = new DelegateHolder(init, 6);
                ((Lazy2) instanceId2.lazy).schedule(new ScheduledTask(querySpec2, delegateTask, 0));
                init.analytics.connect();
                String id = params.sessionId;
                WriteSource writes;
                // With persistence on, writes come from storage keyed by session id plus persist
                // key; otherwise EmptyWrites is used.
                if (context.persist) {
                    FrameScheduler scheduler = context.scheduler;
                    scheduler.getClass();
                    String persistKey = context.persistKey;
                    // Key is sessionId, an underscore, then persistKey; for example, id s1 with
                    // key main gives s1_main.
                    String s = StringUtils2.k(id, "_", persistKey);
                    HashSet keys = (HashSet) scheduler.persistKeys;
                    // Each key may be used once per scheduler: a second session with the same id
                    // and persist key throws DatabaseException.
                    if (keys.contains(s)) {
                        String s1 = HashHelper.i("SessionPersistenceKey '", persistKey, "' has already been used.");
                        throw new DatabaseException(s1);
                    }
                    // The key is recorded before the storage objects are built, so it stays taken
                    // even if a later step throws.
                    keys.add(s);
                    StorageKey storageKey = new StorageKey((Context) scheduler.appContext, context, s);
                    long startTime = context.startTime;
                    TimestampHolder timestamp = new TimestampHolder();
                    timestamp.value = startTime;
                    writes = new PersistedWrites(context, storageKey, timestamp);
                } else {
                    writes = new EmptyWrites();
                }
                BodyLogEntry entry = new BodyLogEntry(11);
                entry.order = Sorting.DEFAULT_ORDER;
                init.bodyLog = entry;
                init.clientHolder = new ClientHolder(15);
                ValueBuffer valueBuffer = new ValueBuffer();
                init.loudness = new LoudnessHolder(null, null, valueBuffer, 27);
                EmptyWrites emptyWrites = new EmptyWrites();
                ObjectAdapter adapter = new ObjectAdapter(init, 3);
                // The local tree gets its own fresh EmptyWrites; only the server tree is given the
                // chosen write source.
                init.localTree = new SyncTree(context, emptyWrites, adapter);
                ListenerAdapter listenerAdapter = new ListenerAdapter(init);
                init.serverTree = new SyncTree(context, writes, listenerAdapter);
                LoudnessHolder sink = init.loudnessSink;
                List writeList = writes.getWrites();
                // Built once and passed to every applyOverwrite and applyMerge call in the replay
                // loop.
                HashMap map = TreeUtils.buildMap(init.source);
                // Starting at Long.MIN_VALUE lets the first write pass the order check whatever
                // its id.
                long lastWriteId = Long.MIN_VALUE;
                for (PendingWrite write : (List<PendingWrite>) writeList) {
                    TaskAction task = new TaskAction(14, init, write, false);
                    long writeId = write.id;
                    PathKey path = write.path;
                    // Stored write ids must strictly increase; a repeated or lower id logs a
                    // warning and returns here, so the two flags at the end are not set.
                    if (lastWriteId >= writeId) {
                        LogUtil.warn("Write ids were not in order.");
                        return;
                    }
                    // Keeps lastId one past the latest restored write; with ids 4 then 7 it ends
                    // at 8.
                    init.lastId = 1 + writeId;
                    // Overwrites are sent as action p with the full value as JSON; merges are sent
                    // as action m with the merge JSON; each send gets its own TaskAction for that
                    // write.
                    if (write.isOverwrite()) {
                        if (sink.isEnabled()) {
                            sink.log(null, StringUtils.withPrefix(writeId, "Restoring overwrite with id "));
                        }
                        lastWriteId = writeId;
                        init.analytics.write("p", path.asString(), write.value().toJson(true), null, task);
                        ChildNodes value = write.value();
                        SyncTree tree = init.serverTree;
                        // The resolved value is then applied to the server tree inside a
                        // persistence transaction, together with the write's path, id and original
                        // value.
                        ChildNodes merged = TreeUtils.applyOverwrite(value, new QueryKey(tree, path), map);
                        SyncTree tree2 = init.serverTree;
                        PathKey path2 = write.path;
                        ChildNodes value2 = write.value();
                        long writeId2 = write.id;
                        tree2.getClass();
                        Assertions.check("We shouldn't be persisting non-visible writes.", true);
                        List result = (List) tree2.persistenceManager.runInTransaction(new SubscribeTask(tree2, false, path2, value2, writeId2, merged));
                        continue;
                    } else {
                        lastWriteId = writeId;
                        if (sink.isEnabled()) {
                            sink.log(null, StringUtils.withPrefix(writeId, "Restoring merge with id "));
                        }
                        init.analytics.write("m", path.asString(), write.merge().toJson(), null, task);
                        CompoundNode mergeNode = TreeUtils.applyMerge(write.merge(), init.serverTree, path, map);
                        SyncTree tree3 = init.serverTree;
                        PathKey path3 = write.path;
                        CompoundNode merge3 = write.merge();
                        long writeId3 = write.id;
                        List result2 = (List) tree3.persistenceManager.runInTransaction(new MergeTask(tree3, path3, merge3, writeId3, mergeNode));
                    }
                }
                // Both flags are set to false only after every stored write has been replayed.
                Key first = FlagKeys.FIRST_FLAG;
                Boolean flag = Boolean.FALSE;
                init.setValue(first, flag);
                init.setValue(FlagKeys.SECOND_FLAG, flag);
                return;
            }
            case 4: {
                MessageBus bus = (MessageBus) this.target;
                // Flush is skipped once the bus is closed.
                if (!bus.closed) {
                    bus.transport.flush();
                    return;
                }
                return;
            }
            case 5: {
                TaskEventHolder holder = (TaskEventHolder) this.target;
                MessageBus bus = (MessageBus) holder.owner.bus;
                TaskEvent event = holder.event;
                Tag tag = MessageBus.TAG;
                bus.dispatch(event);
                return;
            }
            case 6:
                ((RetryingNameResolver) this.target).shutdown();
                return;
            case 7: {
                SearchView.SearchAutoComplete view = (SearchView.SearchAutoComplete) this.target;
                // The keyboard is shown only while f is set, and f is cleared afterwards, so one
                // request shows it once; input_method is Context.INPUT_METHOD_SERVICE.
                if (view.f) {
                    ((InputMethodManager) view.getContext().getSystemService("input_method")).showSoftInput(view, 0);
                    view.f = false;
                    return;
                }
                return;
            }
            case 8:
                ((StaggeredGridLayoutManager) this.target).I0();
                return;
            case 9: {
                // performClick runs the view's click handling, then jumpDrawablesToCurrentState
                // snaps its state drawables to the new state without a transition animation.
                View view = ((TextInputLayout) this.target).c.m;
                view.performClick();
                view.jumpDrawablesToCurrentState();
                return;
            }
            case 10:
                ((Toolbar) this.target).v();
                return;
            case 11: {
                MenuOwner owner = (MenuOwner) this.target;
                Window.Callback callback = owner.callback;
                Menu menu = owner.getMenu();
                BatchingMenu builder;
                // Only a BatchingMenu is batched; other menu types get their changes applied one
                // at a time.
                if (menu instanceof BatchingMenu) {
                    builder = (BatchingMenu) menu;
                } else {
                    builder = null;
                }
                if (builder != null) {
                    builder.startBatch();
                }
                try {
                    menu.clear();
                    // Panel 0 is the options panel. If the callback declines to create or prepare
                    // it, the menu is cleared again so no half-built items remain.
                    if (!callback.onCreatePanelMenu(0, menu) || !callback.onPreparePanel(0, null, menu)) {
                        menu.clear();
                    }
                    return;
                } finally {
                    if (builder != null) {
                        builder.endBatch();
                    }
                }
            }
            case 12:
                ((StateHolder) this.target).setState(0);
                return;
            case 13: {
                ViewPager pager = (ViewPager) this.target;
                // State 0 is SCROLL_STATE_IDLE, set before populate() lays out the pages.
                pager.setScrollState(0);
                pager.populate();
                return;
            }
            case 14: {
                // Opens the socket, performs the WebSocket handshake, then hands the streams to
                // the writer and reader; any failure is reported through the listener.
                SocketClient client = (SocketClient) this.target;
                connect: {
                    Throwable error;
                    try {
                        Socket socket = client.openSocket();
                        // The socket is stored under the client lock. If state is 5 at that
                        // moment, the new socket is closed and dropped, and the run ends.
                        synchronized (client) {
                            client.socket = socket;
                            if (client.state == 5) {
                                try {
                                    client.socket.close();
                                } catch (IOException e) {
                                    throw new RuntimeException(e);
                                }
                                client.socket = null;
                                break connect;
                            }
                        }
                        InputStream inputStream = socket.getInputStream();
                        DataInputStream stream = new DataInputStream(inputStream);
                        OutputStream outputStream = socket.getOutputStream();
                        // Sends the handshake request, then reads the response one byte at a time
                        // until an empty line.
                        outputStream.write(client.handshake.buildRequest());
                        // Each response line must fit in 1000 bytes; reaching the 1000th byte
                        // without a finished line throws.
                        byte[] line = new byte[1000];
                        ArrayList lines = new ArrayList();
                        int done = 0;
                        int pos = 0;
                        // Read the response header lines up to the empty line that ends them
                        while (done == 0) {
                            int read = stream.read();
                            if (read == -1) {
                                throw new WebSocketException("Connection closed before handshake was complete");
                            }
                            byte lastByte = line[pos] = (byte) read;
                            int next = pos + 1;
                            // A line ends at LF (10) preceded by CR (13). The whole 1000-byte
                            // buffer is decoded, and trim() drops the CRLF and the unused zero
                            // bytes. A line holding only CRLF therefore ends the headers, while
                            // one like HTTP/1.1 101 Switching Protocols keeps its text.
                            if (lastByte == 10) {
                                pos--;
                                if (line[pos] == 13) {
                                    Charset charset = SocketClient.CHARSET;
                                    String text = new String(line, charset);
                                    if (text.trim().equals("")) {
                                        done = 1;
                                    } else {
                                        lines.add(text.trim());
                                    }
                                    // A fresh buffer keeps bytes of the previous line out of the
                                    // next one.
                                    line = new byte[1000];
                                    pos = 0;
                                    continue;
                                }
                            }
                            // An LF with no CR before it is kept as an ordinary byte.
                            if (next == 1000) {
                                Charset charset = SocketClient.CHARSET;
                                String message = "Unexpected long line in handshake: " + new String(line, charset);
                                throw new WebSocketException(message);
                            }
                            pos = next;
                        }
                        SocketHandshake handshake = client.handshake;
                        // The first line is the status line; it is checked, then removed so only
                        // header lines remain.
                        String statusLine = (String) lines.get(0);
                        handshake.getClass();
                        SocketHandshake.checkStatus(statusLine);
                        lines.remove(0);
                        HashMap headers = new HashMap();
                        int size = lines.size();
                        int headerIndex = 0;
                        while (headerIndex < size) {
                            Object headerLine = lines.get(headerIndex);
                            headerIndex++;
                            // Splits at the first colon-space only, so values containing it stay
                            // whole. Names and values are lowercased with Locale.US before
                            // checkHeaders, and a repeated name keeps its last value. A line
                            // without colon-space throws at parts[1], and the generic catch
                            // reports it.
                            String[] parts = ((String) headerLine).split(": ", 2);
                            String name = parts[0];
                            Locale locale = Locale.US;
                            headers.put(name.toLowerCase(locale), parts[1].toLowerCase(locale));
                        }
                        client.handshake.getClass();
                        SocketHandshake.checkHeaders(headers);
                        SocketWriter writer = client.writer;
                        writer.getClass();
                        // Only after the headers pass does the writer get a channel over the same
                        // output stream and the reader the same input stream; state 3 is set
                        // before the writer thread starts.
                        writer.channel = Channels.newChannel(outputStream);
                        client.reader.stream = stream;
                        client.state = 3;
                        client.writer.thread.start();
                        TaskAction listener = client.listener;
                        ((ExecutorHolder) listener.target).executor.execute(new WebSocketTask(listener, 0));
                        client.reader.startReading();
                        break connect;
                    } catch (WebSocketException socketError) {
                        try {
                            client.listener.onError(socketError);
                            break connect;
                        } catch (Throwable th) {
                            error = th;
                        }
                    } catch (Throwable cause) {
                        try {
                            TaskAction listener2 = client.listener;
                            String message = "error while connecting: " + cause.getMessage();
                            listener2.onError(new WebSocketException(message, cause));
                            break connect;
                        } catch (Throwable th) {
                            error = th;
                        }
                    }
                    // If onError itself throws, resources are released and that throwable is
                    // rethrown as is, even when checked.
                    client.releaseResources();
                    throw rethrowUnchecked(error);
                }
                // Every normal exit from the labeled block, including success, ends by calling
                // releaseResources().
                client.releaseResources();
                return;
            }
            case 15: {
                SocketWriter writer = (SocketWriter) this.target;
                try {
                    // take() blocks until a buffer arrives; each buffer is written to the channel
                    // until the writer is closed or its thread interrupted.
                    while (!writer.closed && !Thread.interrupted()) {
                        ByteBuffer buffer = (ByteBuffer) writer.queue.take();
                        writer.channel.write(buffer);
                    }
                    // After the loop ends, buffers still in the queue are written out.
                    for (int i = 0; i < writer.queue.size(); i++) {
                        ByteBuffer buffer = (ByteBuffer) writer.queue.take();
                        writer.channel.write(buffer);
                    }
                    return;
                } catch (IOException e) {
                    WebSocketException socketError = new WebSocketException("IO Exception", e);
                    SocketClient client = writer.client;
                    client.listener.onError(socketError);
                    if (client.state == 3) {
                        client.releaseResources();
                    }
                    client.clearState();
                    return;
                } catch (InterruptedException e) {
                    return;
                }
            }
            case 16:
                ((ConnectionHolder) this.target).cleanup();
                return;
            case 17: {
                GoogleClient client = ((ConnectionHolder) ((DelegateHolder) this.target).delegate).client;
                // The disconnect reason is the client's class name followed by the signed-out
                // text.
                client.disconnect(client.getClass().getName().concat(" disconnecting because it was signed out."));
                return;
            }
            case 18:
                ((EventSource) this.target).dispatcher.dispatch(new Bundle2(4, null, null));
                return;
            case 19:
                releaseOnTimeout();
                return;
            case 20: {
                ThreadBinding binding = (ThreadBinding) this.target;
                // The running thread is passed in before zza is called; this order is kept.
                binding.zzc(Thread.currentThread());
                binding.zza();
                return;
            }
            case 21: {
                ActivityHolder holder = (ActivityHolder) this.target;
                // The activity is finished only if shouldFinish is set when this runs.
                if (holder.shouldFinish) {
                    holder.activity.finish();
                    return;
                }
                return;
            }
            case 22: {
                IOException timeout = new IOException("TIMEOUT");
                // trySetException returns false when the task already has a result, so No response
                // is logged only when the timeout wins.
                if (((TaskCompletionSource) this.target).trySetException(timeout)) {
                    Log.w("Rpc", "No response");
                    return;
                }
                return;
            }
            case 23: {
                RpcCall call = (RpcCall) this.target;
                Transport transport = call.channel;
                // Mode is set to 0 before sending, and the call completes with the same empty
                // payload that was sent.
                transport.setMode(0);
                Payload payload = Payloads.EMPTY;
                transport.send(24, 6, payload);
                call.complete(payload);
                return;
            }
            case 24:
                ((ServiceTask) this.target).drainQueue();
                return;
            case 25: {
                AdCallback callback = ((InterstitialHolder) this.target).wrapper.callback;
                // A null callback means nothing is notified; a RemoteException from the call is
                // logged and not rethrown.
                if (callback != null) {
                    try {
                        callback.zzc(1);
                        return;
                    } catch (RemoteException e) {
                        AdLogger.warning("Could not notify onAdFailedToLoad event.", e);
                        return;
                    }
                }
                return;
            }
            case 26: {
                AdCallback callback = ((RewardedHolder) this.target).callback;
                // Same handling as the interstitial case: skip if null, log a RemoteException.
                if (callback != null) {
                    try {
                        callback.zzc(1);
                        return;
                    } catch (RemoteException e) {
                        AdLogger.warning("Could not notify onAdFailedToLoad event.", e);
                        return;
                    }
                }
                return;
            }
            case 27: {
                zzblr callback = ((NativeHolder) this.target).callback;
                // Reports an empty list to the callback, if there is one.
                if (callback != null) {
                    try {
                        callback.zzb(Collections.EMPTY_LIST);
                        return;
                    } catch (RemoteException e) {
                        AdLogger.warning("Could not notify onComplete event.", e);
                        return;
                    }
                }
                return;
            }
            case 28: {
                zzbwh callback = (zzbwh) this.target;
                // The target itself is the callback and may be null, in which case nothing
                // happens.
                if (callback != null) {
                    try {
                        callback.zzf(1);
                        return;
                    } catch (RemoteException e) {
                        AdLogger.warningWithCallerLine("#007 Could not call remote method.", e);
                        return;
                    }
                }
                return;
            }
            default:
                ((ReferrerContext) ((ConfigHolder) this.target).referrer).clear();
                return;
        }
    }

    /**
     * Runs when the wake lock's timeout elapses. Under its lock, a lock that is still held is
     * logged with its tag and force-released. If it is still held after that, holdCount is set to
     * 1 and notifyReleased() is called.
     */
    private final void releaseOnTimeout() {
        TimedWakeLock wakeLock = (TimedWakeLock) this.target;
        synchronized (wakeLock.lock) {
            if (wakeLock.isHeld()) {
                Log.e("WakeLock", String.valueOf(wakeLock.tag).concat(" ** IS FORCE-RELEASED ON TIMEOUT **"));
                wakeLock.forceRelease();
                if (!wakeLock.isHeld()) {
                    return;
                }
                wakeLock.holdCount = 1;
                wakeLock.notifyReleased();
            }
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Declared to return RuntimeException so callers can write throw rethrowUnchecked(e). The
        // cast to T is erased at run time, so the original throwable propagates unchanged.
        throw (T) thrown;
    }
}
