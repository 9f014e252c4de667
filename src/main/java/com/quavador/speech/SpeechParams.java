/*
 * Holds per-request speech parameters and turns them into one JSON object in toJson. Most setters
 * delegate to five sub-objects created in the constructor: session, app, audio, echo and mic.
 * Session keys are merged at the top level. Audio and echo are added only while uploadAudio is
 * true, and the mic block only after enableMic or prepare. The inherited json becomes the
 * "request" object, gaining the VAD and volume flags as 1 or 0.
 */
package com.quavador.speech;

import com.quavador.AISampleRate;
import com.quavador.EngineConfig;
import com.quavador.JsonHelper;
import com.quavador.common.AIConstant;
import com.quavador.params.AudioParams;
import com.quavador.params.BaseParams;
import com.quavador.params.RecordParams;
import com.quavador.params.SessionParams;
import com.quavador.params.UcaParams;
import com.quavador.params.UserInfo;

import org.json.JSONObject;

/**
 * SpeechParams (语音库通用参数)
 */
public class SpeechParams extends BaseParams implements Cloneable {

    /**
     * Passed to setParamsName in the constructor.
     */
    private static String CLASS_NAME = SpeechParams.class.getCanonicalName();
    /**
     * 超时时间
     */
    private int timeout = 60;

    /**
     * 离线结果最大返回时间
     */
    private int maxWaitTime = 5000;

    /**
     * 请求标示
     */
    private String requestId;


    /**
     * Each of the five config objects is created in the constructor and never replaced, so toJson
     * can call them without null checks.
     */
    private SessionParams sessionConfig;
    private UserInfo appConfig;
    private AudioParams audioConfig;
    private RecordParams echoConfig;
    private UcaParams micConfig;
    /**
     * Only stored and read back through isEnableCache. toJson does not include it.
     */
    private boolean enableCache = false;
    /**
     * While true, toJson adds the "audio" and "echo" blocks.
     */
    private boolean uploadAudio = true;
    /**
     * Decides whether toJson writes the mic block at all. It starts false, and only enableMic,
     * also called by prepare, sets it, with no way back to false.
     */
    private boolean enableMic = false;
    /**
     * Kept for getAudioPath only. It is not part of the JSON output.
     */
    private String audioPath = "";
    private boolean vadEnabled = true;
    private boolean volEnabled = true;

    public SpeechParams() {
        super();
        sessionConfig = new SessionParams();
        appConfig = new UserInfo();
        audioConfig = new AudioParams();
        echoConfig = new RecordParams();
        micConfig = new UcaParams();
        setAppKey("");
        setParamsName(CLASS_NAME);
    }

    /**
     * 获取上层paramsName
     *
     * @return String：paramsName
     */
    @Override
    public final String getParamsName() {
        return paramsName;
    }

    /**
     * 设置超时等待时间
     *
     * @param timeout
     */
    public final void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * 获取超时时间
     *
     * @return int 超时等待时间
     */
    public final int getTimeout() {
        return timeout;
    }

    /**
     * 获取离线等待结果最大返回时间
     *
     * @return int 最大等待时间
     */
    public final int getMaxWaitTime() {
        return maxWaitTime;
    }

    /**
     * 设置本地结果返回等待时间
     *
     * @param maxWaitTime 本地结果等待时间
     */
    public final void setMaxWaitTime(int maxWaitTime) {
        this.maxWaitTime = maxWaitTime;
    }

    /**
     * 设置录音存储路径
     */
    public final void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public String getAudioPath() {
        return audioPath;
    }

    /**
     * 获取音频类型，如"wav"
     */
    public String getAudioType() {
        return audioConfig.getAudioType();
    }

    /**
     * 获取设置的requestId
     *
     * @return 请求id
     */
    public final String getRequestId() {
        return requestId;
    }

    /**
     * 设置requestId
     */
    public final void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * 设置回采参数
     */
    public final void setEchoParam(String wavePath) {
        this.echoConfig.setWavePath(wavePath);
    }

    /**
     * 设置采样率
     */
    public final void setSampleRate(AISampleRate sampleRate) {
        this.audioConfig.setSampleRate(sampleRate);
    }

    /**
     * 获取语音库当前设置的采样率
     *
     * @return 采样类型
     */
    public final AISampleRate getSampleRate() {
        return audioConfig.getSampleRate();
    }


    public final void setMicChannel(int micChannel) {
        this.micConfig.setMode(micChannel);
    }


    /**
     * 设置audiorecorder中audiobuffer的大小
     *
     * @param audioBufferSize 设置audiobuffer的大小
     */
    public final void setAudioBufferSize(int audioBufferSize) {
        this.audioConfig.setQuality(audioBufferSize);
    }

    /**
     * 获取audiobuffer的大小
     */
    public final int getAudioBufferSize() {
        return audioConfig.getTimeout();
    }

    public final void setAudioFormat(String audioFormat) {
        this.audioConfig.setCompress(audioFormat);
    }

    /**
     * 获取音频压缩格式，未设置时为null
     */
    public String getAudioFormat() {
        // Reads the "compress" key from the audio JSON. optString with a null fallback returns
        // null when setAudioFormat was never called.
        return audioConfig.getJson().optString("compress", null);
    }

    /**
     * 重置超时计时
     */
    public final void resetAudioConfig() {
        this.audioConfig.resetTimeout();
    }

    /**
     * 设置sessionTag
     */
    public final void setSessionTag(String sessionTag) {
        this.sessionConfig.setTag(sessionTag);
    }

    /**
     * 获取当前设置的sessionTag
     *
     * @return sessionTag
     */
    public final String getSessionTag() {
        return this.sessionConfig.getTag();
    }

    /**
     * 是否为session请求结束的标志
     */
    public final void setSessionFlag(boolean sessionFlag) {
        this.sessionConfig.setFlag(sessionFlag);
    }

    /**
     * 获取当前的session标志
     *
     * @return session标志
     */
    public final boolean isSessionFlag() {
        return sessionConfig.isFlag();
    }

    @Deprecated
    public final void setSessionExtra(boolean extra) {
        this.sessionConfig.setExtra(extra);
    }

    /**
     * 设置应用的appkey
     *
     * @param appKey : 应用的appkey
     */
    public final void setAppKey(String appKey) {
        this.appConfig.setUserId(appKey);
    }

    /**
     * 设置应用的appversion
     *
     * @param appVersion : 应用的appVersion
     */
    public final void setAppVersion(String appVersion) {
        this.appConfig.setDeviceId(appVersion);
    }


    /**
     * 获取appKey
     *
     * @return appKey
     */
    public final String getAppKey() {
        return this.appConfig.getUserId();
    }


    public final boolean isEnableCache() {
        return enableCache;
    }

    public final void setEnableCache(boolean enableCache) {
        this.enableCache = enableCache;
    }

    public final void setUploadAudio(boolean uploadAudio) {
        this.uploadAudio = uploadAudio;
    }

    /**
     * One-way switch: nothing in this class sets it back to false.
     */
    public final void enableMic() {
        enableMic = true;
    }

    /**
     * 设置麦阵数据开关
     *
     * @param isEnableMic
     */
    public final void setMicEnabled(boolean isEnableMic) {
        // This sets the enabled flag inside the mic block. Whether the block is sent at all
        // depends on enableMic.
        this.micConfig.setEnabled(isEnableMic);
    }

    /**
     * 设置麦阵参数
     *
     * @param micGain
     */
    public final void setMicGain(double micGain) {
        micConfig.setPhis(micGain);
    }

    /**
     * 设置用户标识
     */
    public final void setUserId(String userId) {
        // Written straight into the inherited json, which toJson nests under "request".
        JsonHelper.put(json, "userId", userId);
    }

    /**
     * 设置设备标识
     */
    public final void setDeviceId(String deviceId) {
        JsonHelper.put(json, "deviceId", deviceId);
    }

    /**
     * 本次请求是否使用VAD，默认使用
     */
    public final void setVadEnabled(boolean vadEnabled) {
        this.vadEnabled = vadEnabled;
    }

    /**
     * toJson writes this as "vadEnable" 1 or 0.
     */
    public final boolean isVadEnabled() {
        return vadEnabled;
    }

    /**
     * 是否回调音量，默认回调
     */
    public final void setVolEnable(boolean volEnabled) {
        this.volEnabled = volEnabled;
    }

    /**
     * 使用麦克风阵列的引擎在初始化时调用：请求中带上麦阵参数
     */
    public final void prepare() {
        // Without this call the mic block is left out of toJson, whatever the mic setters stored.
        enableMic();
    }


    /**
     * Any nonzero loadedFlag counts as loaded, and only 0 means not loaded.
     */
    public static boolean isLibraryLoaded() {
        if (EngineConfig.loadedFlag == 0) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public JSONObject toJson() {
        // A new outer object is built on every call. A typical result is {session keys, "audio",
        // "echo", mic block, "app", "request":{..., "vadEnable":1, "volumeEnable":1}}.
        JSONObject speech = new JSONObject();
        // Session keys are copied to the top level, not nested under a key.
        JsonHelper.putAll(speech, sessionConfig.toJson());
        if (uploadAudio) {
            JsonHelper.put(speech, "audio", audioConfig.getJson());
            JsonHelper.put(speech, "echo", echoConfig.toJson());
        }
        if (enableMic) {
            // 线性麦与环形麦使用不同的参数键
            if (AIConstant.enableLinearMic){
                JsonHelper.put(speech, UcaParams.ulaStartEvent, micConfig.toJson());
            } else {
                JsonHelper.put(speech, UcaParams.ucaStartEvent, micConfig.toJson());
            }
        }
        JsonHelper.put(speech, "app", appConfig.getJson());
        // These puts change the shared json field itself, so the flags stay in it and are
        // refreshed on every toJson call.
        JsonHelper.put(json, "vadEnable", vadEnabled ? 1 : 0);
        JsonHelper.put(json, "volumeEnable", volEnabled ? 1 : 0);
        JsonHelper.put(speech, "request", json);
        return speech;
    }

    @Override
    public String toString() {
        // Rebuilds the JSON each time, so it also writes the VAD and volume flags into json.
        return this.toJson().toString();
    }


    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
