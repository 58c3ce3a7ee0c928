/*
 * Drives one voiceprint operation against an IVoicePrintControl from a test thread and keeps what
 * the listener reports. The private constructor installs a microphone source that hands out the
 * given PCM and then runs the take's stop or cancel action; the static entry points then start the
 * operation and block. A finished take is awaited on a one-shot latch that the first end or error
 * callback releases. A cancelled take reports nothing, so its end is found by polling the
 * control's isProcessing method instead.
 */
package com.altemex.voiceprint.offline;

import android.content.Context;

import com.altemex.voiceprint.offline.core.ErrorUtil;
import com.altemex.voiceprint.offline.listener.IBuildListener;
import com.altemex.voiceprint.offline.listener.ILoginListener;
import com.altemex.voiceprint.offline.listener.IRegisterListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * One take as an app makes it: the PCM is the microphone (Robolectric's ShadowAudioRecord), the
 * take is stopped once the PCM has been read, and the listener's result is kept.
 */
public class Take implements IRegisterListener, ILoginListener {
    /**
     * Count of one: whichever end or error callback comes first releases await, while volume and
     * record-end callbacks only set fields.
     */
    private final CountDownLatch mDone = new CountDownLatch(1);
    public int volumeUpdates;
    public boolean recorded;
    public ErrorUtil error;
    public byte[] model;
    public float score;

    /**
     * Builds as an app does and waits for the listener: null for onBuildEnd, else the error.
     */
    public static String build(IVoicePrintControl control, Context context, String workDir)
            throws InterruptedException {
        // Hands the result from the listener's thread to this one; success is put as an empty
        // string because a LinkedBlockingQueue rejects null.
        BlockingQueue<String> result = new LinkedBlockingQueue<>();
        control.build(context, workDir, new IBuildListener() {
            @Override
            public void onBuildEnd() {
                result.add("");
            }

            @Override
            public void onBuildError(String error) {
                result.add(error);
            }
        });
        // poll gives null only when 60 seconds pass with nothing queued, so null means a timeout
        // and an empty string means onBuildEnd.
        String error = result.poll(60, TimeUnit.SECONDS);
        if (error == null) {
            throw new AssertionError("the build did not end");
        }
        return error.isEmpty() ? null : error;
    }

    public static Take register(IVoicePrintControl control, byte[] pcm, boolean trainModel)
            throws InterruptedException {
        // The source is installed before the take starts, so the first microphone read already
        // gets this PCM.
        Take take = new Take(pcm, control::stopRegister);
        control.startRegister(trainModel, take);
        return take.await();
    }

    public static Take login(IVoicePrintControl control, byte[] model, byte[] pcm)
            throws InterruptedException {
        Take take = new Take(pcm, control::stopLogin);
        control.startLogin(model, take);
        return take.await();
    }

    /**
     * A register take cancelled once its PCM has been read; it returns when the take's thread has
     * ended.
     */
    public static Take cancelRegister(IVoicePrintControl control, byte[] pcm)
            throws InterruptedException {
        Take take = new Take(pcm, control::cancelRegister);
        control.startRegister(true, take);
        return take.awaitEnd(control::isProcessingRegister);
    }

    public static Take cancelLogin(IVoicePrintControl control, byte[] model, byte[] pcm)
            throws InterruptedException {
        Take take = new Take(pcm, control::cancelLogin);
        control.startLogin(model, take);
        return take.awaitEnd(control::isProcessingLogin);
    }

    private Take(byte[] pcm, Runnable stop) {
        // A one-element array lets the anonymous source advance the read position, which a
        // captured local variable could not.
        int[] read = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
                // Each read takes what is left, up to size: 64000 bytes read in 3200-byte requests
                // give twenty reads of 3200, then one of 0.
                int n = Math.min(size, pcm.length - read[0]);
                // Every read after the PCM is used up runs stop again and returns 0, so the stop
                // or cancel action can run more than once.
                if (n == 0) {
                    stop.run();
                }
                System.arraycopy(pcm, read[0], buffer, offset, n);
                read[0] += n;
                return n;
            }
        });
    }

    private Take await() throws InterruptedException {
        if (!mDone.await(60, TimeUnit.SECONDS)) {
            throw new AssertionError("the take did not end");
        }
        return this;
    }

    /**
     * A cancelled take reports nothing, so its end is seen in the control's isProcessing call.
     */
    private Take awaitEnd(BooleanSupplier processing) throws InterruptedException {
        // Polls every 10 ms; 6000 rounds make the same 60-second limit that await and build use.
        for (int i = 0; processing.getAsBoolean(); i++) {
            if (i == 6000) {
                throw new AssertionError("the take did not end");
            }
            Thread.sleep(10);
        }
        return this;
    }

    @Override
    public void onRecordVolumeUpdate(int db) {
        volumeUpdates++;
    }

    @Override
    public void onRecordEnd(byte[] pcm) {
        recorded = true;
    }

    @Override
    public void onRecordError(ErrorUtil error) {
        // A record error releases await too, leaving model null and score 0.
        this.error = error;
        mDone.countDown();
    }

    @Override
    public void onRegisterEnd(byte[] model) {
        this.model = model;
        mDone.countDown();
    }

    @Override
    public void onRegisterError(ErrorUtil error) {
        this.error = error;
        mDone.countDown();
    }

    @Override
    public void onLoginEnd(float score, byte[] model) {
        this.score = score;
        // Per ILoginListener, null here means the model was not adapted in place.
        this.model = model;
        mDone.countDown();
    }

    @Override
    public void onLoginError(ErrorUtil error) {
        this.error = error;
        mDone.countDown();
    }
}
