/*
 * Checks VPError.processError: a listed code keeps its code and gets its own message, while an
 * unlisted code such as 1234 keeps its number and gets the fallback message.
 */
package com.altemex.voiceprint.offline.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VPErrorTest {
    @Test
    public void listedCodeGetsItsMessageAndUnlistedKeepsItsNumber() {
        ErrorUtil listed = VPError.processError(VPError.ERR_MODEL_SIZE);
        assertEquals(VPError.ERR_MODEL_SIZE, listed.code);
        assertEquals("模型大小错误", listed.message);

        ErrorUtil unlisted = VPError.processError(1234);
        assertEquals(1234, unlisted.code);
        assertEquals("未知错误", unlisted.message);
    }
}
