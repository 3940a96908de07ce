/*
 * Immutable value describing one process by name, pid, importance and whether it is the default
 * process, with equality, hashing and text built from all four fields.
 */
package unnamed;

public final class ProcessDetails {
    public final String processName;
    public final int pid;
    public final int importance;
    public final boolean isDefaultProcess;

    public ProcessDetails(boolean isDefaultProcess, String processName, int pid, int importance) {
        this.processName = processName;
        this.pid = pid;
        this.importance = importance;
        this.isDefaultProcess = isDefaultProcess;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof ProcessDetails) {
            ProcessDetails processDetails = (ProcessDetails) obj;
            // processName must be non-null, since both equals and hashCode call methods on it.
            if (this.processName.equals(processDetails.processName) && this.pid == processDetails.pid && this.importance == processDetails.importance && this.isDefaultProcess == processDetails.isDefaultProcess) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        // Combines the fields in order with the usual multiplier of 31; the boolean adds 1 or 0,
        // so two values that differ only in that flag hash one apart.
        return (((((this.processName.hashCode() * 31) + this.pid) * 31) + this.importance) * 31) + (this.isDefaultProcess ? 1 : 0);
    }

    public final String toString() {
        return "ProcessDetails(processName=" + this.processName + ", pid=" + this.pid + ", importance=" + this.importance + ", isDefaultProcess=" + this.isDefaultProcess + ")";
    }
}
