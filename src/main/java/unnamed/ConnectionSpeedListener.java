package unnamed;

/**
 * Receives the progress of a connection measurement: upload speed of the camera, download speed
 * of this monitor, the two ping groups and the end of all measures.
 */
public interface ConnectionSpeedListener {
    /**
     * The callbacks carry no values, so a listener reads the current results elsewhere.
     */
    void onCamNetSpeedUpdate();

    void onMonNetSpeedUpdate();

    void onMonPingUpdate();

    void onCamPingUpdate();

    void onMeasuresFinished();
}
