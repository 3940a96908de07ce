/*
 * Collects settings for building the database: the constructor fills defaults such as automatic
 * journal mode, the enabled and auto-close flags and empty collections, and addMigrations
 * registers schema migrations.
 */
package unnamed;

import android.content.Context;

import androidx.work.impl.WorkDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.concurrent.Executor;

public final class WorkManagerBuilder
{
    public final Context context;
    public final ClassRef databaseClass;
    public final String name;
    public final ArrayList callbacks;
    public final ArrayList typeConverters;
    public boolean allowMainThread;
    public final JournalMode journalMode;
    public final long timeout;
    public Executor taskExecutor;
    public DatabaseFactory factory;
    public boolean cleanupOnStart;
    public final MigrationContainer migrationContainer;
    public final LinkedHashSet pendingSpecs;
    public final LinkedHashSet migrationVersions;
    public final ArrayList pendingTasks;
    public boolean forceDestructive;
    public boolean enabled;
    public final boolean autoCloseEnabled;
    public Executor workerExecutor;

    public WorkManagerBuilder(Context context, String name)
    {
        this.context = context;
        this.name = name;
        this.callbacks = new ArrayList();
        this.typeConverters = new ArrayList();
        this.journalMode = JournalMode.AUTOMATIC;
        this.timeout = -1L;
        this.migrationContainer = new MigrationContainer(7);
        this.pendingSpecs = new LinkedHashSet();
        this.migrationVersions = new LinkedHashSet();
        this.pendingTasks = new ArrayList();
        this.enabled = true;
        this.autoCloseEnabled = true;
        // The database class is always WorkDatabase, whatever name is passed in.
        this.databaseClass = ClassRefs.of(WorkDatabase.class);
    }

    /**
     * Both ends of every migration go into migrationVersions first, then each migration goes to
     * migrationContainer; for 1 to 2 and 2 to 3 the set ends as 1, 2, 3 in insertion order, since
     * the LinkedHashSet drops the repeated 2.
     */
    public final void addMigrations(DbMigration... migrations)
    {
        for (DbMigration migration : migrations)
        {
            this.migrationVersions.add(migration.startVersion);
            this.migrationVersions.add(migration.endVersion);
        }
        // The second loop walks a copy of the array made after the first loop; an empty array adds
        // nothing to either collection.
        DbMigration[] copy = Arrays.copyOf(migrations, migrations.length);
        for (DbMigration migration : copy)
        {
            this.migrationContainer.addMigration(migration);
        }
    }
}
