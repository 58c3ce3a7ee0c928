/*
 * Defines the offline voiceprint contract. build prepares the model files and the engine. A
 * registration or login session is then started with a listener, ended by stop (which processes
 * the recording) or by cancel (which drops it), and checked with the isProcessing methods.
 */
package com.altemex.voiceprint.offline;

import android.content.Context;

import com.altemex.voiceprint.offline.listener.IBuildListener;
import com.altemex.voiceprint.offline.listener.ILoginListener;
import com.altemex.voiceprint.offline.listener.IRegisterListener;

public interface IVoicePrintControl {
    /**
     * Listener callbacks come from a background thread when the model files have to be rebuilt;
     * otherwise they run synchronously on the caller's thread.
     */
    void build(Context context, String workDir, IBuildListener buildListener);
    
    /**
     * 开始注册前调用
     */
    void initRegister();
    
    /**
     * 开始本次注册
     * 
     * @param trainModel
     *            是否需要训练声纹模型
     * @param registerListener
     *            注册回调接口
     */
    void startRegister(boolean trainModel, IRegisterListener registerListener);
    
    /**
     * 停止录入，执行注册流程
     */
    void stopRegister();
    
    /**
     * 取消录入
     */
    void cancelRegister();
    
    /**
     * 查询引擎是否处于注册流程线程
     */
    boolean isProcessingRegister();

    /**
     * 注册完成时调用
     */
    void releaseRegister();

    /**
     * 登录，录音并检测声纹并将当次所得声纹补充到输入模型做自适应
     */
    void startLogin(byte[] model, ILoginListener loginListener);

    /**
     * 停止录入，执行登录流程
     */
    void stopLogin();

    /**
     * 取消录入
     */
    void cancelLogin();

    /**
     * 查询引擎是否处于登录流程线程
     */
    boolean isProcessingLogin();

    /**
     * 获取构建完成后的模型版本
     * 
     * @return 版本号
     */
    int getModelVersion();
    
    /**
     * 清理残留录音wav文件
     */
    int deleteWav();
}
