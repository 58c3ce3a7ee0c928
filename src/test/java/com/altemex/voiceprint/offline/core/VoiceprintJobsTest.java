/*
 * Exercises register, login, cancel, model version and WAV deletion on a fresh build before each
 * test, feeding synthetic voices through Take as the microphone. Models come from registerModel,
 * which registers three takes of one voice and trains on the last. Login tests compare that
 * voice's score with a different voice's. One test swaps in an AudioRecord shadow whose native
 * setup fails, to check how recorder failure is reported.
 */
package com.altemex.voiceprint.offline.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.AudioRecord;
import android.os.Parcel;

import com.altemex.spkrec;
import com.altemex.voiceprint.offline.IVoicePrintControl;
import com.altemex.voiceprint.offline.Take;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class VoiceprintJobsTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final IVoicePrintControl mControl = VoicePrintOfflineManager.getInstance(mApp);
    private final File mWorkDir = new File(mApp.getFilesDir(), "spkrec");

    @Before
    public void build() throws Exception {
        assertNull(Take.build(mControl, mApp, mWorkDir.getPath()));
    }

    /**
     * Two seconds: half a second of silence, then a voiced sound, the harmonics of f0 shaped by
     * one resonance at formant Hz, with a little noise drawn from seed.
     */
    private static byte[] voice(double f0, double formant, long seed) {
        // A fixed seed gives the same noise, and so the same bytes, on every run.
        Random noise = new Random(seed);
        // 64000 bytes are 32000 16-bit samples, two seconds at 16 kHz.
        byte[] pcm = new byte[64000];
        for (int i = 0; i < pcm.length / 2; i++) {
            double s = 0;
            // Harmonics stop below 8000 Hz, half the sample rate, each damped by its distance from
            // formant: with f0 120 and formant 500, the 480 Hz harmonic keeps 1/(1+0.01) and the
            // 120 Hz one 1/(1+3.61).
            for (int h = 1; h * f0 < 8000; h++) {
                s += Math.sin(2 * Math.PI * h * f0 * i / 16000)
                        / (1 + Math.pow((h * f0 - formant) / 200, 2));
            }
            // The first 8000 samples, half a second, stay zero.
            short sample = i < 8000 ? 0 : (short) (3000 * s + 200 * noise.nextGaussian());
            // Little-endian: low byte first, then the high byte.
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    /**
     * Registers three takes of one voice, the last with trainModel, and returns that last take.
     */
    private Take registerModel() throws InterruptedException {
        mControl.initRegister();
        Take take = null;
        for (int seed = 1; seed <= 3; seed++) {
            // Checks the previous take, so takes 1 and 2 are shown to return no model; take 3, the
            // only one that trains, is returned unchecked.
            if (take != null) {
                assertNull(take.model);
            }
            take = Take.register(mControl, voice(120, 500, seed), seed == 3);
            assertNull(take.error);
        }
        mControl.releaseRegister();
        return take;
    }

    @Test
    public void registerTrainsAModelAndRejectsASilentTake() throws Exception {
        Take trained = registerModel();
        assertTrue(trained.volumeUpdates > 0);
        assertEquals(spkrec.getmodelsize(), trained.model.length);

        // 32000 zero bytes are one second of silence.
        Take silent = Take.register(mControl, new byte[32000], true);
        assertEquals(VPError.WAV_TOO_LOW, silent.error.code);
        assertEquals("语音音量太小", silent.error.message);
    }

    @Test
    public void loginScoresTheSameVoiceHigherAndAdaptsItsModel() throws Exception {
        byte[] model = registerModel().model;
        // A clone, so that if this login adapts its model in place, the model used for the same
        // voice below is unchanged.
        Take other = Take.login(mControl, model.clone(), voice(220, 2000, 4));
        Take same = Take.login(mControl, model, voice(120, 500, 5));
        assertNull(same.error);
        assertTrue(same.score + " vs " + other.score, same.score > other.score);
        // The adapted model is the very array that was passed in.
        assertSame(model, same.model);
        assertNull(other.model);

        // A 3-byte model cannot match the expected model size.
        Take wrongSize = Take.login(mControl, new byte[3], voice(120, 500, 6));
        assertEquals(VPError.ERR_MODEL_SIZE, wrongSize.error.code);
    }

    @Test
    public void aCancelledTakeIsNeitherRegisteredNorScored() throws Exception {
        byte[] model = registerModel().model;
        for (Take take : new Take[] {Take.cancelRegister(mControl, voice(120, 500, 8)),
                Take.cancelLogin(mControl, model, voice(120, 500, 9))}) {
            assertFalse(take.recorded);
            assertNull(take.model);
            assertNull(take.error);
        }
    }

    @Test
    public void modelVersionIsTheShippedOneAndDeleteWavClearsTakes() throws Exception {
        try (InputStream shipped = mApp.getAssets().open("spkrec_model/m0")) {
            String version = new String(shipped.readAllBytes(), StandardCharsets.US_ASCII).trim();
            assertEquals(Integer.parseInt(version), mControl.getModelVersion());
        }
        registerModel();
        // Registration leaves WAV files in the work directory for deleteWav to remove.
        assertTrue(mWorkDir.list((dir, name) -> name.endsWith(".wav")).length > 0);
        assertEquals(VPError.RW_FILE_OK, mControl.deleteWav());
        assertEquals(0, mWorkDir.list((dir, name) -> name.endsWith(".wav")).length);
    }

    /**
     * A recorder whose native setup fails, so that it never initializes.
     */
    @Implements(AudioRecord.class)
    public static class UninitializedAudioRecord {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            // A positive size, so the minimum-buffer query succeeds and only the setup below
            // fails.
            return 3200;
        }

        /**
         * Robolectric matches shadow methods by signature, so the parameter list follows the
         * platform's native_setup.
         */
        @Implementation
        protected int native_setup(Object recordThis, Object attributes, int[] sampleRate,
                int channelMask, int channelIndexMask, int format, int bufferSize, int[] session,
                Parcel attributionSource, long nativeRecord, int sharedHistoryMs, int halFlags) {
            // A failing setup result leaves the recorder uninitialized.
            return AudioRecord.ERROR;
        }
    }

    /**
     * The Config annotation applies the failing shadow to this test only.
     */
    @Test
    @Config(shadows = UninitializedAudioRecord.class)
    public void aRecorderThatDoesNotInitializeIsReported() throws Exception {
        Take take = Take.register(mControl, voice(120, 500, 7), true);
        assertEquals(VPError.RECORD_AUDIO_INIT_FAIL, take.error.code);
    }
}
