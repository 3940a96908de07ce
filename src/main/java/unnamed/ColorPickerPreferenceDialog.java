/*
 * Shows a grid of preset color swatches for a color preference and tracks the chosen one by its
 * index. onCreateDialog seeds colorIndex from the preference's current color, or from saved state
 * when the dialog is recreated. A grid click updates the index and redraws the grid so the check
 * marker moves, and onSaveInstanceState stores the index again. When the dialog closes, the index
 * is turned back into a color and handed to the preference together with whether the user
 * confirmed.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import androidx.core.graphics.drawable.DrawableCompat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.preference.DialogPreference;

import cz.renrotix.securitycamera.utils.ColorPickerExtendedPreference;

public class ColorPickerPreferenceDialog extends PreferenceDialogBase {
    private static final String BCK_COLOR_INDEX = "BCK_COLOR_INDEX";
    private static final int MARKER_DARK = -10461088;
    private static final int MARKER_LIGHT = -1;
    private static final int NUM_COLUMNS = 5;
    private ColorAdapter colorAdapter;
    /**
     * Position in AppConfig.COLOR_PICKER_COLORS of the chosen swatch; it is the only selection
     * state and survives recreation through the BCK_COLOR_INDEX bundle entry.
     */
    private int colorIndex;

    /**
     * Returns the hosting preference cast to the color picker type; for any other preference type
     * it reports the error and returns null.
     */
    private ColorPickerExtendedPreference getThisPreference() {
        DialogPreference preference = getPreference();
        if (preference instanceof ColorPickerExtendedPreference) {
            return (ColorPickerExtendedPreference) preference;
        }
        ErrorReporter.report("Wrong preference is running this dialog.");
        return null;
    }

    /**
     * Puts the preference key under "key" in the fragment arguments; the key must belong to a
     * ColorPickerExtendedPreference, or getThisPreference returns null.
     */
    public static ColorPickerPreferenceDialog newInstance(String key) {
        ColorPickerPreferenceDialog fragment = new ColorPickerPreferenceDialog();
        Bundle args = new Bundle(1);
        args.putString("key", key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);
        GridView gridview = view.findViewById(ViewIds.pref_dialog_color_grid);
        gridview.setBackgroundColor(4460953);
        gridview.setNumColumns(NUM_COLUMNS);
        // The adapter is kept in a field so the click listener can call notifyDataSetChanged,
        // which rebuilds the cells and draws the marker at the new colorIndex.
        this.colorAdapter = new ColorAdapter(getContext(), AppConfig.COLOR_PICKER_COLORS);
        gridview.setAdapter(this.colorAdapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ColorPickerPreferenceDialog.this.colorIndex = position;
                if (ColorPickerPreferenceDialog.this.colorAdapter != null) {
                    ColorPickerPreferenceDialog.this.colorAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ColorPickerExtendedPreference pref = getThisPreference();
        // A null bundle means a fresh dialog, so the index comes from the stored color; otherwise
        // the index last picked is restored, keeping an unconfirmed choice across recreation.
        if (savedInstanceState == null) {
            int selectedColor = pref.getColor();
            this.colorIndex = CameraUtils.findColorIndex(AppConfig.COLOR_PICKER_COLORS, selectedColor);
        } else {
            this.colorIndex = savedInstanceState.getInt("BCK_COLOR_INDEX");
        }
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        ColorPickerExtendedPreference pref = getThisPreference();
        // The index is mapped back through the same array the grid shows, so a grid position and
        // its color stay aligned.
        int selectedColor = AppConfig.COLOR_PICKER_COLORS[this.colorIndex];
        pref.dialogClosing(positiveResult, selectedColor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("BCK_COLOR_INDEX", this.colorIndex);
    }

    public class ColorAdapter extends BaseAdapter {
        int[] colors;
        LayoutInflater inflater;

        public ColorAdapter(Context context, int[] colors) {
            this.colors = colors;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return this.colors.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log2.rootTree.d("Inflating %s", position);
            int color = this.colors[position];
            convertView = this.inflater.inflate(LayoutRes.pref_dialog_color_item, parent, false);
            ImageView image = convertView.findViewById(ViewIds.pref_color_dialog_circle);
            Context context = ColorPickerPreferenceDialog.this.getContext();
            // White (-1) outside night mode gets the outline circle drawable instead of a tint;
            // other colors, and white in night mode or with no context, are drawn by tinting the
            // circle.
            if (color == -1 && context != null && !CameraUtils.isNightMode(context)) {
                image.setImageResource(DrawableIds.circle_outline);
            } else {
                CameraUtils.setDrawableTint(image, color);
            }
            ImageView markerView = convertView.findViewById(ViewIds.pref_color_dialog_mark);
            if (position == ColorPickerPreferenceDialog.this.colorIndex) {
                markerView.setVisibility(View.VISIBLE);
                // Weighted brightness whose weights sum to 1, so it ranges from 0 to 255. White
                // gives 255, which exceeds 190 and gets the dark marker; pure red gives about 45
                // (255 × 0.1778) and keeps the white marker.
                int greyValue = (int) ((Color.red(color) * 0.1778d) + (Color.green(color) * 0.75d) + (Color.blue(color) * 0.0722d));
                Log2.rootTree.d("Grey value: %d", greyValue);
                Drawable drawable = markerView.getDrawable();
                int markerColor = Color.WHITE;
                if (greyValue > 190) {
                    markerColor = MARKER_DARK;
                }
                DrawableCompat.setTint(drawable, markerColor);
            } else {
                // INVISIBLE hides the marker but keeps its space, so cells stay the same size.
                markerView.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
    }
}
