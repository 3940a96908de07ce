package unnamed;

/**
 * What one image page (AlertImageViewHolder) asks of its pager adapter (AlertImagesAdapter): the
 * panel's events plus the current page height.
 */
public interface AlertImageEvents extends ImageActionListener {
    /**
     * Returns the height the pager adapter was last given through setHeight.
     */
    int onPagerHeightRequest();
}
