/*
 * Thread base with two volatile flags that other threads set and that a subclass's run loop polls.
 */
package com.altemex.voiceprint.offline.core;

public class BaseThread extends Thread {
    protected volatile boolean mStop = false;
    protected volatile boolean mCancel = false;

    public void reqStop() {
        mStop = true;
    }

    public void reqCancel() {
        mCancel = true;
    }
}
