package com.quavador.common;

import com.quavador.EngineConfig;
import com.quavador.audio2.AudioConfig;
import com.quavador.config.DoaConfig;
import com.quavador.config.InputChannelConfig;

/**
 * <p> QuavaDorSDK 常量配置类.</p>
 * <br>
 * <br>
 * <p> 包含了部分 SDK 相关信息,具体包括文件夹、
 * TTS样式设置类型,语音识别模式,以及实时回传模式的类型等
 */
public class AIConstant {
	/**
	 * SDK版本号
	 */
	public static final String SDK_VERSION="1.3.0";
	
	/**
	 * 语音助手apk的包名
	 */
	public static final String AISERVER_PACKAGE="com.quavador.aiserver";
	/** 
	 * 内置语音输入界面时使用的一个启动Action Intent
	 */
	public static final String ACTION_VOICE_INPUT="com.quavador.action.voiceinput";
	/**
	 * 语音识别请求码
	 */
	public static final int VOICE_RECOGNITION_REQUEST_CODE=1234;
	/**
	 * quavador aiserver的资源文件名
	 */
	public static final String APK_NICK_NAME="quavador_aiservice.imy";	
	/**
	 * 公共资源的key
	 */
	public static final String RES_KEY_COMM = "comm";	
	/**
	 * 操作成功结果码
	 */
	public static final int OPT_SUCCESS=0;
	/**
	 * 操作失败结果码
	 */
	public static final int OPT_FAILED=-1;
	/**
	 * 文本消息类型标记
	 */
	public static int AIENGINE_MESSAGE_TYPE_JSON=1;
	/**
	 * 二进制消息类型标记
	 */
	public static int AIENGINE_MESSAGE_TYPE_BIN=2;
	
	
	
	/**
	 * 合成中文
	 */
	public static final int CN_TTS=0;
	/**
	 * 合成英文
	 */
	public static final int EN_TTS=1;


    /**
     * 主题样式为Dark
     */
    public static final int STYLE_DARK = 0;

    /**
     * 主题样式为Light
     */
    public static final int STYLE_LIGHT = 1;	

	
	/**
	 * 声纹注册模式
	 */
	public static final int    SV_MODE_TRAIN=0;
	
	/**
	 * 说话人识别训练模式
	 */
	public static final int    SV_MODE_GENERATE=1;
	
	/**
	 * 说话人识别识别模式
	 */
	public static final int    SV_MODE_DETECT=2;
	
    /**
     * 生成模式
     */    
	public static final int CUSTOMASR_MODE_GENERATE=0;	
    /**
     * 识别模式
     */    
    public static final int CUSTOMASR_MODE_ASR=1;   

	/**
	 *  实时回传模式:关闭
	 */    
	public static final int RT_MODE_OFF=0;
    /**
     *  实时回传模式:帧模式
     */      
	public static final int RT_MODE_FRAME=1;
    /**
     *  实时回传模式:端点附近模式
     */     
	public static final int RT_MODE_VAD=2;

	/** NBest [1,10] */
	public static final int DEFAULT_NBEST_VALUE = 1;
	public static final int MAX_NBEST_VALUE = 10;
	
	/**
	 * 声纹 地址 : {@value #SV_FOLDER}
	 */
	public static final String SV_FOLDER = "quavador_sv";
	
	/**
	 * asr 分支阳值 : {@value #ASR_ATH}
	 */
	public static final float ASR_ATH = 0.6f;
	
	/** asr 分支阴值 : {@value #ASR_LTH} */
	public static final float ASR_LTH = 0.4f;
	
	
    /**
     * wakeup配置参数
     */
    public static final int WAKEUP_RET_MODE_1 = 1;
    public static final int WAKEUP_RET_MODE_2 = 2;
	
	
	/**
	 * Assigning this field directly leaves EngineConfig untouched, while setEchoEnable() keeps the
	 * two in step.
	 */
	public static boolean ECHO_ENABLE = false;
	public static int REC_CHANNEL = 1; 

    /**
     * 是否打开echo功能
     * @param isEnable true为打开
     */
	public static void setEchoEnable(boolean isEnable){
		// Echo on gives 2 echo channels and recorder mode 12. Echo off gives 0 channels and mode
		// 16. Both EngineConfig fields change together with the flag.
		ECHO_ENABLE = isEnable ;
		EngineConfig.echoChannels = ECHO_ENABLE ? 2 : 0;
		EngineConfig.recorderMode = ECHO_ENABLE ? 12 : 16;
	}

	/**
	 * 设置通路数
	 * @param recChannel 通路数
	 */
	public static void setRecChannel(int recChannel) {
		REC_CHANNEL = recChannel;
	}


	/**
	 * 是否开启debug
	 */
    public static void openLog() {
        // Both the EngineConfig and LogSwitch flags are set, so closeLog() has to clear the same
        // four to turn logging fully off.
        EngineConfig.logEnabled = true;
        EngineConfig.printEnabled = true;
        LogSwitch.logEnabled = true;
        LogSwitch.printEnabled = true;
    }

	/**
	 * 设置关闭debug
	 */
	public static void closeLog() {
		EngineConfig.logEnabled = false;
		EngineConfig.printEnabled = false;
		LogSwitch.logEnabled = false;
		LogSwitch.printEnabled = false;
		
	}
	
	/**
	 * false:使用disocovery  ,true:开启SPI
	 */
	public static boolean enableSpi = false;
	/**
	 * false: 不使用线性麦克风,true:使用
	 */	
	public static boolean enableLinearMic = false;
	/**
	 * 将这些权值数据给SPI
	 */	
	public static byte[] spiChannelsGainData = {0x3c,0x3c,0x3c,0x3c,0x3c,0x3c,0x3c,0x00};
	/**
	 * 打开SPI开关
	 * @param _enableSpi true为打开
	 */
	public static void setUseSpi(boolean _enableSpi){
		  enableSpi = _enableSpi;
	}
	
	/**
	 *  使用线性麦克风,一个采集通道，doa输出通道为4， 波束合成输出道数为4
	 * @param _enableLinearMic true为使用
	 */
	public static void setUseLinearMic(boolean _enableLinearMic){
		// This also overwrites the shared static channel counts: wakeup 1, DOA 4 and beamforming
		// 4 for the linear mic, back to 6 each for the circular one. Call it before any
		// AudioConfig.toJson(), which reads beamformingChannel at that moment.
		enableLinearMic = _enableLinearMic;
		InputChannelConfig.wakeupChannel = _enableLinearMic ? 1 : 6;
		DoaConfig.doaChannel = _enableLinearMic ? 4 : 6;
		AudioConfig.beamformingChannel = _enableLinearMic ? 4 : 6;
	}

	/**
	 * 给SPI下权值
	 * @param spiChannelsGainData 数据
	 */
	public static void setSpiChannelsGainData(byte[] spiChannelsGainData){
		// The array reference is stored, not copied, so later changes to the caller's array change
		// the gains that are used.
		AIConstant.spiChannelsGainData = spiChannelsGainData;
		}
}
