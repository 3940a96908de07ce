/*
 * Copies locale lists between a Configuration and a LocaleHolder through the platform LocaleList
 * API.
 */
package unnamed;

import android.content.res.Configuration;
import android.os.LocaleList;

public abstract class LocaleCompat {

    public static void setLocales(Configuration config, LocaleHolder localeHolder) {
        // The holder's impl must return a LocaleList, or this cast throws ClassCastException.
        config.setLocales((LocaleList) localeHolder.impl.getLocaleList());
    }

    public static LocaleList getLocales(Configuration config) {
        return config.getLocales();
    }
}
