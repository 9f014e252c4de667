/*
 * Extends the base engine configuration with account, server, audio front-end and recognition
 * settings, and writes them into the same JSON through an overriding toJson. Most setters forward
 * to nested objects (VadConfig in the base class, AudioConfig for uca, AudioParams), so their
 * values reach the engine only through toJson. The static fields are process-wide. loadedFlag is
 * set by AIEngine's static initializer. echoChannels, recorderMode, logEnabled and printEnabled
 * are read at every toJson call, so a change applies to every config serialized afterwards.
 */
package com.quavador;

import android.content.Context;

import com.quavador.audio2.AudioConfig;
import com.quavador.config.AsrRecConfig;
import com.quavador.config.AudioFrontConfig;
import com.quavador.params.AudioParams;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * 导出引擎使用的引擎配置：账号、服务器、VAD、前端(uca/edd)、识别资源与上传设置
 */
public class EngineConfig extends AIEngineConfig {
    /**
     * 为1时引擎的native库已加载
     */
    public static int loadedFlag = 0;
    public static boolean disableCrashHandler = false;
    /**
     * Written into the "log" object as "enable"; this is a separate field from
     * LogSwitch.logEnabled.
     */
    public static boolean logEnabled = false;
    public static boolean printEnabled = false;
    /**
     * 回采通道数，由 AIConstant.setEchoEnable() 设置
     */
    public static int echoChannels = 0;
    /**
     * 录音模式，由 AIConstant.setEchoEnable() 设置
     */
    public static int recorderMode = 16;
    public static int recordType = 0;

    /**
     * Final, so the uca setters change this one object, which is serialized under "uca".
     */
    private final AudioConfig ucaConfig = new AudioConfig();
    private final AudioParams audioParams = new AudioParams();
    private AsrRecConfig asrRecConfig;
    private String appKey;
    private String appSecret;
    private String server;
    private String[][] defaultIp;
    private int httpTransferTimeout;
    private int serverConnectTimeout;
    private boolean autoUpload;

    public EngineConfig(Context context) {
        // Both VAD and the uca front end start disabled.
        this(context, false, false);
    }

    /**
     * @param vadEnable 是否开启VAD
     * @param ucaEnable 是否开启uca前端
     */
    public EngineConfig(Context context, boolean vadEnable, boolean ucaEnable) {
        super(context);
        // Replaces the VAD disable set in the base constructor.
        setVadEnable(vadEnable);
        setUcaEnable(ucaEnable);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setModuleName(String moduleName) {
        this.tag = moduleName;
    }

    public void setUseIndividualThread(boolean useIndividualThread) {
        this.useCustomThread = useIndividualThread;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setDefaultIp(String[][] defaultIp) {
        this.defaultIp = defaultIp;
    }

    public void setHttpTransferTimeout(int httpTransferTimeout) {
        this.httpTransferTimeout = httpTransferTimeout;
    }

    public void setServerConnectTimeout(int serverConnectTimeout) {
        this.serverConnectTimeout = serverConnectTimeout;
    }

    /**
     * 主资源（lua）文件名
     */
    public void setLuaResName(String luaResName) {
        // Stored in the base field returned by getResourceName; setResourcePath sets the full path
        // separately.
        this.resourceName = luaResName;
    }

    public void setResFileNames(String[] resFileNames) {
        this.assetsResNames = resFileNames;
    }

    public void setFrontConfig(AudioFrontConfig frontConfig) {
        // Stored as the base eddConfig, so its keys are merged into the top-level JSON.
        this.eddConfig = frontConfig;
    }

    public void setAsrRecConfig(AsrRecConfig asrRecConfig) {
        this.asrRecConfig = asrRecConfig;
    }

    public AudioParams getAudioParams() {
        return audioParams;
    }

    public void setVadEnable(boolean vadEnable) {
        getVadConfig().setEnable(vadEnable ? 1 : 0);
    }

    public void setVadResource(String vadResource) {
        getVadConfig().setResName(vadResource);
    }

    public void setPauseTime(int pauseTime) {
        getVadConfig().setPauseTime(pauseTime);
    }

    public void setDelayTime(int delayTime) {
        getVadConfig().setDelayTime(delayTime);
    }

    public void setUcaEnable(boolean ucaEnable) {
        ucaConfig.setEnabled(ucaEnable);
    }

    public void setAecCfgPath(String aecCfgPath) {
        ucaConfig.setAecConfig(aecCfgPath);
    }

    public void setConfigPath(String configPath) {
        ucaConfig.setConfigPath(configPath);
    }

    public void setInputAllChannel(int inputAllChannel) {
        ucaConfig.setInputAllChannel(inputAllChannel);
    }

    public void setFrameLen(int frameLen) {
        ucaConfig.setFrameLen(frameLen);
    }

    public void setEchoEnable(boolean echoEnable) {
        ucaConfig.setEchoEnabled(echoEnable);
    }

    public void setPlayChannel(int playChannel) {
        ucaConfig.setPlayChannel(playChannel);
    }

    /**
     * 前端调试音频的保存路径
     */
    public void setEchoWavePath(String echoWavePath) {
        ucaConfig.setWavPath(echoWavePath);
    }

    public void setAutoUpload(boolean autoUpload) {
        this.autoUpload = autoUpload;
    }

    @Override
    protected JSONObject toJson() {
        // Starts from the base JSON, so any key written here replaces a same-named base or
        // front-end key.
        JSONObject json = super.toJson();
        JsonHelper.put(json, "appKey", appKey);
        // The secret is serialized under the key "secretKey".
        JsonHelper.put(json, "secretKey", appSecret);
        JsonHelper.put(json, "server", server);
        if (defaultIp != null) {
            JSONArray ips = new JSONArray();
            for (String[] ip : defaultIp) {
                // Each inner array becomes one nested JSON array, e.g. {{"a","b"}} gives
                // [["a","b"]].
                ips.put(new JSONArray(Arrays.asList(ip)));
            }
            JsonHelper.put(json, "defaultIp", ips);
        }
        JsonHelper.put(json, "httpTransferTimeout", httpTransferTimeout);
        JsonHelper.put(json, "serverConnectTimeout", serverConnectTimeout);
        // The base toJson always adds an "upload" object, so optJSONObject finds it and the auto
        // flag is written inside it rather than at the top level.
        JsonHelper.put(json.optJSONObject("upload"), "auto", autoUpload ? 1 : 0);
        JsonHelper.put(json, "uca", ucaConfig.toJson());
        JsonHelper.put(json, "audio", audioParams.getJson());
        if (asrRecConfig != null) {
            // Recognition keys go to the top level after "uca" and "audio", so same-named keys
            // written earlier are replaced, while echoChannels, recorderMode and log written below
            // win over them.
            JsonHelper.putAll(json, asrRecConfig.toJson());
        }
        JsonHelper.put(json, "echoChannels", echoChannels);
        JsonHelper.put(json, "recorderMode", recorderMode);
        JSONObject log = new JSONObject();
        JsonHelper.put(log, "enable", logEnabled ? 1 : 0);
        JsonHelper.put(log, "print", printEnabled ? 1 : 0);
        JsonHelper.put(json, "log", log);
        return json;
    }
}
