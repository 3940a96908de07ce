/*
 * Callbacks that extend the alert grid listener with video handling: snapshots, reading and
 * setting play speed, and play, seek and other player actions on a video box with its alarm
 * timeline.
 */
package cz.renrotix.securitycamera.monitor;

import unnamed.AlertGridListener;

public interface MonitorListener extends AlertGridListener {

    void onVideoSnapshotRequest(VideoMedia videoMedia);

    void onSetPlaySpeedVideo(int position);

    String onGetPlaySpeedVideoText();

    void onPlayerActionRequest(AlertVideoBox videoBox, AlarmTimeline alarmTimeline, AlertVideoBox.PlayerAction action);

    void onVideoButtonPlay(AlertVideoBox videoBox, AlarmTimeline alarmTimeline);

    void onVideoButtonSeek(AlertVideoBox videoBox, AlarmTimeline alarmTimeline, long currentTime, boolean forward, boolean pauseOnTap);
}
