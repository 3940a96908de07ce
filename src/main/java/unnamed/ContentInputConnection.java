/*
 * Intercepts rich-content commits from a keyboard and offers them to a FilePickCallback before the
 * wrapped InputConnection sees them.
 */
package unnamed;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

public final class ContentInputConnection extends InputConnectionWrapper {
    public final FilePickCallback callback;
    
    public ContentInputConnection(InputConnection connection, FilePickCallback callback) {
        // Passing false makes the wrapper immutable, so its target connection cannot be replaced
        // later.
        super(connection, false);
        this.callback = callback;
    }

    @Override
    public final boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        SchemaFactory editor=null;
        // InputContentInfo exists only from API 25, so on older devices, or when info is null, the
        // callback receives a null wrapper.
        if(inputContentInfo!=null && Build.VERSION.SDK_INT >= 25) {
            editor = new SchemaFactory(new InputContentInfoWrapper(inputContentInfo));
        }
        if (callback.commitContent(editor, flags, opts)) {
            return true;
        }

        // A false from the callback falls through to the wrapped connection's own handling.
        return super.commitContent(inputContentInfo, flags, opts);
    }
}
