package cz.renrotix.securitycamera.monitor;

import unnamed.AppLog;
import unnamed.DataObserver;
import unnamed.RtdbAlarmImage;
import unnamed.RtdbSnapshot;
import unnamed.StringUtils;
import unnamed.ValueMapper;

/**
 * Turns one day's images node snapshot into a DayMediaList of images.
 */
public class RtdbImagesObserver implements DataObserver<SnapshotChanges> {
    final AlarmMediaViewModel viewModel;
    final String dayId;

    public RtdbImagesObserver(AlarmMediaViewModel viewModel, String dayId) {
        this.viewModel = viewModel;
        this.dayId = dayId;
    }

    @Override
    public void onChanged(final SnapshotChanges snapshot) {
        final String s = dayId;
        Object[] objArr = { snapshot.size() };
        AppLog.AppLogger.d("+++ Rtdb images live data onChange %d", objArr);

        Runnable r =
            new Runnable() {
                @Override
                public void run() {
                    final DayMediaList mediaData = new DayMediaList(s, DayMediaList.MediaKind.IMAGES);
                    for (SnapshotChanges.Change change : snapshot.getChanges()) {
                        RtdbSnapshot dataSnapshot = change.getSnapshot();
                        RtdbAlarmImage alarm = (RtdbAlarmImage) ValueMapper.convert(dataSnapshot.indexedNode.node.getValue(), RtdbAlarmImage.class);
                        // Node keys hold only the time part, so the day id is put in front to give
                        // dayId_key.
                        mediaData.add(StringUtils.newBuilder(s, "_").append(dataSnapshot.ref.getKey()).toString(), alarm, change.getType());
                    }

                    Object[] sizeArgs = new Object[] {mediaData.size()};
                    AppLog.AppLogger.d("+++ setting Rtdb images live data %d", sizeArgs);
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
