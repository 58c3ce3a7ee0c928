/*
 * Runs one login attempt on its own thread. It captures microphone PCM into memory and reports a
 * volume figure for each buffer, then scores the take against the supplied model with the native
 * test call. The manager ends capture by setting the inherited stop or cancel flag, and every
 * listener callback comes from this thread.
 */
package com.altemex.voiceprint.offline.core;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.altemex.spkrec;
import com.altemex.voiceprint.offline.listener.ILoginListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Records 16 kHz mono 16-bit PCM until stop or cancel. After a stop it scores the recording
 * against mModel; a cancelled take is dropped and nothing more is reported.
 */
public class LoginThread extends BaseThread{
    public static final int SAMPLE_RATE = 16000;
    public static final String TAG = "LoginThread";
    
    /**
     * Holds the whole take in memory; only run writes and reads it.
     */
    private ByteArrayOutputStream mBaos = new ByteArrayOutputStream();
    private ILoginListener mListener;
    /**
     * Passed to the engine unchanged; when the engine sets the update flag, this same array goes
     * back to the listener as the adapted model.
     */
    private byte[] mModel;
    
    protected LoginThread(byte[] model, ILoginListener listener){
        mModel = model;
        mListener = listener;
    }
    
    @Override
    public void run() {
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, 
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, 
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize);
        boolean success=false;
        try{
            // If the recorder failed to initialise, success stays false and the listener gets
            // RECORD_AUDIO_INIT_FAIL.
            if(record.getState() == AudioRecord.STATE_INITIALIZED){
                byte[] buffer = new byte[minBufferSize];
                record.startRecording();
                while (mStop == false && mCancel == false) {
                    int len = record.read(buffer, 0, buffer.length);
                    if(len > 0){
                        mBaos.write(buffer, 0, len);
                        int db = computeDb(buffer, len);
                        if(mListener != null){
                            mListener.onRecordVolumeUpdate(db);
                        }
                    }                    
                }
                // Reached only when the loop ends on a flag; an exception during recording skips
                // this line and is reported like an init failure.
                success = true;
            } 
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if (record != null) {
                // stop is called only for an initialized recorder; release always.
                if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                    record.stop();
                }
                record.release();
                record = null;
            }
        }
        
        byte[] data = mBaos.toByteArray();
        try {
            mBaos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        if(!success){
            if(mListener != null){
                mListener.onRecordError(VPError.processError(VPError.RECORD_AUDIO_INIT_FAIL));
            }
            return;
        }
        if(mCancel){
            return;
        }
        if(mListener != null){
            mListener.onRecordEnd(data);
        }
        
        // test gets needscore 1 and a two-slot score array, of which only slot 0 is reported;
        // isUpdated is a one-element output parameter.
        float[] score = new float[2];
        int[] isUpdated = new int[1];
        // spkrec holds static engine state that registration also uses, and clearfeat runs before
        // each test.
        spkrec.clearfeat();
        int ret = spkrec.test(this, data, data.length,
                mModel, score,
                1, isUpdated);
        if(ret == VPError.RESULT_OK){
            if(mListener != null){
                if(isUpdated[0] == 1){
                    mListener.onLoginEnd(score[0], mModel);    
                }else{
                    mListener.onLoginEnd(score[0], null);
                }                
            }
        }else{
            if(mListener != null){
                mListener.onLoginError(VPError.processError(ret));
            }
        }
    }
    
    /**
     * Reads one 16-bit sample every 8 bytes, so every fourth sample, and returns 10·log10 of the
     * variance of their absolute values plus 1. Amplitudes alternating 0 and 200 give a mean
     * square of 20000 and a mean of 100, so the result is 10·log10(10001) ≈ 40; a constant
     * amplitude gives 0. When len is under 8, size is 0, the divisions give NaN and the cast
     * returns 0.
     */
    private int computeDb(byte[] buffer, int len){
        int FACTOR = 3;
        int size = len >> FACTOR;

        float fDB = 0.0f;
        float mu = 0.0f;
        for (int i = 0; i < size; i++) {
            short sample = (short) ((buffer[(i << FACTOR) + 1] << 8) | buffer[(i << FACTOR)] & 0xff);
            // Branch-free absolute value: sample >> 15 is 0 or -1. For example, -5 gives (−5 ^ −1)
            // − (−1) = 4 + 1 = 5.
            int amplitude = (sample ^ (sample >> 15)) - (sample >> 15);
            // Each square is at most 32768², which is 2^30 and fits in an int.
            fDB += amplitude * amplitude;
            mu += amplitude;
        }
        fDB = fDB / size;
        mu = mu / size;
        int db = (int) (10 * (Math.log10(fDB - mu * mu + 1)));
        return db;
    }
    
}
