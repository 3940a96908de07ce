package unnamed;

public class DataUtils {
}
