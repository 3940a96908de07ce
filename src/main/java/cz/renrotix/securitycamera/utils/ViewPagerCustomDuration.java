/*
 * ToggleViewPager whose page-scroll animation length can be scaled. Both constructors use
 * reflection to replace ViewPager's private scroller with a ScrollerCustomDuration, and
 * setScrollDurationFactor passes the factor on to that scroller.
 */
package cz.renrotix.securitycamera.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

import unnamed.Log2;
import unnamed.ToggleViewPager;
import unnamed.ScrollerCustomDuration;

@SuppressWarnings("unused")
public class ViewPagerCustomDuration extends ToggleViewPager {

    private ScrollerCustomDuration mScroller = null;

    public ViewPagerCustomDuration(Context context) {
        super(context);
        postInitViewPager();
    }

    public ViewPagerCustomDuration(Context context, AttributeSet attrs) {
        super(context, attrs);
        postInitViewPager();
    }

    /*
     * Override the Scroller instance with our own class so we can change the
     * duration
     */
    private void postInitViewPager() {
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            // Reads ViewPager's own interpolator so page scrolls keep the same easing curve; the
            // field is static, hence get(null).
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            mScroller = new ScrollerCustomDuration(getContext(),
                    (Interpolator) interpolator.get(null));
            scroller.set(this, mScroller);
        } catch (Exception e) {
            // If any reflective step throws, the exception is only logged and construction
            // continues.
            Log2.rootTree.e(e, "Error in postInitViewPager");
        }
    }

    /*
     * Set the factor by which the duration will change
     */
    public void setScrollDurationFactor(double scrollFactor) {
        mScroller.setScrollDurationFactor(scrollFactor);
    }
}
