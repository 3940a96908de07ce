/*
 * Completes a font lookup for a TextAppearanceState. On success it applies the state's text style
 * to the typeface, stores it and notifies the callback. On failure it forwards the reason code.
 */
package unnamed;

import android.graphics.Typeface;

public final class FontRequestCallback extends FontResultCallback {
    public final TextAppearanceState state;
    public final AnimatorEndListener callback;

    public FontRequestCallback(TextAppearanceState state, AnimatorEndListener callback) {
        this.state = state;
        this.callback = callback;
    }

    @Override
    public final void onFontRetrieved(Typeface typeface) {
        TextAppearanceState appearance = this.state;
        int i = appearance.textStyle;
        // Typeface.create derives the styled variant, for example bold or italic, from the
        // retrieved family using textStyle.
        typeface = Typeface.create(typeface, i);
        appearance.font = typeface;
        this.state.fontResolved = true;
        this.callback.onFontReady(typeface, false);
    }

    @Override
    public final void onFontRequestFailed(int i) {
        // fontResolved is set on failure too, so the state counts as settled either way.
        this.state.fontResolved = true;
        this.callback.onFontFailed(i);
    }
}
