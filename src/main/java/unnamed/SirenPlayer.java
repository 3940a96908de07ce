/*
 * Plays a looping alarm sound for a set number of seconds, keeping one SoundPool, one background
 * HandlerThread and the last loaded sound in static state shared across calls. play decodes the
 * siren value, raises the alarm stream to full volume and either loads a new sound or replays the
 * loaded one. Loading finishes asynchronously in onSoundLoaded, which starts playback; runPlay
 * then queues a delayed CEASE_PLAY message that stops the stream. release tears everything down,
 * so the next play builds it again.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import cz.renrotix.securitycamera.common.AppSettings;

import java.io.File;

public class SirenPlayer {
    private static final int CEASE_PLAY = 1;

    private static int soundId;
    private static int streamId;
    private static SoundPool soundPool;
    private static HandlerThread handlerThread;
    private static Handler handler;

    /**
     * The initial MIN_VALUE divides to -2147483, which never equals the sound number of a positive
     * value, so the first play always loads a sound.
     */
    private static int currentSireneValue = Integer.MIN_VALUE;
    private static String currentSirenCustomName;

    private static final Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == CEASE_PLAY) {
                Log2.rootTree.d("+++ CEASE PLAY");
                // Clears any further queued stop messages before stopping the single stream.
                handler.removeMessages(CEASE_PLAY);
                soundPool.stop(streamId);
            }
            return true;
        }
    };

    private static final SoundPool.OnLoadCompleteListener onLoadedListener = SirenPlayer::onSoundLoaded;

    public static void onSoundLoaded(SoundPool pool, int soundId, int status) {
        handleSoundLoaded(pool, soundId, status);
    }

    public static Handler getHandler() {
        return handler;
    }

    public static SoundPool getSoundPool() {
        return soundPool;
    }

    public static int getStreamId() {
        return streamId;
    }

    private static int findAlarmResId(int siren) {
        for (SirenConfig.SirenData data : SirenConfig.SIREN_DATA_LIST) {
            if (data.id == siren) {
                return data.alarmRes;
            }
        }
        // Unknown siren numbers fall back to the first configured entry.
        return SirenConfig.SIREN_DATA_LIST[0].alarmRes;
    }

    private static void handleSoundLoaded(SoundPool pool, int soundId, int status) {
        // The load status is not checked; playback starts with whatever sound id the pool reports.
        Log2.rootTree.d("Siren sound no. %d loaded", currentSireneValue / 1000);
        runPlay(soundId);
    }

    private static void loadNewCustomSirenFile(Context context, int sireneValue, String customSirenName) {
        File sirenCameraFile = CameraUtils.getSirenCameraFile(context, customSirenName);
        // The current name and value are updated only when the file is found locally; otherwise
        // the file is requested from cloud storage under the user id, camera id and "Siren"
        // folder, and nothing plays in this call.
        if (sirenCameraFile.exists()) {
            currentSirenCustomName = customSirenName;
            currentSireneValue = sireneValue;
            Log2.rootTree.d("Loading siren sound %1$s, size %2$d", customSirenName, sirenCameraFile.length());
            soundPool.load(sirenCameraFile.getPath(), 1);
        }
        else {
            final AppSettings appSettings = AppSettings.getInstance(context);
            final String userId = appSettings.getUserId();
            final String cameraId = appSettings.getCameraId();
            CloudStorage.getInstance().getRootReference()
                    .child(userId)
                    .child(cameraId)
                    .child("Siren")
                    .child(customSirenName)
                    .getFile(sirenCameraFile);
        }
    }

    public static void play(Context context, int sireneValue, String customSirenName) {
        // Zero and negative values are rejected before any thread, pool or volume change is set
        // up.
        if (sireneValue <= 0) {
            Log2.rootTree.e("Cannot play sirene value %d", sireneValue);
            return;
        }
        if (handlerThread == null) {
            handlerThread = new HandlerThread("SirenPlayer");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper(), callback);
        }
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        final int streamType = AudioManager.STREAM_ALARM;
        final int volume = audioManager.getStreamMaxVolume(streamType);
        if (audioManager.getStreamVolume(streamType) < volume) {
            // Flag 0 changes the alarm volume without showing volume UI.
            audioManager.setStreamVolume(streamType, volume, 0);
        }

        if (soundPool == null) {
            // One stream at most, so starting a new sound takes the place of the old one.
            soundPool = new SoundPool(1, streamType, 0);
            soundPool.setOnLoadCompleteListener(onLoadedListener);
        }

        // the thousands of the sirene value select the sound, the remainder is the duration in seconds
        final int toLoad = sireneValue / 1000;
        // Example: the value 3015 selects sound 3 for 15 seconds; 100030 with a custom name takes
        // the custom-file path for 30 seconds.
        final int oldLoaded = currentSireneValue / 1000;
        if (oldLoaded != toLoad) {
            if (toLoad == 100 && customSirenName != null) {
                loadNewCustomSirenFile(context, sireneValue, customSirenName);
            }
            else {
                currentSireneValue = sireneValue;
                final int alarmResId = findAlarmResId(toLoad);
                Log2.rootTree.d("Loading siren sound no. %d", toLoad);
                soundPool.load(context, alarmResId, 1);
            }
        }
        else {
            // The same sound number 100 with a different custom name still needs a reload, because
            // the number alone does not identify the file.
            if (toLoad == 100 && customSirenName != null && !customSirenName.equals(currentSirenCustomName)) {
                loadNewCustomSirenFile(context, sireneValue, customSirenName);
            }
            else {
                currentSireneValue = sireneValue;
                // Reuses the loaded sound, but the updated value may change the duration.
                runPlay(soundId);
            }
        }
    }

    public static void release() {
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
            handler = null;
        }
        if (soundPool != null) {
            soundPool.stop(streamId);
            soundPool.unload(soundId);
            soundPool.release();
            soundPool = null;
        }
        // Resetting the value forces the next play to load again, since the pool and its sounds
        // are gone.
        currentSireneValue = Integer.MIN_VALUE;
    }

    private static void runPlay(int soundId) {
        final int seconds = currentSireneValue % 1000;
        // A pending stop means a siren is still sounding: the stop is pushed back, and the stream
        // restarts only if the sound differs.
        if (handler.hasMessages(CEASE_PLAY)) {
            Log2.rootTree.d("+++ Play siren - prolonging");
            handler.removeMessages(CEASE_PLAY);
            if (soundId != SirenPlayer.soundId) {
                soundPool.stop(streamId);
                SirenPlayer.soundId = soundId;
                // Loop -1 repeats the sound until the CEASE_PLAY message stops it.
                streamId = soundPool.play(SirenPlayer.soundId, 1f, 1f, 1, -1, 1f);
            }
        }
        else {
            SirenPlayer.soundId = soundId;
            streamId = soundPool.play(SirenPlayer.soundId, 1f, 1f, 1, -1, 1f);
            Log2.rootTree.d("+++ Play siren - new play, streamId=%d", streamId);
        }
        // Example: 15 seconds becomes a 15000 ms delay; a remainder of 0 queues the stop at once.
        final int delay = seconds * 1000;
        Log2.rootTree.d("+++ Play siren - setting cease after %d mS", delay);
        handler.sendEmptyMessageDelayed(CEASE_PLAY, delay);
    }
}
