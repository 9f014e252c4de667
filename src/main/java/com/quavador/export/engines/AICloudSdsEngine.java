/*
 * Drives a SpeechEngine2 for cloud dialog sessions, started from recorded or fed audio or from
 * text, and relays its events to an AISdsListener. init hands config to engine.initialize, and
 * every start call hands sdsParams to engine.start. Multi-turn values such as context id, previous
 * domain and last service type come only from the caller's setters; nothing here reads them from
 * results. SdsListenerAdapter forwards events and routes JSON results with an angle to onDoa, and
 * all other results to onResults.
 */
package com.quavador.export.engines;

import android.content.Context;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.EngineConfig;
import com.quavador.audio2.AudioConfig;
import com.quavador.params.CloudSdsParams;
import com.quavador.common.AIConstant;
import com.quavador.common.Util;
import com.quavador.export.listeners.AISdsListener;
import com.quavador.speech.RecognizerCallback;
import com.quavador.speech.SpeechEngine2;

import java.io.File;

import org.json.JSONObject;

public class AICloudSdsEngine {

    /**
     * Engine-wide settings filled by the setters and by init, then passed to engine.initialize.
     */
    private EngineConfig config = new EngineConfig(null, true, true);
    private SpeechEngine2 engine;
    /**
     * A single params object is shared by all sessions, so a setting lasts until it is changed;
     * the start methods overwrite only refText and the enabled flag.
     */
    private CloudSdsParams sdsParams = new CloudSdsParams();
    /**
     * These three are read only in init; set them first, or the null name is joined into a path as
     * the text null.
     */
    private String dbable;
    private String configName;
    private String aecCfg;

    private AICloudSdsEngine() {
        // Created once and never reassigned, so the engine calls below never see a null engine.
        engine = new SpeechEngine2();
    }


    /**
     * 创建实例
     */
    public static AICloudSdsEngine createInstance() {
        return new AICloudSdsEngine();
    }

    /**
     * 初始化
     */
    public void init(Context context, AISdsListener listener, String appKey, String appSecret) {
        config.setContext(context);
        config.setAppKey(appKey);
        config.setAppSecret(appSecret);
        config.setDbable(dbable);
        // Both files resolve against the app resource directory, e.g. an aecCfg of aec.bin yields
        // the resource dir, a separator, then aec.bin.
        String aecPath = Util.getResourceDir(context) + File.separator + aecCfg;
        String mainCfgPath = Util.getResourceDir(context) + File.separator + configName;
        config.setAecCfgPath(aecPath);
        config.setConfigPath(mainCfgPath);
        // The bare names are also registered as resource files, aec first.
        config.setResFileNames(new String[]{aecCfg, configName});
        // Params are prepared before the engine is initialized with a wrapped listener.
        sdsParams.prepare();
        engine.initialize(new SdsListenerAdapter(listener), config);
    }

    /**
     * 更新自定义语音识别回调
     */
    public void setListener(AISdsListener listener) {
        // A new adapter replaces the old one; a null listener makes all callbacks no-ops.
        engine.setListener(new SdsListenerAdapter(listener));
    }

    /**
     * 开始录音识别+语义
     */
    public void startWithRecording() {
        if (engine != null) {
            // Drops text left by a prior startWithText and enables audio input, making this a
            // speech session.
            sdsParams.setRefText(null);
            sdsParams.setEnabled(true);
            engine.start(sdsParams);
        }
    }


    /**
     * 开始文本语义
     */
    public void startWithText(String refText) {
        if (engine != null) {
            // Stores the query and turns off audio input; startWithRecording resets both.
            sdsParams.setRefText(refText);
            sdsParams.setEnabled(false);
            engine.start(sdsParams);
        }
    }

    /**
     * 自定义语音识别送入数据
     */
    public void feedData(byte[] buffer) {
        if (engine != null) {
            engine.feed(buffer);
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
     * 设置服务器连接超时
     */
    public void setServerConnectTimeout(int timeout) {
        // Kept apart from the HTTP transfer timeout below; both settings go to config.
        config.setServerConnectTimeout(timeout);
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
        sdsParams.setVadMode(rt);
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
     * 设置多轮对话上下文id
     */
    public void setContextId(String prevContextId) {
        // Context id, previous domain and last service type link this turn to the previous one;
        // the caller must set them before each follow-up start.
        sdsParams.setContextId(prevContextId);
    }

    /**
     * 设置多轮对话上一轮语义结果的Domain
     */
    public void setPrevDomain(String prevDomain) {
        sdsParams.setPrevDomain(prevDomain);
    }

    /**
     * 设置多轮对话上一轮语义结果的Domain子服务类型
     */
    public void setLastServiceType(String lastServiceType) {
        // The last service type is stored as the params' service type.
        sdsParams.setServiceType(lastServiceType);
    }


    /**
     * 设置res 信息
     */
    public void setRes(String res) {
        sdsParams.setRes(res);
    }

    /**
     * 设置用户标识id，用户唯一标识
     */
    public void setUserId(String userId) {
        sdsParams.setUserId(userId);
    }

    /**
     * 设置设备标识id，设备唯一标识
     */
    public void setDeviceId(String deviceId) {
        sdsParams.setDeviceId(deviceId);
    }


    /**
     * 设置识别的候选结果个数
     */
    public void setNbest(int nBest) {
        sdsParams.setNbest(nBest);
    }

    /**
     * 设置语义领域
     */
    public void setDomain(String domain) {
        sdsParams.setDomain(domain);
    }

    /**
     * 用于设置对话模式下的domain
     */
    public void setDlgDomain(String dlgDomain) {
        sdsParams.setDlgDomain(dlgDomain);
    }

    /**
     * 设置定位到的城市名
     */
    public void setLbsCity(String lbsCity) {
        sdsParams.setLbsCity(lbsCity);
    }

    /**
     * 设置使能端点检测
     */
    public void setVadEnable(boolean vadEnable) {
        // VAD is set on both config and the session params so the two agree.
        config.setVadEnable(vadEnable);
        sdsParams.setVadEnabled(vadEnable);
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
     * 设置前端点超时时长
     */
    public void setNoSpeechTimeOut(int sec) {
        // Converts seconds to milliseconds, e.g. 3 becomes 3000; setMaxSpeechTimeS passes its
        // seconds as they are.
        sdsParams.setMaxWaitTime(sec * 1000);
    }

    /**
     * 设置最长语音时长，单位秒
     */
    public void setMaxSpeechTimeS(int sec) {
        sdsParams.setTimeout(sec);
    }

    /**
     * 设置采样率
     */
    public void setSampleRate(AISampleRate rate) {
        sdsParams.setSampleRate(rate);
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
        return sdsParams.getAudioType();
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
        // Custom feed is stored as the params' cache flag.
        sdsParams.setEnableCache(useCustomFeed);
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
        // A static AudioConfig call, not a change to this instance's config.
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
        // The uca setters map onto the params' mic enabled, mic channel and mic gain values.
        sdsParams.setMicEnabled(ucaEnable);
    }

    /**
     * 设置uca模式
     */
    public void setUcaParamMode(int ucaParamMode) {
        sdsParams.setMicChannel(ucaParamMode);
    }


    /**
     * 设置DOA查询值
     */
    public void setUcaPhis(float phis) {
        sdsParams.setMicGain(phis);
    }



    /**
     * Forwards engine callbacks to AISdsListener when one is set, drops raw buffers, and splits
     * results into onDoa and onResults.
     */
    final class SdsListenerAdapter implements RecognizerCallback {
        private AISdsListener listener;

        public SdsListenerAdapter(AISdsListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onBeginningOfSpeech() {
            if (listener != null) {
                listener.onBeginningOfSpeech();
            }
        }

        /**
         * Audio buffers are not forwarded to the sds listener.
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
        public final void onRmsChanged(float rms) {
            if (listener != null) {
                listener.onRmsChanged(rms);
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
            // Only JSON results are inspected; other types go straight to onResults.
            if (results.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                try {
                    JSONObject jsonResult = new JSONObject(results.getResultObject().toString());
                    String recordId = jsonResult.optString("recordId");
                    JSONObject json = jsonResult.optJSONObject("result");
                    // A result with an angle goes to onDoa and returns early. A missing result key
                    // leaves json null, and the NullPointerException from has is caught below.
                    if (json.has("angle")) { // doa
                        double angle = json.optDouble("angle");
                        double phis = json.optDouble("phis");
                        if (listener != null) {
                            listener.onDoa(recordId, phis, angle);
                        }
                        return;
                    }
                } catch (Exception e) {
                    // On any parse error the raw result still reaches onResults below.
                    e.printStackTrace();
                }
            }
            // Reached for non-JSON results, JSON without an angle, and failed parses.
            if (listener != null) {
                listener.onResults(results);
            }
        }

    }


}
