/*
 * Adapter that leaves the scroll and state callbacks empty, so subclasses only have to implement
 * onPageSelected.
 */
package unnamed;

import androidx.viewpager.widget.ViewPager;

public abstract class PageChangeListener implements ViewPager.OnPageChangeListener {

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    public abstract void onPageSelected(int position);

    public void onPageScrollStateChanged(int state) {
        
    }
    
}
