package unnamed;

/** Told by CameraStates when the battery state or level changes (gets the previously sent values). */
public interface BatteryChargeListener {
    /**
     * The state arrives in the parameter named score.
     */
    void onStatusChanged(DeviceInfo.BatteryState score, int level);
}
