/*
 * Record that pairs the per-camera live data changes with one shared camera status, carried
 * together as a single state value.
 */
package cz.renrotix.securitycamera.monitor;

import java.util.List;

public record CamerasState(List<CameraDataChange> camerasLiveData, CameraItem.SharedStatus sharedStatus) {
}
