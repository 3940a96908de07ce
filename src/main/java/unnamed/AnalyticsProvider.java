/*
 * One class serves several unrelated interfaces, and four shared instances differ only in kind.
 * Helpers gather lowercase keywords from a view and test strings against keyword lists. Each
 * helper first checks InstrumentationGuard.crashedObjects, then passes any Throwable to
 * handleThrowable and returns null or false. Static helpers turn a media load error held in a
 * DataHolder into a fallback decision or a retry delay. The instance methods make it an empty tree
 * node, a token-refresh operation factory, an integer field writer and an audio track builder.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.media3.common.ParserException;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.upstream.Loader;

import com.google.android.gms.internal.measurement.zzmz;
import com.google.android.gms.internal.measurement.zznk;
import com.google.android.gms.internal.measurement.zznr;
import com.google.android.gms.internal.measurement.zznw;
import com.google.android.gms.internal.measurement.zzpg;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AnalyticsProvider implements TreeNode, FieldWriter, ValueSource, InstanceFactory, OperationFactory, TokenTypeProvider, Switchable {
    /**
     * The first instance guards keyword matching in containsAnyKeyword, and third becomes both
     * children of the node built by insert.
     */
    public static final AnalyticsProvider first = new AnalyticsProvider(0);
    public static final AnalyticsProvider second = new AnalyticsProvider(1);
    public static final AnalyticsProvider third = new AnalyticsProvider(2);
    public static final AnalyticsProvider fourth = new AnalyticsProvider(3);
    public final int kind;

    public AnalyticsProvider(int i) {
        this.kind = i;
    }

    /**
     * Returns null without doing any work once this class is in the crashed set. It also returns
     * null after reporting any Throwable that escapes. Candidates are kept only at 1 to 100
     * characters and are lowercased.
     */
    public static final ArrayList collectViewKeywords(View view) {
        if (InstrumentationGuard.crashedObjects.contains(AnalyticsProvider.class)) {
            return null;
        }
        try {
            ArrayList arrayList = new ArrayList();
            arrayList.add(ViewHierarchy.describe(view));
            Object tag = view.getTag();
            if (tag != null) {
                arrayList.add(tag.toString());
            }
            CharSequence contentDescription = view.getContentDescription();
            if (contentDescription != null) {
                arrayList.add(contentDescription.toString());
            }
            // A view id with no matching resource throws Resources.NotFoundException; swallowing
            // it keeps the description, tag and content description already gathered.
            try {
                if (view.getId() != -1) {
                    String resourceName = view.getResources().getResourceName(view.getId());
                    resourceName.getClass();
                    Pattern compile = Pattern.compile("/");
                    compile.getClass();
                    StringHelper.checkLimit(0);
                    Matcher matcher = compile.matcher(resourceName);
                    List parts;
                    if (!matcher.find()) {
                        parts = Preconditions.listOf(resourceName.toString());
                    } else {
                        // split the resource name on every "/"
                        ArrayList pieces = new ArrayList(10);
                        int start = 0;
                        // Each match ends one piece and starts the next, and the text after the
                        // last slash is added after the loop: "pkg:id/save" yields ["pkg:id",
                        // "save"].
                        do {
                            pieces.add(resourceName.subSequence(start, matcher.start()).toString());
                            start = matcher.end();
                        } while (matcher.find());
                        pieces.add(resourceName.subSequence(start, resourceName.length()).toString());
                        parts = pieces;
                    }
                    String[] strArr = (String[]) ((Collection) parts).toArray(new String[0]);
                    // Only names with exactly one slash contribute their entry name; "a/b/c"
                    // splits into three parts and adds nothing.
                    if (strArr.length == 2) {
                        arrayList.add(strArr[1]);
                    }
                }
            } catch (Resources.NotFoundException unused) {
            }
            ArrayList keywords = new ArrayList();
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                String str = (String) it.next();
                if (str.length() > 0 && str.length() <= 100) {
                    String lowerCase = str.toLowerCase();
                    lowerCase.getClass();
                    keywords.add(lowerCase);
                }
            }
            return keywords;
        } catch (Throwable throwable) {
            InstrumentationGuard.handleThrowable(AnalyticsProvider.class, throwable);
            return null;
        }
    }

    /**
     * Offers a fallback only for an HTTP status of 403, 404, 410, 416, 500 or 503 when more than
     * one track is still not excluded; every other case gives null. Example: 4 tracks with 2
     * excluded leaves 2, so (2, 60000 ms, 0) is returned, while 3 excluded leaves 1 and gives
     * null.
     */
    public static FallbackDecision getRetryPolicy(FallbackChoices choices, DataHolder dataHolder) {
        IOException error = (IOException) dataHolder.value;
        if (error instanceof HttpDataSource.InvalidResponseCodeException) {
            int responseCode = ((HttpDataSource.InvalidResponseCodeException) error).responseCode;
            if (responseCode == 403 || responseCode == 404 || responseCode == 410 || responseCode == 416 || responseCode == 500 || responseCode == 503) {
                int trackCount = choices.trackCount;
                int excludedCount = choices.excludedTrackCount;
                if (trackCount - excludedCount > 1) {
                    return new FallbackDecision(2, 60000L, 0);
                }
                return null;
            }
            return null;
        }
        return null;
    }

    /**
     * Parser errors, missing files, blocked cleartext traffic and unexpected loader errors get the
     * constant Long.MIN_VALUE + 1 instead of a delay. The same happens when any error in the cause
     * chain is a DataSourceException with reason 2008.
     */
    public static long getRetryDelayMs(DataHolder dataHolder) {
        IOException error = (IOException) dataHolder.value;
        if (!(error instanceof ParserException) && !(error instanceof FileNotFoundException) && !(error instanceof HttpDataSource.CleartextNotPermittedException) && !(error instanceof Loader.UnexpectedLoaderException)) {
            for (Throwable cause = error; cause != null; cause = cause.getCause()) {
                if ((cause instanceof DataSourceException) && ((DataSourceException) cause).reason == 2008) {
                    return -9223372036854775807L;
                }
            }
            // The delay grows by 1000 ms for each unit of size above 1 and is capped at 5000 ms:
            // size 1 gives 0, size 3 gives 2000, size 8 gives 5000.
            return Math.min((dataHolder.size - 1) * 1000, 5000);
        }
        return -9223372036854775807L;
    }

    /**
     * Returns true as soon as any string contains any keyword, as StringHelper.contains decides.
     * An empty list gives false, and the getClass calls make a null list throw, which the outer
     * handler also turns into false.
     */
    public static final boolean containsAnyKeyword(ArrayList arrayList, ArrayList keywords) {
        if (InstrumentationGuard.crashedObjects.contains(AnalyticsProvider.class)) {
            return false;
        }
        try {
            arrayList.getClass();
            keywords.getClass();
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                String str = (String) it.next();
                AnalyticsProvider provider = first;
                // While the first instance is in the crashed set, every string is skipped and the
                // result is false.
                if (InstrumentationGuard.crashedObjects.contains(provider)) {
                    continue;
                }
                try {
                    Iterator keywordIterator = keywords.iterator();
                    while (keywordIterator.hasNext()) {
                        if (StringHelper.contains(str, (String) keywordIterator.next())) {
                            return true;
                        }
                    }
                } catch (Throwable throwable) {
                    InstrumentationGuard.handleThrowable(provider, throwable);
                }
            }
            return false;
        } catch (Throwable throwable) {
            InstrumentationGuard.handleThrowable(AnalyticsProvider.class, throwable);
            return false;
        }
    }

    /**
     * Together with the members below that return this, null, true or 0, the instance acts as an
     * empty leaf whose children, minimum and maximum are itself.
     */
    @Override
    public TreeNode getLeft() {
        return this;
    }

    @Override
    public TreeNode insert(Object key, Object value, Comparator comparator) {
        return new RedValueNode(key, value, third, third);
    }

    @Override
    public TreeNode remove(Object key, Comparator comparator) {
        return this;
    }

    @Override
    public void apply(SuspendFunctions suspendFunctions) {
    }

    @Override
    public Operation createOperation(OperationParams params) {
        return new TokenRefreshOperation(params.source, (String) params.tag, (DataHolder) params.payload, params.primary, params.secondary);
    }

    @Override
    public TreeNode copyWith(int i, ChildNode left, ChildNode right) {
        return this;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public Object getKey() {
        return null;
    }

    @Override
    public Long getTotalTimeInUiThreadMillis() {
        return null;
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public TreeNode getRight() {
        return this;
    }

    @Override
    public String getTokenType() {
        return "ig_refresh_token";
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public TreeNode getMin() {
        return this;
    }

    @Override
    public String getOperationName() {
        return "refresh_access_token";
    }

    @Override
    public TreeNode getMax() {
        return this;
    }

    public ProviderHelper newHelper() {
        return new ProviderHelper(this);
    }

    /**
     * Writes only i and reports 0, ignoring obj and size.
     */
    @Override
    public int handle(Encoder encoder, int i, Object obj, int size) {
        encoder.writeInt(i);
        return 0;
    }

    @Override
    public Object newInstance() {
        CollectionKey key = LinkedCollection.KEY;
        return new LinkedCollection(true);
    }

    /**
     * Maps 7 to 6 and every other value to 3.
     */
    public int mapCode(int i) {
        return i != 7 ? 3 : 6;
    }

    @Override
    public int size() {
        return 0;
    }

    /**
     * EditText is tested before TextView because it is a subclass, so input fields yield an empty
     * list. Text views add their lowercased text when it is 1 to 99 characters long, and other
     * views recurse into their children. A child call that returns null makes addAll throw, so the
     * whole result becomes null.
     */
    public ArrayList collectTextKeywords(View view) {
        if (InstrumentationGuard.crashedObjects.contains(this)) {
            return null;
        }
        try {
            ArrayList arrayList = new ArrayList();
            if (view instanceof EditText) {
                return arrayList;
            }
            if (view instanceof TextView) {
                String text = ((TextView) view).getText().toString();
                if (text.length() > 0 && text.length() < 100) {
                    String lowerCase = text.toLowerCase();
                    lowerCase.getClass();
                    arrayList.add(lowerCase);
                }
            } else {
                Iterator it = ViewHierarchy.getChildren(view).iterator();
                while (it.hasNext()) {
                    arrayList.addAll(collectTextKeywords((View) it.next()));
                }
            }
            return arrayList;
        } catch (Throwable throwable) {
            InstrumentationGuard.handleThrowable(this, throwable);
            return null;
        }
    }

    /**
     * The four shared instances have kinds 0 to 3, so they take the default branch.
     */
    @Override
    public Object zza() {
        switch (this.kind) {
            case 20:
                return (int) zzmz.zzal();
            case 21:
                return zznk.zze();
            case 22:
                return zzmz.zzf();
            case 23:
                return zznw.zzc();
            case 24:
                return zzpg.zzf();
            default:
                return zznr.zza();
        }
    }

    /**
     * Tunneling replaces the caller's attributes with fixed content type, flag and usage values,
     * and otherwise the platform attributes held by attrs are used. i becomes the session id.
     * Offload is set only from API 29, and the context only from API 34 when one is given, because
     * those builder calls are unavailable earlier.
     */
    public AudioTrack buildAudioTrack(AudioOutputConfig config, AudioAttrs attrs, int i, Context context) {
        AudioAttributes audioAttributes;
        AudioTrack build;
        int sampleRate = config.sampleRate;
        int channelMask = config.channelMask;
        int encoding = config.encoding;
        String deviceInfo = MediaUtil.DEVICE_INFO;
        AudioFormat format = new AudioFormat.Builder().setSampleRate(sampleRate).setChannelMask(channelMask).setEncoding(encoding).build();
        if (config.tunneling) {
            audioAttributes = new AudioAttributes.Builder().setContentType(3).setFlags(16).setUsage(1).build();
        } else {
            audioAttributes = (AudioAttributes) attrs.getPlatformHolder().audioAttributes;
        }
        AudioTrack.Builder builder = new AudioTrack.Builder().setAudioAttributes(audioAttributes).setAudioFormat(format).setTransferMode(1).setBufferSizeInBytes(config.bufferSize).setSessionId(i);
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 29) {
            AudioTrackApi29.setOffloadedPlayback(builder, config.offload);
        }
        if (sdkInt >= 34 && context != null) {
            AudioTrackApi34.setContext(builder, context);
        }
        build = builder.build();
        return build;
    }
}
