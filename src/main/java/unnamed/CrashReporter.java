package unnamed;

public class CrashReporter {
}
