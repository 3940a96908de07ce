/*
 * Immutable description of a device's hardware, memory, disk, simulator flag, state, manufacturer
 * and model class, with equality based on its values.
 */
package unnamed;

public final class Device extends AbstractDevice {
    public final int arch;
    public final String model;
    public final int cores;
    public final long ram;
    public final long diskSpace;
    public final boolean simulator;
    public final int state;
    public final String manufacturer;
    public final String modelClass;

    public Device(int arch, String model, int cores, long ram, long diskSpace, boolean simulator, int state, String manufacturer, String modelClass) {
        this.arch = arch;
        this.model = model;
        this.cores = cores;
        this.ram = ram;
        this.diskSpace = diskSpace;
        this.simulator = simulator;
        this.state = state;
        this.manufacturer = manufacturer;
        this.modelClass = modelClass;
    }

    /**
     * Two devices are equal only when all nine fields match. The string fields of this device must
     * be non-null, or the equals calls on them throw.
     */
    @Override // java.lang.Object
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof AbstractDevice) {
            Device device = (Device) ((AbstractDevice) obj);
            if (this.arch == device.arch && this.model.equals(device.model) && this.cores == device.cores && this.ram == device.ram && this.diskSpace == device.diskSpace && this.simulator == device.simulator && this.state == device.state && this.manufacturer.equals(device.manufacturer) && this.modelClass.equals(device.modelClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Folds the same nine fields in the same order, multiplying by 1000003 between steps, so equal
     * devices hash alike. Each long is reduced to an int by XOR of its high and low 32 bits: ram
     * 2^32 + 5 folds to 1 ^ 5 = 4. The boolean maps to 1231 or 1237, the values Boolean.hashCode
     * uses.
     */
    @Override // java.lang.Object
    public int hashCode() {
        int hashCode = (((((this.arch ^ 1000003) * 1000003) ^ this.model.hashCode()) * 1000003) ^ this.cores) * 1000003;
        long ram = this.ram;
        long diskSpace = this.diskSpace;
        return ((((((((((hashCode ^ ((int) (ram ^ (ram >>> 32)))) * 1000003) ^ ((int) ((diskSpace >>> 32) ^ diskSpace))) * 1000003) ^ (this.simulator ? 1231 : 1237)) * 1000003) ^ this.state) * 1000003) ^ this.manufacturer.hashCode()) * 1000003) ^ this.modelClass.hashCode();
    }

    @Override // java.lang.Object
    public String toString() {
        return new StringBuilder("Device{arch=").append(this.arch).append(", model=").append(this.model).append(", cores=").append(this.cores).append(", ram=").append(this.ram).append(", diskSpace=").append(this.diskSpace).append(", simulator=").append(this.simulator).append(", state=").append(this.state).append(", manufacturer=").append(this.manufacturer).append(", modelClass=").append(this.modelClass).append("}").toString();
    }
}
