package unnamed;

import android.media.AudioManager;
import android.os.Handler;

// Passes focus changes on to the listener through a handler on the given handler's looper.
public final class AudioFocusDispatcher implements AudioManager.OnAudioFocusChangeListener {

    public final AudioManager.OnAudioFocusChangeListener listener;
    public final Handler handler;

    public AudioFocusDispatcher(AudioManager.OnAudioFocusChangeListener listener, Handler handler) {
        this.listener = listener;
        String deviceInfo = MathUtil2.deviceInfo;
        // A new handler on the same looper, so only the given handler's looper is used.
        this.handler = new Handler(handler.getLooper());
    }
    @Override
    public final void onAudioFocusChange(int focusChange) {
        // Each change is wrapped together with its value and passed to postOrRun with this
        // handler.
        MathUtil2.postOrRun(handler, new FocusChangeRunnable(this, focusChange, 0));
    }
}
