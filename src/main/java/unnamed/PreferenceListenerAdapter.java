/*
 * One class serves two roles, and the constructor chosen decides which role works. Built with
 * PreferenceData, owner and context, it acts as an EventConsumer that passes the data's primary
 * and secondary values, the owner, the context and the index to the event. Built with a settings
 * fragment, it acts as a PreferenceChangeListener that forwards changes to
 * SettingsPreferenceFragment.onLiveFeedChange. The fields are untyped and are cast back inside
 * each method. Calling the other role's method therefore fails with ClassCastException.
 */
package unnamed;

import android.content.Context;

import androidx.preference.Preference;

public final class PreferenceListenerAdapter implements PreferenceChangeListener, EventConsumer {

  public final Object first;
  public final Object second;
  public final Object third;
  public final int index;

  public PreferenceListenerAdapter(PreferenceData data, PreferenceOwner owner, PreferenceContext context, int index) {
    this.first = data;
    this.second = owner;
    this.third = context;
    this.index = index;
  }

  /**
   * The argument order differs from the other constructor: index comes second here. The fields
   * still line up as first = fragment, second = settings, third = context.
   */
  public PreferenceListenerAdapter(SettingsPreferenceFragment fragment, int index, BaseCameraSettings settings, Context context) {
    this.first = fragment;
    this.index = index;
    this.second = settings;
    this.third = context;
  }

  @Override
  public final void accept(Object event) {
    final int index_ = this.index;
    // Valid only for an instance made by the first constructor, where first is the PreferenceData.
    final PreferenceData data = (PreferenceData) this.first;

    ((ConsumableEvent) event).handle(data.primary, data.secondary, (PreferenceOwner) this.second, (PreferenceContext) this.third, index_);
  }

  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue) {
    final SettingsPreferenceFragment fragment = (SettingsPreferenceFragment) this.first;
    final int position = this.index;
    final BaseCameraSettings settings = (BaseCameraSettings) this.second;
    final Context context = (Context) this.third;
    // The result goes straight back to the androidx preference framework, where true lets the new
    // value be saved and false rejects it.
    boolean result = SettingsPreferenceFragment.onLiveFeedChange(fragment, position, settings, context, preference, newValue);
    return result;
  }
}
