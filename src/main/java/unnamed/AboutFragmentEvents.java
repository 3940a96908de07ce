package unnamed;

/**
 * Implemented by a host of AboutFragment that adjusts its system bars when the fragment attaches.
 */
public interface AboutFragmentEvents {
    void onAboutFragmentSystemBarsRequest();
}
