/*
 * Base for media items keyed by a timestamp id. The constructor parses the id into a date and
 * aborts construction when parsing fails. Subclasses set the package-visible storage and
 * encryption flags directly. Ordering is plain string comparison of ids, either against a raw id
 * through compareTo or between two records through the comparator.
 */
package cz.renrotix.securitycamera.monitor;

import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;

import unnamed.CameraUtils;
import unnamed.ErrorReporter;

public abstract class MediaRecord implements Comparable<String>{

    final String id;
    final private Date date;
    /**
     * notStoredFbStorage is kept negated, so its default false makes isStoredFb report true unless
     * a subclass sets it.
     */
    boolean encrypted, storedGDrive, notStoredFbStorage, storedLocally, marked;
    boolean mediaError;

    public MediaRecord(String id) {
        this.id = id;
        try {
            date = CameraUtils.timeStampToDate(id);
        } catch(ParseException pe){
            ErrorReporter.report("Id " + id + " is not valid timestamp");
            // Throwing null raises a NullPointerException, so a bad id ends construction after the
            // report.
            throw null;
        }
        this.mediaError = false;
    }

    public Date getDate() {
        return date;
    }

    public String getId() {
        return id;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isMediaError() {
        return mediaError;
    }

    public boolean isStoredFb() {
        return !notStoredFbStorage;
    }

    public boolean isStoredGDrive() {
        return storedGDrive;
    }

    public boolean isStoredLocally() {
        return storedLocally;
    }

    @Override
    public int compareTo(String otherId) {
        return id.compareTo(otherId);
    }

    public static class MediaRecordComparator implements Comparator<MediaRecord> {
        @Override
        public int compare(MediaRecord left, MediaRecord right) {
        // Uses the same string order as compareTo, so sorting records and comparing a record to an
        // id agree.
        return left.id.compareTo(right.id);
        }
    }
}
