/*
 * Takes camera frames through a SurfaceTexture bound to an external OES texture and draws each one
 * to an EGL surface wrapping the given Surface, with an optional date/time overlay. When
 * requested, it also renders the same frame into a luma buffer for histogram analysis and into a
 * downscaled RGBA snapshot buffer. onFrameAvailable may run on another thread: it only sets a flag
 * under mFrameSyncObject, and the GL thread waits for that flag in awaitAndDrawNewImage. Histogram
 * results produce transform values that are applied on the next drawn frame. The constructor makes
 * the EGL surface current, so it and all later calls must run on that GL thread, and release frees
 * the GL and native resources.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.webrtc.JniCommon;
import org.webrtc.VideoFrame;

public class CameraFrameRenderer implements SurfaceTexture.OnFrameAvailableListener {

    /**
     * How long awaitAndDrawFrame waits for a frame before reporting failure.
     */
    final int NEW_FRAME_TIMEOUT_MS = 2500;
    /**
     * Passed both to setSpace and to the text width measurement, so the measured size matches the
     * drawn text.
     */
    private static final int TIMESTAMP_SPACE = 1;

    private final Object mFrameSyncObject = new Object();     // guards mFrameAvailable

    private final boolean timestampInVideo;
    private final CameraUtils.DateTimeTextProvider pictureDateTime;

    private int glTextGap;
    private GlTextRenderer glText;
    private final float[] glTextVPMatrix = new float[16];

    private EglSurface codecEglSurface;
    private YBufferRenderer yBufferRenderer;
    private TextureFrameRenderer stillImageRenderer;
    private PreviewRenderer codecRender;
    private boolean mFrameAvailable;
    private final int snapshotWidth, snapshotHeight, videoWidth, videoHeight;
    private ByteBuffer snapshotBuffer;
    /**
     * One-element array that serves both as the request flag and as its lock: set by
     * setTakeSnapshotOnce and consumed by isTakeSnapshotOnce.
     */
    private final boolean[] takeSnapshot = new boolean[]{false};
    private SurfaceTexture previewSurfaceTexture;
    private int previewTextureId;

    private boolean nvOn;
    private final MovingAverage nvAverager;
    /**
     * Set by handleHistogram or setNightVision. drawNewImage then pushes the current mode to both
     * renderers and clears it.
     */
    private boolean nvUpdated;
    private ImageProcessor.NvTransformValues nvTransformValues;
    private final HistogramAnalyzer histogramIp;
    private long lastCamStatLog;
    private final FpsChecker fpsChecker;
    private SnapshotListener snapshotEventsListener;

    /**
     * Cached overlay text and the second it was built for. Both start empty, so the first drawn
     * frame always builds the text.
     */
    private long timeStampSec;
    private String timeStampStr;


    public CameraFrameRenderer(
            Surface surface, int videoWidth, int videoHeight, int fps,
            boolean nightVision, boolean timestampInImage) {

        this.nvOn = nightVision;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        mFrameAvailable = false;

        codecEglSurface = new EglSurface(surface);
        // The context must be current before the renderer and the texture below are created,
        // because GL objects belong to the current context.
        codecEglSurface.makeCurrent();
        codecRender = new PreviewRenderer(nvOn);
        codecRender.surfaceCreated();

        this.timestampInVideo = timestampInImage;
        pictureDateTime = new CameraUtils.DateTimeTextProvider();
        if (timestampInImage) {
            // Margin is 1/30 of the longer side, for example 1920x1080 gives 64 px.
            glTextGap = Math.max(videoWidth, videoHeight) / 30;
            int textSize = computeDateTextSize(videoWidth, videoHeight, glTextGap);
            glText = new GlTextRenderer(textSize);
            GlTextRenderer.precomputeVPMatrix(glTextVPMatrix, videoWidth, videoHeight);
            glText.setSpace(TIMESTAMP_SPACE);
        }

        final int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        previewTextureId = textures[0];
        // SurfaceTexture needs the external OES target, not GL_TEXTURE_2D.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, previewTextureId);
        checkGlError("glBindTexture mTextureID");
        // Can't do mipmapping with camera source
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Clamp to edge is the only option
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("glTexParameter");
        previewSurfaceTexture = new SurfaceTexture(previewTextureId);

        // Shares the codec EGL context so it can sample previewTextureId.
        yBufferRenderer = new YBufferRenderer(codecEglSurface.getEglContext(), videoWidth, videoHeight);

        // for snapshots we create another renderer
        if (videoWidth > videoHeight) {
            snapshotWidth = 480;
            snapshotHeight = 480 * videoHeight / videoWidth;
        } else {
            snapshotHeight = 480;
            snapshotWidth = 480 * videoWidth / videoHeight;
        }

        stillImageRenderer = new TextureFrameRenderer(codecEglSurface.getEglContext(), snapshotWidth, snapshotHeight, nvOn);

        nvAverager = new MovingAverage(6);
        nvUpdated = false;
        nvTransformValues = new ImageProcessor.NvTransformValues();
        // The analyzer hands each histogram back to handleHistogram.
        histogramIp = new HistogramAnalyzer(histogram -> handleHistogram(histogram));

        lastCamStatLog = System.currentTimeMillis();
        fpsChecker = new FpsChecker(fps);

        // The listener is registered last, so no frame notification can reach a half-built object.
        previewSurfaceTexture.setOnFrameAvailableListener(this);
    }

    /**
     * Returns false on timeout. The lock is held while drawing, so onFrameAvailable blocks until
     * the draw finishes and then sets the flag for the next call.
     */
    private boolean awaitAndDrawFrame() throws InterruptedException {
        codecEglSurface.makeCurrent();

        synchronized (mFrameSyncObject) {
            if (!mFrameAvailable) {
                // In theory shouldn't have to worry about spurious wakeups
                mFrameSyncObject.wait(NEW_FRAME_TIMEOUT_MS);
                if (!mFrameAvailable) {
                    Log2.rootTree.e("+++ Camera frame wait timed out");
                    return false;
                }
            }
            mFrameAvailable = false;
            // Latches the newest camera image into previewTextureId. This needs the context made
            // current at the top of the method.
            previewSurfaceTexture.updateTexImage();
            checkGlError("after updateTexImage");

            long presentationTimeNs = System.nanoTime();
            // Frames that fail the fps check are still latched but not drawn, which drops input
            // above the target rate.
            if (fpsChecker.checkFps(presentationTimeNs)) {
                drawNewImage(presentationTimeNs);
                checkGlError("after draw image");
            }
            // Logs input and output fps at most once per second.
            if ((System.currentTimeMillis() - lastCamStatLog) > 1000) {
                lastCamStatLog = System.currentTimeMillis();
                Log2.rootTree.d("Camera in/out fps: %1$d/%2$d", fpsChecker.getInputFps(), fpsChecker.getOutputFps());
            }
            return true;
        }
    }

    private void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log2.rootTree.e(op + ": glError " + error);
        }
    }

    /**
     * Starts from a default size and only ever shrinks it to fit the shorter side minus both
     * margins, with 5% slack. Example for 1920x1080 with offset 64: defSize is 1920/80+16=40 and
     * availableLen is 1080-128=952. If the measured length were 1000, scale would be 0.904 and the
     * size round(36.2)=36.
     */
    private int computeDateTextSize(int w, int h, int offset) {
        // Text should fit less than preview dimension with some offset
        // We compute default text size and measure its dims
        // and after fit to scale it
        int defSize = Math.max(w, h) / 80 + 16;
        String datetimeText = pictureDateTime.getDateTimeText();
        int addon = TIMESTAMP_SPACE;
        int textLen = GlTextRenderer.getTextLength(datetimeText, defSize, addon);
        int availableLen = Math.min(w, h) - offset * 2;
        float scale = (float) availableLen / textLen * 0.95f;
        int size = scale < 1 ? Math.round(defSize * scale) : defSize;
        return size;
    }

    /**
     * Order matters: apply any pending transform, draw to the codec surface, add the overlay,
     * stamp the time and swap. After that, the optional renders reuse the same latched texture.
     */
    private void drawNewImage(long presentationTimeNs) {

        // The change is applied here so that renderer calls stay on the GL thread.
        if (nvUpdated) {
            nvUpdated = false;
            if (nvOn) {
                codecRender.setNightVisionOn(nvTransformValues.preShiftF, nvTransformValues.multi, nvTransformValues.postShiftF);
                stillImageRenderer.setNightVisionOn(nvTransformValues.preShiftF, nvTransformValues.multi, nvTransformValues.postShiftF);
            } else {
                codecRender.setNightVisionOff();
                stillImageRenderer.setNightVisionOff();
            }
        }
        codecRender.drawFrame(previewSurfaceTexture, previewTextureId);

        if (timestampInVideo) {
            long sec = System.currentTimeMillis() / 1000;
            // The text is rebuilt only when the whole second changes.
            if (sec > timeStampSec) {
                timeStampSec = sec;
                timeStampStr = pictureDateTime.getDateTimeText();
            }
            glText.begin(glTextVPMatrix);
            glText.drawR(timeStampStr, videoWidth, videoHeight, glTextGap, 0);
            glText.end();
        }

        // Stamps the frame that the following swapBuffers submits.
        codecEglSurface.setPresentationTime(presentationTimeNs);
        codecEglSurface.swapBuffers();

        // Runs only when the analyzer can take a frame. It fills the analyzer's input buffer with
        // luma data sized by yBufferRenderer.
        if (histogramIp.isReady()) {
            ByteBuffer bb = histogramIp.getInBuffer(yBufferRenderer.getBufferWidth(), yBufferRenderer.getBufferHeight());
            yBufferRenderer.drawFrame(previewSurfaceTexture, previewTextureId, bb);
            histogramIp.countFrame();
        }

        if (isTakeSnapshotOnce()) {
            prepareSnapshotByteBuffer();
            long tt = System.currentTimeMillis();
            stillImageRenderer.drawFrame(previewSurfaceTexture, previewTextureId, snapshotBuffer);
            Log2.rootTree.d("+++ stillImageRenderer took %d mS", (System.currentTimeMillis() - tt));
            // The frame wraps snapshotBuffer itself with rotation 0 and the draw timestamp, and
            // that buffer is reused by later snapshots.
            CameraBase.ByteBufferFrame bb = new CameraBase.ByteBufferFrame(snapshotBuffer, snapshotWidth, snapshotHeight);
            VideoFrame vf = new VideoFrame(bb, 0, presentationTimeNs);
            if (snapshotEventsListener != null) {
                snapshotEventsListener.onSnapshotData(vf);
            }
        }
    }

    /**
     * Test-and-clear under the lock, so several requests made before a frame yield a single
     * snapshot.
     */
    private boolean isTakeSnapshotOnce() {
        boolean isSnapshot = false;
        synchronized (takeSnapshot) {
            if (takeSnapshot[0]) {
                takeSnapshot[0] = false;
                isSnapshot = true;
            }
        }
        return isSnapshot;
    }

    private void handleHistogram(int[] histogram) {
        nvTransformValues = ImageProcessor.getNvTransformVideoNegativePhenomenon(histogram);

        // multi is scaled by 100 and truncated for the integer averager, then divided back, so
        // 1.237 enters as 123. The result is the mean over the last 6 histograms.
        int multiAvg = (int) (nvTransformValues.multi * 100);
        nvAverager.add(multiAvg);
        nvTransformValues.multi = nvAverager.getAvarageFloat() / 100f;
        nvUpdated = true;

        if (snapshotEventsListener != null) {
            snapshotEventsListener.onHistogramData(histogram, true);
        }
    }

    private void prepareSnapshotByteBuffer() {
        // 4 bytes per pixel, so 480x270 needs 518,400 bytes.
        int maxSize = snapshotWidth * snapshotHeight * 4;

        // The buffer is reallocated only when missing or too small. The old one is freed through
        // JniCommon because it was allocated natively.
        if (snapshotBuffer == null || snapshotBuffer.capacity() < maxSize) {
            if (snapshotBuffer != null) {
                JniCommon.nativeFreeByteBuffer(snapshotBuffer);
            }
            snapshotBuffer = JniCommon.nativeAllocateByteBuffer(maxSize);
        }
    }

    /**
     * Returns false instead of propagating on timeout, interruption or any other throwable.
     */
    public boolean awaitAndDrawNewImage() {
        boolean result = false;
        try {
            if (awaitAndDrawFrame()) {
                result = true;
            }
        } catch (InterruptedException e) {
            Log2.rootTree.d("+++ Interrupted from awaiting new image");
        } catch (Throwable e) {
            Log2.rootTree.e(e, "!!! Our strange error, when after 5 seconds the CameraTextureManager didn't finish " +
                    "!!! INVESTIGATE !!!");
        }
        return result;
    }

    public SurfaceTexture getSurfaceTexture() {
        return previewSurfaceTexture;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (mFrameSyncObject) {
            // set flag to true and wake up the thread waiting in awaitAndDrawFrame()
            mFrameAvailable = true;
            mFrameSyncObject.notifyAll();
        }
    }

    /**
     * The listener is cleared first so no callback fires during teardown. The texture is deleted
     * before codecEglSurface is released.
     */
    public void release() {
        snapshotEventsListener = null;
        histogramIp.release();

        yBufferRenderer.release();
        yBufferRenderer = null;

        stillImageRenderer.release();
        stillImageRenderer = null;

        if (snapshotBuffer != null) {
            JniCommon.nativeFreeByteBuffer(snapshotBuffer);
        }
        snapshotBuffer = null;

        codecRender.release();
        codecRender = null;

        int[] textures = new int[]{previewTextureId};
        GLES20.glDeleteTextures(1, textures, 0);
        previewTextureId = 0;

        codecEglSurface.release();
        codecEglSurface = null;

        previewSurfaceTexture = null;

    }

    /**
     * Builds a transform in texture coordinates about the centre (0.5, 0.5). Pre-concatenation
     * means a point is shifted by -0.5, rotated, optionally flipped horizontally and shifted back.
     * When mirrored, the rotation is negated because the flip reverses its direction.
     */
    public void setImageMirrored(boolean mirrored, int rotation) {
        Matrix matrix = new Matrix();
        matrix.preTranslate(0.5f, 0.5f);
        if (mirrored) {
            matrix.preScale(-1f, 1f);
            rotation = -rotation;
        }
        matrix.preRotate(rotation);
        matrix.preTranslate(-0.5f, -0.5f);

        codecRender.setTransformationMatrix(matrix);
        // A copy is passed so that the two renderers never share one Matrix object.
        stillImageRenderer.setTransformationMatrix(new Matrix(matrix));
    }

    /**
     * Takes effect on the next drawn frame through nvUpdated.
     */
    public void setNightVision(boolean v) {
        nvOn = v;
        nvUpdated = true;
    }

    public void setSnapshotListener(SnapshotListener snapshotListener) {
        snapshotEventsListener = snapshotListener;
    }

    /**
     * Served by the next frame that passes the fps check.
     */
    public void setTakeSnapshotOnce() {
        synchronized (takeSnapshot) {
            takeSnapshot[0] = true;
        }
    }

    public void setTimestampColor(int color) {
        // glText exists only when the timestamp overlay was enabled in the constructor.
        if (glText != null) {
            glText.setColor(color);
        }
    }
}
