/*
 * Singleton facade over the native engine. build checks the saved model version to decide whether
 * the asset model files must be rebuilt, then initialises the engine on workDir and notifies the
 * listener. Registration and login each run on a new worker thread, and the manager keeps that
 * thread's reference so stop, cancel and state queries reach the latest one.
 */
package com.altemex.voiceprint.offline.core;

import android.content.Context;

import com.altemex.spkrec;
import com.altemex.voiceprint.offline.IVoicePrintControl;
import com.altemex.voiceprint.offline.listener.IBuildListener;
import com.altemex.voiceprint.offline.listener.ILoginListener;
import com.altemex.voiceprint.offline.listener.IRegisterListener;

public class VoicePrintOfflineManager implements IVoicePrintControl {
    public static final String TAG = "VoicePrintOnlineManager";
    private static VoicePrintOfflineManager mInstance = null;

    /**
     * Creates the single instance on first use; later calls return it unchanged.
     */
    public static VoicePrintOfflineManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VoicePrintOfflineManager();
        }
        return mInstance;
    }
    
    private RegisterThread mRegisterThread;
    private LoginThread mLoginThread;
    
    private VoicePrintOfflineManager(){
    }
    
    @Override
    public void build(final Context context, final String workDir, final IBuildListener listener) {
        final EnvBuilder eb = new EnvBuilder();
        final int currentVersion = eb.getVersion(context);
        // 已保存的模型版本过低时重新构建模型文件
        if (currentVersion < 2) {
            // A version below 2, including the 0 read when nothing was saved, triggers a rebuild
            // on a worker thread that also makes the callbacks; otherwise init and onBuildEnd run
            // on the caller's thread before build returns.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String result = eb.build(context, workDir);
                    if (result == null) {
                        // The engine is initialised only after the files are in place; on failure
                        // the listener gets EnvBuilder's error string and init is skipped.
                        spkrec.init(workDir);
                        listener.onBuildEnd();
                    } else {
                        listener.onBuildError(result);
                    }
                }
            });
            thread.start();
        } else {
            spkrec.init(workDir);
            listener.onBuildEnd();
        }
    }

    @Override
    public void initRegister() {
        // initRegister and releaseRegister both make the same single clearfeat call.
        spkrec.clearfeat();
    }
    
    @Override
    public void releaseRegister(){
        spkrec.clearfeat();
    }
    
    @Override
    public void startRegister(boolean trainModel, IRegisterListener registerListener) {
        // Each call starts a fresh thread; stop and cancel then act on this one only.
        mRegisterThread = new RegisterThread(trainModel, registerListener);
        mRegisterThread.start();
        
    }

    @Override
    public void stopRegister() {
        if(mRegisterThread != null){
            mRegisterThread.reqStop();
        }
    }

    @Override
    public void cancelRegister() {
        if(mRegisterThread != null){
            mRegisterThread.reqCancel();
        }
    }

    @Override
    public boolean isProcessingRegister() {
        // True from start until run returns, which includes the processing after recording stops.
        if(mRegisterThread != null && !mRegisterThread.getState().equals(Thread.State.TERMINATED)){
            return true;
        }
        return false;
    }

    @Override
    public void startLogin(byte[] model, ILoginListener loginListener) {
        mLoginThread = new LoginThread(model, loginListener);
        mLoginThread.start();
    }

    @Override
    public void stopLogin() {
        if(mLoginThread != null){
            mLoginThread.reqStop();
        }        
    }

    @Override
    public void cancelLogin() {
        if(mLoginThread != null){
            mLoginThread.reqCancel();
        }        
    }

    @Override
    public boolean isProcessingLogin() {
        if(mLoginThread != null && !mLoginThread.getState().equals(Thread.State.TERMINATED)){
            return true;
        }
        return false;
    }
    
    @Override
    public int getModelVersion(){
        return spkrec.getmodelvernum();
    }
    
    @Override
    public int deleteWav(){
        return spkrec.deleteWav();
    }    
    
}
