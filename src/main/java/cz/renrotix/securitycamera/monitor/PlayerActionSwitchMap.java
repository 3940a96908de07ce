/*
 * Maps each AlertVideoBox.PlayerAction ordinal to a case number (PLAY 1, PAUSE 2, DETACH 3) so a
 * switch can branch on the array value. Each entry is set in its own try block, so a constant
 * missing at run time leaves its slot at 0, as are slots of any other constants.
 */
package cz.renrotix.securitycamera.monitor;

public abstract class PlayerActionSwitchMap {
    static final int[] $SwitchMap$cz$scamera$securitycamera$monitor$AlertsViewHolderVideosBox$PlayerAction = new int[AlertVideoBox.PlayerAction.values().length];

    static {
        try {
            $SwitchMap$cz$scamera$securitycamera$monitor$AlertsViewHolderVideosBox$PlayerAction[AlertVideoBox.PlayerAction.PLAY.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$cz$scamera$securitycamera$monitor$AlertsViewHolderVideosBox$PlayerAction[AlertVideoBox.PlayerAction.PAUSE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$cz$scamera$securitycamera$monitor$AlertsViewHolderVideosBox$PlayerAction[AlertVideoBox.PlayerAction.DETACH.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
    }
}
