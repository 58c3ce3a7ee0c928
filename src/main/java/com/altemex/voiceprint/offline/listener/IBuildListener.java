package com.altemex.voiceprint.offline.listener;

/**
 * Implemented by the app: build reports its end, or the failure as one of EnvBuilder's result
 * strings.
 */
public interface IBuildListener {
    void onBuildEnd();

    /**
     * Take.build queues this result as is, so an empty string would be read there as a successful
     * end.
     */
    void onBuildError(String result);
}
