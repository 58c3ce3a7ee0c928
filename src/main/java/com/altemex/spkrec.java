/*
 * Declares the JNI entry points of the native speaker-recognition engine, loads its library once
 * when the class initialises, and lists the engine's integer result codes, with 4000 as the
 * success value. All methods are static, so the engine state behind them is shared by every
 * caller. The recording threads reach the engine only through this class, calling extractfeat,
 * getmodelsize, trainmodel, clearfeat and test.
 */
package com.altemex;

public class spkrec {
	private static float threshold = 0.3f;

	public static native int init(String srcdirname);

	public static native int destroy();

	public static native int opentrain();

	public static native int clearfeat();

	public static native int getmodelsize();

	public static native int getmodelvernum();

	public static native int extractfeatwithsnr(byte[] pcmdata,
			int pcmdatalength, float[] snr);

	public static native int trainmodel(byte[] modeldata);

	public static native int adaptexistmodel(byte[] modeldata);

	private static native int closetrain();

	public static native int deleteWav();

	private static native int opentest();

	private static native int closetest();

	public static native int test(Object thisObject, byte[] humandata,
			int humandatalen, byte[] modeldata, float[] passwdscore,
			int needscore, int[] isModelAdapt);

	/**
	 * Convenience form that supplies a one-element SNR array, discards the value the engine writes
	 * into it and returns only the result code.
	 */
	public static int extractfeat(byte[] pcmdata, int pcmdatalength) {
		float[] snr = { 0 };
		return extractfeatwithsnr(pcmdata, pcmdatalength, snr);
	}

	static {
		// Throwable is caught so that a missing library does not stop the class from loading; a
		// later native call then throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("spkrec");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static final int PROCESS_OK = 4000;
	public static final int WAV_OK = 4000;
	public static final int WAV_LEN_ERR = 4002;
	public static final int SPEECH_TOO_SHORT = 4007;
	public static final int WAV_TOO_LOW = 4009;
	public static final int WAV_TOO_HIGH = 4010;
	public static final int FEAT_OK = 4000;
	public static final int FEAT_NEED_DATA = 4004;
	public static final int FEAT_ERR_EXTRACTION = 4005;
	public static final int TRAIN_OK = 4000;
	public static final int MODEL_FEAT_NOTMATCH = 4011;
	public static final int MODEL_TRAIN_NEED_FEAT = 4013;
	public static final int ERR_MODEL_SIZE = 4014;
	public static final int TEST_OK = 4000;
	public static final int ERR_TEST_SCORE_SIZE = 4022;
	public static final int OK_PACKAGE_NAME = 4000;
	public static final int ERR_PACKAGE_NAME = 4160;
}
