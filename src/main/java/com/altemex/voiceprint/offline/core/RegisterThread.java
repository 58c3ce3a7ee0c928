/*
 * Runs one enrolment take on its own thread. It captures microphone PCM and reports a volume
 * figure for each buffer until the manager sets stop or cancel, then passes the whole take to
 * native feature extraction. When a model is requested, it asks the engine for the model size, has
 * trainmodel fill a buffer of that size and reports that buffer; otherwise success is reported
 * with a null model.
 */
package com.altemex.voiceprint.offline.core;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.altemex.spkrec;
import com.altemex.voiceprint.offline.listener.IRegisterListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Records 16 kHz mono 16-bit PCM until stop or cancel. After a stop it extracts features and, if
 * asked, trains a model; a cancelled take is dropped and nothing more is reported.
 */
public class RegisterThread extends BaseThread{
    public static final int SAMPLE_RATE = 16000;
    public static final String TAG = "RegisterThread";
    
    private ByteArrayOutputStream mBaos = new ByteArrayOutputStream();
    private IRegisterListener mListener;
    /**
     * Set per take by the caller of startRegister; false limits the take to feature extraction.
     */
    private boolean mTrainModel;
    
    protected RegisterThread(boolean trainModel, IRegisterListener listener){
        mTrainModel = trainModel;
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
            // A recorder that fails to initialise leaves success false, so the listener hears
            // RECORD_AUDIO_INIT_FAIL and no data is passed on.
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
                success = true;
            } 
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if (record != null) {
                if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                    record.stop();
                }
                record.release();
                record = null;
            }
        }
        
        // The buffer is drained even after a cancel; the bytes are then not used.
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
        
        // extractfeat discards the SNR figure, so only the result code, compared with 4000,
        // decides the branch.
        int ret = spkrec.extractfeat(data, data.length);
        if(ret == VPError.RESULT_OK){
            if(mTrainModel){
                // The engine sets the buffer length, so trainmodel writes into an array exactly as
                // long as getmodelsize reports.
                int modelsize = spkrec.getmodelsize();
                byte[] model = new byte[modelsize];
                ret = spkrec.trainmodel(model);
                if(ret == VPError.RESULT_OK){
                    if(mListener != null){
                        mListener.onRegisterEnd(model);    
                    }
                }else{
                    if(mListener != null){
                        mListener.onRegisterError(VPError.processError(ret));
                    }
                }   
            }else{
                if(mListener != null){
                    mListener.onRegisterEnd(null);    
                }
            }
        }else{
            if(mListener != null){
                mListener.onRegisterError(VPError.processError(ret));
            }
        }
        
    }
    
    private int computeDb(byte[] buffer, int len){
        int FACTOR = 3;
        int size = len >> FACTOR;

        float fDB = 0.0f;
        float mu = 0.0f;
        for (int i = 0; i < size; i++) {
            // The low byte sits at the even offset and the high byte at the next one; the index
            // steps 8 bytes, so a 1280-byte buffer yields 160 samples.
            short sample = (short) ((buffer[(i << FACTOR) + 1] << 8) | buffer[(i << FACTOR)] & 0xff);
            // For the most negative sample, -32768 ^ -1 is 32767, and subtracting -1 gives 32768,
            // which an int can hold.
            int amplitude = (sample ^ (sample >> 15)) - (sample >> 15);
            fDB += amplitude * amplitude;
            mu += amplitude;
        }
        fDB = fDB / size;
        mu = mu / size;
        // Adding 1 keeps the log argument at 1 or more when the variance is zero, so silence gives
        // 0 dB rather than negative infinity.
        int db = (int) (10 * (Math.log10(fDB - mu * mu + 1)));
        return db;
    }
    
}
