package unnamed;

public class RtcStatusKeys {
}
