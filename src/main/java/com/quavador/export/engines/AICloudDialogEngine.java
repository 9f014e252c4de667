/*
 * Wraps a SpeechEngine2 as a cloud dialog engine that takes recorded or fed audio, or a text
 * query, and reports speech events and results to an AIDialogListener. Settings go to two holders.
 * config is handed to engine.initialize in init. dialogParams is handed to engine.start on every
 * start call. Three setters only store resource names, which init turns into paths.
 * DialogListenerAdapter sits between the engine and the listener. It turns JSON results that carry
 * an angle into onDoa calls instead of onResults.
 */
package com.quavador.export.engines;

import android.content.Context;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.EngineConfig;
import com.quavador.audio2.AudioConfig;
import com.quavador.params.CloudDialogParams;
import com.quavador.common.AIConstant;
import com.quavador.common.Util;
import com.quavador.export.listeners.AIDialogListener;
import com.quavador.speech.RecognizerCallback;
import com.quavador.speech.SpeechEngine2;

import java.io.File;

import org.json.JSONObject;

public class AICloudDialogEngine {

    /**
     * Engine-wide settings; the setters and init fill it, and init passes it to engine.initialize.
     */
    private EngineConfig config = new EngineConfig(null, true, true);
    private SpeechEngine2 engine;
    /**
     * A single params object is reused by every start call, so values set once stay for later
     * sessions; the two start methods overwrite only refText and the enabled flag.
     */
    private CloudDialogParams dialogParams = new CloudDialogParams();
    /**
     * dbable, configName and aecCfg are read only in init, so their setters must run before init;
     * an unset name is joined into the path as the text null.
     */
    private String dbable;
    private String configName;
    private String aecCfg;

    private AICloudDialogEngine() {
        // engine is created here and never reassigned, so the methods that use it never meet a
        // null reference, even before init.
        engine = new SpeechEngine2();
    }

    /**
     * @deprecated 建议使用 {@link #createInstance()} 代替
     */
    @Deprecated
    public static AICloudDialogEngine getInstance() {
        // Like createInstance, each call returns a new, separate engine rather than a shared one.
        return new AICloudDialogEngine();
    }


    /**
     * 创建实例
     */
    public static AICloudDialogEngine createInstance() {
        return new AICloudDialogEngine();
    }

    /**
     * 初始化
     */
    public void init(Context context, AIDialogListener listener, String appKey, String appSecret) {
        config.setContext(context);
        config.setAppKey(appKey);
        config.setAppSecret(appSecret);
        config.setDbable(dbable);
        // Both config files are looked up in the app's resource directory, e.g. a configName of
        // main.cfg yields the resource dir, a separator, then main.cfg.
        String aecPath = Util.getResourceDir(context) + File.separator + aecCfg;
        String mainCfgPath = Util.getResourceDir(context) + File.separator + configName;
        config.setAecCfgPath(aecPath);
        config.setConfigPath(mainCfgPath);
        // The bare names are also registered as resource files, aec first and main config second.
        config.setResFileNames(new String[]{aecCfg, configName});
        // dialogParams is prepared before the engine is initialized; the listener reaches the
        // engine only wrapped in an adapter.
        dialogParams.prepare();
        engine.initialize(new DialogListenerAdapter(listener), config);
    }

    /**
     * 更新自定义语音识别回调
     */
    public void setListener(AIDialogListener listener) {
        // Replaces the callback with a fresh adapter; a null listener is allowed and turns every
        // callback into a no-op, since the adapter checks for null.
        engine.setListener(new DialogListenerAdapter(listener));
    }

    /**
     * 开始录音识别+语义
     */
    public void startWithRecording() {
        if (engine != null) {
            // Clears any refText left by an earlier startWithText and enables audio input on the
            // shared params, so this session runs on speech.
            dialogParams.setRefText(null);
            dialogParams.setEnabled(true);
            engine.start(dialogParams);
        }
    }


    /**
     * 开始文本语义
     */
    public void startWithText(String refText) {
        if (engine != null) {
            // Stores the query and disables audio input; a later startWithRecording clears the
            // text again.
            dialogParams.setRefText(refText);
            dialogParams.setEnabled(false);
            engine.start(dialogParams);
        }
    }

    /**
     * 自定义语音识别送入数据
     */
    public void feedData(byte[] buffers) {
        if (engine != null) {
            engine.feed(buffers);
        }
    }

    /**
     * 停止录音识别
     */
    public void stopRecording() {
        if (engine != null) {
            engine.stop();
        }
    }

    /**
     * 取消识别
     */
    public void cancel() {
        if (engine != null) {
            engine.cancel();
        }
    }

    /**
     * 释放资源
     */
    public void destroy() {
        if (engine != null) {
            engine.release();
        }
    }

    /**
     * 设置引擎lua函数名称
     */
    public void setLuaResName(String resName) {
        config.setLuaResName(resName);
    }

    /**
     * 设置识别类型
     */
    public void setRTMode(int rt) {
        // The recognition type is stored as the params' VAD mode.
        dialogParams.setVadMode(rt);
    }

    /**
     * 获取引擎唯一标识
     */
    public long getEngineId() {
        return engine.getEngineHandle();
    }

    /**
     * 设置服务器类型
     */
    public void setServer(String server) {
        config.setServer(server);
    }

    /**
     * 设置默认IP
     */
    public void setDefaultIp(String[][] ips) {
        config.setDefaultIp(ips);
    }

    /**
     * 设置http请求连接超时
     */
    public void setHttpTransferTimeout(int httpTransferTimeout) {
        config.setHttpTransferTimeout(httpTransferTimeout);
    }

    /**
     * 设置数据库
     */
    public void setDBable(String dbable) {
        this.dbable = dbable;
    }

    /**
     * 录音文件保存地址，当前不生效
     */
    public void setSaveAudioPath(String saveFilePath) {
    }

    /**
     * 设置 res 信息
     */
    public void setRes(String res) {
        dialogParams.setRes(res);
    }

    /**
     * 设置版本号
     */
    public void setVersion(String version) {
        dialogParams.setVersion(version);
    }

    /**
     * 设置用户标识id，用户唯一标识
     */
    public void setUserId(String userId) {
        dialogParams.setUserId(userId);
    }

    /**
     * 设置设备标识id，设备唯一标识
     */
    public void setDeviceId(String deviceId) {
        dialogParams.setDeviceId(deviceId);
    }


    /**
     * 设置当前的地理位置
     */
    public void setLocation(String city, String loc, float latitude, float longitude) {
        dialogParams.setLocation(city, loc, latitude, longitude);
    }

    /**
     * 设置识别的候选结果个数
     */
    public void setNbest(int nbest) {
        dialogParams.setNbest(nbest);
    }

    /**
     * 设置语义领域
     */
    public void setDomain(String domain) {
        dialogParams.setDomain(domain);
    }

    /**
     * 用于设置对话模式下的domain
     */
    public void setDlgDomain(String dlgDomain) {
        dialogParams.setDlgDomain(dlgDomain);
    }


    /**
     * 设置定位到的城市名
     */
    public void setLbsCity(String lbsCity) {
        dialogParams.setLbsCity(lbsCity);
    }

    /**
     * 设置使能端点检测
     */
    public void setVadEnable(boolean vadEnable) {
        // VAD is switched in both the engine config and the per-session params so the two agree.
        config.setVadEnable(vadEnable);
        dialogParams.setVadEnabled(vadEnable);
    }

    /**
     * 设置端点检测资源
     */
    public void setVadResource(String vadResource) {
        config.setVadResource(vadResource);
    }

    /**
     * 设置尾点时长
     */
    public void setPauseTime(int pauseTime) {
        config.setPauseTime(pauseTime);
    }

    /**
     * 设置头点时长
     */
    public void setDelayTime(int delayTime) {
        config.setDelayTime(delayTime);
    }

    /**
     * 是否开启音量监听
     */
    @Deprecated
    public void setVolEnable(boolean volEnable) {
        dialogParams.setVolEnable(volEnable);
    }

    /**
     * 设置前端点超时时长
     */
    public void setNoSpeechTimeOut(int sec) {
        // Seconds become milliseconds: 5 becomes 5000, whereas setMaxSpeechTimeS below passes
        // seconds unchanged.
        dialogParams.setMaxWaitTime(sec * 1000);
    }

    /**
     * 设置最长语音时长，单位秒
     */
    public void setMaxSpeechTimeS(int sec) {
        dialogParams.setTimeout(sec);
    }

    /**
     * 设置采样率
     */
    public void setSampleRate(AISampleRate rate) {
        dialogParams.setSampleRate(rate);
    }


    /**
     * 将记录语音波形的wav文件路径
     */
    public void setEchoWavePath(String echoWavePath) {
        config.setEchoWavePath(echoWavePath);
    }

    /**
     * 获取音频类型
     */
    public String getAudioType() {
        return dialogParams.getAudioType();
    }

    /**
     * 设置是否使用模拟数据文件，当前不生效
     */
    public void setUseMock(boolean useMock) {
    }

    /**
     * 设置模拟数据文件，当前不生效
     */
    public void setData(byte[] data) {
    }

    /**
     * 设置数据模拟是否进行实时模拟，当前不生效
     */
    public void setIsSimulateSpeed(boolean isSimulateSpeed) {
    }

    /**
     * 设置录音临时存储目录
     */
    public void setTmpDir(String tmpDir) {
        config.setTmpDir(tmpDir);
    }

    /**
     * 设置临时文件夹存储临时文件最大占用磁盘空间
     */
    public void setTmpDirMaxSize(int tmpDirMaxSize) {
        config.setTmpDirMaxSize(tmpDirMaxSize);
    }

    /**
     * 设置是否上传指定目录下的音频文件
     */
    public void setUploadEnable(boolean isOn) {
        config.setUploadEnable(isOn);
    }

    /**
     * 设置上传音频服务器的IP地址或域名
     */
    public void setUploadServer(String uploadServer) {
        config.setUploadServer(uploadServer);
    }

    /**
     * 设置上传间隔(每隔多少时间执行一次音频文件上传)
     */
    public void setUploadInterval(int interval) {
        config.setUploadInterval(interval);
    }

    /**
     * 网络变化管理
     */
    public void setNetWorkState(String network) {
        if (engine != null) {
            engine.setNetwork(network);
        }
    }

    /**
     * 是否使用自定义识别数据
     */
    public void setUseCustomFeed(boolean useCustomFeed) {
        // Custom feed is expressed as the params' cache flag.
        dialogParams.setEnableCache(useCustomFeed);
    }

    /**
     * 设置是否使用独立线程
     */
    public void setUseIndividualThread(boolean useIndividualThread) {
        config.setUseIndividualThread(useIndividualThread);
    }

    /**
     * 设置前端配置资源名称
     */
    public void setConfigName(String configName) {
        this.configName = configName;
    }

    /**
     * aec资源名称
     */
    public void setAecCfg(String aecCfg) {
        this.aecCfg = aecCfg;
    }

    /**
     * 是否开启Uca
     */
    public void setUcaEnable(boolean ucaEnable) {
        config.setUcaEnable(ucaEnable);
    }

    /**
     * 设置原始输入通道数
     */
    public void setInputAllChannel(int inputAllChannel) {
        config.setInputAllChannel(inputAllChannel);
    }

    /**
     * 设置波束方向
     */
    public void setBeamformingChannel(int ch) {
        // Goes through a static AudioConfig method, not through this instance's config.
        AudioConfig.setBeamformingChannel(ch);
    }

    /**
     * 设置帧长度
     */
    public void setFrameLen(int frameLen) {
        config.setFrameLen(frameLen);
    }

    /**
     * 是否需要开启回声消除
     */
    public void setEchoEnable(boolean echoEnable) {
        config.setEchoEnable(echoEnable);
    }

    /**
     * 设置参考通道的位置
     */
    public void setPlayChannel(int playChannel) {
        config.setPlayChannel(playChannel);
    }

    /**
     * 是否开启uca参数
     */
    public void setUcaParamEnable(boolean ucaEnable) {
        // The three uca setters map onto the params' mic enabled, mic channel and mic gain values.
        dialogParams.setMicEnabled(ucaEnable);
    }

    /**
     * 设置uca模式
     */
    public void setUcaParamMode(int ucaParamMode) {
        dialogParams.setMicChannel(ucaParamMode);
    }


    /**
     * 设置DOA查询值
     */
    public void setUcaPhis(float phis) {
        dialogParams.setMicGain(phis);
    }




    /**
     * Bridges RecognizerCallback to AIDialogListener. Each event is forwarded only when a listener
     * is set, buffer callbacks are dropped, and results are checked for a direction reading.
     */
    final class DialogListenerAdapter implements RecognizerCallback {
        private AIDialogListener listener;

        public DialogListenerAdapter(AIDialogListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onBeginningOfSpeech() {
            if (listener != null) {
                listener.onBeginningOfSpeech();
            }
        }

        /**
         * Raw audio buffers are not passed on to the dialog listener.
         */
        @Override
        public final void onBufferReceived(byte[] buffers) {

        }

        @Override
        public final void onEndOfSpeech() {
            if (listener != null) {
                listener.onEndOfSpeech();
            }
        }


        @Override
        public final void onReadyForSpeech() {
            if (listener != null) {
                listener.onReadyForSpeech();
            }

        }

        @Override
        public final void onRmsChanged(float rmsdB) {
            if (listener != null) {
                listener.onRmsChanged(rmsdB);
            }
        }

        @Override
        public final void onInit(int status) {
            if (listener != null) {
                listener.onInit(status);
            }
        }


        @Override
        public final void onError(AIError error) {
            if (listener != null) {
                listener.onError(error);
            }
        }


        @Override
        public final void onResults(AIResult results) {
            // Only JSON results are parsed; any other type goes straight to onResults below.
            if (results.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                try {
                    // The result is parsed again from its string form, and recordId and the inner
                    // result object are read by key.
                    JSONObject jsonResult = new JSONObject(results.getResultObject().toString());
                    String recordId = jsonResult.optString("recordId");
                    JSONObject json = jsonResult.optJSONObject("result");
                    // A result object with an angle key is reported through onDoa with phis and
                    // angle, and the method returns before onResults. If the result key is
                    // missing, json is null and has throws; the catch below absorbs that.
                    if (json.has("angle")) { // doa
                        double angle = json.optDouble("angle");
                        double phis = json.optDouble("phis");
                        if (listener != null) {
                            listener.onDoa(recordId, phis, angle);
                        }
                        return;
                    }
                } catch (Exception e) {
                    // A parse failure or a missing result object is printed, and the raw result is
                    // still delivered through onResults.
                    e.printStackTrace();
                }
            }
            // Reached for non-JSON results, JSON results without an angle, and failed parses.
            if (listener != null) {
                listener.onResults(results);
            }
        }

    }


}
