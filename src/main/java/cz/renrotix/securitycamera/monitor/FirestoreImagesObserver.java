/*
 * Turns Firestore snapshots of one day's alarm images into DayMediaList batches and sets them on
 * the view model's alarmsLiveData. Each snapshot's document changes are converted on a single
 * shared background thread, and the finished batch is posted to the main looper, so batches arrive
 * in snapshot order and LiveData is only set on the main thread.
 */
package cz.renrotix.securitycamera.monitor;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.Log2;
import androidx.lifecycle.Observer;
import com.google.firebase.firestore.DocumentChange;
import unnamed.FirestoreAlarmImage;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.QueryDocumentSnapshot;

public class FirestoreImagesObserver implements Observer<QuerySnapshot> {
    /**
     * Shared by every instance of this observer, so snapshots from all days are converted one at a
     * time in the order they arrive.
     */
    private static final ExecutorService SNAPSHOT_EXECUTOR = Executors.newSingleThreadExecutor();
    final AlarmMediaViewModel viewModel;
    final String dayId;

    public FirestoreImagesObserver(AlarmMediaViewModel viewModel, String dayId) {
        this.viewModel = viewModel;
        this.dayId = dayId;
    }

    /**
     * Builds the day's image list on a separate thread and posts it to the alarms live data
     * on the main thread.
     */
     @Override
     public void onChanged(final QuerySnapshot snapshot) {
         Log2.rootTree.d("+++ Firestore images live data onChange");
         Runnable r =
             new Runnable() {
                 @Override
                 public void run() {
                     final DayMediaList mediaData = new DayMediaList(dayId, DayMediaList.MediaKind.IMAGES);
                     // Each change is keyed by its document id as is, since Firestore document ids
                     // already hold the full alarm time stamp; the Firestore change type is mapped
                     // as in the day listener.
                     for (DocumentChange documentChange : snapshot.getDocumentChanges()) {
                         QueryDocumentSnapshot images = documentChange.getDocument();
                         FirestoreAlarmImage alarm = images.toObject(FirestoreAlarmImage.class);
                         AlarmMediaViewModel.ChangeType changeType =
                                 documentChange.getType() == DocumentChange.Type.ADDED ? AlarmMediaViewModel.ChangeType.ADDED
                                 : documentChange.getType() == DocumentChange.Type.REMOVED ? AlarmMediaViewModel.ChangeType.REMOVED
                                 : AlarmMediaViewModel.ChangeType.MODIFIED;
                         mediaData.add(images.getId(), alarm, changeType);
                     }
                     // An empty snapshot still posts an empty IMAGES batch.
                     AlarmMediaViewModel.mainLooperHandlerOf(viewModel).post(
                             new Runnable() {
                                 @Override
                                 public void run() {
                                     AlarmMediaViewModel.alarmsLiveDataOf(viewModel).setValue(mediaData);
                                 }
                             }
                     );
                 }
             };

         SNAPSHOT_EXECUTOR.execute(r);
     }
}
