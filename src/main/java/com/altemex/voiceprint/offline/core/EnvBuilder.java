/*
 * Prepares the engine's working directory from app assets. It creates the directory, reads a
 * version and a part count from a binary asset, joins the numbered model parts into one file, and
 * records the version in SharedPreferences. Each step returns null on success or an error string,
 * and build stops at the first non-null result. The fields that loadConfig sets feed compose and
 * saveAndClear, so the steps must run in that order.
 */
package com.altemex.voiceprint.offline.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class EnvBuilder {

    /**
     * SharedPreferences file and key shared by getVersion and saveAndClear; a missing key reads as
     * 0.
     */
    private static final String NAME = "uscmodel";
    private static final String KEY_VERSION = "version";

    /* 构建开始时的一些不确定因素导致的失败可能 */
    private static final String RESULT_WRITE_FILE_ERROR = "WRITE_FILE_ERROR";
    private static final String RESULT_NO_VERSION_FILE = "NO_VERSION_FILE";
    private static final String RESULT_INVALID_VERSION_FILE = "INVALID_VERSION_FILE";
    private static final String RESULT_READ_RAW_MODEL_ERROR = "READ_RAW_MODEL_ERROR";
    /* 构建完成时的一些不确定因素导致的失败可能 */
    private static final String RESULT_UNZIP_ERROR = "UNZIP_ERROR";
    private static final String RESULT_SAVE_VERSION_ERROR = "SAVE_VERSION_ERROR";

    /**
     * File in workDir that compose writes and unzip reads.
     */
    private static final String COMPOSED_FILE_NAME = "model2_fast.mod";

    /**
     * Both fields are filled by loadConfig and stay 0 until it succeeds.
     */
    private int mVersion;
    private int mModelCount;

    public String build(Context context, String workDir) {

        /* 建立基本目录 */
        File workDirFile = new File(workDir);
        String result = prepare(context, workDirFile);
        if (result != null) {
            return result;
        }

        /* 读取Assets中的版本配置 */
        result = loadConfig(context);
        if (result != null) {
            return result;
        }

        /* 合并二进制模型文件 */
        result = compose(context, workDirFile);
        if (result != null) {
            return result;
        }

        result = saveAndClear(context, workDirFile);
        if (result != null) {
            return result;
        }

        return null;
    }

    /**
     * An existing path is left alone; if mkdirs returns false, for example because the parent
     * cannot be written, the step reports WRITE_FILE_ERROR.
     */
    private String prepare(Context context, File workDir) {
        if (workDir.exists() == false) {
            boolean result = workDir.mkdirs();
            if (result == false) {
                return RESULT_WRITE_FILE_ERROR;
            }
        }
        return null;
    }

    private String loadConfig(Context context) {
        DataInputStream dis = null;
        try {
            // The asset must begin with two big-endian ints, version first and part count second;
            // an asset shorter than 8 bytes raises EOFException, which lands in the IOException
            // branch.
            dis = new DataInputStream(context.getAssets().open("spkrec_version/version"));
            mVersion = dis.readInt();
            mModelCount = dis.readInt();
            dis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // be reported separately as NO_VERSION_FILE.
            return RESULT_NO_VERSION_FILE;
        } catch (IOException e) {
            e.printStackTrace();
            return RESULT_INVALID_VERSION_FILE;
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Opening the FileOutputStream truncates any earlier composed file, and parts m0 to
     * m(mModelCount-1) are then appended in index order. With a count of 3 the file is m0, m1 and
     * m2 back to back; with 0 it is empty.
     */
    private String compose(Context context, File workDir) {

        File composedFile = new File(workDir, COMPOSED_FILE_NAME);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(composedFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return RESULT_WRITE_FILE_ERROR;
        }
        byte[] tmp = new byte[10240];

        try {
            for (int i = 0; i < mModelCount; i++) {
                // A part that cannot be opened or read gives READ_RAW_MODEL_ERROR, while a write
                // failure returns WRITE_FILE_ERROR from inside the loop. On either path,
                // try-with-resources closes the part and the finally block closes fos.
                try (InputStream is = context.getAssets().open("spkrec_model/m" + i)) {
                    int len = -1;
                    while ((len = is.read(tmp)) != -1) {
                        try {
                            fos.write(tmp, 0, len);
                            fos.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                            return RESULT_WRITE_FILE_ERROR;
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return RESULT_READ_RAW_MODEL_ERROR;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Expands the composed file as a zip archive into workDir. Directory entries are created, file
     * entries are copied in 10 KB blocks, and any ZipException or other IOException yields
     * UNZIP_ERROR.
     */
    private String unzip(File workDir) {

        /* 合并完成的预装模型文件 */
        File fileOfModel = new File(workDir, COMPOSED_FILE_NAME);

        ZipFile zipFile = null;

        try {
            /* 解压模型文件 */
            zipFile = new ZipFile(fileOfModel);

            Enumeration<? extends ZipEntry> zList = zipFile.entries();
            byte[] data = new byte[10240];// 按块写入文件

            while (zList.hasMoreElements()) {

                ZipEntry ze = zList.nextElement();
                // Entry names are resolved against workDir; a file entry whose parent directory
                // was not created by an earlier entry fails to open and ends as UNZIP_ERROR.
                File saveFile = new File(workDir, ze.getName());

                if (ze.isDirectory()) {
                    if (false == saveFile.exists()) {
                        saveFile.mkdirs();
                    }
                    continue;
                }

                int len = -1;

                InputStream is = zipFile.getInputStream(ze);
                FileOutputStream fos = new FileOutputStream(saveFile);

                while ((len = is.read(data)) != -1) {
                    fos.write(data, 0, len);
                }

                fos.flush();

                if (is != null) {
                    is.close();
                    is = null;
                }

                if (fos != null) {
                    fos.close();
                    fos = null;
                }
            }
        } catch (ZipException e) {
            e.printStackTrace();
            return RESULT_UNZIP_ERROR;
        } catch (IOException e) {
            e.printStackTrace();
            return RESULT_UNZIP_ERROR;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Returns 0 when no build has saved a version, and the manager treats that as a reason to
     * rebuild.
     */
    public int getVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return prefs.getInt(KEY_VERSION, 0);
    }

    /**
     * Stores the version read from the asset; commit writes synchronously, and a false result is
     * reported as SAVE_VERSION_ERROR.
     */
    private String saveAndClear(Context context, File workDir) {
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = preferences.edit();
        prefsEdit.putInt(KEY_VERSION, mVersion);
        boolean status = prefsEdit.commit();

        if (!status) {
            return RESULT_SAVE_VERSION_ERROR;
        }

        return null;
    }

}
