package unnamed;

public class AlarmStorage {
}
