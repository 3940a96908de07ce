package unnamed;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

/**
 * The app's access point to Firebase Storage: one shared instance whose root reference holds the
 * user folders (userId/cameraId/...), the demo media ("000000demo") and the siren files.
 */
public final class CloudStorage {

    private static CloudStorage instance;

    private final FirebaseStorage storage;

    private CloudStorage(FirebaseStorage storage) {
        this.storage = storage;
    }

    /**
     * Lazily builds the one instance on the default FirebaseStorage; synchronized so two first
     * callers cannot create two.
     */
    public static synchronized CloudStorage getInstance() {
        if (instance == null) {
            instance = new CloudStorage(FirebaseStorage.getInstance());
        }
        return instance;
    }

    public static CloudStorage storage() {
        return getInstance();
    }

    /** Root reference of the default bucket. */
    public StorageReference getReference() {
        return storage.getReference();
    }

    /**
     * getReference, getRootReference, root and getStorage all return the same root reference.
     */
    public StorageReference getRootReference() {
        return storage.getReference();
    }

    public StorageReference root() {
        return storage.getReference();
    }

    public StorageReference getStorage() {
        return storage.getReference();
    }
}
