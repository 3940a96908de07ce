/*
 * Thin wrapper that builds an Android LocaleList from a comma-separated language-tag string.
 */
package unnamed;

import android.os.LocaleList;

public abstract class LocaleListFactory {

  public static LocaleList fromLanguageTags(String languageTags) {
    return LocaleList.forLanguageTags(languageTags);
  }
}
