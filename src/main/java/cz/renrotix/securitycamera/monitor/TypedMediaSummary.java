/*
 * A media summary tagged with a ChangeType. The type field is public and not final, so it can be
 * reassigned directly as well as read through getType.
 */
package cz.renrotix.securitycamera.monitor;

import cz.renrotix.securitycamera.monitor.AlarmMediaViewModel.AlarmQuerySource;
import cz.renrotix.securitycamera.monitor.AlarmMediaViewModel.ChangeType;
import cz.renrotix.securitycamera.monitor.AlarmMediaViewModel.MediaDaySource;

public class TypedMediaSummary extends MediaSummary {

    public ChangeType type;

    public TypedMediaSummary(String id, int count, String lastTimeStamp, AlarmQuerySource query, MediaDaySource mapSource, ChangeType type){
        super(id, count, lastTimeStamp, query, mapSource);
        this.type = type;
    }

    public ChangeType getType() {
        return type;
    }
}
