/*
 * Encodes raw PCM audio into an AAC file on disk, using an Android MediaCodec encoder and the
 * encoder thread and state fields inherited from AvcEncoder. prepare stores the settings and hands
 * codec selection to the encoder thread. startRecording configures and starts the codec and opens
 * the output stream. offerAudioData timestamps each PCM chunk and queues it to the encoder thread,
 * which feeds the codec and periodically drains its output. Each output packet is written with a
 * 7-byte ADTS header. stopRecording and finish post end-of-stream draining, closing and codec
 * release to that same thread, so these steps run in the order they were posted.
 */
package cz.renrotix.securitycamera.webrtc;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.widget.Toast;

import cz.renrotix.securitycamera.common.SCException;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import unnamed.AudioConstants;
import unnamed.ByteArrayUtil;
import unnamed.CameraUtils;
import unnamed.EncoderEventListener;
import unnamed.ErrorReporter;
import unnamed.ErrorReporter;
import unnamed.Log2;
import unnamed.MediaCodecTester;
import unnamed.StringResources;

public class AacEncoder extends AvcEncoder {

    /**
     * Codec MIME type for AAC. The codec is created by name in prepareInternal, so this constant
     * is not read there.
     */
    private final String OUTPUT_AUDIO_MIME_TYPE = "audio/mp4a-latm";
    /**
     * Value 2 is AAC LC. getADTSHeader writes it as 2 - 1 = 1, because the ADTS profile field is
     * stored minus one.
     */
    private static final int AAC_PROFILE_NO = 2;
    private MediaCodec mAudioEncoder;
    private MediaFormat audioFormat;
    private int audioChannels;
    /**
     * Counts queued input chunks so the output is drained only on every fourth chunk.
     */
    private int audioBatchCounter;
    private ByteBuffer[] audioInputBuffers;
    private ByteBuffer[] audioOutputBuffers;
    /**
     * Scratch buffer that drainEncoderInternal uses to copy encoded bytes into the stream, up to
     * 1024 bytes per copy.
     */
    private byte[] outputByteArray;
    private int audioSampleRate;
    private BufferedOutputStream outputStream;
    /**
     * Listed in ADTS sampling-frequency-index order, so an array index is the 4-bit value written
     * into the header. For example, 44100 is at index 4.
     */
    private static final int[] AUDIO_SAMPLING_RATES  = { 96000,  88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000, 7350 };

    private int samplingRateIndex;
    /**
     * Header length with no CRC. This matches the protection_absent bit set in byte 1.
     */
    private static int ADTS_HEADER_SIZE = 7;

    public AacEncoder(Context appContext, final EncoderEventListener eventCallback) {
        super(appContext, eventCallback);
    }


    /**
     * Refuses to run while recording or already preparing. It sets PREPARING right away so a
     * second call that arrives before prepareTask finishes is rejected.
     */
    @Override
    public void prepare(final EncoderConfig config) {
        if (status != EncoderStatus.RECORDING && status != EncoderStatus.PREPARING) {
            status = EncoderStatus.PREPARING;
            Log2.rootTree.d("Preparing Aac Encoder");
            // 1) first init main properties
            audioSampleRate = config.audioSampleRate;
            audioChannels = config.audioChannels;
            // The header can only encode a table rate, so a configured rate is mapped to an index
            // in AUDIO_SAMPLING_RATES.
            samplingRateIndex = CameraUtils.getNearestValueIndex(AUDIO_SAMPLING_RATES, audioSampleRate);
            audioBatchCounter = 0;
            outputByteArray = new byte[1024];

            // 2) the rest of the preparation runs on the encoder thread
            //    to avoid blocking here
            encoderThreadHandler.post(() -> prepareTask());
        } else {
            Log2.rootTree.d("Cannot prepare AvcEncoder when it is running or preparing");
        }
    }

    /**
     * Runs only after prepareTask has set PREPARED. On any failure it resets the codec and reports
     * through onStartError, leaving status unchanged.
     */
    @Override
    public void startRecording(final Context appContext) {
        if (status == EncoderStatus.PREPARED) {
            Log2.rootTree.d("Starting recording");
            try {
                mAudioEncoder.configure(audioFormat, null, null,
                        MediaCodec.CONFIGURE_FLAG_ENCODE);
                mAudioEncoder.start();
                Log2.rootTree.d("Audio encoder started with codec %s", mAudioEncoder.getName());
                // The timer is built from the channel count and sample rate, and offerAudioData
                // later uses it to turn PCM byte counts into timestamps.
                encTimer = new EncoderTimer(audioChannels, audioSampleRate);
                // call getVideoFrameTsUs once to start the timer
                encTimer.getVideoFrameTsUs(0L);
                // generate output file path
                long t = System.currentTimeMillis();
                outputUriPaths = CameraUtils.createPublicAudioFile(appContext,
                        "audio_" + CameraUtils.getTimeStampFromMs(t) + ".aac", t);
                // From Android Q on, the file is written through the ContentResolver URI. Older
                // versions write to the plain File path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = appContext.getContentResolver();
                    OutputStream os = resolver.openOutputStream(outputUriPaths.uri);
                    this.outputStream = new BufferedOutputStream(os);
                }
                else {
                    this.outputStream = new BufferedOutputStream(new FileOutputStream(
                            outputUriPaths.file));
                }

                status = EncoderStatus.RECORDING;
                Log2.rootTree.d("Encoder started, recording");

                if (encoderEvents != null) {
                    encoderEvents.onStarted();
                }
            } catch (Exception e) {
                if (mAudioEncoder != null) {
                    mAudioEncoder.reset();
                }
                if (encoderEvents != null) {
                    encoderEvents.onStartError(e);
                }
            }
        } else {
            Log2.rootTree.e("AvcEncoder is not in prepared state");
        }
    }

    /**
     * Sets status back to PREPARED before posting, so offerAudioData stops queueing new chunks
     * immediately. Chunks already posted still run before stopRecordingTask.
     */
    @Override
    public void stopRecording(final Context appContext) {
        if (status != EncoderStatus.RECORDING) {
            return;
        }
        Log2.rootTree.d("Encoder asked to finish");
        status = EncoderStatus.PREPARED;

        // cleanup anything associated with current recording in the encoder's working thread
        encoderThreadHandler.post(() -> stopRecordingTask(appContext));
    }

    @Override
    public void offerAudioData(final byte[] data) {
        if (status == EncoderStatus.RECORDING) {
            // The timestamp is computed on the calling thread, in call order, before the chunk is
            // posted to the encoder thread.
            long ts = encTimer.getAudioTsUs(data.length);
            if (ts >= 0) { // negative PTS are not allowed
                encoderThreadHandler.post(() -> offerAudioTask(data, ts));
            }
        }
    }

    /**
     * Clears the listener first, so no callbacks fire during shutdown. It then blocks until the
     * encoder thread ends, which happens after finishTask calls quit.
     */
    @Override
    public void finish(final Context appContext) {
        encoderEvents = null;
        if (status == EncoderStatus.RECORDING) {
            stopRecording(appContext);
        }
        encoderThreadHandler.post(() -> finishTask());
        try {
            encoderThread.join();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            Log2.rootTree.e(ex, "Interrupted while waiting for the write to disk to complete.");
        }
    }


    /**
     * If prepareInternal throws, status becomes PREPARED_ERROR, which startRecording does not
     * accept.
     */
    private void prepareTask() {
        try {
            prepareInternal(); // run engine
            status = EncoderStatus.PREPARED;
            if (encoderEvents != null) encoderEvents.onPrepared();
        } catch (Exception ex) {
            status = EncoderStatus.PREPARED_ERROR;
            if (encoderEvents != null) encoderEvents.onPrepareError(ex);
        }
    }

    private void offerAudioTask(final byte[] data, final long ptsUs) {
        offerAudioDataInternal(data, ptsUs);
    }

    /**
     * Drains the remaining encoded packets before stopping the codec, because packets left in the
     * codec are not written once it is stopped. The stream is then flushed and closed. It is
     * closed even if the flush fails.
     */
    private void stopRecordingTask(final Context appContext) {
        if (mAudioEncoder != null) {
            signalEndOfStreamAndDrain();
            mAudioEncoder.stop();
            Log2.rootTree.d("Audio encoder stopped");
        }
        if (outputStream != null) {
            try {
                outputStream.flush();
            } catch (IOException ex) {
                Log2.rootTree.e("Error closing aac output stream: %s", ex.getMessage());
            } finally {
                try {
                    outputStream.close();
                } catch (IOException ex) {
                    // intentionally ignore
                }
            }

            outputStream = null;
        }
        Log2.rootTree.d("Aac encoder stopped");
        // outputUriPaths is set in startRecording, so the message names the folder of the file
        // just recorded.
        Toast.makeText(appContext.getApplicationContext(),
                appContext.getString(StringResources.mon_rtc_audio_recorded,
                        outputUriPaths.dir),
                Toast.LENGTH_LONG).show();
        // notify gallery on older Android versions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            CameraUtils.addMediaToGallery(appContext, outputUriPaths.file);
        }

        if (encoderEvents != null) {
            encoderEvents.onStopped();
        }
    }

    /**
     * Queues an empty buffer flagged END_OF_STREAM, then drains repeatedly until a packet carrying
     * that flag comes out.
     */
    private void signalEndOfStreamAndDrain() {
        try {
            int inputBufferIndex = mAudioEncoder.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0) {
                mAudioEncoder.queueInputBuffer(inputBufferIndex, 0, 0, 0,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                // Clears flags left from an earlier drain, so the loop cannot exit on a stale
                // END_OF_STREAM bit.
                mBufferInfo.flags = 0;
                do {
                    drainEncoderInternal(mAudioEncoder);
                } while ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0);
            }
        } catch (Exception e) {
            Log2.rootTree.e(e, "Error draining audio encoder at end of stream");
        }
    }

    /**
     * Runs as the last posted task, so it follows any pending stopRecordingTask. Calling quit lets
     * the join in finish return.
     */
    private void finishTask() {
        // release the codec's system resources
        if (mAudioEncoder != null) {
            mAudioEncoder.release();
            mAudioEncoder = null;
            Log2.rootTree.d("Audio encoder released");
        }

        encoderThread.quit();
        Log2.rootTree.d("Encoder thread quits");
    }

    // second param is in microseconds
    private void offerAudioDataInternal(final byte[] data, final long ptsUsec) {
        // Skipped when prepareInternal created no codec. Exceptions are logged, so a failing chunk
        // is dropped and the following chunks still run.
        if (mAudioEncoder != null) {
            try {
                ByteBuffer inputBuffer = null;
                //-1 means forever
                int inputBufferIndex = mAudioEncoder.dequeueInputBuffer(-1);
                if (inputBufferIndex >= 0) {
                    inputBuffer = mAudioEncoder.getInputBuffer(inputBufferIndex);
                    if (inputBuffer == null) {
                        throw new SCException("audio input buffer is null");
                    }
                    inputBuffer.put(data);
                    // The whole chunk must fit in the codec input buffer, because put throws if
                    // the buffer is too small.
                    mAudioEncoder.queueInputBuffer(inputBufferIndex, 0, data.length, ptsUsec, 0);
                }
                // Draining every fourth chunk, with a 100-microsecond poll each time, keeps the
                // thread from polling after every chunk. Anything left over is picked up by the
                // final end-of-stream drain.
                if (++audioBatchCounter % 4 == 0) {
                    audioBatchCounter = 0;
                    drainEncoderInternal(mAudioEncoder);
                }
            }
            catch (Exception e){
                Log2.rootTree.e(e, "Error reading audio encoder's input buffer ");
            }
        }
    }

    private void prepareInternal() throws SCException, IOException {
        mBufferInfo = new MediaCodec.BufferInfo();
        AudioConstants ac = new AudioConstants(audioSampleRate);
        MediaCodecTester mct = new MediaCodecTester(context);
        MediaCodecTester.AudioEncoderResult aer = mct.debugAudioEncodersForEncoding(ac);
        // When no encoder is found this only reports it. mAudioEncoder stays null, yet prepareTask
        // still sets PREPARED.
        if (aer.isSuccess()) {
            audioFormat = MediaCodecTester.getAudioMediaFormatForQuality(ac);
            mAudioEncoder = MediaCodec.createByCodecName(aer.getEncoderName());
            Log2.rootTree.d("AacEncoder prepared");
        }
        else {
            ErrorReporter.report("No audio encoder found");
        }

    }

    /**
     * Loops until the codec has no output ready within 100 microseconds, or until the
     * end-of-stream packet has been written. For each data packet it writes an ADTS header
     * followed by the payload.
     */
    private void drainEncoderInternal(MediaCodec encoder) throws IOException {
        while (true) {
            int encoderStatus = encoder.dequeueOutputBuffer(mBufferInfo, 100); // microseconds
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                break;
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = encoder.getOutputFormat();
                Log2.rootTree.d("Encoder output format changed: %s", format);
            } else if (encoderStatus < 0) {
                Log2.rootTree.d("unexpected result from video encoder.dequeueOutputBuffer: %s",
                        encoderStatus);
                // let's ignore it
            } else {
                ByteBuffer encodedData = encoder.getOutputBuffer(encoderStatus);
                if (encodedData == null) {
                    ErrorReporter.report("audio output buffer " + encoderStatus
                            + " is null");
                    break;
                }

                // Codec config data is not an audio frame, and ADTS carries its settings in each
                // header instead. Setting size to 0 skips writing it, but the buffer is still
                // released below.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    Log2.rootTree.d("ignoring BUFFER_FLAG_CODEC_CONFIG");
                    mBufferInfo.size = 0;
                }

                if (mBufferInfo.size != 0) {
                    encodedData.position(mBufferInfo.offset);
                    // Restricts the buffer to the valid payload, so remaining() below counts only
                    // the encoded frame.
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);

                    // generate ADTS header according to actual data size
                    this.outputStream.write(getADTSHeader(mBufferInfo.size));
                    Log2.rootTree.d("+++ ADTS header, size %d", mBufferInfo.size);
                    while (encodedData.remaining() > 0) {
                        // Copies in chunks of at most 1024 bytes. For example, 1500 bytes are
                        // written as 1024 and then 476.
                        int c = Math.min(outputByteArray.length, encodedData.remaining());
                        encodedData.get(outputByteArray, 0, c);
                        this.outputStream.write(outputByteArray, 0, c);
                        Log2.rootTree.d("+++ output %1$d bytes: %2$s", c,
                                ByteArrayUtil.printByteArray(outputByteArray));
                    }

                }

                // Every dequeued buffer must be returned to the codec, including skipped config
                // buffers. Otherwise the codec runs out of output buffers.
                encoder.releaseOutputBuffer(encoderStatus, false);

                // Exits after the flagged packet has been written and released.
                // signalEndOfStreamAndDrain checks the same flag in mBufferInfo.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log2.rootTree.d("End of stream reached");
                    break;      // out of while
                }
            }
        }

    }

    /**
     * Builds the ADTS header for an AAC packet of the given payload length.
     */
    private byte[] getADTSHeader(int packetLen){
        byte[] packet = new byte[ADTS_HEADER_SIZE];
        int chanCfg = audioChannels;
        int freqIdx = samplingRateIndex;
        // The ADTS frame length counts the header too, in 13 bits, so a frame can be at most 8191
        // bytes. For example, a 200-byte payload gives 207.
        packetLen += ADTS_HEADER_SIZE;
        packet[0] = (byte) 0xFF;
        // 0xFF plus the high nibble of this byte form the 12-bit sync word. The low nibble 1001
        // sets MPEG-2, layer 0 and no CRC.
        packet[1] = (byte) 0xF9;
        // Packs the profile (2 bits), the frequency index (4 bits), a private bit of 0 and the top
        // channel bit. For LC at 44100 Hz in mono: 64 + 16 + 0 = 0x50.
        packet[2] = (byte) (((AAC_PROFILE_NO - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));
        // Holds the low two channel bits and bits 12..11 of the frame length. For mono and 207
        // bytes: 0x40 + 0 = 0x40.
        packet[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
        // Holds bits 10..3 of the length. For 207 bytes: (207 & 2047) >> 3 = 25 = 0x19.
        packet[4] = (byte) ((packetLen & 2047) >> 3);
        // Holds the low three length bits, followed by the top five bits of buffer fullness set to
        // all ones. For 207 bytes: (7 << 5) + 31 = 0xFF.
        packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
        // Holds the remaining six fullness ones, which make 0x7FF and mark variable bitrate,
        // followed by 00 for a single raw data block per frame.
        packet[6] = (byte) 0xFC;
        return packet;
    }

}
