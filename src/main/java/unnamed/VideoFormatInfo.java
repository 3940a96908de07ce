/*
 * Video track info per format: a 1/0 support flag computed from the format support and the
 * exceed-capabilities setting, plus the pixel area used for ordering.
 */
package unnamed;

/** Track info ordered by pixel area. */
public final class VideoFormatInfo extends TrackInfo implements Comparable {

  public final int decoderSupport;

  public final int area;

  public VideoFormatInfo(int rendererIndex,
                         MediaTrackGroup trackGroup,
                         int formatIndex,
                         SelectionParameters parameters,
                         int formatSupport) {
    super(rendererIndex, trackGroup, formatIndex);
    decoderSupport = SupportChecks.isFormatSupported(formatSupport, parameters.allowExceedCapabilities) ? 1 : 0;
    final TrackFormat format = super.format;
    // Area is -1 when either dimension is unknown (-1); for example, 1280x720 gives 921600.
    final int area = format.width != -1 && format.height != -1 ? format.width * format.height : -1;
    this.area = area;
  }

  @Override
  public final int getSupport() {
    return this.decoderSupport;
  }

  @Override
  public final boolean isCompatibleWith(TrackInfo trackInfo) {
    final VideoFormatInfo other = (VideoFormatInfo) trackInfo;
    return false;
  }

  @Override
  public final int compareTo(final Object o) {
    // Sorts ascending by area, so formats of unknown size (-1) come before any known size.
    return Integer.compare(this.area, ((VideoFormatInfo) o).area);
  }
}
