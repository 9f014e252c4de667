/*
 * Speaks text through a cloud SpeechSynthesizer and reports playback events to an AITTSListener,
 * tagging some of them with an utterance id. init stores the listener and builds the synthesizer
 * from config. speak stores the text in ttsParams and starts synthesis, so a speak before init
 * only stores the text. TtsListenerAdapter reads the outer listener and utteranceId fields each
 * time a callback fires, so it reports the most recently set id.
 */
package com.quavador.export.engines;

import android.content.Context;

import com.quavador.AIError;
import com.quavador.EngineConfig;
import com.quavador.params.CloudTTSParams;
import com.quavador.export.listeners.AITTSListener;
import com.quavador.tts.SpeechSynthesizer;
import com.quavador.tts.SynthesisListener;

public class AICloudTTSEngine {


    /**
     * Passed to the SpeechSynthesizer when init constructs it.
     */
    private EngineConfig config = new EngineConfig(null);
    private SpeechSynthesizer ttsEngine;
    private CloudTTSParams ttsParams;
    /**
     * Read by TtsListenerAdapter at callback time; each speak overwrites utteranceId, so late
     * callbacks from an earlier utterance carry the newer id.
     */
    String utteranceId;
    AITTSListener listener;
    private String dbable;

    private AICloudTTSEngine() {
        // Tags this config with a fixed module name for the synthesizer.
        config.setModuleName("AICloudTTSEngine");
        ttsParams = new CloudTTSParams();
    }

    /**
     * @deprecated 建议使用 {@link #createInstance()} 代替
     */
    @Deprecated
    public static AICloudTTSEngine getInstance() {
        return new AICloudTTSEngine();
    }

    /**
     * 创建实例
     */
    public static AICloudTTSEngine createInstance() {
        return new AICloudTTSEngine();
    }

    /**
     * 初始化云端tts
     */
    public void init(Context context, AITTSListener listener, String appKey, String appSecret) {
        // The listener is kept on the outer object, and the adapter reads it from there.
        this.listener = listener;
        TtsListenerAdapter ttsListener = new TtsListenerAdapter();
        config.setContext(context);
        config.setAppKey(appKey);
        config.setAppSecret(appSecret);
        // dbable must be set before init, because it is copied into config only here.
        config.setDbable(dbable);
        // Each init builds a new synthesizer from the current config and releases the one before.
        if (ttsEngine != null) {
            ttsEngine.release();
        }
        ttsEngine = new SpeechSynthesizer(ttsListener, config);
    }

    /**
     * 合成音频与播放语音
     *
     * @param text        待合成文本
     * @param utteranceId id
     */
    public void speak(String text, String utteranceId) {
        // Text and id are stored before the null check, so without a synthesizer they are kept but
        // nothing starts.
        ttsParams.setText(text);
        this.utteranceId = utteranceId;
        if (ttsEngine != null) {
            ttsEngine.start(ttsParams);
        }
    }

    /**
     * 停止播放
     */
    public void stop() {
        if (ttsEngine != null) {
            ttsEngine.stop();
        }
    }

    /**
     * 继续播放
     */
    public void resume() {
        if (ttsEngine != null) {
            ttsEngine.resume();
        }
    }

    /**
     * 暂停播放
     */
    public void pause() {
        if (ttsEngine != null) {
            ttsEngine.pause();
        }
    }


    /**
     * 销毁对象
     */
    public void destroy() {
        if (ttsEngine != null) {
            ttsEngine.release();
        }
    }

    /**
     * 设置http连接超时
     */
    public void setHttpTransferTimeout(int timeout) {
        config.setHttpTransferTimeout(timeout);
    }


    /**
     * 设置自己指定的lua函数
     */
    public void setLuaResName(String luaResName) {
        config.setLuaResName(luaResName);
    }

    /**
     * 设置服务器参数
     */
    public void setServer(String server) {
        config.setServer(server);
    }


    /**
     * 设置aitts版本号
     */
    public void setVersion(String version) {
        ttsParams.setVersion(version);
    }


    /**
     * 设置默认服务器 ip
     */
    public void setDefaultIp(String[][] defaultIp) {
        config.setDefaultIp(defaultIp);
    }


    /**
     * 设置数据库
     */
    public void setDBable(String dbable) {
        this.dbable = dbable;
    }


    /**
     * 设置用户标识
     */
    public void setUserId(String userId) {
        ttsParams.setUserId(userId);
    }

    /**
     * 设置设备标识
     */
    public void setDeviceId(String deviceId) {
        ttsParams.setDeviceId(deviceId);
    }


    /**
     * 设置是否开启实时返回音频流
     */
    public void setRealBack(boolean realBack) {
        // Real-time return is stored as the params' stream flag.
        ttsParams.setUseStream(realBack);
    }


    /**
     * 设置tts合成资源
     */
    public void setRes(String res) {
        ttsParams.setRes(res);
    }


    /**
     * 设置当前合成语种
     */
    public void setLanguage(int language) {
        ttsParams.setLanguage(language);
    }

    /**
     * 设置合成文件存储路径
     */
    public void setSavePath(String savePath) {
        ttsParams.setSavePath(savePath);
    }


    /**
     * 设置流配置
     */
    public void setStreamType(int streamType) {
        ttsParams.setStreamType(streamType);
    }

    /**
     * 设置语速大小
     */
    public void setSpeechRate(float rate) {
        ttsParams.setSpeechRate(rate);
    }

    /**
     * 设置左边距
     */
    public void setLeftMargin(int leftMargin) {
        ttsParams.setLeftMargin(leftMargin);
    }

    /**
     * 设置右边距
     */
    public void setRightMargin(int rightMargin) {
        ttsParams.setRightMargin(rightMargin);
    }

    /**
     * 设置合成音量大小
     */
    public void setSpeechVolume(int volume) {
        ttsParams.setSpeechVolume(volume);
    }

    /**
     * Forwards synthesizer events to the stored listener. Ready, completion and error carry the
     * current utteranceId; init, progress and buffer events are passed without it.
     */
    final class TtsListenerAdapter implements SynthesisListener {

        @Override
        public final void onSpeakReady() {
            if (listener != null)
                listener.onReady(utteranceId);
        }

        @Override
        public final void onCompleted() {
            if (listener != null)
                listener.onCompletion(utteranceId);
        }

        @Override
        public final void onError(AIError error) {
            if (listener != null)
                listener.onError(utteranceId, error);
        }


        @Override
        public final void onInit(int status) {
            if (listener != null)
                listener.onInit(status);
        }

        @Override
        public final void onProgress(int currentTime, int totalTime, boolean isRefTextTTSFinished) {
            if (listener != null)
                listener.onProgress(currentTime, totalTime, isRefTextTTSFinished);
        }

        @Override
        public final void onBufferReceived(byte[] buffers) {
            if (listener != null)
                listener.onBufferReceived(buffers);
        }
    }


}
