/*
 * Builds an HLS m3u8 playlist as bytes from a list of TS segments. It writes the header tags and
 * an optional discontinuity sequence, then a duration and file line for each segment, and finally
 * an end tag in VOD mode. The result is returned with the current time.
 */
package unnamed;

import java.util.List;

public class M3u8PlaylistGenerator {

    private final float TS_DURATION;
    /**
     * Reused across calls and reset at the start of each one. Calls on the same instance must
     * therefore not overlap.
     */
    private final StringBuilder m3u8Builder = new StringBuilder(1024);

    /**
     * @param tsDuration TS切片的最大时长
     */
    public M3u8PlaylistGenerator(float tsDuration) {
        this.TS_DURATION = tsDuration;
    }

    /**
     * 根据视频流的信息，结合TS切片的信息，创建m3u8播放列表
     * @param startTime			媒体序列号
     * @param stopTime			不连续序列号，大于0时写入
     * @param tsIndexPointList 	ts切片信息
     * @param isVOD 			是否为点播模式
     * @param suffix			追加在每个ts文件名后的后缀，可为null
     * @return 需要保存的m3u8文件
     */
    public M3u8File generateM3u8(long startTime, long stopTime, List<TsSegment> tsIndexPointList, boolean isVOD, String suffix) {

        // The target duration is the largest rounded-up duration among the configured maximum and
        // every segment. For example, a maximum of 2.5 and segments of 2.0 and 3.2 give max(3, 2,
        // 4) = 4.
        int targetDuration = (int)Math.ceil(this.TS_DURATION);
        for (int i = 0; i < tsIndexPointList.size(); i++) {
            int itemDuration = (int)Math.ceil(tsIndexPointList.get(i).getDuration());
            targetDuration = Math.max(itemDuration, targetDuration);
        }

        m3u8Builder.setLength(0);

        // 起始标签
        m3u8Builder.append("#EXTM3U");

        // 版本号
        m3u8Builder.append("\n").append("#EXT-X-VERSION:3");

        // ts最大的时间长度
        m3u8Builder.append("\n").append("#EXT-X-TARGETDURATION:").append(targetDuration);

        // 文件序列号
        m3u8Builder.append("\n").append("#EXT-X-MEDIA-SEQUENCE:").append(startTime);
        m3u8Builder.append("\n").append("#EXT-X-INDEPENDENT-SEGMENTS");

        // 设置Discontinue的序列号
        if(stopTime > 0) {
            m3u8Builder.append("\n").append("#EXT-X-DISCONTINUITY-SEQUENCE:").append(stopTime);
        }

        for(int index = 0; index < tsIndexPointList.size(); index++) {
            TsSegment tsSegment = tsIndexPointList.get(index);
            // A flagged segment gets its discontinuity tag before its EXTINF line, so the tag
            // applies to that segment.
            if(tsSegment.isDiscontinue()) {
                m3u8Builder.append("\n").append("#EXT-X-DISCONTINUITY");
            }
            // The EXTINF value is the raw float duration and is not rounded, unlike the target
            // duration.
            m3u8Builder.append("\n").append("#EXTINF:")
                    .append(tsSegment.getDuration()).append(",");
            m3u8Builder.append("\n").append(tsSegment.getFileName());
            if(null != suffix){
                m3u8Builder.append(suffix);
            }
        }

        if (isVOD) {
            m3u8Builder.append("\n").append("#EXT-X-ENDLIST");
        }

        // String.getBytes() with no argument encodes with the platform default charset.
        byte[] output = m3u8Builder.toString().getBytes();

        M3u8File file = new M3u8File(output, System.currentTimeMillis());

        return file;

    }

}
