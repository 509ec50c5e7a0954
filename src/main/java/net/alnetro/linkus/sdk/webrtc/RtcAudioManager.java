/*
 * Switches the device audio mode to in-communication for a call and later puts back the mode it
 * replaced. Instances come only from create, and start must run before stop so that there is a
 * saved mode to restore.
 */
package net.alnetro.linkus.sdk.webrtc;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

public final class RtcAudioManager {
    /**
     * Stays MODE_INVALID until start records the current mode.
     */
    private int previousAudioMode = AudioManager.MODE_INVALID;
    private AudioManager audioManager;

    private RtcAudioManager(Context context) {
        Log.d("AppRTCAudioManager", "AppRTCAudioManager");
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static RtcAudioManager create(Context context) {
        return new RtcAudioManager(context);
    }

    public final void start() {
        this.previousAudioMode = this.audioManager.getMode();
        this.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    public final void stop() {
        this.audioManager.setMode(this.previousAudioMode);
    }
}
