package com.altemex.voiceprint.offline.listener;

import com.altemex.voiceprint.offline.core.ErrorUtil;

/**
 * Implemented by the app; called on the register thread.
 */
public interface IRegisterListener {
    void onRecordVolumeUpdate(int db);

    /**
     * Never called for a cancelled take, which reports nothing at all.
     */
    void onRecordEnd(byte[] pcm);

    void onRecordError(ErrorUtil error);

    /**
     * @param model the trained model, or null when the take only added features
     */
    void onRegisterEnd(byte[] model);

    void onRegisterError(ErrorUtil error);
}
