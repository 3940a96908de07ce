package unnamed;

/** Told by CameraStates when disc or Google Drive space runs low. */
public interface DiscSpaceListener {
    void onLowDisc(boolean notOnlyInternal);

    void onMakeDiscSpace();

    void onLowGDrive(boolean gDriveMoreThanLow);

    void onMakeGDriveSpace();
}
