package unnamed;

import androidx.media3.common.audio.AudioProcessor$UnhandledAudioFormatException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Base class for audio processors. */
public abstract class AudioProcessorBase implements AudioProcessor {

    /**
     * buffer is the reusable allocation. outputBuffer is what getOutput hands out once and is
     * either buffer or EMPTY_BUFFER.
     */
    public ByteBuffer buffer;
    public ByteBuffer outputBuffer;
    public boolean inputEnded;
    public AudioFormat pendingInputAudioFormat;
    public AudioFormat pendingOutputAudioFormat;
    public AudioFormat inputAudioFormat;
    public AudioFormat outputAudioFormat;

    /**
     * Creates a new audio processor base class without any pending input audio formats or output
     * buffers.
     */
    public AudioProcessorBase() {
        buffer = AudioProcessor.EMPTY_BUFFER;
        outputBuffer = AudioProcessor.EMPTY_BUFFER;
        inputAudioFormat = AudioFormat.NOT_SET;
        outputAudioFormat = AudioFormat.NOT_SET;
        pendingInputAudioFormat = AudioFormat.NOT_SET;
        pendingOutputAudioFormat = AudioFormat.NOT_SET;
    }

    /**
     * Configures format of the audio processor for the given input format.
     *
     * @param inputAudioFormat The format of audio that will be queued.
     * @return The output audio format; the processor is active if it is not {@code NOT_SET}.
     * @throws AudioProcessor$UnhandledAudioFormatException Thrown if the specified format can't be handled as input.
     */
    public abstract AudioFormat onConfigure(AudioFormat inputAudioFormat)
            throws AudioProcessor$UnhandledAudioFormatException;

    /**
     * {@inheritDoc}
     *
     * <p>Clears the output buffer and applies the pending formats as the configured formats.
     */
    @Override
    public final void flush() {
        // Unlike reset, flush keeps buffer, so its allocation is reused after seeking.
        outputBuffer = AudioProcessor.EMPTY_BUFFER;
        inputEnded = false;
        inputAudioFormat = pendingInputAudioFormat;
        outputAudioFormat = pendingOutputAudioFormat;
        onFlush();
    }

    /**
     * Called when the processor is flushed. Subclasses can override this method to clear any state
     * changes as a result of queuing input buffers.
     */
    public void onFlush() {
        // Do nothing by default.
    }

    /**
     * Called when the processor is reset. Subclasses can override this method to release any further
     * resources and to reset any state changes as a result of configuring or of queuing buffers.
     */
    public void onReset() {
        // Do nothing by default.
    }

    /**
     * {@inheritDoc}
     *
     * <p>Marks the input as ended and calls {@link #onQueueEndOfStream()}.
     */
    @Override
    public final void queueEndOfStream() {
        inputEnded = true;
        onQueueEndOfStream();
    }

    /**
     * Called when {@link #queueEndOfStream()} is called.
     */
    public void onQueueEndOfStream() {
        // Do nothing by default.
    }

    @Override
    public final AudioFormat configure(AudioFormat inputAudioFormat)
            throws AudioProcessor$UnhandledAudioFormatException {
        pendingInputAudioFormat = inputAudioFormat;
        pendingOutputAudioFormat = onConfigure(inputAudioFormat);
        // configure updates the pending formats; the active formats only catch up on the next
        // flush.
        return isActive() ? pendingOutputAudioFormat : AudioFormat.NOT_SET;
    }

    @Override
    public boolean isActive() {
        // Identity comparison, so only the NOT_SET constant itself marks the processor as
        // inactive. The pending format counts, so a processor is active right after configure.
        return pendingOutputAudioFormat != AudioFormat.NOT_SET;
    }

    @Override
    public ByteBuffer getOutput() {
        ByteBuffer outputBuffer = this.outputBuffer;
        // Output is handed out once, and a second call returns EMPTY_BUFFER. isEnded relies on
        // this identity to tell whether output has been drained.
        this.outputBuffer = AudioProcessor.EMPTY_BUFFER;
        return outputBuffer;
    }

    @Override
    public boolean isEnded() {
        return inputEnded && outputBuffer == AudioProcessor.EMPTY_BUFFER;
    }

    @Override
    public final void reset() {
        outputBuffer = AudioProcessor.EMPTY_BUFFER;
        inputEnded = false;
        buffer = AudioProcessor.EMPTY_BUFFER;
        inputAudioFormat = AudioFormat.NOT_SET;
        outputAudioFormat = AudioFormat.NOT_SET;
        pendingInputAudioFormat = AudioFormat.NOT_SET;
        pendingOutputAudioFormat = AudioFormat.NOT_SET;
        onReset();
    }

    /**
     * Replaces the current output buffer with one which has at least the specified capacity.
     *
     * @param size The minimum size of the output buffer, in bytes.
     * @return The output buffer.
     */
    public final ByteBuffer replaceOutputBuffer(int size) {
        // The buffer is reallocated only when it is too small, and then to exactly size bytes as a
        // direct buffer in native byte order. clear() sets the limit to the full capacity, not to
        // size. The returned object is the same one as before, so unread output in it is
        // overwritten.
        if (buffer.capacity() < size) {
            buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        } else {
            buffer.clear();
        }
        outputBuffer = buffer;
        return buffer;
    }
}
