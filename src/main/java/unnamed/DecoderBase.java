/*
 * Skeleton decoder that moves a fixed pool of ten input buffers and two output buffers through
 * three deques. A caller takes one input buffer with dequeueInputBuffer, fills it, and hands it
 * back with queueInputBuffer, which stamps a sequence number and queues it, or recycles it when
 * its time is before the output start time. dequeueOutputBuffer later decodes queued buffers whose
 * time is at or before the playback position, and subclasses supply decode, isOutputReady and
 * createOutputBuffer. flush returns every input buffer to the available pool.
 */
package unnamed;

import java.util.ArrayDeque;

public abstract class DecoderBase implements Decoder
{
	public final ArrayDeque availableInputBuffers = new ArrayDeque();
	public final ArrayDeque availableOutputBuffers;
	public final ArrayDeque queuedInputBuffers;
	/**
	 * The one buffer currently lent to the caller; non-null from dequeueInputBuffer until
	 * queueInputBuffer or flush.
	 */
	public DecoderInputBuffer dequeuedInputBuffer;
	/**
	 * Stamped onto each queued buffer and then incremented; flush resets it to zero.
	 */
	public long nextSequenceNumber;
	public long outputStartTimeUs;
	public long playbackPositionUs;

	public DecoderBase() {
		for(int i = 0; i < 10; i++) {
			this.availableInputBuffers.add(new DecoderInputBuffer(1));
		}

		this.availableOutputBuffers = new ArrayDeque();

		for(int i = 0; i < 2; i++) {
			DispatchCallback owner = new DispatchCallback(this, 14);
			DecoderOutputBuffer outputBuffer = new DecoderOutputBuffer();
			outputBuffer.owner = owner;
			this.availableOutputBuffers.add(outputBuffer);
		}

		this.queuedInputBuffers = new ArrayDeque();
		// -9223372036854775807 (Long.MIN_VALUE + 1) marks an unset start time, so queueInputBuffer
		// drops no input until setOutputStartTimeUs is called.
		this.outputStartTimeUs = -9223372036854775807L;
	}

	@Override
	public final void setOutputStartTimeUs(long startTimeUs) {
		this.outputStartTimeUs = startTimeUs;
	}

	@Override
	public final void setPositionUs(long positionUs) {
		this.playbackPositionUs = positionUs;
	}

	@Override
	public final Object dequeueInputBuffer() {
		// Only one input buffer may be out at a time; a second call before queueing fails this
		// state check.
		Checks.checkState(this.dequeuedInputBuffer == null);
		ArrayDeque inputBuffer = this.availableInputBuffers;
		// Returns null when all ten buffers are queued or lent, so the caller has to try again
		// later.
		if (inputBuffer.isEmpty()) {
			return null;
		} else {
			this.dequeuedInputBuffer = (DecoderInputBuffer)inputBuffer.pollFirst();
			return this.dequeuedInputBuffer;
		}
	}

	@Override
	public final void queueInputBuffer(DecoderInput inputBuffer) {
		// Only the buffer most recently dequeued may be queued back.
		Checks.checkArgument(inputBuffer == this.dequeuedInputBuffer);
		DecoderInputBuffer decoderInputBuffer = (DecoderInputBuffer)inputBuffer;
		long timeUs;
		// Buffers that end before the output start time are recycled without being queued.
		if (!decoderInputBuffer.hasFlag(4) && (timeUs = decoderInputBuffer.timeUs) != Long.MIN_VALUE && this.outputStartTimeUs != -9223372036854775807L && timeUs < this.outputStartTimeUs) {
			decoderInputBuffer.clear();
			this.availableInputBuffers.add(decoderInputBuffer);
		} else {
			decoderInputBuffer.sequenceNumber = this.nextSequenceNumber++;
			this.queuedInputBuffers.add(decoderInputBuffer);
		}

		// Cleared on both paths so the next dequeueInputBuffer passes its state check.
		this.dequeuedInputBuffer = null;
	}

	@Override
	public void flush() {
		this.nextSequenceNumber = 0L;
		this.playbackPositionUs = 0L;

		// Output buffers and the output start time are not reset here.
		while(!this.queuedInputBuffers.isEmpty()) {
			DecoderInputBuffer inputBuffer = (DecoderInputBuffer)this.queuedInputBuffers.poll();
			inputBuffer.clear();
			this.availableInputBuffers.add(inputBuffer);
		}

		if (this.dequeuedInputBuffer != null) {
			this.dequeuedInputBuffer.clear();
			this.availableInputBuffers.add(this.dequeuedInputBuffer);
			this.dequeuedInputBuffer = null;
		}

	}

	@Override
	public DecoderOutputBuffer dequeueOutputBuffer() {
		ArrayDeque outputBuffer = this.availableOutputBuffers;
		DecoderOutputBuffer decoderOutputBuffer;
		// With no free output buffer nothing is decoded, and queued input waits for a later call.
		if (!outputBuffer.isEmpty()) {
			while(!this.queuedInputBuffers.isEmpty()) {
				DecoderInputBuffer inputBuffer = (DecoderInputBuffer)this.queuedInputBuffers.peek();
				// Decoding stops at the head buffer if its time is past the playback position; at
				// position 2000, a head buffer at 2500 stays queued.
				if (inputBuffer.timeUs > this.playbackPositionUs) {
					break;
				}

				inputBuffer = (DecoderInputBuffer)this.queuedInputBuffers.poll();
				// Input flagged 4 is not decoded; it produces an output buffer that carries flag
				// 4.
				if (inputBuffer.hasFlag(4)) {
					decoderOutputBuffer = (DecoderOutputBuffer)outputBuffer.pollFirst();
					decoderOutputBuffer.flags |= 4;
					inputBuffer.clear();
					this.availableInputBuffers.add(inputBuffer);
					return decoderOutputBuffer;
				}

				// When output is ready, the output buffer takes the input's time as both its time
				// and its offset.
				this.decode(inputBuffer);
				if (this.isOutputReady()) {
					InputContentInfoCompat decoderOutputBuffer1 = this.createOutputBuffer();
					decoderOutputBuffer = (DecoderOutputBuffer)outputBuffer.pollFirst();
					long timeUs = inputBuffer.timeUs;
					decoderOutputBuffer.timeUs = timeUs;
					decoderOutputBuffer.output = decoderOutputBuffer1;
					decoderOutputBuffer.offsetTimeUs = timeUs;
					inputBuffer.clear();
					this.availableInputBuffers.add(inputBuffer);
					return decoderOutputBuffer;
				}

				// Input that produced no output is still recycled, and the loop moves on to the
				// next queued buffer.
				inputBuffer.clear();
				this.availableInputBuffers.add(inputBuffer);
			}
		}

		return null;
	}

	public abstract void decode(DecoderInputBuffer inputBuffer);

	public abstract InputContentInfoCompat createOutputBuffer();

	public abstract boolean isOutputReady();

	@Override
	public void release() {
	}

}
