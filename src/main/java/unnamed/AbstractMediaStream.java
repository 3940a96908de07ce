/*
 * Base for a MediaCodec-backed media track: it checks once, at class load, that MediaCodec exists,
 * binds a Handler to the constructing thread's Looper, and makes configure and start throw while
 * mStreaming is set. Subclasses supply the encoded stream and the session description. release
 * tears down the codec, and stop clears the streaming flag.
 */
package unnamed;

import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractMediaStream implements Track {

  protected MediaCodec mMediaCodec;

  protected boolean mStreaming = false;

  protected EncodedOutputStream outputStream;
  protected StreamEventListener mediaStreamEvents;

  protected Handler handler;

  protected CameraSettingsManager camConfig;

  static {
    try {
      // Loading the class by name fails where MediaCodec is absent; checkState(false, ...) then
      // throws IllegalStateException, so class initialization fails.
      Class.forName("android.media.MediaCodec");
      Log2.rootTree.d("Phone supports the MediaCoded API");
    } catch (ClassNotFoundException e) {
      Log2.rootTree.e("Phone does not support the MediaCodec API");
      androidx.core.util.Preconditions.checkState(false, "Phone does not support the MediaCodec API");
    }
  }

  public AbstractMediaStream(CameraSettingsManager camConfig) {
    Looper looper = Looper.myLooper();

    // The Handler needs the calling thread's Looper, so on a thread without one the constructor
    // throws IllegalStateException.
    if (looper != null) {
      handler = new Handler(looper);
    } else {
      androidx.core.util.Preconditions.checkState(false, "Cannot start MediaStream on thread without a looper.");
    }

    this.camConfig = camConfig;
  }

  /** {@inheritDoc} */
  @Override
  public synchronized void configure() throws Exception {
    if (mStreaming)
      throw new IllegalStateException("Can't be called while streaming.");
  }

  @Override
  public boolean isStreaming() {
    return mStreaming;
  }

  @Override
  public synchronized void release() {
    if (mMediaCodec != null) {
      // Stop and release are wrapped separately so a failure in stop still lets release run;
      // nulling the field makes a repeat call skip the codec.
      try {
        mMediaCodec.stop();
      } catch (Exception ignore) {
      }
      try {
        mMediaCodec.release();
      } catch (Exception ignore) {
      }
      mMediaCodec = null;
    }

    Log2.rootTree.d("Media codec released");
  }

  public void setEventsListener(StreamEventListener onEvent) {
    this.mediaStreamEvents = onEvent;
  }

  @Override
  public synchronized void start() throws IllegalStateException, IOException {
    if (mStreaming) {
      throw new RuntimeException("Already streaming");
    }
  }

  @Override
  public synchronized void stop() {
    mStreaming = false;
    Log2.rootTree.d("Media stream stopped");
  }

  @Override
  public abstract InputStream getEncodedStream();

  @Override
  public abstract String getSessionDescription();
}
