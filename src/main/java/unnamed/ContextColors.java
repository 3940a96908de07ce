package unnamed;

public class ContextColors {
}
