package unnamed;

/**
 * Page-change callback where only onPageSelected must be implemented.
 */
public abstract class PageChangeListener {

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    public abstract void onPageSelected(int position);

    public void onPageScrollStateChanged(int state) {
        
    }
    
}
