/*
 * Collects the engine's result codes by processing stage, with 4000 shared as the success value of
 * every stage and 5001 added for a recorder that cannot start. processError turns any code into an
 * ErrorUtil carrying the code and a display message. The threads pass that object to their
 * listeners' error callbacks.
 */
package com.altemex.voiceprint.offline.core;

public class VPError {
    /**
     * The threads compare every native return value with this constant.
     */
    public static final int RESULT_OK = 4000;
    
    //语音环节
    public static final int WAV_OK = 4000;
    public static final int WAV_LEN_ERR = 4001;
    public static final int WAV_TOO_SHORT = 4002;
    public static final int WAV_TOO_LOW = 4003;
    public static final int WAV_TOO_HIGH = 4004;
    public static final int WAV_TOO_NOISE = 4005;
    
    //提取声纹特征环节
    public static final int FEAT_OK = 4000;
    public static final int FEAT_NEED_DATA = 4011;
    public static final int FEAT_ERR_EXTRACTION = 4012;
    public static final int FEAT_ERR_CHECK = 4013;
    
    //语音降噪环节
    public static final int NOISE_REDUCTION_OK = 4000;
    public static final int NOISE_REDUCTION_ERR = 4021;
    public static final int GET_SNR_ERR = 4022;
    
    //模型训练环节
    public static final int TRAIN_OK = 4000;
    public static final int MODEL_FEAT_NOTMATCH = 4031;
    public static final int MODEL_TRAIN_NEED_FEAT = 4032;
    public static final int ERR_MODEL_SIZE = 4033;
    public static final int ERR_MODEL_VERSION = 4034;
    
    //声纹验证环节
    public static final int TEST_OK = 4000;
    public static final int ERR_TEST_SCORE_SIZE = 4035;
    
    //密码验证环节
    public static final int AFP_OK = 4000;
    public static final int ERR_FORMAT = 4041;
    public static final int ERR_VERIFY_AFP = 4042;
    
    //局部密码验证环节
    public static final int TEXT_VERIFY_OK = 4000;
    public static final int TEXT_VERIFY_ERR = 4051;
    public static final int ERR_GET_PASSWORD = 4052;
    public static final int SV_NOT_MATCH = 4053;
    
    //读写文件失败
    public static final int RW_FILE_OK = 4000;
    public static final int RW_FILE_FAIL = 4099;
    
    //SDK授权相关和结果校验
    public static final int INIT_OK = 4000;
    /**
     * INIT_OVERDUE has its own message, while INIT_ERR, DESTROY_ERR and the package-name codes
     * fall to the default.
     */
    public static final int INIT_OVERDUE = 4060;
    public static final int INIT_ERR = 4061;
    public static final int DESTROY_OK = 4000;
    public static final int DESTROY_ERR = 4062;
    
    //用户授权相关
    public static final int OK_PACKAGE_NAME = 4000;
    public static final int ERR_PACKAGE_NAME = 4160;
    public static final int ERR_JNIBUF_SIZE = 4161;

    // 录音设备相关
    public static final int RECORD_AUDIO_INIT_FAIL = 5001;

    /**
     * Each case keys on a distinct value, so at most one of the many constants equal to 4000 could
     * appear; none does, so 4000 itself falls to the default. Codes with no case, such as
     * ERR_FORMAT 4041 or ERR_PACKAGE_NAME 4160, keep their number and get the unknown-error text.
     */
    public static ErrorUtil processError(int errorNumber) {
        ErrorUtil util = null;
        switch (errorNumber) {
            case WAV_LEN_ERR:
                util = new ErrorUtil(WAV_LEN_ERR, "语音长度为0");
                break;
            case WAV_TOO_SHORT:
                util = new ErrorUtil(WAV_TOO_SHORT, "语音长度过短");
                break;
            case WAV_TOO_LOW:
                util = new ErrorUtil(WAV_TOO_LOW, "语音音量太小");
                break;
            case WAV_TOO_HIGH:
                util = new ErrorUtil(WAV_TOO_HIGH, "语音音量太大");
                break;
            case WAV_TOO_NOISE:
                util = new ErrorUtil(WAV_TOO_NOISE, "噪声过大");
                break;
            // The three feature codes share one message text, so only the number tells them apart;
            // the two noise codes, 4021 and 4022, also share one.
            case FEAT_NEED_DATA:
                util = new ErrorUtil(FEAT_NEED_DATA, "提取声纹特征错误");
                break;
            case FEAT_ERR_EXTRACTION:
                util = new ErrorUtil(FEAT_ERR_EXTRACTION, "提取声纹特征错误");
                break;
            case FEAT_ERR_CHECK:
                util = new ErrorUtil(FEAT_ERR_CHECK, "提取声纹特征错误");
                break;
            case NOISE_REDUCTION_ERR:
                util = new ErrorUtil(NOISE_REDUCTION_ERR, "噪声处理错误");
                break;
            case GET_SNR_ERR:
                util = new ErrorUtil(GET_SNR_ERR, "噪声处理错误");
                break;
            case MODEL_FEAT_NOTMATCH:
                util = new ErrorUtil(MODEL_FEAT_NOTMATCH, "模型匹配错误");
                break;
            case MODEL_TRAIN_NEED_FEAT:
                util = new ErrorUtil(MODEL_TRAIN_NEED_FEAT, "模型训练错误");
                break;
            case ERR_MODEL_SIZE:
                util = new ErrorUtil(ERR_MODEL_SIZE, "模型大小错误");
                break;
            case ERR_MODEL_VERSION:
                util = new ErrorUtil(ERR_MODEL_VERSION, "声纹模型版本错误");
                break;
            case TEXT_VERIFY_ERR:
                util = new ErrorUtil(TEXT_VERIFY_ERR, "声纹验证错误");
                break;
            case RW_FILE_FAIL:
                util = new ErrorUtil(RW_FILE_FAIL, "读写文件错误");
                break;
            case INIT_OVERDUE:
                util = new ErrorUtil(INIT_OVERDUE, "声纹SDK过期");
                break;
            case RECORD_AUDIO_INIT_FAIL:
                util = new ErrorUtil(RECORD_AUDIO_INIT_FAIL, "录音设备初始化失败");
                break;
            // Never returns null: an unlisted code still yields an ErrorUtil carrying the caller's
            // number.
            default:
                util = new ErrorUtil(errorNumber, "未知错误");
                break;
        }
        return util;
    }


}
