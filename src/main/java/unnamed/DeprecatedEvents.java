/*
 * Reads per-event settings from the app's stored config JSON into two shared static collections,
 * then uses the name set to strip events from a list. loadDeprecatedEvents must run first for
 * removeDeprecatedEvents to drop anything, and removal also requires filterDeprecated to be true.
 * Both methods return at once while InstrumentationGuard lists them as disabled, and pass
 * unexpected throwables to InstrumentationGuard.handleThrowable.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeprecatedEvents {

    public static final DeprecatedEvents INSTANCE = new DeprecatedEvents();

    /**
     * Removal in removeDeprecatedEvents happens only while this is true; it starts false.
     */
    public static boolean filterDeprecated = false;

    public static final ArrayList<DeprecatedEvent> deprecatedEvents = new ArrayList<>();
    public static final HashSet<String> deprecatedEventNames = new HashSet<>();

    /**
     * Synchronized on the shared instance, so concurrent reloads do not interleave their writes to
     * the static collections.
     */
    public final synchronized void loadDeprecatedEvents() {
        if (InstrumentationGuard.disabled.contains(this)) {
            return;
        }
        try {
            ConfigResponse config = ConfigStore2.getSettings(AppSession.getAppId(), false);
            if (config == null) {
                return;
            }
            String jsonString = config.eventParamsJson;
            if (jsonString != null && jsonString.length() > 0) {
                JSONObject jsonObject = new JSONObject(jsonString);
                // Only the entry list is cleared before refilling; names already in the set
                // remain.
                deprecatedEvents.clear();
                Iterator<String> it = jsonObject.keys();
                while (it.hasNext()) {
                    String eventName = it.next();
                    JSONObject params = jsonObject.getJSONObject(eventName);
                    if (params != null) {
                        // An event flagged as wholly deprecated goes into the name set; any other
                        // event gets an entry listing its deprecated parameters, which stays empty
                        // when that key is absent.
                        if (params.optBoolean("is_deprecated_event")) {
                            deprecatedEventNames.add(eventName);
                        } else {
                            JSONArray paramList = params.optJSONArray("deprecated_param");
                            ArrayList<String> validParams = new ArrayList<>();
                            DeprecatedEvent deprecatedEvent = new DeprecatedEvent();
                            deprecatedEvent.eventName = eventName;
                            deprecatedEvent.deprecatedParams = validParams;
                            if (paramList != null) {
                                deprecatedEvent.deprecatedParams = Preconditions.toStringList(paramList);
                            }
                            deprecatedEvents.add(deprecatedEvent);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } catch (Throwable th) {
            InstrumentationGuard.handleThrowable(this, th);
            return;
        }
    }

    public static final void removeDeprecatedEvents(ArrayList<EventRecord> events) {
        if (InstrumentationGuard.disabled.contains(DeprecatedEvents.class)) {
            return;
        }
        try {
            // Throws NullPointerException on a null list, which the Throwable handler below
            // reports.
            events.getClass();
            if (filterDeprecated) {
                Iterator<EventRecord> it = events.iterator();
                while (it.hasNext()) {
                    if (deprecatedEventNames.contains(it.next().eventName)) {
                        it.remove();
                    }
                }
            }
        } catch (Throwable th) {
            InstrumentationGuard.handleThrowable(DeprecatedEvents.class, th);
            return;
        }
    }
}
