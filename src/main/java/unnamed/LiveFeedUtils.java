/*
 * Reads live-feed setting strings, where a leading "A" marks audio and "HD" or "SD" marks video
 * quality, and turns them and motion-sensitivity levels into text from StringResources.
 * BackupStorage parses and rebuilds a comma-separated backup setting, holding its destinations as
 * bit flags in one int.
 */
package unnamed;

import android.content.Context;

public class LiveFeedUtils {

    /**
     * Any string starting with "A" counts as audio, e.g. "A", "ASD" or "AHD"; a null argument
     * throws NullPointerException.
     */
    public static boolean isLiveFeedAudio(String liveFeedState) {
        return liveFeedState.startsWith("A");
    }

    /**
     * The marker must start at index 0 or 1: "HD" gives 0 and "AHD" gives 1, but "XAHD" gives 2
     * and is rejected.
     */
    public static boolean isLiveFeedHdVideo(String liveFeedState) {
        int pos = liveFeedState.indexOf("HD");
        return pos == 0 || pos == 1;
    }

    public static boolean isLiveFeedSdVideo(String liveFeedState) {
        int pos = liveFeedState.indexOf("SD");
        return pos == 0 || pos == 1;
    }

    public static boolean isLiveFeedVideo(String liveFeedState) {
        return isLiveFeedHdVideo(liveFeedState) || isLiveFeedSdVideo(liveFeedState);
    }

    public static String liveFeedStateToSummary(Context context, String setting) {
        if ("A".equals(setting)) {
            return context.getString(StringResources.pref_cam_live_feed_a);
        } else if ("SD".equals(setting)) {
            return context.getString(StringResources.pref_cam_live_feed_sd);
        } else if ("HD".equals(setting)) {
            return context.getString(StringResources.pref_cam_live_feed_hd);
        } else if ("ASD".equals(setting)) {
            return context.getString(StringResources.pref_cam_live_feed_asd);
        } else if ("AHD".equals(setting)) {
            return context.getString(StringResources.pref_cam_live_feed_ahd);
        } else {
            // Any unrecognized setting, null included, falls back to the AHD summary.
            return context.getString(StringResources.pref_cam_live_feed_ahd);
        }
    }

    /**
     * Replaces an "HD" marker at index 0 or 1 with "SD" and keeps the rest: "HD" becomes "SD" and
     * "AHD" becomes "ASD"; strings without that marker come back unchanged.
     */
    public static String liveFeedSwitchToSd(String liveFeedSetting) {
        int pos = liveFeedSetting.indexOf("HD");
        if (pos == 0)
            return "SD" + (liveFeedSetting.length() > 2 ? liveFeedSetting.substring(2) : "");
        else if (pos == 1)
            return liveFeedSetting.charAt(0) + "SD" + (liveFeedSetting.length() > 3 ? liveFeedSetting.substring(3) : "");
        else
            return liveFeedSetting;
    }

    public static String motionSensitivityToSummary(Context context, int motionSensitivity) {
        // E.g. sensitivity 5 gives the text for the 4–6 band followed by " (5)".
        return motionSensitivyToText(context, motionSensitivity) + " (" + motionSensitivity + ")";
    }

    public static String motionSensitivyToText(Context context, int motionSensitivity) {
        // Values 1–16 fall into five bands, 1–3, 4–6, 7–10, 11–13 and 14–16, each filling the same
        // pref_cam_sensitivity_text format; any other value, 0 included, returns null.
        switch(motionSensitivity) {
            case 1:
            case 2:
            case 3:
                return context.getString(StringResources.pref_cam_sensitivity_text, context.getString(StringResources.pref_cam_sensitivity_1));
            case 4:
            case 5:
            case 6:
                return context.getString(StringResources.pref_cam_sensitivity_text, context.getString(StringResources.pref_cam_sensitivity_2));
            case 7:
            case 8:
            case 9:
            case 10:
                return context.getString(StringResources.pref_cam_sensitivity_text, context.getString(StringResources.pref_cam_sensitivity_3));
            case 11:
            case 12:
            case 13:
                return context.getString(StringResources.pref_cam_sensitivity_text, context.getString(StringResources.pref_cam_sensitivity_4));
            case 14:
            case 15:
            case 16:
                return context.getString(StringResources.pref_cam_sensitivity_text, context.getString(StringResources.pref_cam_sensitivity_5));
            default:
                return null;
        }
    }

    /**
     * Destinations are bits in storages: camera 1, GDRIVE 2 and cloud 4, so they combine, e.g.
     * camera plus cloud is 5.
     */
    public static class BackupStorage {
        private static final int STORAGE_CAMERA = 1;
        private static final int STORAGE_GDRIVE = 2;
        private static final int STORAGE_CLOUD = 4;


        private boolean gDriveDontDelete = false;
        /**
         * The camera bit starts set and no method clears it.
         */
        private int storages = STORAGE_CAMERA;

        public BackupStorage(String value) {
            // A missing or empty setting means camera plus cloud, with GDRIVE off.
            if (value == null || value.isEmpty()) {
                storages |= STORAGE_CLOUD;
            } else {
                String[] fields = value.split(",");
                // A field 0 of "G" turns on GDRIVE, and a field 1 of "1" sets don't-delete; e.g.
                // "G,1,N" gives camera and GDRIVE with don't-delete, and cloud off.
                String first = fields[0];

                if (first.equals("G")) {
                    storages |= STORAGE_GDRIVE;
                    gDriveDontDelete = fields.length >= 2 && fields[1].equals("1");
                }

                // Cloud is read from field 2 only when that field exists; with fewer than three
                // fields cloud defaults to on, so "G,1" enables it.
                if (fields.length >= 3) {
                    String third = fields[2];

                    if (third.equals("C")) {
                        storages |= STORAGE_CLOUD;
                    }
                } else {
                    storages |= STORAGE_CLOUD;
                }
            }
        }

        public boolean isCloud() {
            return (this.storages & STORAGE_CLOUD) == STORAGE_CLOUD;
        }

        public boolean isGDrive() {
            return (this.storages & STORAGE_GDRIVE) == STORAGE_GDRIVE;
        }

        public boolean isGDriveDontDelete() {
            return this.gDriveDontDelete;
        }

        public void setCloud(boolean cloud) {
            if (cloud) {
                this.storages |= STORAGE_CLOUD;
            } else {
                this.storages &= ~STORAGE_CLOUD;
            }
        }

        public void setGDrive(boolean gDrive) {
            if (gDrive) {
                this.storages |= STORAGE_GDRIVE;
            } else {
                this.storages &= ~STORAGE_GDRIVE;
            }
        }

        public void setGDriveDontDelete(boolean gDriveDontDelete) {
            this.gDriveDontDelete = gDriveDontDelete;
        }

        @Override
        public String toString() {
            // Writes the three-field form the constructor reads: "G,0" or "G,1" when GDRIVE is on,
            // otherwise "L," with field 1 left empty, e.g. "L,,C". Parsing that output again
            // restores the GDRIVE and cloud flags.
            StringBuilder stringBuilder = new StringBuilder();

            if (isGDrive()) {
                stringBuilder.append("G");
                stringBuilder.append(this.gDriveDontDelete ? ",1" : ",0");
            } else {
                stringBuilder.append("L,");
            }

            stringBuilder.append(isCloud() ? ",C" : ",N");
            return stringBuilder.toString();
        }
    }
}
