/*
 * Declares one no-argument callback, onAdMetadataChanged, for implementers to receive.
 */
package unnamed;

public interface AdMetadataListener {

    void onAdMetadataChanged();
}
