package unnamed;

/** Told by CameraStates when the battery temperature or its overheat health changes. */
public interface OverheatListener {
    /**
     * No values are passed, so listeners read the current temperature and health themselves.
     */
    void onTemperatureChanged();

    void onOverheatHealthChanged();
}
