/*
 * Assigns the given MIME type array by reference to the EditorInfo's contentMimeTypes field.
 */
package unnamed;

import android.view.inputmethod.EditorInfo;

public abstract class EditorInfoCompat {

    public static void setContentMimeTypes(EditorInfo editorInfo, String[] contentMimeTypes) {
            editorInfo.contentMimeTypes = contentMimeTypes;
    }
}
