/*
 * Collects Firebase data snapshots with their AlarmMediaViewModel.ChangeType, in the order they
 * are added, so a batch of changes can be passed on as one object. getChanges returns the internal
 * list itself, so callers see later additions and can modify it.
 */
package cz.renrotix.securitycamera.monitor;

import java.util.ArrayList;
import java.util.List;

import com.google.firebase.database.DataSnapshot;

public class SnapshotChanges {
    private final List<Change> data = new ArrayList<>();

    /**
     * Pairs a snapshot with its change type; both fields are fixed at construction.
     */
    public static class Change {
        private final DataSnapshot snapshot;
        private final AlarmMediaViewModel.ChangeType type;

        public Change(DataSnapshot snapshot, AlarmMediaViewModel.ChangeType type) {
            this.snapshot = snapshot;
            this.type = type;
        }

        public DataSnapshot getSnapshot() {
            return snapshot;
        }

        public AlarmMediaViewModel.ChangeType getType() {
            return type;
        }
    }

    /**
     * Snapshots are stored as given, with no check for null or duplicates.
     */
    public void addSnapshot(DataSnapshot snapshot, AlarmMediaViewModel.ChangeType type) {
        data.add(new Change(snapshot, type));
    }

    public List<Change> getChanges() {
        return data;
    }

    public int size() {
        return data.size();
    }
}
