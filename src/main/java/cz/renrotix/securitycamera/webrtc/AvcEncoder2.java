/*
 * Records WebRTC video frames, and audio chunks when audio is enabled, into an MP4 file through
 * MediaCodec encoders and a MediaMuxer. prepare posts encoder selection to the encoder thread, and
 * startRecording then configures and starts the codecs and creates the output file and muxer. Each
 * frame is retained in onFrame and cropped, scaled and converted to I420 on a render thread, then
 * rotated (and turned into NV12 when the encoder is not planar), queued and drained into the muxer
 * on the encoder thread. stopRecording passes through the render thread and then the encoder
 * thread, so frames already queued are encoded before end of stream. finish stops recording, quits
 * the render thread, and releases the codecs before quitting the encoder thread. The inherited
 * status field decides which calls take effect.
 */
package cz.renrotix.securitycamera.webrtc;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import cz.renrotix.securitycamera.common.SCException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

import org.webrtc.ThreadUtils;
import org.webrtc.VideoFrame;
import org.webrtc.YuvHelper;

import unnamed.StringResources;
import unnamed.Log2;
import unnamed.VideoQuality;
import unnamed.CameraUtils;
import unnamed.EncoderEventListener;
import unnamed.Log2;
import unnamed.ErrorReporter;
import unnamed.AudioConstants;
import unnamed.MediaCodecTester;

/**
 * An enhanced {@link AvcEncoder}, that does it's job asynchronously and handles ByteBuffers.
 * Frames are cropped and scaled on a separate render thread, encoding and muxing run on the encoder thread.
 *
 * Does the following on every frame:
 *
 * 1. Encoder accepts a {@link VideoFrame}
 * 2. {@link VideoFrame.I420Buffer} object is retrieved and rotated into a ByteBuffer
 * 3. The ByteBuffer is converted to semiplanar NV12 (if the encoder does not support planar format) and copied to the input buffer
 * 4. The input buffer is queued to the video encoder for encoding.
 */
public class AvcEncoder2 extends AvcEncoder {
    /**
     * Both values go into the VideoQuality used in prepareInternal to pick the video encoder and
     * build its format.
     */
    private static final int KEY_FRAME_INTERVAL = 2;
    private static final float VIDEO_BITS_PER_PIXEL = 0.15f;

    /**
     * Crop and scale run on this thread, so the encoder thread only fills codec buffers. It is
     * started in the constructor and quit in finish.
     */
    private final HandlerThread videoRenderThread = new HandlerThread("AvcRenderThread");
    private final Handler videoRenderThreadHandler;

    /**
     * Opened only on Android Q and later, for the content URI of the output file. It is closed at
     * the end of stopRecordingInternal.
     */
    private ParcelFileDescriptor parcelFileDescriptor;
    private MediaFormat videoFormat, audioFormat;
    private MediaCodec mVideoEncoder, mAudioEncoder;
    private EncoderConfig encValues;
    private MediaCodecTester.VideoEncoderResult videoEncoderResult;
    /**
     * True only from the moment every track has been added and the muxer started until end of
     * stream or stop. Sample data is written only while it is true.
     */
    private boolean mMuxerStarted;
    /**
     * Hold the muxer track index of each encoder, filled when that encoder reports
     * INFO_OUTPUT_FORMAT_CHANGED.
     */
    private final BufferIndexHolder mVideoTrackIndex, mAudioTrackIndex;
    private MediaMuxer mMuxer;
    /**
     * Tracks still to be added before the muxer may start: 2 with audio, 1 without. Each format
     * change decrements it.
     */
    private int muxerTracksCount;
    /**
     * Bytes in one I420 or NV12 frame, width*height*3/2. For example, 640x480 gives 460800.
     */
    private int outputFrameSize;
    private int audioBatchCounter;
    /**
     * Direct buffer of outputFrameSize bytes, allocated only for a non-planar encoder. It holds
     * the rotated I420 frame before NV12 conversion.
     */
    private ByteBuffer semiplanarHelpBuffer;

    private ByteBuffer[] audioInputBuffers;
    private ByteBuffer[] audioOutputBuffers;
    private ByteBuffer[] videoInputBuffers;
    private ByteBuffer[] videoOutputBuffers;

    public AvcEncoder2(Context ctx, EncoderEventListener encoderEvents) {
        super(ctx, encoderEvents);
        // render thread
        videoRenderThread.start();
        // getLooper waits until the started thread has a looper, so the thread has to be started
        // before this line.
        videoRenderThreadHandler = new Handler(videoRenderThread.getLooper());
        mVideoTrackIndex = new BufferIndexHolder();
        mAudioTrackIndex = new BufferIndexHolder();
    }

    @Override
    public void prepare(EncoderConfig encValues) {
        // Preparing again while a recording or a preparation is under way is ignored.
        if (status == EncoderStatus.RECORDING || status == EncoderStatus.PREPARING) {
            Log2.rootTree.d("Cannot prepare AvcEncoder when it is running or preparing");
            return;
        }
        // Chroma planes are half size in each direction, so odd sizes such as 641x480 are refused.
        // The method then returns with only a log, leaves status unchanged and sends no listener
        // callback.
        if (encValues.videoWidth % 2 == 1 || encValues.videoHeight % 2 == 1) {
            Log2.rootTree.e("Does not support uneven width or height");
            return;
        }
        status = EncoderStatus.PREPARING;
        Log2.rootTree.d("Preparing Avc Encoder");
        this.encValues = encValues.copy();
        // This is computed here, before prepareInternal runs, because the semiplanar helper buffer
        // is sized from it.
        outputFrameSize = encValues.videoWidth * encValues.videoHeight * 3 / 2;
        audioBatchCounter = 0;
        // prepare returns at once. The posted task gets the caller's config object,
        // prepareInternal takes bitrate and fps from it, and the result arrives as onPrepared or
        // onPrepareError on the encoder thread.
        encoderThreadHandler.post(() -> prepareOnEncoderThread(encValues)); // runs prepareOnEncoderThread(encValues)
    }

    private void prepareOnEncoderThread(EncoderConfig encValues) {
        try {
            prepareInternal(encValues.videoBitrate, encValues.videoFps);
            status = EncoderStatus.PREPARED;
            if (encoderEvents != null) {
                encoderEvents.onPrepared();
            }
        } catch (Exception e) {
            // startRecording accepts only PREPARED, so after this error it refuses to run until
            // prepare succeeds.
            status = EncoderStatus.PREPARED_ERROR;
            if (encoderEvents != null) {
                encoderEvents.onPrepareError(e);
            }
        }
    }

    /**
     * This runs on the caller's thread. It configures and starts the codecs created by
     * prepareInternal and opens the muxer, and it needs status PREPARED.
     */
    @Override
    public void startRecording(Context context) {
        if (status != EncoderStatus.PREPARED) {
            Log2.rootTree.e("AvcEncoder is not in prepared state");
            return;
        }
        Log2.rootTree.d("Starting recording");
        try {
            if (encValues.audioCallEnabled) {
                mAudioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                mAudioEncoder.start();
                Log2.rootTree.d("Audio encoder started with codec %s", mAudioEncoder.getName());
            }
            mVideoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mVideoEncoder.start();
            Log2.rootTree.d("Video encoder started with codec %s", mVideoEncoder.getName());
            // drainEncoderInternal adds one muxer track per encoder and starts the muxer once this
            // count reaches zero.
            muxerTracksCount = encValues.audioCallEnabled ? 2 : 1;
            // A new timer is made for each recording from the audio channel count and sample rate.
            // Both frame and audio timestamps come from it.
            encTimer = new EncoderTimer(encValues.audioChannels, encValues.audioSampleRate);

            final long ts = System.currentTimeMillis();
            String tsdate = CameraUtils.getTimeStampFromMs(ts);
            final String serverName = "video_" + tsdate + ".mp4";
            outputUriPaths = CameraUtils.createPublicVideoFile(context, serverName, ts);
            // On Q and later the muxer writes through a content-resolver descriptor for the URI.
            // Older versions write straight to the file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                parcelFileDescriptor = context.getContentResolver().openFileDescriptor(outputUriPaths.uri, "w");
                if (parcelFileDescriptor == null) {
                    throw new SCException("Cannot create output video file descriptor");
                }
                mMuxer = new MediaMuxer(parcelFileDescriptor.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } else {
                mMuxer = new MediaMuxer(outputUriPaths.file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            }
            // The muxer is started only later, in drainEncoderInternal, when all track formats are
            // known.
            mMuxerStarted = false;
            status = EncoderStatus.RECORDING;
            Log2.rootTree.d("Encoders started, recording");
            if (encoderEvents != null) {
                encoderEvents.onStarted();
            }
        } catch (Exception e) {
            // Resetting returns the codecs to the uninitialized state. Because status stays
            // PREPARED and this method calls configure again, a later startRecording can retry.
            if (mAudioEncoder != null) {
                mAudioEncoder.reset();
            }
            if (mVideoEncoder != null) {
                mVideoEncoder.reset();
            }
            if (encoderEvents != null) {
                encoderEvents.onStartError(e);
            }
        }
    }

    /**
     * Frames arrive on the caller's thread and are ignored unless recording.
     */
    @Override
    public void onFrame(VideoFrame videoFrame) {
        if (status != EncoderStatus.RECORDING) {
            return;
        }
        // The frame is used after this method returns, so it is retained here. renderFrameInternal
        // releases it after cropAndScale.
        videoFrame.retain();
        videoRenderThreadHandler.post(() -> renderFrameOnRenderThread(videoFrame)); // runs renderFrameOnRenderThread(videoFrame)
    }

    private void renderFrameOnRenderThread(VideoFrame videoFrame) {
        // Timestamps are taken on the render thread, in the order frames were posted.
        final long ts = encTimer.getVideoFrameTsUs(videoFrame.getTimestampNs());
        renderFrameInternal(videoFrame, ts);
    }

    /**
     * Crops and scales the frame to the target size and hands it over to the encoder thread.
     */
    private void renderFrameInternal(VideoFrame videoFrame, long ts) {
        final VideoFrame.Buffer buffer = videoFrame.getBuffer();
        // For rotation 90 or 270 the target sides swap, because I420Rotate turns the frame later.
        // For example, a 1280x720 config with rotation 90 gives a 720x1280 target, which becomes
        // 1280x720 after rotation.
        final int targetWidth = videoFrame.getRotation() % 180 == 0 ? encValues.videoWidth
                        : encValues.videoHeight;
        final int targetHeight = videoFrame.getRotation() % 180 == 0 ? encValues.videoHeight
                        : encValues.videoWidth;
        final float frameAspectRatio = (float) buffer.getWidth() / buffer.getHeight();
        final float fileAspectRatio = (float) targetWidth / targetHeight;
        int cropWidth = buffer.getWidth();
        int cropHeight = buffer.getHeight();
        // Only the dimension that is too long is cropped. For example, with a 1280x720 buffer
        // (1.778) and a 720x1280 target (0.5625), cropWidth = 1280*0.5625/1.778 = 405 and cropX =
        // (1280-405)/2 = 437, which gives a centered crop.
        if (fileAspectRatio > frameAspectRatio) {
            cropHeight = (int) (cropHeight * (frameAspectRatio / fileAspectRatio));
        } else {
            cropWidth = (int) (cropWidth * (fileAspectRatio / frameAspectRatio));
        }
        final int cropX = (buffer.getWidth() - cropWidth) / 2;
        final int cropY = (buffer.getHeight() - cropHeight) / 2;
        final VideoFrame.Buffer scaledBuffer =
                buffer.cropAndScale(cropX, cropY, cropWidth, cropHeight, targetWidth, targetHeight);
        // The source frame and the scaled buffer are released once a new buffer exists. The I420
        // buffer stays held until the finally block of offerVideoDataInternal.
        videoFrame.release();
        final VideoFrame.I420Buffer i420 = scaledBuffer.toI420();
        scaledBuffer.release();

        // get input buffer and fill it with data
        encoderThreadHandler.post(() -> {
            offerVideoDataInternal(i420, videoFrame.getRotation(), ts);
        });
    }

    private void offerVideoDataInternal(VideoFrame.I420Buffer i420, int rotation, long ts) {
        try {
            // A timeout of -1 blocks the encoder thread until the codec frees an input buffer.
            // Audio tasks posted meanwhile wait behind it.
            int inputBufIndex = mVideoEncoder.dequeueInputBuffer(-1); // Wait until a buffer is available.
            if (inputBufIndex >= 0) {
                ByteBuffer data = mVideoEncoder.getInputBuffer(inputBufIndex);
                if (data == null) {
                    throw new SCException("video input buffer is null");
                }
                // For a semi-planar encoder, the frame is first rotated into the helper buffer as
                // planar I420 (Y, then U, then V). I420ToNV12 then interleaves U and V into the
                // codec buffer.
                if (!videoEncoderResult.isPlanar()) {
                    semiplanarHelpBuffer.position(0);
                    YuvHelper.I420Rotate(
                            i420.getDataY(), i420.getStrideY(), i420.getDataU(), i420.getStrideU(),
                            i420.getDataV(), i420.getStrideV(), semiplanarHelpBuffer, i420.getWidth(), i420.getHeight(), rotation);
                    int chromaWidth = (encValues.videoWidth + 1) / 2;
                    int chromaHeight = (encValues.videoHeight + 1) / 2;
                    int yPos = 0;
                    // Plane offsets in the helper buffer. For 640x480, Y takes 307200 bytes, U
                    // starts at 307200, each chroma plane is 320x240 = 76800, and V starts at
                    // 384000.
                    int uPos = yPos + encValues.videoWidth * encValues.videoHeight;
                    int vPos = uPos + chromaWidth * chromaHeight;
                    semiplanarHelpBuffer.position(yPos);
                    ByteBuffer dataY = semiplanarHelpBuffer.slice();
                    semiplanarHelpBuffer.position(uPos);
                    ByteBuffer dataU = semiplanarHelpBuffer.slice();
                    semiplanarHelpBuffer.position(vPos);
                    ByteBuffer dataV = semiplanarHelpBuffer.slice();
                    YuvHelper.I420ToNV12(dataY, encValues.videoWidth,
                            dataU, chromaWidth,
                            dataV, chromaWidth,
                            data, encValues.videoWidth, encValues.videoHeight);
                } else {
                    YuvHelper.I420Rotate(
                            i420.getDataY(), i420.getStrideY(), i420.getDataU(), i420.getStrideU(),
                            i420.getDataV(), i420.getStrideV(), data, i420.getWidth(), i420.getHeight(), rotation);
                }
                // The queued size is always one full frame of outputFrameSize bytes, with no
                // flags.
                mVideoEncoder.queueInputBuffer(inputBufIndex, 0, outputFrameSize, ts, 0);
            }

            // Output is drained after every video frame, and this drain is what writes video
            // samples to the muxer.
            drainEncoderInternal(mVideoEncoder, mVideoTrackIndex);
        } catch (Exception e) {
            // On failure the frame is dropped with a log. The finally block still releases the
            // I420 buffer.
            Log2.rootTree.e("Error reading/filling video encoder's input buffer: %s", e.getMessage());
        } finally {
            i420.release();
        }
    }

    @Override
    public void offerAudioData(byte[] audioData) {
        if (status == EncoderStatus.RECORDING && encValues.audioCallEnabled) {
            // The timestamp is taken on the caller's thread from the chunk length. A negative
            // value means the chunk is skipped.
            final long ts = encTimer.getAudioTsUs(audioData.length);
            if (ts < 0) {
                return;
            }
            encoderThreadHandler.post(() -> {
                offerAudioDataInternal(audioData, ts);
            });
        }
    }

    private void offerAudioDataInternal(byte[] audioData, long ts) {
        // The encoder is null after releaseEncoderResources, and also when audio is disabled.
        if (mAudioEncoder == null) {
            return;
        }
        try {
            int inputBufferIndex = mAudioEncoder.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0) {
                ByteBuffer buffer = mAudioEncoder.getInputBuffer(inputBufferIndex);
                if (buffer == null) {
                    throw new SCException("audio input buffer is null");
                }
                // The chunk is copied at the buffer's current position, and queueInputBuffer then
                // reports offset 0 and its full length.
                buffer.put(audioData);
                mAudioEncoder.queueInputBuffer(inputBufferIndex, 0, audioData.length, ts, 0);
            }
            /*
             * Drain the audio encoder once every few audio buffers.
             */
            final int drainAfterAudioCalls = 4;
            // Draining happens on calls 4, 8, 12 and so on. Between drains the audio output stays
            // inside the codec, and the counter goes back to 0 so it never grows without bound.
            audioBatchCounter++;
            if (audioBatchCounter % drainAfterAudioCalls == 0) {
                audioBatchCounter = 0;
                drainEncoderInternal(mAudioEncoder, mAudioTrackIndex);
            }
        } catch (Exception e) {
            Log2.rootTree.e(e, "Error reading audio encoder's input buffer ");
            return;
        }
    }

    /**
     * Finds suitable encoders and creates the video and, if enabled, the audio encoder.
     */
    private void prepareInternal(int videoBitrate, int videoFps) throws SCException, IOException {
        // One holder is reused by every drain of both encoders. All drains run on the encoder
        // thread.
        mBufferInfo = new MediaCodec.BufferInfo();
        VideoQuality vq = new VideoQuality(encValues.videoWidth, encValues.videoHeight, videoFps,
                KEY_FRAME_INTERVAL, VIDEO_BITS_PER_PIXEL);
        MediaCodecTester mct = new MediaCodecTester(context);
        // The result supplies the encoder name, its color format and whether it takes planar
        // input.
        videoEncoderResult = mct.debugVideoEncodersForEncoding(vq);
        if (!videoEncoderResult.isSuccess()) {
            ErrorReporter.report("No video encoder found");
            // Returns without an exception, leaving mVideoEncoder unset.
            return;
        }

        videoFormat = MediaCodecTester.getVideoMediaFormatForQuality(vq);
        // The chosen color format decides whether offerVideoDataInternal uses the planar path or
        // the NV12 path.
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, videoEncoderResult.getColorFormat());

        // prepare video encoder
        mVideoEncoder = MediaCodec.createByCodecName(videoEncoderResult.getName());
        if (!videoEncoderResult.isPlanar()) {
            semiplanarHelpBuffer = ByteBuffer.allocateDirect(outputFrameSize);
        }

        if (encValues.audioCallEnabled) {
            AudioConstants ac = new AudioConstants(encValues.audioSampleRate);
            MediaCodecTester.AudioEncoderResult aer = mct.debugAudioEncodersForEncoding(ac);
            if (!aer.isSuccess()) {
                ErrorReporter.report("No audio encoder found");
                return;
            }
            // Only the format is kept here. startRecording configures the audio codec with it.
            audioFormat = MediaCodecTester.getAudioMediaFormatForQuality(ac);
            mAudioEncoder = MediaCodec.createByCodecName(aer.getEncoderName());
        }
        Log2.rootTree.d("AvcEncoder prepared");
    }

    @Override
    public void finish(Context ctx) {
        // Listener callbacks are cut off first, so onStopped and other events are not reported
        // during shutdown.
        this.encoderEvents = null;
        // if we are in recording state, stop recording
        if (status == EncoderStatus.RECORDING) {
            // stopRecording only posts work. That work is queued on the render thread before the
            // quit task, so it runs first.
            stopRecording(ctx);
        }
        // stop render thread
        CountDownLatch latch = new CountDownLatch(1);
        // Waiting on the latch means every frame and the stop hand-off already queued on the
        // render thread has been posted to the encoder thread before the release task below is
        // posted.
        videoRenderThreadHandler.post(() -> quitRenderThread(latch)); // runs quitRenderThread(latch)
        ThreadUtils.awaitUninterruptibly(latch);
        // stop encoder thread
        encoderThreadHandler.post(() -> releaseEncoderResources()); // runs releaseEncoderResources()
        try {
            encoderThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log2.rootTree.e(e, "Interrupted while waiting for the write to disk to complete.");
        }
    }

    private void quitRenderThread(CountDownLatch latch) {
        // This runs as a queued task, so messages posted before it have already been handled.
        // Anything posted afterwards is not run.
        videoRenderThread.quit();
        Log2.rootTree.d("Render thread quits");
        latch.countDown();
    }

    /**
     * Release used encoder resources and quit the encoder thread.
     */
    private void releaseEncoderResources() {
        // release encoders
        if (mAudioEncoder != null) {
            try {
                // Release failures are ignored, so the encoder thread still quits and finish's
                // join returns.
                mAudioEncoder.release();
            } catch(Exception e) { }
            mAudioEncoder = null;
            Log2.rootTree.d("Audio encoder released");
        }
        if (mVideoEncoder != null) {
            try {
                mVideoEncoder.release();
            } catch(Exception e) { }
            mVideoEncoder = null;
            Log2.rootTree.d("Video encoder released");
        }
        // Quitting after the release lets the thread end, which ends the join in finish.
        encoderThread.quit();
        Log2.rootTree.d("Encoder thread quits");
    }

    @Override
    public void stopRecording(Context ctx) {
        if (status != EncoderStatus.RECORDING) {
            return;
        }
        Log2.rootTree.d("Encoder asked to finish");
        // With status no longer RECORDING, onFrame and offerAudioData stop accepting new data
        // while the stop completes.
        status = EncoderStatus.PREPARED; // block video data until encoding is done
        // The stop goes through the render thread, so frames already waiting there reach the
        // encoder thread ahead of the stop task.
        videoRenderThreadHandler.post(() -> postStopRecordingToEncoderThread(ctx)); // runs postStopRecordingToEncoderThread(ctx)
    }

    private void postStopRecordingToEncoderThread(Context ctx) {
        encoderThreadHandler.post(() -> stopRecordingInternal(ctx)); // runs stopRecordingInternal(ctx)
    }

    private void stopRecordingInternal(Context ctx) {
        // Audio output still inside the codec is written before the video's end of stream
        // finishes the file.
        if (mAudioEncoder != null) {
            try {
                drainEncoderInternal(mAudioEncoder, mAudioTrackIndex);
            } catch (Exception e) { }
        }
        try {
            // An empty input buffer with END_OF_STREAM tells the codec that no more frames follow.
            // This blocks until an input buffer is free.
            int index = mVideoEncoder.dequeueInputBuffer(-1);
            if (index >= 0) {
                mVideoEncoder.getInputBuffer(index);
                mVideoEncoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                Log2.rootTree.d("Announcing end of stream");
            }
            // This drain writes the remaining video output. When the end-of-stream buffer comes
            // out, it stops the muxer.
            drainEncoderInternal(mVideoEncoder, mVideoTrackIndex);
        } catch (Throwable throwable) {
            Log2.rootTree.e(throwable, "Error closing stream ");
        }
        if (mAudioEncoder != null) {
            try {
                mAudioEncoder.stop();
            } catch (Exception e) { }
            Log2.rootTree.d("Audio encoder stopped");
        }
        if (mVideoEncoder != null) {
            try {
                mVideoEncoder.stop();
            } catch (Exception e) { }
            Log2.rootTree.d("Video encoder stopped");
        }
        // The muxer is stopped only if it is still marked started, and it is released in either
        // case.
        if (mMuxer != null) {
            if (mMuxerStarted) {
                mMuxer.stop();
                mMuxerStarted = false;
            }
            mMuxer.release();
            mMuxer = null;
            Log2.rootTree.d("Muxer released");
        }
        if (parcelFileDescriptor != null) {
            try {
                parcelFileDescriptor.close();
            } catch (IOException e) {
            }
        }
        // The message shows the directory that holds the recorded file.
        final String out = ctx.getString(StringResources.mon_rtc_video_recorded, outputUriPaths.dir);
        Toast.makeText(ctx.getApplicationContext(), out, Toast.LENGTH_LONG).show();
        // add to gallery
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            CameraUtils.addMediaToGallery(ctx, outputUriPaths.file);
        }
        // After finish has cleared the listener, a stop started from finish reports nothing.
        if (encoderEvents != null) {
            encoderEvents.onStopped();
        }
    }

    /**
     * Pulls every available output buffer from one encoder into that encoder's muxer track. The
     * audio flag is used only for log text.
     */
    private void drainEncoderInternal(MediaCodec encoder, BufferIndexHolder trackIndex) {
        boolean audio = encoder == mAudioEncoder;
        while (true) {
            // Waits at most 100 microseconds. An empty result ends the loop, so one call writes
            // only what is ready.
            int encoderStatus = encoder.dequeueOutputBuffer(mBufferInfo, 100); //mBufferInfo is a holder, therefor valid til next dequeeu
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                break;
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers
                if (mMuxerStarted) {
                    // ignore this status
                    continue;
                }
                // add the track; start the muxer once all tracks are added
                MediaFormat newFormat = encoder.getOutputFormat();
                // With audio, the first format change brings the count from 2 to 1 and the loop
                // goes on. Output arriving before the other track is added is dropped below,
                // because the muxer has not started.
                trackIndex.index = mMuxer.addTrack(newFormat);
                muxerTracksCount--;
                if (muxerTracksCount == 0) {
                    mMuxer.start();
                    mMuxerStarted = true;
                    Log2.rootTree.d("Muxer started");
                    break;
                }
                continue;
            } else if (encoderStatus < 0) {
                // let's ignore it
                Log2.rootTree.d("unexpected result from video encoder.dequeueOutputBuffer: %s", encoderStatus);
                // Any other negative status is logged and the loop polls again.
                continue;
            }
            ByteBuffer encodedData = encoder.getOutputBuffer(encoderStatus);
            if (encodedData == null) {
                throw new RuntimeException((audio ? "audio" : "video") + "output buffer " + encoderStatus + " is null");
            }
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                // The codec config data was pulled out and fed to the muxer when we got
                // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                Log2.rootTree.d("ignoring BUFFER_FLAG_CODEC_CONFIG");
                mBufferInfo.size = 0;
            }

            if (mBufferInfo.size != 0) {
                if (mMuxerStarted) {
                    // Position and limit are narrowed to the valid bytes that BufferInfo describes
                    // before the write.
                    encodedData.position(mBufferInfo.offset);
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeSampleData(trackIndex.index, encodedData, mBufferInfo);
                } else {
                    Log2.rootTree.d("Muxer not started yet, dropping %s frames", (audio ? "audio" : "video"));
                }
            }

            // The buffer goes back to the codec before the end-of-stream check, so it is returned
            // even on the last buffer.
            encoder.releaseOutputBuffer(encoderStatus, false);
            // End of stream stops the muxer and marks it as no longer started so later drains
            // write nothing.
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                if (mMuxerStarted) {
                    mMuxerStarted = false;
                    mMuxer.stop();
                }
                Log2.rootTree.d("End of stream reached");
                break;
            }
        }
    }
}
