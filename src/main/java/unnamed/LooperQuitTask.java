/*
 * A Runnable that hands its handler to one of three quitCameraThread methods, chosen by kind. 0
 * selects CameraCapturer1, 1 selects Camera2Controller, and any other value selects CameraBase.
 */
package unnamed;

import android.os.Handler;

public final class LooperQuitTask implements Runnable {
    public final int kind;
    public final Handler handler;
    public LooperQuitTask(Handler handler, int kind) {
        this.kind = kind;
        this.handler = handler;
    }
    @Override public final void run() {
        switch (kind) {
            case 0:
                CameraCapturer1.quitCameraThread(handler);
                return;
            case 1:
                Camera2Controller.quitCameraThread(handler);
                return;
            default:
                CameraBase.quitCameraThread(handler);
                return;
        }
    }

}
