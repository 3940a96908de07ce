/*
 * Immutable value object for one session record: the constructor stores every field as given,
 * equals and hashCode cover all twelve fields, toBuilder copies them into a SessionBuilder for
 * edits, and toString prints them in declaration order.
 */
package unnamed;

import java.util.List;

public final class SessionData extends AbstractSession
{

    public final String generator;

    public final String identifier;

    public final String appQualitySessionId;

    public final long startedAt;

    /**
     * Boxed so it can be null; equals and hashCode treat null as a value of its own.
     */
    public final Long endedAt;

    public final boolean crashed;

    public final AppInfo app;

    public final AbstractUser user;

    public final PlatformInfo os;

    public final DeviceInfo device;

    /**
     * Raw list; equality and hashing go through List.equals and List.hashCode, so two sessions
     * with the same events in the same order compare equal.
     */
    public final List events;

    public final int generatorType;

    public SessionData(String generator, String identifier, String appQualitySessionId, long startedAt, Long endedAt, boolean crashed, AppInfo app, AbstractUser user, PlatformInfo os, DeviceInfo device, List events, int generatorType)
    {
        this.generator = generator;
        this.identifier = identifier;
        this.appQualitySessionId = appQualitySessionId;
        this.startedAt = startedAt;
        this.endedAt = endedAt;
        this.crashed = crashed;
        this.app = app;
        this.user = user;
        this.os = os;
        this.device = device;
        this.events = events;
        this.generatorType = generatorType;
    }

    @Override
    public final boolean equals(Object other)
    {
        if (other == this)
        {
            return true;
        }

        if ((other instanceof AbstractSession))
        {
            SessionData session = (SessionData) other;
            // generator, identifier and app are compared by calling equals on this side without a
            // null check, so those three must be non-null; the other reference fields use
            // null-aware comparison.
            if ((!generator.equals(session.generator)) || (!identifier.equals(session.identifier)) || ((appQualitySessionId == null) ? (session.appQualitySessionId != null) : (!appQualitySessionId.equals(session.appQualitySessionId))) || (startedAt != session.startedAt) || ((endedAt == null) ? (session.endedAt != null) : (!endedAt.equals(session.endedAt))) || (crashed != session.crashed) || (!app.equals(session.app))) return false;
            if (user == null)
            {
                if (session.user != null)
                {
                    return false;
                }
            }
            else if (!user.equals(session.user))
            {
                return false;
            }
            if (os == null)
            {
                if (session.os != null) return false;
            }
            else if (!os.equals(session.os)) return false;
            if (device == null)
            {
                if (session.device != null) return false;
            }
            else if (!device.equals(session.device)) return false;
            if (events == null)
            {
                if (session.events != null) return false;
            }
            else if (!events.equals(session.events)) return false;
            // Only after every other field matches does the generator type decide the result.
            if (generatorType == session.generatorType)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode()
    {
        // Each field is xored in and the running value multiplied by 1000003, in the same field
        // order as equals; any null field contributes 0.
        int result = ((generator.hashCode() ^ 1000003) * 1000003 ^ identifier.hashCode()) * 1000003;
        result = (result ^ (appQualitySessionId == null ? 0 : appQualitySessionId.hashCode())) * 1000003;
        // The long is folded into an int by xoring its high and low halves: startedAt 0x100000002
        // becomes 3.
        result = (result ^ (int) (startedAt ^ startedAt >>> 32)) * 1000003;
        result = (result ^ (endedAt == null ? 0 : endedAt.hashCode())) * 1000003;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = (result ^ (crashed ? 1231 : 1237)) * 1000003;
        result = (result ^ app.hashCode()) * 1000003;
        result = (result ^ (user == null ? 0 : user.hashCode())) * 1000003;
        result = (result ^ (os == null ? 0 : os.hashCode())) * 1000003;
        result = (result ^ (device == null ? 0 : device.hashCode())) * 1000003;
        result = (result ^ (events == null ? 0 : events.hashCode())) * 1000003;
        // The last field is xored in without a further multiply.
        return result ^ generatorType;
    }

    @Override
    public final SessionBuilder toBuilder()
    {
        // The builder receives the same references, so events and the nested objects are shared
        // with this instance, not copied.
        SessionBuilder builder = new SessionBuilder();
        builder.generator = (this.generator);
        builder.identifier = (this.identifier);
        builder.appQualitySessionId = (this.appQualitySessionId);
        builder.startedAt = (this.startedAt);
        builder.endedAt = (this.endedAt);
        builder.crashed = (this.crashed);

        builder.app = (this.app);
        builder.user = (this.user);
        builder.os = (this.os);
        builder.device = (this.device);
        builder.events = (this.events);
        builder.generatorType = (this.generatorType);
        builder.presentMask = 7;
        return builder;
    }

    @Override
    public final String toString()
    {
        StringBuilder builder = new StringBuilder("Session{generator=");
        builder.append(generator);
        builder.append(", identifier=");
        builder.append(identifier);
        builder.append(", appQualitySessionId=");
        builder.append(appQualitySessionId);
        builder.append(", startedAt=");
        builder.append(startedAt);
        builder.append(", endedAt=");
        builder.append(endedAt);
        builder.append(", crashed=");
        builder.append(crashed);
        builder.append(", app=");
        builder.append(app);
        builder.append(", user=");
        builder.append(user);
        builder.append(", os=");
        builder.append(os);
        builder.append(", device=");
        builder.append(device);
        builder.append(", events=");
        builder.append(events);
        builder.append(", generatorType=");
        // The final field and the closing brace go through BuilderStrings.appendAndClose, whose
        // result is the returned string.
        return BuilderStrings.appendAndClose(generatorType, "}", builder);
    }
}
