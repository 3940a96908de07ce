/*
 * Immutable value that records one change to a camera's settings: which camera, the settings
 * payload, the kind of change and whether the data came from the server. The constructor sets
 * every field once. Equality and hashing cover all four fields, so two changes with the same
 * content compare equal and can share a hash-based collection slot.
 */
package cz.renrotix.securitycamera.monitor;

import java.util.Objects;

import unnamed.BaseCameraSettings;

/**
 * Data structure describing a change of camera data.
 */
public final class CameraDataChange {

    private final String cameraId;
    private final BaseCameraSettings cameraData;
    private final MonitorViewModel.ChangeStatus type;
    private final boolean dataFromServer;

    public CameraDataChange(String cameraId, BaseCameraSettings cameraData, MonitorViewModel.ChangeStatus type, boolean dataFromServer) {
        this.cameraId = cameraId;
        this.cameraData = cameraData;
        this.type = type;
        this.dataFromServer = dataFromServer;
    }

    public BaseCameraSettings cameraData() {
        return cameraData;
    }

    public String cameraId() {
        return cameraId;
    }

    public boolean dataFromServer() {
        return dataFromServer;
    }

    @Override
    public final boolean equals(Object object) {
        if (object instanceof CameraDataChange) {
            CameraDataChange otherCameraDataChange = (CameraDataChange) object;
            return (dataFromServer == otherCameraDataChange.dataFromServer &&
                    Objects.equals(cameraId, otherCameraDataChange.cameraId) &&
                    Objects.equals(cameraData, otherCameraDataChange.cameraData) &&
                    Objects.equals(type, otherCameraDataChange.type));
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Seeds the hash with the same two constants Boolean.hashCode uses for true and false. It
        // then folds in each remaining field with the usual multiplier 31, so the hash covers
        // exactly the fields equals compares.
        int result = dataFromServer ? 1231 : 1237;
        result = 31 * result + Objects.hashCode(cameraId);
        result = 31 * result + Objects.hashCode(cameraData);
        result = 31 * result + Objects.hashCode(type);
        return result;
    }

    @Override
    public String toString() {
        // The settings payload is left out of the text, so two changes that differ only in
        // cameraData print alike.
        return "cameraId=" + cameraId + ", type=" + type + ", dataFromServer=" + dataFromServer;
    }

    public MonitorViewModel.ChangeStatus type() {
        return type;
    }
}
