/*
 * Checks what build writes: the first build puts the composed model in the work directory with the
 * same bytes as the shipped asset part and records version 2. A second build after the composed
 * file is deleted does not write it again, and a work directory that cannot be created is reported
 * as WRITE_FILE_ERROR.
 */
package com.altemex.voiceprint.offline.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.altemex.voiceprint.offline.IVoicePrintControl;
import com.altemex.voiceprint.offline.Take;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final IVoicePrintControl mControl = VoicePrintOfflineManager.getInstance(mApp);

    @Test
    public void buildComposesTheModelOnceAndSavesItsVersion() throws Exception {
        File workDir = new File(mApp.getFilesDir(), "spkrec");
        assertNull(Take.build(mControl, mApp, workDir.getPath()));

        File composed = new File(workDir, "model2_fast.mod");
        try (InputStream part = mApp.getAssets().open("spkrec_model/m0")) {
            assertArrayEquals(part.readAllBytes(), Files.readAllBytes(composed.toPath()));
        }
        assertEquals(2, new EnvBuilder().getVersion(mApp));

        // Building again after deleting the composed file must not bring it back, which shows the
        // second build does not compose.
        assertTrue(composed.delete());
        assertNull(Take.build(mControl, mApp, workDir.getPath()));
        assertFalse(composed.exists());
    }

    @Test
    public void workDirUnderARegularFileCannotBeWritten() throws Exception {
        // A regular file where a directory is needed makes any directory beneath it impossible to
        // create.
        File plain = new File(mApp.getFilesDir(), "plain");
        assertTrue(plain.createNewFile());
        assertEquals("WRITE_FILE_ERROR", Take.build(mControl, mApp, plain + "/spkrec"));
    }
}
