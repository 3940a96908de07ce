/*
 * Wraps a MediaPeriod so that reported positions stay between 0 and an optional end position, and
 * forwards most calls unchanged. selectTracks unwraps the caller's ClippingSampleStream objects
 * into their child streams, lets the wrapped period select, then wraps the resulting child streams
 * again, reusing wrappers whose child did not change. pendingInitialDiscontinuityPositionUs holds
 * a discontinuity that readDiscontinuityUs reports once; the constructor and selectTracks set it,
 * and reads and seeks clear it. prepare must run first, because the wrapped period's callbacks are
 * relayed to the callback it stores.
 */
package unnamed;

/**
 * Wrapper that clips another {@link MediaPeriod}.
 */
public final class ClippingMediaPeriod implements SequenceableLoader, MediaPeriodCallback  {

  /**
   * Marker for an unset time, equal to Long.MIN_VALUE + 1, so it never collides with the
   * Long.MIN_VALUE that means "no end".
   */
  private static final long TIME_UNSET = -9223372036854775807L;

  public final MediaPeriod mediaPeriod;
  /**
   * Holds one entry per stream slot from the last selectTracks call, null where no stream is
   * selected; seekToUs resets the end-of-stream flags on these.
   */
  public ClippingSampleStream[] clippingSampleStreams;

  /**
   * TIME_UNSET when no initial discontinuity is pending; otherwise the position that
   * readDiscontinuityUs reports next.
   */
  public long pendingInitialDiscontinuityPositionUs;
  /**
   * Long.MIN_VALUE means no clipping end.
   */
  public long endUs;
  public MediaPeriodCallback callback;

  /**
   * Creates a new clipping media period that provides a clipped view of the specified
   * {@code mediaPeriod}'s buffered data.
   *
   * @param mediaPeriod The media period to clip.
   * @param enableInitialDiscontinuity Whether the initial discontinuity should be enabled.
   * @param durationUs The clipping end position in microseconds, or {@link Long#MIN_VALUE} for none.
   */
  public ClippingMediaPeriod(MediaPeriod mediaPeriod, boolean enableInitialDiscontinuity, long durationUs) {
    this.mediaPeriod = mediaPeriod;
    clippingSampleStreams = new ClippingSampleStream[0];
    pendingInitialDiscontinuityPositionUs =
        enableInitialDiscontinuity ? 0 : TIME_UNSET;
    this.endUs = durationUs;
  }

  // Implementation of SequenceableLoader and MediaPeriodCallback.

  @Override
  public void prepare(MediaPeriodCallback callback, long positionUs) {
    this.callback = callback;
    mediaPeriod.prepare(this, positionUs);
  }

  @Override
  public void maybeThrowPrepareError() {
    mediaPeriod.maybeThrowPrepareError();
  }

  @Override
  public TrackGroupArray getTrackGroups() {
    return mediaPeriod.getTrackGroups();
  }

  @Override
  public long selectTracks(ExoTrackSelection[] selections, boolean[] mayRetainStreamFlags,
      SampleStream[] streams, boolean[] streamResetFlags, long positionUs) {
    clippingSampleStreams = new ClippingSampleStream[streams.length];
    SampleStream[] internalStreams = new SampleStream[streams.length];
    for (int i = 0; i < streams.length; i++) {
      // Each incoming stream must be a ClippingSampleStream or null, or this cast fails; the
      // wrapped period only ever sees the child stream.
      clippingSampleStreams[i] = (ClippingSampleStream) streams[i];
      internalStreams[i] = clippingSampleStreams[i] != null ? clippingSampleStreams[i].childStream : null;
    }
    long enablePositionUs = mediaPeriod.selectTracks(selections, mayRetainStreamFlags,
        internalStreams, streamResetFlags, positionUs);
    // The result is never earlier than the requested position and, with an end set, never past the
    // end. For example, enable 4000, request 5000 and end 4500 give 4500.
    long clippedPositionUs = Math.max(enablePositionUs, positionUs);
    clippedPositionUs = (endUs != Long.MIN_VALUE) ? Math.min(clippedPositionUs, endUs) : clippedPositionUs;

    // An initial discontinuity survives only if one was still pending and
    // shouldKeepInitialDiscontinuity agrees; it then points at the clipped position.
    pendingInitialDiscontinuityPositionUs =
        hasPendingDiscontinuity()
            && shouldKeepInitialDiscontinuity(enablePositionUs, positionUs, selections)
            ? clippedPositionUs
            : TIME_UNSET;

    for (int i = 0; i < streams.length; i++) {
      if (internalStreams[i] == null) {
        clippingSampleStreams[i] = null;
      } else if (clippingSampleStreams[i] == null
          || clippingSampleStreams[i].childStream != internalStreams[i]) {
        clippingSampleStreams[i] = new ClippingSampleStream(this, internalStreams[i]);
      }
      streams[i] = clippingSampleStreams[i];
    }
    return clippedPositionUs;
  }

  @Override
  public void discardBuffer(long positionUs) {
    mediaPeriod.discardBuffer(positionUs);
  }

  @Override
  public void reevaluateBuffer(long positionUs) {
    mediaPeriod.reevaluateBuffer(positionUs);
  }

  @Override
  public boolean continueLoading(LoadingInfo positionUs) {
    return mediaPeriod.continueLoading(positionUs);
  }

  @Override
  public boolean isLoading() {
    return mediaPeriod.isLoading();
  }

  @Override
  public long getNextLoadPositionUs() {
    long bufferedPositionUs = mediaPeriod.getNextLoadPositionUs();
    // Long.MIN_VALUE means loading is finished. It is also reported once the next load position
    // reaches the end: with end 10000, a next position of 10000 gives Long.MIN_VALUE.
    return bufferedPositionUs == Long.MIN_VALUE || (endUs != Long.MIN_VALUE && bufferedPositionUs >= endUs)
            ? Long.MIN_VALUE : bufferedPositionUs;
  }

  @Override
  public long readDiscontinuityUs() {
    if (hasPendingDiscontinuity()) {
      // The pending value is cleared before the recursive call, so that call takes the non-pending
      // branch and asks the wrapped period. A real discontinuity from the wrapped period wins over
      // the initial one.
      long initialDiscontinuityUs = pendingInitialDiscontinuityPositionUs;
      pendingInitialDiscontinuityPositionUs = TIME_UNSET;
      // Always read an additional discontinuity, and return it only if it's set.
      long mediaPeriodDiscontinuityUs = readDiscontinuityUs();
      return mediaPeriodDiscontinuityUs != TIME_UNSET ? mediaPeriodDiscontinuityUs
          : initialDiscontinuityUs;
    }
    long discontinuityUs = mediaPeriod.readDiscontinuityUs();
    if (discontinuityUs == TIME_UNSET) {
      return TIME_UNSET;
    }

    // Clamped into [0, endUs], or only floored at 0 when there is no end.
    discontinuityUs = Math.max(discontinuityUs, 0);
    return (endUs != Long.MIN_VALUE) ? Math.min(discontinuityUs, endUs) : discontinuityUs;
  }

  @Override
  public long getBufferedPositionUs() {
    long bufferedPositionUs = mediaPeriod.getBufferedPositionUs();
    return bufferedPositionUs == Long.MIN_VALUE || (endUs != Long.MIN_VALUE && bufferedPositionUs >= endUs)
            ? Long.MIN_VALUE : bufferedPositionUs;
  }

  @Override
  public long getAdjustedSeekPositionUs(long positionUs, ByteRange violation) {
    // Position 0 is returned at once, without asking the wrapped period.
    if (positionUs == 0) {
      return 0;
    }
    // Tolerance after the position may not run past the end: with end 8000 and position 5000, at
    // most 3000 is allowed.
    long maxToleranceAfterUs = (endUs == Long.MIN_VALUE) ? Long.MAX_VALUE : endUs - positionUs;
    // Tolerance before the position is capped at the position itself, so the adjusted seek cannot
    // go below 0.
    long start = MathUtil2.constrainValue(violation.start, 0, positionUs);
    long end = MathUtil2.constrainValue(violation.end, 0, maxToleranceAfterUs);
    // Only create new parameters when constraining changed them.
    ByteRange parameters = (start != violation.start || end != violation.end)
            ? new ByteRange(start, end) : violation;

    return mediaPeriod.getAdjustedSeekPositionUs(positionUs, parameters);
  }

  @Override
  public long seekToUs(long positionUs) {
    // A seek drops any pending initial discontinuity and clears each wrapper's sentEos flag, so
    // streams can deliver samples again after seeking back.
    pendingInitialDiscontinuityPositionUs = TIME_UNSET;
    for (ClippingSampleStream sampleStream : clippingSampleStreams) {
      if (sampleStream != null) {
        sampleStream.sentEos = false;
      }
    }
    long seekPositionUs = Math.max(mediaPeriod.seekToUs(positionUs), 0);
    return (endUs != Long.MIN_VALUE) ? Math.min(seekPositionUs, endUs) : seekPositionUs;
  }


  // MediaPeriodCallback implementation.

  @Override
  public void onSequenceableLoaderRequested(SequenceableLoader source) {
    // Relays with this wrapper as the source, so the owner sees the clipping period rather than
    // the wrapped one; callback is set only by prepare.
    callback.onSequenceableLoaderRequested(this);
  }

  @Override
  public void onContinueLoadingRequested(LoadingSource source) {
    callback.onContinueLoadingRequested(this);
  }


  // Internal methods.

  public boolean hasPendingDiscontinuity() {
    return pendingInitialDiscontinuityPositionUs != TIME_UNSET;
  }

  /**
   * Returns whether the initial discontinuity is kept: when the enabled position lies before the
   * requested one, or when it is non-zero and a selected format has samples that are not all sync
   * samples.
   */
  private static boolean shouldKeepInitialDiscontinuity(long enablePositionUs, long positionUs,
      ExoTrackSelection[] selections) {
    if (enablePositionUs < positionUs) {
      return true;
    }
    // With an enable position of 0 that is not before the request, the format loop is skipped and
    // false is returned.
    if (enablePositionUs != 0) {
      for (ExoTrackSelection selection : selections) {
        if (selection != null) {
          Format format = selection.formats[selection.getSelectedIndex()];
          if (!MimeTypes.allSamplesAreSyncSamples(format.sampleMimeType, format.codecs)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  }
