/*
 * Forwards content-receiving calls to the platform View methods, converting between
 * ContentInfoCompat and the platform ContentInfo. receiveContent returns null when the view
 * consumed everything. It returns the original payload when the view hands back the very same
 * ContentInfo, and a new wrapper otherwise. Passing a null listener clears the view's listener.
 */
package unnamed;

import android.view.ContentInfo;
import android.view.View;

import java.util.Objects;

public abstract class ViewContentCompat {

	public static String[] getReceiveMimeTypes (View view) {
		return view.getReceiveContentMimeTypes();
	}

	public static ContentInfoCompat receiveContent (View view, ContentInfoCompat payload) {
		ContentInfo platContentCompat = payload.wrapped.toContentInfo();
		Objects.requireNonNull(platContentCompat);
		ContentInfo plat = view.performReceiveContent(platContentCompat);
		if (plat == null) {
			return null;
		} else if (plat == platContentCompat) {
			return payload;
		} else {
			return new ContentInfoCompat(new ContentInfoWrapper(plat));
		}
	}

	public static void setReceiveContentListener (View view, String[] mimeTypes,
			OnReceiveContentListener listener) {
		if (listener == null) {
			view.setOnReceiveContentListener(mimeTypes, null);
		} else {
			view.setOnReceiveContentListener(mimeTypes,
					new OnReceiveContentListenerAdapter(listener));
		}
	}

}
