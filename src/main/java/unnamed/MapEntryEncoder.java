/*
 * Object encoder whose behavior depends on kind. Kind 1 writes a Map.Entry's key and value as the
 * KEY and VALUE fields of the given context. Any other kind throws an EncodingException that names
 * the object's class.
 */
package unnamed;

import com.google.firebase.encoders.EncodingException;

import java.io.IOException;
import java.util.Map;

public final class MapEntryEncoder implements ObjectEncoder {
	public final int kind;

	public MapEntryEncoder(int kind) {
		this.kind = kind;
	}

	@Override
	public final void encode(Object obj, Object objectEncoderContext) throws IOException {
		switch(kind)
		{
		case 0:
		{
			throw new EncodingException("Couldn't find encoder for type " + obj.getClass().getCanonicalName());
		}

		case 1:
		{
			// Throws ClassCastException if obj is not a Map.Entry or if the context is not a
			// ValueEncoderContext.
			Map.Entry entry = (Map.Entry) obj;
			ValueEncoderContext nextContext = (ValueEncoderContext) objectEncoderContext;
			nextContext.add(MapEntryFields.KEY, entry.getKey());
			nextContext.add(MapEntryFields.VALUE, entry.getValue());
			break;
		}

		default:
		{
			throw new EncodingException("Couldn't find encoder for type " + obj.getClass().getCanonicalName());
		}
		}
	}
}
