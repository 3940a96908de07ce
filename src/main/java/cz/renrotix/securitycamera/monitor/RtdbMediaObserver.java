/*
 * Turns RTDB change sets of one day's media node into DayMediaList batches for the view model's
 * alarmsLiveData. Entries with an "i" child are images and entries with a "v" child are videos;
 * consecutive entries of one kind form one batch, and a batch is posted to the main looper
 * whenever the kind changes and once more at the end. Conversion runs on a single shared
 * background thread, so posts keep the order of the changes.
 */
package cz.renrotix.securitycamera.monitor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.Log2;
import androidx.lifecycle.Observer;
import unnamed.NamedValue;
import com.google.firebase.database.DataSnapshot;
import unnamed.StringHolder;

public class RtdbMediaObserver implements Observer<SnapshotChanges> {
    /**
     * Shared by all instances, so change sets are converted one after another in arrival order.
     */
    private static final ExecutorService SNAPSHOT_EXECUTOR = Executors.newSingleThreadExecutor();
    final AlarmMediaViewModel viewModel;
    final String dayId;

    public RtdbMediaObserver(AlarmMediaViewModel viewModel, String dayId) {
        this.viewModel = viewModel;
        this.dayId = dayId;
    }

    @Override
    public void onChanged(final SnapshotChanges snapshot) {
        Log2.rootTree.d("+++ Rtdb media live data onChange %d", snapshot.size());

        Runnable r =
            new Runnable() {
                @Override
                public void run() {
                    // Stays null until the first image or video entry, so a change set with
                    // neither kind posts nothing.
                    DayMediaList mediaData = null;

                    for (SnapshotChanges.Change change : snapshot.getChanges()) {
                        DataSnapshot dataSnapshot = change.getSnapshot();

                        // An entry with both children is treated as an image, since this test
                        // comes first.
                        if (dataSnapshot.hasChild("i")) {
                            if ((mediaData != null) && (mediaData.getMedia() == DayMediaList.MediaKind.VIDEOS)) {
                                final DayMediaList batch = mediaData;

                                AlarmMediaViewModel.mainLooperHandlerOf(viewModel).post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                AlarmMediaViewModel.alarmsLiveDataOf(viewModel).setValue(batch);
                                            }
                                        }
                                );
                                mediaData = null;
                            }

                            if (mediaData == null) {
                                mediaData = new DayMediaList(dayId, DayMediaList.MediaKind.IMAGES);
                            }

                            // The image keeps the raw "i" string; the alarm id is the day id, an
                            // underscore and the entry key.
                            NamedValue image = new NamedValue((String) dataSnapshot.child("i").getValue());
                            mediaData.add(dayId + "_" + dataSnapshot.getKey(), image, change.getType());
                        }
                        else if (dataSnapshot.hasChild("v")) {
                            // Closes an open image batch before the first video, as the image
                            // branch above does for videos.
                            if ((mediaData != null) && (mediaData.getMedia() == DayMediaList.MediaKind.IMAGES)) {
                                final DayMediaList batch = mediaData;

                                AlarmMediaViewModel.mainLooperHandlerOf(viewModel).post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                AlarmMediaViewModel.alarmsLiveDataOf(viewModel).setValue(batch);
                                            }
                                        }
                                );
                                mediaData = null;
                            }

                            if (mediaData == null) {
                                mediaData = new DayMediaList(dayId, DayMediaList.MediaKind.VIDEOS);
                            }

                            // The video keeps the encoded "v" string, the same form the view model
                            // builds for the demo video.
                            StringHolder video = new StringHolder((String) dataSnapshot.child("v").getValue());
                            mediaData.add(dayId + "_" + dataSnapshot.getKey(), video, change.getType());
                        }
                    }

                    // Posts the batch still open after the loop, since the loop only posts when
                    // the kind changes.
                    if (mediaData != null) {
                        final DayMediaList lastBatch = mediaData;
                        AlarmMediaViewModel.mainLooperHandlerOf(viewModel).post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        AlarmMediaViewModel.alarmsLiveDataOf(viewModel).setValue(lastBatch);
                                    }
                                }
                        );
                    }
                }
            };

        SNAPSHOT_EXECUTOR.execute(r);
    }
}
