/*
 * Looks up the TextClassificationManager system service through the view's context and returns its
 * classifier. When that service is unavailable, it falls back to TextClassifier.NO_OP, so callers
 * never receive null.
 */
package unnamed;

import android.view.textclassifier.TextClassificationManager;
import android.view.textclassifier.TextClassifier;
import android.widget.TextView;

public abstract class TextClassifiers {
    public static TextClassifier getTextClassifierFor(TextView textView) {
        TextClassificationManager textClassificationManager =
                textView.getContext().getSystemService(TextClassificationManager.class);
        return textClassificationManager != null ?
                textClassificationManager.getTextClassifier() :
                TextClassifier.NO_OP;
    }
}
