/*
 * Relays Camera2 device state changes to its Camera2Controller. Each callback first releases the
 * controller's open/close semaphore, which openCamera takes before asking the CameraManager to
 * open the device. On open it stores the device, hides the progress bar and starts the preview
 * session. On disconnect or error it closes the device and clears the reference, and an error also
 * ends the preview screen.
 */
package unnamed;

import android.hardware.camera2.CameraDevice;
import android.view.View;

import androidx.annotation.NonNull;

import unnamed.CameraPreviewFragment.Camera2Controller;

public class CameraDeviceCallback extends CameraDevice.StateCallback {
    final Camera2Controller controller;

    public CameraDeviceCallback(Camera2Controller camera2Controller) {
        controller = camera2Controller;
    }

    @Override
    public void onOpened(@NonNull CameraDevice cameraDevice) {
        Log2.rootTree.d("CameraDevice onOpened");
        controller.getOpenCloseLock().release();
        controller.setCameraDevice(cameraDevice);

        // These callbacks arrive on the controller's background handler, so the view change and
        // the activity notification are posted to the UI thread.
        controller.getFragment().getStatusActivity().runOnUiThread(this::hideProgressBar);
        controller.createSessionFor();
    }

    @Override
    public void onDisconnected(@NonNull CameraDevice cameraDevice) {
        Log2.rootTree.d("CameraDevice onDisconnected");
        controller.getOpenCloseLock().release();
        cameraDevice.close();
        controller.setCameraDevice(null);
    }

    @Override
    public void onError(@NonNull CameraDevice cameraDevice, int error) {
        Log2.rootTree.d("CameraDevice onError");
        controller.getOpenCloseLock().release();
        cameraDevice.close();
        controller.setCameraDevice(null);

        controller.getFragment().getStatusActivity().runOnUiThread(this::notifyPreviewFinished);
    }

    private void hideProgressBar() {
        controller.getFragment().getProgressBar().setVisibility(View.GONE);
    }

    private void notifyPreviewFinished() {
        controller.getFragment().getStatusActivity().onPreviewFragmentFinished();
    }
}
