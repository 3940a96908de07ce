// Stand-in for com.google.firebase.database.DatabaseReference (firebase-database is not served here).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for com.google.firebase.database.DatabaseReference: writes to the in-process tree. */
public class DatabaseReference extends Query {
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, List<String> path) { super(database, path); }

    public FirebaseDatabase getDatabase() { return database; }

    public String getKey() { return path.isEmpty() ? null : path.get(path.size() - 1); }

    public DatabaseReference getParent() { return path.isEmpty() ? null : new DatabaseReference(database, new ArrayList<>(path.subList(0, path.size() - 1))); }

    public DatabaseReference getRoot() { return new DatabaseReference(database, new ArrayList<>()); }

    public DatabaseReference child(String pathString) {
        if (pathString == null) throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        List<String> p = new ArrayList<>(path);
        for (String s : DatabaseStore.split(pathString)) {
            if (s.matches(".*[.#$\\[\\]].*"))
                throw new DatabaseException("Invalid path: " + pathString + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
            p.add(s);
        }
        return new DatabaseReference(database, p);
    }

    public DatabaseReference push() { return child(DatabaseStore.pushId()); }

    public Task<Void> setValue(Object value) {
        synchronized (DatabaseStore.LOCK) {
            DatabaseStore.put(path, value);
            DatabaseStore.notifyListeners();
        }
        return Tasks.forResult(null);
    }

    /**
     * The priority is dropped in this stub, unlike Firebase, which stores it with the value.
     */
    public Task<Void> setValue(Object value, Object priority) { return setValue(value); }

    public void setValue(Object value, CompletionListener listener) {
        setValue(value);
        // Always reports a null error in this stub, unlike Firebase, which passes an error when
        // the write is rejected, for instance by security rules.
        if (listener != null) StandIn.MAIN.execute(() -> listener.onComplete(null, this));
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        synchronized (DatabaseStore.LOCK) {
            for (Map.Entry<String, Object> e : update.entrySet()) {
                List<String> p = new ArrayList<>(path);
                p.addAll(DatabaseStore.split(e.getKey()));
                DatabaseStore.put(p, e.getValue());
            }
            DatabaseStore.notifyListeners();
        }
        return Tasks.forResult(null);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        updateChildren(update);
        if (listener != null) StandIn.MAIN.execute(() -> listener.onComplete(null, this));
    }

    public Task<Void> removeValue() { return setValue(null); }

    public void removeValue(CompletionListener listener) { setValue(null, listener); }

    public OnDisconnect onDisconnect() { return new OnDisconnect(this); }

    @Override
    public boolean equals(Object o) { return o instanceof DatabaseReference && ((DatabaseReference) o).path.equals(path); }

    @Override
    public int hashCode() { return path.hashCode(); }

    @Override
    public String toString() { return database.url + "/" + String.join("/", path); }
}
