package unnamed;

import java.util.Locale;

/**
 * Locale utilities.
 */
public abstract class LocaleUtils {

  /** Pseudo locales: en-XA for accented English, and ar-XB for bidi. */
  public static final Locale[] PSEUDO_LOCALES = {
      new Locale("en", "XA"),
      new Locale("ar", "XB")
  };

  /**
   * Convert a language tag like "en-US" to a {@link Locale}.
   */
  public static Locale fromLanguageTag(String languageTag) {
    return Locale.forLanguageTag(languageTag);
  }

  /**
   * Compares two Locales for likely equivalency. Locales with different languages, and pseudo
   * locales unless equal, are not equivalent. If the first has a script, the scripts must match;
   * otherwise its country must be empty or match the other's.
   */
  public static boolean areEquivalent(Locale l1, Locale l2) {
    if (l1.equals(l2)) {
      return true;
    }

    // Different languages are never equivalent, whatever the script or country.
    if (!l1.getLanguage().equals(l2.getLanguage())) {
      return false;
    }

    // Pseudo locales match only themselves, which was checked above. For example, en-XA against en
    // is false.
    for (Locale pseudo : PSEUDO_LOCALES) {
      if (pseudo.equals(l1)) {
        return false;
      }
    }

    for (Locale pseudo : PSEUDO_LOCALES) {
      if (pseudo.equals(l2)) {
        return false;
      }
    }

    String script1 = LocaleScripts.getScript(l1);
    // With no script on l1, an empty l1 country matches any country. So, if neither yields a
    // script, (en, en-GB) passes and (en-GB, en) fails.
    if (script1.isEmpty()) {
      String region1 = l1.getCountry();
      return region1.isEmpty() || region1.equals(l2.getCountry());
    }
    // Once l1 has a script, countries are ignored.
    return script1.equals(LocaleScripts.getScript(l2));
  }


}
