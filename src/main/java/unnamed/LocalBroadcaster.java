package unnamed;

public class LocalBroadcaster {
}
