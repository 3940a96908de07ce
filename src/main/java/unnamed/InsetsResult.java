package unnamed;

public class InsetsResult {
}
