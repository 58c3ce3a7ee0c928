package com.altemex.voiceprint.offline.core;

/**
 * An engine or recorder failure as VPError.processError reports it.
 */
public class ErrorUtil {
    /**
     * The number is kept as given, even when VPError.processError has no message listed for it.
     */
    public final int code;
    public final String message;

    public ErrorUtil(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
