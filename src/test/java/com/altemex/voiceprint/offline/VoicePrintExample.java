/*
 * Runs the app's sequence end to end: build into the files directory, register one take for each
 * WAV in the register property, then log in with each WAV in the login property against the model
 * from registration, printing every outcome. A failed build ends the run early. Registration sits
 * between initRegister and releaseRegister, and only the last register take passes trainModel
 * true.
 */
package com.altemex.voiceprint.offline;

import android.app.Application;

import com.altemex.voiceprint.offline.core.VoicePrintOfflineManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example: the app's part, run on Robolectric. Each WAV file (16 kHz mono 16-bit
 * PCM behind a plain 44-byte header) is the microphone for one take:
 *
 * <pre>
 * mvn -B -q test -Dtest=VoicePrintExample -Dregister=a.wav,b.wav,c.wav -Dlogin=d.wav,e.wav
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class VoicePrintExample {
    @Test
    public void registerThenLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IVoicePrintControl control = VoicePrintOfflineManager.getInstance(app);
        String buildError = Take.build(control, app, app.getFilesDir().getPath());
        System.out.println(buildError == null ? "build: end" : "build: error " + buildError);
        if (buildError != null) {
            return;
        }

        String[] register = System.getProperty("register", "").split(",");
        // Holds the model of the latest register take that did not fail; if every take failed it
        // stays null and login runs with null.
        byte[] model = null;
        control.initRegister();
        for (int i = 0; i < register.length; i++) {
            // With three files, indexes 0 and 1 pass false and index 2 passes true.
            Take take = Take.register(control, pcm(register[i]), i == register.length - 1);
            if (take.error != null) {
                System.out.println("register " + register[i] + ": error " + take.error.code
                        + " " + take.error.message);
            } else {
                model = take.model;
                System.out.println("register " + register[i] + ": end"
                        + (model == null ? "" : ", model of " + model.length + " bytes"));
            }
        }
        control.releaseRegister();

        for (String login : System.getProperty("login", "").split(",")) {
            Take take = Take.login(control, model, pcm(login));
            if (take.error != null) {
                System.out.println("login " + login + ": error " + take.error.code + " "
                        + take.error.message);
            } else {
                System.out.println("login " + login + ": score " + take.score + ", model "
                        + (take.model == null ? "not adapted" : "adapted"));
            }
        }
        System.out.println("model version: " + control.getModelVersion());
        System.out.println("deleteWav: " + control.deleteWav());
    }

    private static byte[] pcm(String wav) throws IOException {
        byte[] file = Files.readAllBytes(Paths.get(wav));
        // Drops the 44-byte header and keeps the rest as raw PCM; a file shorter than 44 bytes
        // makes copyOfRange throw.
        return Arrays.copyOfRange(file, 44, file.length);
    }
}
