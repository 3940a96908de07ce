/*
 * Final SettingsBackedAdapter that only passes its BaseSettings to the superclass.
 */
package unnamed;

public final class BaseViewHolderAdapter extends SettingsBackedAdapter {

    public BaseViewHolderAdapter(BaseSettings dataStore) {
        super(dataStore);
    }

}
