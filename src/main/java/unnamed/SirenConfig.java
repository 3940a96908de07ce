package unnamed;

import cz.renrotix.securitycamera.R;

/**
 * The sirens a camera can sound: the id sent in the siren setting (sirenValue / 1000), the name
 * shown in the siren dialog and the sound played. Id 100 is the user's own sound file, which has
 * no bundled sound.
 */
public final class SirenConfig {

    /**
     * id is the value sent in the setting, nameRes is the dialog label and alarmRes is the sound
     * played.
     */
    public static final class SirenData {
        public final int id;
        public final int nameRes;
        public final int alarmRes;

        public SirenData(int id, int nameRes, int alarmRes) {
            this.id = id;
            this.nameRes = nameRes;
            this.alarmRes = alarmRes;
        }
    }

    /**
     * Ids 1 to 7 are bundled sirens. Id 100 is given siren1 as its alarmRes because a custom file
     * has no bundled sound.
     */
    public static final SirenData[] SIREN_DATA_LIST = {
            new SirenData(1, R.string.pref_cam_siren_name0, R.raw.siren1),
            new SirenData(2, R.string.pref_cam_siren_name1, R.raw.siren2),
            new SirenData(3, R.string.pref_cam_siren_name2, R.raw.siren3),
            new SirenData(4, R.string.pref_cam_siren_name3, R.raw.siren4),
            new SirenData(5, R.string.pref_cam_siren_name4, R.raw.siren5),
            new SirenData(6, R.string.pref_cam_siren_name5, R.raw.siren6),
            new SirenData(7, R.string.pref_cam_siren_name6, R.raw.siren7),
            new SirenData(100, R.string.pref_cam_siren_name_custom, R.raw.siren1),
    };

    private SirenConfig() {
    }
}
