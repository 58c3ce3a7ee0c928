package com.altemex.voiceprint.offline.listener;

import com.altemex.voiceprint.offline.core.ErrorUtil;

/**
 * Implemented by the app; called on the login thread.
 */
public interface ILoginListener {
    void onRecordVolumeUpdate(int db);

    /**
     * Never called for a cancelled take, which reports nothing at all.
     */
    void onRecordEnd(byte[] pcm);

    void onRecordError(ErrorUtil error);

    /**
     * @param model the model adapted in place, or null when it was not adapted
     */
    void onLoginEnd(float score, byte[] model);

    void onLoginError(ErrorUtil error);
}
