/*
 * Runnable that captures an AlarmSender, a name and an int. When run, it passes them to one of
 * four static AlarmSender methods, chosen by opcode.
 */
package unnamed;

public final class DeferredCall implements Runnable {
    public final int opcode;
    public final AlarmSender target;
    public final String name;
    public final int value;

    public DeferredCall(AlarmSender target, String name, int value, int opcode) {
        this.opcode = opcode;
        this.target = target;
        this.name = name;
        this.value = value;
    }

    @Override
    public final void run() {
        int opcode = this.opcode;
        int value = this.value;
        String name = this.name;
        AlarmSender target = this.target;
        // Opcodes 0, 1 and 2 each select their own method. Every other value, including negatives,
        // falls through to retryMediaVer2.
        switch (opcode) {
            case 0 -> AlarmSender.onMediaVer1Stored(target, name, value);
            case 1 -> AlarmSender.onMediaVer2Stored(target, name, value);
            case 2 -> AlarmSender.retryMediaVer1(target, name, value);
            default -> AlarmSender.retryMediaVer2(target, name, value);
        }
    }
}
