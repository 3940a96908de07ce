package unnamed;

public class PreferencesProvider {
}
