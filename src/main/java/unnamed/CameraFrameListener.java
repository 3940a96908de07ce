/*
 * Declares callbacks for start, a CssReader seek map, seekability, per-track chunk duration and
 * sample data.
 */
package unnamed;

import androidx.media3.common.ParserException;

public interface CameraFrameListener {
  void onStart();
  void onSeekMap(CssReader extractor) throws ParserException;

  void onSeekable(boolean trackCount);

  void onTrackChunk(int trackCount, long durationUs);

  void onSampleData(y91 input, hu1 dataSpec);
}
