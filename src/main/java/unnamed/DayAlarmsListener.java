package unnamed;

/** Told by CameraStates when the daily alarm limit is reached or reset. */
public interface DayAlarmsListener {
    void onDayAlarmsLimitReached();

    void onDayAlarmsLimitReset();
}
