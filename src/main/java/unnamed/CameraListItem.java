package unnamed;

public class CameraListItem {
}
