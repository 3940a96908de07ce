/*
 * Turns RTDB change sets of one day's images node into IMAGES batches for the view model's
 * alarmsLiveData. Conversion runs on a single shared background thread, and the batch is then set
 * on the main looper, which keeps batches in arrival order.
 */
package cz.renrotix.securitycamera.monitor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.Log2;
import androidx.lifecycle.Observer;
import unnamed.RtdbAlarmImage;
import com.google.firebase.database.DataSnapshot;

public class RtdbImagesObserver implements Observer<SnapshotChanges> {
    /**
     * One executor for all instances, so changes of every day are converted in arrival order.
     */
    private static final ExecutorService SNAPSHOT_EXECUTOR = Executors.newSingleThreadExecutor();
    final AlarmMediaViewModel viewModel;
    final String dayId;

    public RtdbImagesObserver(AlarmMediaViewModel viewModel, String dayId) {
        this.viewModel = viewModel;
        this.dayId = dayId;
    }

    @Override
    public void onChanged(final SnapshotChanges snapshot) {
        Log2.rootTree.d("+++ Rtdb images live data onChange %d", snapshot.size());

        Runnable r =
            new Runnable() {
                @Override
                public void run() {
                    final DayMediaList mediaData = new DayMediaList(dayId, DayMediaList.MediaKind.IMAGES);
                    for (SnapshotChanges.Change change : snapshot.getChanges()) {
                        DataSnapshot dataSnapshot = change.getSnapshot();
                        RtdbAlarmImage alarm = dataSnapshot.getValue(RtdbAlarmImage.class);
                        // RTDB keys under a day node hold only the time part, so the day id and an
                        // underscore are prepended to form the full alarm id.
                        mediaData.add(dayId + "_" + dataSnapshot.getKey(), alarm, change.getType());
                    }

                    // The batch is posted even when it is empty.
                    Log2.rootTree.d("+++ setting Rtdb images live data %d", mediaData.size());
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
