/*
 * Shows a statistics box for a WebRTC call with resolution, frame rate, averaged bitrate, bytes
 * downloaded and call duration. onViewCreated binds the text views and resets the counters, and it
 * must run before setCameraBitrate or updateEncoderStatistics, which use the array and views it
 * creates. onStart then reads the feed arguments, hides the box and enables updates until onStop.
 * updateEncoderStatistics parses each StatsReport batch, rewrites the texts and tracks how long
 * the received width stays above 480, which getHdVideoDuration reports in seconds.
 * setCameraBitrate feeds a five-slot ring buffer that getKbpsBitrate averages.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.webrtc.StatsReport;

public class RtcHudFragment extends Fragment {

    private static final int DEFAULT_BITRATE_NUMBERS = 5;

    private boolean videoCallEnabled;

    private LinearLayout infoBox;
    private TextView infoBoxRes1;
    private TextView infoBoxRes2;
    private TextView infoBoxRest;

    /**
     * Written by onStart and onStop and checked first in updateEncoderStatistics; volatile makes
     * the latest write visible to whichever thread delivers the stats.
     */
    private volatile boolean isRunning;

    /**
     * Last decoded received width, 0 until one arrives; widths above 480 count as HD.
     */
    private int currentFrameWidth;

    private int[] bweBitrate;
    private int bwePointer;
    private boolean cpuLimitedResolution;
    private boolean bandwidthLimitedResolution;

    /**
     * startHdTime marks when the current HD stint began, and totalHdTime sums the finished stints
     * in milliseconds.
     */
    private long startHdTime;
    private long totalHdTime;

    private boolean hdTimeLimitedResolution;

    /**
     * Stays 0 until setConnectedTimeMs is called, and while it is 0 the duration line is left out.
     */
    private long callStartMs;

    public RtcHudFragment() {

    }

    private String getKbpsBitrate() {
        // Slots of 0 or less are skipped, so a partly filled buffer averages only the samples it
        // holds and an empty one shows a dash.
        int number = 0;
        int sumKbps = 0;
        for (int i=0; i < bweBitrate.length; i++) {
            if (bweBitrate[i]>0) {
                sumKbps += bweBitrate[i];
                number ++;
            }
        }
        if (number==0) {
            return "-";
        }
        // integer average first, then rounded to a multiple of 50
        int avgKbps = Math.round(sumKbps/number/1024f/50f)*50;
        return avgKbps+" kbps";
    }

    public int getHdVideoDuration() {
        // Adds the running stint only while the width is above 480. For example, totalHdTime 90000
        // plus a 30500 ms stint gives 120 seconds after truncation.
        long currentHd = 0;
        if (currentFrameWidth > 480) {
            currentHd = System.currentTimeMillis() - startHdTime;
        }
        return (int)((totalHdTime + currentHd)/1000);
    }

    private Map<String, String> getReportMap(StatsReport report) {
        Map<String, String> reportMap = new HashMap<String, String>();
        // A repeated value name keeps the last value, because HashMap.put replaces the earlier
        // one.
        for (StatsReport.Value value : report.values) {
            reportMap.put(value.name, value.value);
        }
        return reportMap;
    }

    public boolean isInfoBoxVisible() {
        // Both INVISIBLE and GONE count as hidden.
        return infoBox.getVisibility()==View.VISIBLE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_rtc_hud, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle args = getArguments();
        // Without arguments, the audio/video choice and the HD limit flag keep their previous
        // values. This runs after onViewCreated, so the limit flag read here overrides the false
        // that onViewCreated sets.
        if (args != null) {
            String quality = args.getString("cz.renrotix.securitycamera.LIVE_FEED_OPTIONS");
            videoCallEnabled = LiveFeedUtils.isLiveFeedVideo(quality);
            hdTimeLimitedResolution = args.getBoolean("cz.renrotix.securitycamera.EXTRA_HD_TIME_LIMIT");
        }
        infoBox.setVisibility(View.INVISIBLE);
        isRunning = true;
    }

    @Override
    public void onStop() {
        isRunning = false;
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        infoBox = (LinearLayout) view.findViewById(ViewIds.rtccall_info_box);
        infoBoxRes1 = (TextView) view.findViewById(ViewIds.rtccall_info_text_res1);
        infoBoxRes2 = (TextView) view.findViewById(ViewIds.rtccall_info_text_res2);
        infoBoxRest = (TextView) view.findViewById(ViewIds.rtccall_info_text_rest);

        // Holds five samples, all 0 at first, so getKbpsBitrate shows a dash until
        // setCameraBitrate stores a positive value.
        bweBitrate = new int[DEFAULT_BITRATE_NUMBERS];
        bwePointer = 0;

        cpuLimitedResolution = false;
        bandwidthLimitedResolution = false;

        hdTimeLimitedResolution = false;
        currentFrameWidth = 0;
        totalHdTime = 0;

    }

    public void setBandwidthLimitedResolution(boolean bandwidthLimitedResolution) {
        this.bandwidthLimitedResolution = bandwidthLimitedResolution;
    }

    public void setCameraBitrate(int kbps) {
        // Overwrites the oldest slot and wraps the pointer after slot 4, so the buffer holds at
        // most the last five samples.
        bweBitrate[bwePointer] = kbps;
        bwePointer++;
        if (bwePointer>=bweBitrate.length) {
            bwePointer = 0;
        }
    }

    public void setConnectedTimeMs(long timeMs) {
        this.callStartMs = timeMs;
    }

    public void setCpuLimitedResolution(boolean cpuLimitedResolution) {
        this.cpuLimitedResolution = cpuLimitedResolution;
    }

    public void setInfoBoxVisibile(boolean visible) {
        infoBox.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void toggleInfoBoxVisibility() {
        boolean currentVisible = (infoBox.getVisibility() == View.VISIBLE);
        infoBox.setVisibility(currentVisible ? View.INVISIBLE : View.VISIBLE);
    }


    private static final int CROP_RESOLUTION = 480;

    public void updateEncoderStatistics(final StatsReport[] reports) {
        // Returns immediately before onStart and after onStop.
        if (!isRunning) return;
        try {
            Log2.rootTree.d("+++ StatsReport size: %d", reports.length);
            String bwe = null;
            String frameWidth = null;
            String frameHeight = null;
            long dataRecv = 0;

            for (StatsReport report : reports) {
                // Only inbound ssrc reports supply the width, height and frame rate; the frame
                // rate is kept in bwe.
                if (report.type.equals("ssrc") && report.id.contains("ssrc") && report.id.contains("recv")) {
                    Map<String, String> reportMap = getReportMap(report);

                    // Assigned only from reports that carry a width, so a later report without a
                    // width keeps the one found earlier.
                    String reportWidth = reportMap.get("googFrameWidthReceived");

                    if (reportWidth!=null) {
                        frameWidth = reportWidth;
                        frameHeight = reportMap.get("googFrameHeightReceived");
                        bwe = reportMap.get("googFrameRateOutput");
                    }


                } else if (report.type.equals("googCandidatePair")) {
                    // Only active candidate pairs count, and the largest bytesReceived among them
                    // is kept. A non-numeric count throws into the outer catch, which drops the
                    // rest of this update.
                    Map<String, String> reportMap = getReportMap(report);
                    String activeConnection = reportMap.get("googActiveConnection");
                    if (activeConnection != null && activeConnection.equals("true")) {
                        String strBytesReceived = reportMap.get("bytesReceived");
                        if (strBytesReceived != null) {
                            dataRecv = Math.max(dataRecv, Long.parseLong(strBytesReceived));
                        }
                    }
                }
            }

             // The resolution lines are hidden for audio-only feeds or when no receive report
             // carried a size.
             if (!videoCallEnabled || frameWidth==null || frameHeight==null) {
                 infoBoxRes1.setVisibility(View.GONE);
                 infoBoxRes2.setVisibility(View.GONE);
             } else {
                 String resStr = frameWidth+"x"+frameHeight;
                 // Any limit flag adds a marker, as in 1280x720 *. The reason shown prefers CPU,
                 // then bandwidth, then the HD time limit.
                 if (cpuLimitedResolution || bandwidthLimitedResolution || hdTimeLimitedResolution) {
                     resStr += " *";
                     if (cpuLimitedResolution) {
                         infoBoxRes2.setText(StringResources.mon_rtc_res_cpu_down);
                     } else {
                         infoBoxRes2.setText((bandwidthLimitedResolution) ? StringResources.mon_rtc_res_bwe_down : StringResources.mon_rtc_res_time_down);
                     }
                     infoBoxRes2.setVisibility(View.VISIBLE);
                 } else {
                     infoBoxRes2.setVisibility(View.GONE);
                 }
                 infoBoxRes1.setText(getString(StringResources.mon_rtc_stat_resolution, resStr));
             }

            StringBuilder statBuilder = new StringBuilder();
            if (videoCallEnabled && bwe != null) {
                statBuilder.append(getString(StringResources.mon_rtc_stat_framerate, bwe)).append("\n");
            }

            if (videoCallEnabled) {
                statBuilder.append(getString(StringResources.mon_rtc_stat_bitrate, getKbpsBitrate())).append("\n");
            }
            String formatRecv = CameraUtils.getBytesFormated(dataRecv);
            statBuilder.append(getString(StringResources.mon_rtc_stat_dowloaded, formatRecv)).append("\n");

            // callSeconds 125 becomes 2 minutes and 5 seconds and is shown as 2:05; Locale.US
            // fixes the digit format.
            if (callStartMs > 0) {
                long callAgeMs = System.currentTimeMillis() - callStartMs;
                int callSeconds = (int) (callAgeMs / 1000);
                int minutes = callSeconds / 60;
                int remains = callSeconds % 60;
                statBuilder.append(getString(StringResources.mon_rtc_stat_duration, String.format(Locale.US, "%d:%02d", minutes, remains)));
            }

            infoBoxRest.setText(statBuilder.toString());

            try {
                // Integer.decode throws NullPointerException when no width arrived; the inner
                // catch logs it and leaves the HD time as it was.
                int newFrameWidth = Integer.decode(frameWidth);
                if (newFrameWidth != currentFrameWidth) {
                    // Crossing 480 upward starts a stint, and crossing it downward adds that stint
                    // to totalHdTime. Width changes on the same side of 480 only update
                    // currentFrameWidth.
                    if (currentFrameWidth <= CROP_RESOLUTION && newFrameWidth > CROP_RESOLUTION) {
                        startHdTime = System.currentTimeMillis();
                        Log2.rootTree.d("Switched from SD to HD, starting to measure HD time (%d until now)", totalHdTime / 1000);
                    } else if (newFrameWidth <= CROP_RESOLUTION && currentFrameWidth > CROP_RESOLUTION) {
                        totalHdTime += System.currentTimeMillis() - startHdTime;
                        Log2.rootTree.d("Switched from HD to SD, stopping to measure HD time (%d until now)", totalHdTime / 1000);
                    }
                    currentFrameWidth = newFrameWidth;
                }
            } catch (NumberFormatException e) {
                Log2.rootTree.e("Cannot decode frame width %s", frameWidth);
            } catch (NullPointerException e1) {
                Log2.rootTree.e("Cannot decode frame, width is null");
            }

        } catch (Exception e) {
            // Any other failure is logged and abandons the rest of the update; views already set
            // keep their new text.
            Log2.rootTree.e(e, "Error parsing HUD");
        }
    }


}
