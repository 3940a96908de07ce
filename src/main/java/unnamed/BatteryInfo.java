package unnamed;

/**
 * Memory figures of the running app.
 */
public final class BatteryInfo {
    private BatteryInfo() {}

    /**
     * Heap memory in MB the app can still allocate before reaching its limit.
     */
    public static int getFreeRamMB() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is the reserved heap minus its free part.
        long used = runtime.totalMemory() - runtime.freeMemory();
        // Example: max 256 MB and 56 MB used give 200.
        return (int) ((runtime.maxMemory() - used) / (1024 * 1024));
    }
}
