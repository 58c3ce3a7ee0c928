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

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * One take as an app makes it: the PCM is the microphone (Robolectric's ShadowAudioRecord), the
 * take is stopped once the PCM has been read, and the listener's result is kept.
 */
public class Take implements IRegisterListener, ILoginListener {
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
        String error = result.poll(60, TimeUnit.SECONDS);
        if (error == null) {
            throw new AssertionError("the build did not end");
        }
        return error.isEmpty() ? null : error;
    }

    public static Take register(IVoicePrintControl control, byte[] pcm, boolean trainModel)
            throws InterruptedException {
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
     * A take cancelled once its PCM has been read: a register take when model is null, else a
     * login. It returns when the take's thread has ended.
     */
    public static Take cancel(IVoicePrintControl control, byte[] model, byte[] pcm)
            throws InterruptedException {
        boolean register = model == null;
        Take take = new Take(pcm, register ? control::cancelRegister : control::cancelLogin);
        if (register) {
            control.startRegister(true, take);
        } else {
            control.startLogin(model, take);
        }
        for (int i = 0; register ? control.isProcessingRegister()
                : control.isProcessingLogin(); i++) {
            if (i == 6000) {
                throw new AssertionError("the take did not end");
            }
            Thread.sleep(10);
        }
        return take;
    }

    private Take(byte[] pcm, Runnable stop) {
        int[] read = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
                int n = Math.min(size, pcm.length - read[0]);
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
        this.model = model;
        mDone.countDown();
    }

    @Override
    public void onLoginError(ErrorUtil error) {
        this.error = error;
        mDone.countDown();
    }
}
