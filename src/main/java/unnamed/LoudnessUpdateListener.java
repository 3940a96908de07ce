/*
 * Answers loudness codec updates by returning the offered parameter bundle unchanged.
 */
package unnamed;

import android.media.LoudnessCodecController;
import android.media.MediaCodec;
import android.os.Bundle;

public final class LoudnessUpdateListener implements LoudnessCodecController.OnLoudnessCodecUpdateListener {
    public final LoudnessHolder holder;

    public LoudnessUpdateListener(LoudnessHolder holder2) {
        this.holder = holder2;
    }

    @Override
    public final Bundle onLoudnessCodecUpdate(MediaCodec mediaCodec, Bundle bundle) {
        // getClass() serves only as a null check: it throws NullPointerException when the holder
        // has no delegate, before the bundle is passed back.
        this.holder.delegate.getClass();
        return bundle;
    }
}
