/*
 * Shows one page of an intro slideshow. The page index goes from create() into the fragment
 * arguments, and onCreate copies it into mPageNumber. onViewCreated then uses that index and the
 * current window orientation to fill a title, a body text and an illustration. Before any content
 * is set, a window-insets listener is attached to the top text view so its margins keep it clear
 * of the system bars.
 */
package unnamed;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class IntroPageFragment extends Fragment {
    public static final String ARG_PAGE = "page";

    private int mPageNumber;

    /**
     * Copies the left, right and top system-bar insets into the view's margins, leaves the bottom
     * margin unchanged, and then hands the insets to the view's default handling. The view's
     * layout params must be MarginLayoutParams, or the cast throws. For example, a 63px status bar
     * gives a top margin of 63.
     */
    private static WindowInsetsCompat applyTopTextMargins(View view, WindowInsetsCompat insetsResult) {
        Insets insets = insetsResult.getInsets(WindowInsetsCompat.Type.systemBars());
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        marginLayoutParams.leftMargin = insets.left;
        marginLayoutParams.rightMargin = insets.right;
        marginLayoutParams.topMargin = insets.top;
        view.setLayoutParams(marginLayoutParams);
        return ViewCompat.onApplyWindowInsets(view, insetsResult);
    }

    /**
     * Use this factory instead of the constructor, so the page index is stored in the arguments
     * Bundle and survives the fragment being recreated.
     */
    public static IntroPageFragment create(int page) {
        IntroPageFragment introPageFragment = new IntroPageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_PAGE, page);
        introPageFragment.setArguments(bundle);
        return introPageFragment;
    }

    public static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insetsResult) {
        return applyTopTextMargins(view, insetsResult);
    }

    @Override
    public void onCreate(Bundle bundle) {
        int page;
        super.onCreate(bundle);
        // If there are no arguments, for example when the plain constructor was used, the page
        // falls back to 0, the first page.
        if (getArguments() != null) {
            page = getArguments().getInt(ARG_PAGE);
        } else {
            page = 0;
        }
        this.mPageNumber = page;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(LayoutRes.fragment_screen_slide, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        int portrait;
        ViewCompat.setOnApplyWindowInsetsListener(view.findViewById(ViewIds.intro_top_text), IntroPageFragment::applyWindowInsets);
        Point windowSize = CameraUtils.getWindowSize(requireActivity());
        // The window counts as portrait only when it is strictly taller than it is wide, so a
        // square window is treated as landscape.
        if (windowSize.x < windowSize.y) {
            portrait = 1;
        } else {
            portrait = 0;
        }
        TextView titleView = view.findViewById(ViewIds.intro_title);
        TextView textView = view.findViewById(ViewIds.intro_text);
        ImageView imageView = view.findViewById(ViewIds.intro_img);
        Log2.rootTree.d("Page number: %s", this.mPageNumber);
        int page = this.mPageNumber;
        // The image starts as the first page's portrait image, so page 0 only has to replace it in
        // landscape. Pages 0 to 4 each set their own title, text and image, and switch to the land
        // variant when portrait is 0. For example, page 2 in a 1920x1080 window loads intro3land.
        // Any other page sets no text and leaves imageRes at 0.
        int imageRes = DrawableIds.intro1;
        if (page != 0) {
            if (page != 1) {
                if (page != 2) {
                    if (page != 3) {
                        if (page != 4) {
                            imageRes = 0;
                        } else {
                            titleView.setText(getString(StringResources.intro_title5));
                            textView.setText(getString(StringResources.intro_text5));
                            imageRes = DrawableIds.intro5;
                            if (portrait == 0) {
                                imageRes = DrawableIds.intro5land;
                            }
                        }
                    } else {
                        titleView.setText(getString(StringResources.intro_title4));
                        textView.setText(getString(StringResources.intro_text4));
                        imageRes = DrawableIds.intro4;
                        if (portrait == 0) {
                            imageRes = DrawableIds.intro4land;
                        }
                    }
                } else {
                    titleView.setText(getString(StringResources.intro_title3));
                    textView.setText(getString(StringResources.intro_text3));
                    imageRes = DrawableIds.intro3;
                    if (portrait == 0) {
                        imageRes = DrawableIds.intro3land;
                    }
                }
            } else {
                titleView.setText(getString(StringResources.intro_title2));
                textView.setText(getString(StringResources.intro_text2));
                imageRes = DrawableIds.intro2;
                if (portrait == 0) {
                    imageRes = DrawableIds.intro2land;
                }
            }
        } else {
            titleView.setText(getString(StringResources.intro_title1));
            textView.setText(getString(StringResources.intro_text1));
            if (portrait == 0) {
                imageRes = DrawableIds.intro1land;
            }
        }
        // Decoding a large illustration can run out of memory. The error is logged, and the page
        // stays on screen without its image instead of crashing.
        try {
            imageView.setImageResource(imageRes);
        } catch (OutOfMemoryError e) {
            Log2.rootTree.e(e, "Can't load entree image: %s", e.getMessage());
        }
    }
}
