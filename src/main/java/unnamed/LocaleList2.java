/*
 * Indexed list of locales with size, first item and tag-string form; it declares no mutators.
 */
package unnamed;

import java.util.Locale;

public interface LocaleList2 {

    boolean isEmpty();

    Locale get(int index);

    int size();

    Object getFirstItem();

    String toLanguageTags();
}
