/*
 * Writes a SessionStartEvent as three named fields through a ValueEncoderContext: a fixed
 * eventType of SESSION_START, then the event's session data and its application info. Both
 * arguments are cast, so arguments of other types throw ClassCastException.
 */
package unnamed;

import java.io.IOException;

/**
 * A {@link ObjectEncoder} for {@link SessionStartEvent}
 */
public final class SessionStartEncoder implements ObjectEncoder {

	public static final SessionStartEncoder INSTANCE = new SessionStartEncoder();

	public static final FieldDescriptor EVENT_TYPE_KEY = FieldDescriptor.of("eventType");
	public static final FieldDescriptor SESSION_DATA_KEY = FieldDescriptor.of("sessionData");
	public static final FieldDescriptor APPLICATION_INFO_KEY =
			FieldDescriptor.of("applicationInfo");

	@Override
	public final void encode (Object input, Object encoderContext)
			throws IOException {
		SessionStartEvent data = (SessionStartEvent) input;
		ValueEncoderContext encoderContext2 = (ValueEncoderContext) encoderContext;
		encoderContext2.add(EVENT_TYPE_KEY, EventType.SESSION_START);
		encoderContext2.add(SESSION_DATA_KEY, data.sessionData);
		encoderContext2.add(APPLICATION_INFO_KEY, data.applicationInfo);
	}
}
