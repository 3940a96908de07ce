package unnamed;

public class MonitorDocument {
}
