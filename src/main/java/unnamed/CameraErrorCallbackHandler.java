/*
 * Forwards each android.hardware.Camera error to one of two static handlers, chosen by the kind
 * fixed at construction. The target must be of the matching class, or the cast in onError throws
 * ClassCastException.
 */
package unnamed;

import android.hardware.Camera;

public final class CameraErrorCallbackHandler implements Camera.ErrorCallback {
   public final int kind;
   public final Object target;

   public CameraErrorCallbackHandler(Object target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void onError(int error, Camera camera) {
      int kind = this.kind;
      Object target = this.target;
      switch (kind) {
         case 0:
            CameraCapturer1.onCameraError((CameraCapturer1) target, error, camera);
            break;
         // Any kind other than 0 treats target as a CameraController.
         default:
            CameraController.callCameraErrorCallback((CameraController) target, error, camera);
      }
   }
}
