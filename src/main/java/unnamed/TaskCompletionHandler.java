/*
 * Task completion listener shared by two callers, with kind choosing where the finished task goes.
 * Kind 0, set by the activity constructor, passes the day, file, sync entry, list, number, text
 * and task to CamPrefEventsDaysActivity.onDayTaskComplete. Kind 1, set by the uploader
 * constructor, passes the text, three strings, list, number and task to
 * EventLogUploader.onLogUploaded. The untyped first, second and third fields are cast back to the
 * types their constructor stored, so kind and field types must stay paired.
 */
package unnamed;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import cz.renrotix.securitycamera.monitor.CamPrefEventsDaysActivity;

import java.io.File;
import java.util.List;

public final class TaskCompletionHandler implements OnCompleteListener {

    public final Object owner;
    public final Comparable first;
    public final Object second;
    public final Object third;
    public final List list;
    public final int number;

    public final String text;
    public final int kind;

    public TaskCompletionHandler(EventLogUploader uploader, String text, String first, String second, String third, List list, int number) {
        this.kind = 1;
        this.owner = uploader;
        this.text = text;
        this.first = first;
        this.second = second;
        this.third = third;
        this.list = list;
        this.number = number;
    }

    public final void onComplete(Task task) {
        switch (this.kind) {
            case 0: {
                CamPrefEventsDaysActivity.onDayTaskComplete((CamPrefEventsDaysActivity) this.owner, (EventDay) this.first,
                        (File) this.second, (cz.renrotix.securitycamera.monitor.EventsSync.Entry) this.third, this.list,
                        this.number, this.text, task);
                return;
            }
            // Any kind other than 0 takes the uploader path; only the uploader constructor
            // produces such a kind.
            default:
                EventLogUploader.onLogUploaded((EventLogUploader) this.owner, this.text, (String) this.first,
                        (String) this.second, (String) this.third, this.list, this.number, task);
        }
    }

    public TaskCompletionHandler(CamPrefEventsDaysActivity activity, EventDay day, File file,
            cz.renrotix.securitycamera.monitor.EventsSync.Entry entry, List list, int number, String text) {
        this.kind = 0;
        this.owner = activity;
        this.first = day;
        this.second = file;
        this.third = entry;
        this.list = list;
        this.number = number;
        this.text = text;
    }
}
