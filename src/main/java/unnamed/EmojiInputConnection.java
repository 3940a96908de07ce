/*
 * Wraps an editor's InputConnection for emoji handling. When the emoji registry exists and has
 * load state 1, the constructor adds two extras to EditorInfo: a metadata version and a
 * replace-all flag of false. Both delete calls try SurroundingTextDeleter first and fall back to
 * the wrapped connection only when it returns false.
 */
package unnamed;

import android.os.BaseBundle;
import android.os.Bundle;
import android.text.Editable;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import java.nio.ByteBuffer;

public final class EmojiInputConnection extends InputConnectionWrapper {
    public final SurroundingTextDeleter deleteHelper;
    public final EditText editText;

    public EmojiInputConnection(EditText editText, InputConnection inputConnection, EditorInfo editorInfo) {
        super(inputConnection, false);
        SurroundingTextDeleter deleter = new SurroundingTextDeleter(9);
        this.editText = editText;
        this.deleteHelper = deleter;
        if (EmojiRegistry.instance != null) {
            EmojiRegistry instance = EmojiRegistry.get();
            if (instance.getLoadState() == 1) {
                // The fields are already set, so an early return here still leaves a working
                // connection; only the extras are skipped.
                if (editorInfo == null) {
                    return;
                }
                if (editorInfo.extras == null) {
                    editorInfo.extras = new Bundle();
                }
                MetadataLoader loader = instance.metadataLoader;
                loader.getClass();
                BaseBundle extras = editorInfo.extras;
                FlatTable table = (MetadataList) ((MetadataRepo) loader.repo).list;
                // An offset of 0 means the field is absent from the table, and version 0 is
                // written; otherwise the int at offset plus the table position is read from its
                // buffer.
                int offset = table.fieldOffset(4);
                extras.putInt("android.support.text.emoji.emojiCompat_metadataVersion", offset != 0 ? ((ByteBuffer) table.buffer).getInt(offset + table.position) : 0);
                editorInfo.extras.putBoolean("android.support.text.emoji.emojiCompat_replaceAll", false);
            }
        }
    }

    @Override
    public final boolean deleteSurroundingText(int i, int i2) {
        Editable editableText = this.editText.getEditableText();
        this.deleteHelper.getClass();
        // Passes false for code units; deleteSurroundingTextInCodePoints passes true.
        return SurroundingTextDeleter.handleDelete(this, editableText, i, i2, false) || super.deleteSurroundingText(i, i2);
    }

    @Override
    public final boolean deleteSurroundingTextInCodePoints(int i, int i2) {
        Editable editableText = this.editText.getEditableText();
        this.deleteHelper.getClass();
        return SurroundingTextDeleter.handleDelete(this, editableText, i, i2, true) || super.deleteSurroundingTextInCodePoints(i, i2);
    }
}
