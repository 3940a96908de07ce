package cz.renrotix.securitycamera.monitor;

import java.util.List;

import unnamed.AppLog;
import unnamed.DataObserver;
import unnamed.DocumentChangeItem;
import unnamed.FirestoreAlarmImage;
import unnamed.MonitorsSnapshot;
import unnamed.QueryDocument;

/**
 * Turns one Firestore change snapshot for a day into a DayMediaList of images.
 */
public class FirestoreImagesObserver implements DataObserver<MonitorsSnapshot> {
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
     public void onChanged(final MonitorsSnapshot snapshot) {
         AppLog.AppLogger.d("+++ Firestore images live data onChange");
         final String s = dayId;
         final MonitorsSnapshot ge = snapshot;
         Runnable r =
             new Runnable() {
                 @Override
                 public void run() {
                     final DayMediaList mediaData = new DayMediaList(s, DayMediaList.MediaKind.IMAGES);
                     for (DocumentChangeItem documentChange : (List<DocumentChangeItem>) ge.getChanges()) {
                         QueryDocument images = documentChange.document;
                         FirestoreAlarmImage alarm = (FirestoreAlarmImage) images.toObject(FirestoreAlarmImage.class);
                         AlarmMediaViewModel.ChangeType changeType =
                                 documentChange.type == 1 ? AlarmMediaViewModel.ChangeType.ADDED
                                 : documentChange.type == 3 ? AlarmMediaViewModel.ChangeType.REMOVED
                                 : AlarmMediaViewModel.ChangeType.MODIFIED;
                         // The document id is used as the alarm timestamp as it stands, already in
                         // dayId_time form.
                         mediaData.add(images.key.path.lastSegment(), alarm, changeType);
                     }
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

         new Thread(r).start();
     }
}
