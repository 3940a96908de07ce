/*
 * Records microphone PCM with AudioRecord and encodes it to AAC with MediaCodec for RTP streaming.
 * configure() must run first: it probes sampling rates, may replace mQuality with the rate that
 * works, builds the SDP, then creates the recorder, the started encoder and the
 * EncodedOutputStream over it. start() launches a thread that copies each recorder read into a
 * codec input buffer with a timestamp. stop() interrupts and joins that thread and releases the
 * recorder.
 */
package unnamed;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import cz.renrotix.securitycamera.common.SCException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AAC audio stream recorded from the microphone and encoded with MediaCodec for RTP streaming.
 */
public class AacAudioStream extends AudioStream implements EncodedAudioStream {
  private final Context context;



  /**
   * Bytes per AudioRecord read: twice the platform minimum, also used as the recorder's buffer
   * size and the codec's maximum input size.
   */
  private int bufferSize;

  private String mSessionDescription = null;

  private AudioRecord mAudioRecord = null;


  private Thread mThread = null;

  /**
   * @param context whose application context is kept
   * @param settings the camera settings
   * @param quality the audio quality
   */
  public AacAudioStream(Context context, CameraSettingsManager settings, AudioConstants quality) {
    super(settings, quality);
    this.context = context.getApplicationContext();
    try {
      // The reflective lookup throws if the AAC_ADTS constant is absent; that is treated as no AAC
      // support, and the constructor throws after logging and reporting.
      MediaRecorder.OutputFormat.class.getField("AAC_ADTS");
      Log2.rootTree.d("AAC supported on this phone");
    } catch (Exception e) {
      Log2.rootTree.e("AAC not supported on this phone");
      ErrorReporter.report("AAC not supported by this phone !");
      throw null;
    }
  }


  /**
   * Runs on the encode thread until it is interrupted. Each pass waits up to 10 ms for an input
   * buffer (the timeout is in microseconds), fills it with one recorder read of at most bufferSize
   * bytes, and queues it with a microsecond timestamp.
   */
  private void runEncodeLoop() {
    ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
    // Bytes per PCM frame: the channel count times 2 for 16-bit samples, otherwise times 1. It
    // turns byte counts into sample time.
    int bytesPerFrame = mAudioRecord.getChannelCount() * (mAudioRecord.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT ? 2 : 1);
    int len, inputIndex = 0;
    long offset = 0;

    mAudioRecord.startRecording();
    while (!Thread.interrupted()) {
      inputIndex = mMediaCodec.dequeueInputBuffer(10000);
      if (inputIndex >= 0) { // this returns -1 when not available
        inputBuffers[inputIndex].clear();
        len = mAudioRecord.read(inputBuffers[inputIndex], bufferSize);
        inputBuffers[inputIndex].clear();

        // The first buffer is stamped with the current clock, and later ones advance by the
        // duration of the bytes read. For example, 4096 bytes at 2 bytes per frame and 44100 Hz is
        // 2048 frames, which adds 46439909 ns.
        if (offset == 0) {
          offset = System.nanoTime();
        } else {
          // len specifies number of bytes written.
          offset += len * 1000000000L / bytesPerFrame / mAudioRecord.getSampleRate();
        }

        // A negative len is a read error and is only logged. Neither an error nor a zero-length
        // read is queued to the codec.
        if (len < 0) {
          Log2.rootTree.e("An error occured with the AudioRecord API!");
        } else if (len > 0) {
          mMediaCodec.queueInputBuffer(inputIndex, 0, len, offset / 1000, 0);
        }

      } else {
        Log2.rootTree.d("No codec input audio buffer available!");
      }
    }

    Log2.rootTree.d("AAC stream stopped");
  }

  private void handleUncaughtError(Thread t, Throwable e) {
    Log2.rootTree.e(e, "Uncaught exeception at %1$s: %2$s", t.getName(), e.getMessage());
    stop();
  }

  private void handleCodecError(String message) {
    if (mediaStreamEvents != null) {
      mediaStreamEvents.onStreamError(message);
    }
  }

  @Override
  public synchronized void configure() throws Exception {
    super.configure();

    MediaCodecTester tester = new MediaCodecTester(context);
    MediaCodecTester.AudioEncoderResult result = null;

    // Candidate rates are tried in array order until MediaCodecTester reports success, and ix
    // stops the loop at the array's end.
    Integer samplingRateAttempts[] = AudioConstants.getClosestSamplingRates(mQuality.getSamplingRate());
    int ix = 0;
    while ((result == null || !result.isSuccess()) && ix < samplingRateAttempts.length) {
      result = tester.debugAudioRecordAndEncoders(samplingRateAttempts[ix++]);
    }

    if (result == null || !result.isSuccess()) {
      throw new SCException("No valid sampling rate found for audio record or encoder");
    } else {
      if (mQuality.getSamplingRate() != result.getSamplingRate()) {
        // use new sampling rate
        mQuality = new AudioConstants(result.getSamplingRate());
      }
    }

    // A basic sdp with a little more than the required fields
    int profile  = AudioConstants.getAacProfileNo();  // 5 bits
    int chan = mQuality.getChannelsCount(); // 4 bits
    int freq = mQuality.getAacSamplingRateIndex(); // 4 bits
    // Packs a 5-bit profile, a 4-bit sampling-rate index and a 4-bit channel count, leaving the
    // low 3 bits zero. With profile 2, index 4 and one channel this is 4096 + 512 + 8 = 4616,
    // written as 1208 in hex.
    int config = (profile & 0x1F) << 11 | (freq & 0x0F) << 7 | (chan & 0x0F) << 3; // 16 bits

    mSessionDescription = "m=audio [DEST_RTP_PORT] RTP/AVP 96\r\n"
        + "a=rtpmap:96 mpeg4-generic/" + mQuality.getSamplingRate() + "\r\n"
        + "a=fmtp:96 streamtype=5; profile-level-id=15; mode=AAC-hbr; config="
        + Integer.toHexString(config) + "; SizeLength=13; IndexLength=3; IndexDeltaLength=3;\r\n";

    // Create a AudioRecord object
    bufferSize = 2 * AudioRecord.getMinBufferSize(mQuality.getSamplingRate(), mQuality.getChannelsAudioFormat(), AudioConstants.getEncodingDepthAudioFormat());
    mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
        mQuality.getSamplingRate(), mQuality.getChannelsAudioFormat(), AudioConstants.getEncodingDepthAudioFormat(), bufferSize);

    mMediaCodec = MediaCodec.createEncoderByType("audio/mp4a-latm");


    MediaFormat format = new MediaFormat();
    format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
    format.setInteger(MediaFormat.KEY_BIT_RATE, mQuality.getBitRate());
    format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, mQuality.getChannelsCount());
    format.setInteger(MediaFormat.KEY_SAMPLE_RATE, mQuality.getSamplingRate());
    format.setInteger(MediaFormat.KEY_AAC_PROFILE, AudioConstants.getAacProfileNo());
    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,bufferSize);
    // No surface is set up for the codec, only the encode flag is needed.
    mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

    mMediaCodec.start();
    outputStream = new EncodedOutputStream(mMediaCodec, this);
  }


  /**
   * Starts the audio encoder
   */
  public void encodeWithMediaCodec() {
    mThread = new Thread(this::runEncodeLoop,"cz.securitycamera.AACStream");
    mThread.setUncaughtExceptionHandler(this::handleUncaughtError);
    // mStreaming is set before the thread starts, so a stop() right after start() still interrupts
    // and joins it.
    mStreaming = true;
    mThread.start();


  }


  /**
   * Retrieve the current sampling rate
   * @return the current sampling rate
   */
  public int getSamplingRate() {return mQuality.getSamplingRate(); }



  /**
   * Returns the SDP description of this stream, configure() must be called first
   */

  @Override
  public String getSessionDescription() throws IllegalStateException {
    if (mSessionDescription != null) return mSessionDescription;
    else {
      // checkState(false) always throws IllegalStateException, so the null return is never
      // reached.
      androidx.core.util.Preconditions.checkState(false, "You need to call configure() first !");
      return null;
    }
  }

  @Override
  public void onMediaCodecOutputError(String message) {
    Log2.rootTree.e("Media codec output error: %s", message);
    // Moves the listener call onto the handler's thread instead of the thread that reported the
    // error.
    handler.post(() -> handleCodecError(message));
  }

  @Override
  public synchronized void start() throws IllegalStateException, IOException {
    super.start();
    encodeWithMediaCodec();
  }

  @Override
  public synchronized void stop() {
    if (mStreaming) {
      Log2.rootTree.d("Stopping audio stream...");
      mThread.interrupt();
      try {
        // Waits at most 5 s for the encode loop to end. An interrupt during the wait is ignored,
        // and teardown goes on.
        mThread.join(5000);
      } catch (InterruptedException e) {}

      if (mAudioRecord != null) {
        // Failures to stop or release the recorder are swallowed so that super.stop() still runs.
        // Nulling the field keeps a later stop() from touching the released recorder.
        try {mAudioRecord.stop();} catch (Throwable e) {}
        try {mAudioRecord.release();} catch (Throwable e) {}
        mAudioRecord = null;
      }
      super.stop();
    }
  }


  @Override
  public EncodedOutputStream getEncodedStream() {
    return outputStream;
  }
}
