/*
 * Mutable record for one window of a media timeline. It holds the media item, the manifest, timing
 * offsets, live bounds and the range of periods covered. A new instance starts with the sentinel
 * uid and the shared empty media entry. set overwrites every field in one call, so an instance can
 * be reused. equals and hashCode cover all fields, so two windows are equal only when every value
 * matches.
 */
package unnamed;

import android.net.Uri;

import java.util.Objects;

public final class PlaybackTimeline {

  /**
   * Sentinel uid given to new instances and to instances after set. It compares by identity, so
   * all such windows match each other on uid.
   */
  public static final Object UNSET_OBJECT = new Object();
  /**
   * Shared fallback media entry, built once at class load and used whenever no media item is
   * supplied.
   */
  public static final MediaEntry EMPTY_TIMELINE =
      new MediaEntry(
          "androidx.media3.common.Timeline",
          new ClipInfo(
              new Bundler(12)),
          Uri.EMPTY != null ? new LocalConfig(ImmutableEntries.EMPTY) : null,
          new PeriodicInfo(
              new PeriodicInfoBuilder()),
          MediaInfo.EMPTY,
          RequestInfo.EMPTY);

  static {
    // These calls run only for their effect at class load, and their results are discarded.
    MiscUtils.listOf(1, 2, 3, 4, 5);
    MiscUtils.listOf(6, 7, 8, 9, 10);
    FieldKeys.keyOf(11);
    FieldKeys.keyOf(12);
    FieldKeys.keyOf(13);
  }

  public Object uid;
  public MediaEntry mediaItem;
  public long windowStartTimeMs;
  public long defaultPositionMs;
  public long positionInFirstPeriodUs;
  public boolean isSeekable;
  public boolean isDynamic;
  public boolean isPlaceholder;
  public long liveConfigurationOffsetMs;
  public long liveConfigurationMaxMs;
  public int firstPeriodIndex;
  public int lastPeriodIndex;
  public long defaultPositionUs;

  public Object manifest;
  public PeriodicInfo periodicInfo;

  /**
   * A default instance has no manifest or periodic info and all times set to zero, so
   * hasPeriodicInfo returns false until set supplies periodic info.
   */
  public PlaybackTimeline() {
    uid = UNSET_OBJECT;
    this.mediaItem = EMPTY_TIMELINE;
  }

  public boolean hasPeriodicInfo() {
    return periodicInfo != null;
  }

  public void set(
      MediaEntry mediaItem,
      PermissionHelper manifest,
      long windowStartTimeMs,
      long defaultPositionMs,
      boolean isSeekable,
      boolean isDynamic,
      PeriodicInfo periodicInfo,
      long liveConfigurationOffsetMs,
      long liveConfigurationMaxMs,
      long defaultPositionUs) {
    this.uid = UNSET_OBJECT;
    // A null media item falls back to the shared empty entry, which keeps hashCode from
    // dereferencing null.
    this.mediaItem = mediaItem != null ? mediaItem : EMPTY_TIMELINE;
    this.manifest = manifest;
    this.windowStartTimeMs = windowStartTimeMs;
    this.defaultPositionMs = defaultPositionMs;
    // This position is not a parameter. set always resets it, along with both period indices and
    // the placeholder flag, so values from an earlier use do not carry over.
    this.positionInFirstPeriodUs = -9223372036854775807L;
    this.isSeekable = isSeekable;
    this.isDynamic = isDynamic;
    this.periodicInfo = periodicInfo;
    this.liveConfigurationOffsetMs = liveConfigurationOffsetMs;
    this.liveConfigurationMaxMs = liveConfigurationMaxMs;
    this.firstPeriodIndex = 0;
    this.lastPeriodIndex = 0;
    this.defaultPositionUs = defaultPositionUs;
    this.isPlaceholder = false;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // An exact class match is required. Because the class is final, this excludes only objects of
    // other types.
    if (obj == null || !PlaybackTimeline.class.equals(obj.getClass())) {
      return false;
    }

    PlaybackTimeline that = (PlaybackTimeline) obj;
    // Reference fields use Objects.equals, so a null manifest or null periodic info on both sides
    // counts as equal.
    return Objects.equals(uid, that.uid)
        && Objects.equals(mediaItem, that.mediaItem)
        && Objects.equals(manifest, that.manifest)
        && Objects.equals(periodicInfo, that.periodicInfo)
        && windowStartTimeMs == that.windowStartTimeMs
        && defaultPositionMs == that.defaultPositionMs
        && positionInFirstPeriodUs == that.positionInFirstPeriodUs
        && isSeekable == that.isSeekable
        && isDynamic == that.isDynamic
        && isPlaceholder == that.isPlaceholder
        && liveConfigurationOffsetMs == that.liveConfigurationOffsetMs
        && liveConfigurationMaxMs == that.liveConfigurationMaxMs
        && firstPeriodIndex == that.firstPeriodIndex
        && lastPeriodIndex == that.lastPeriodIndex
        && defaultPositionUs == that.defaultPositionUs;
  }

  @Override
  public int hashCode() {
    // A 31-multiplier fold over the same fields that equals compares. Each long is folded to an
    // int by XORing its high and low halves, e.g. 0x0000000100000002 gives 1 ^ 2 = 3. uid and
    // mediaItem are hashed without null checks, so neither may be null here.
    int result = 7;
    result = 31 * result + uid.hashCode();
    result = 31 * result + mediaItem.hashCode();
    result = 31 * result + (manifest == null ? 0 : manifest.hashCode());
    result = 31 * result + (periodicInfo != null ? periodicInfo.hashCode() : 0);
    result = 31 * result + (int) (windowStartTimeMs ^ (windowStartTimeMs >>> 32));
    result = 31 * result + (int) (defaultPositionMs ^ (defaultPositionMs >>> 32));
    result = 31 * result + (int) (positionInFirstPeriodUs ^ (positionInFirstPeriodUs >>> 32));
    result = 31 * result + (isSeekable ? 1 : 0);
    result = 31 * result + (isDynamic ? 1 : 0);
    result = 31 * result + (isPlaceholder ? 1 : 0);
    result = 31 * result + (int) (liveConfigurationOffsetMs ^ (liveConfigurationOffsetMs >>> 32));
    result = 31 * result + (int) (liveConfigurationMaxMs ^ (liveConfigurationMaxMs >>> 32));
    result = 31 * result + firstPeriodIndex;
    result = 31 * result + lastPeriodIndex;
    result = 31 * result + (int) (defaultPositionUs ^ (defaultPositionUs >>> 32));
    return result;
  }
}
