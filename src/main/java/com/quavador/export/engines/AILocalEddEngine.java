/*
 * Runs local wake-up detection, with optional aec and doa, on a SpeechEngine2 and reports
 * wake-ups, doa readings and audio buffers to an AILocalEddListener. Settings go to three holders:
 * config for the engine, frontConfig for front-end file paths and channels, and wakeupParams
 * passed on each start. init resolves the wake-up resource, aec and doa paths, attaches
 * frontConfig to config, initializes the engine and then prepares the params, so file names must
 * be set before init. EddListenerAdapter turns JSON results into onWakeup or onDoa; there is no
 * generic result callback.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.EngineConfig;
import com.quavador.config.AudioFrontConfig;
import com.quavador.config.DoaConfig;
import com.quavador.config.InputChannelConfig;
import com.quavador.params.LocalEddParams;
import com.quavador.common.AIConstant;
import com.quavador.common.LogSwitch;
import com.quavador.common.Util;
import com.quavador.export.listeners.AILocalEddListener;
import com.quavador.speech.RecognizerCallback;
import com.quavador.speech.SpeechEngine2;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AILocalEddEngine {

    static final String TAG = AILocalEddEngine.class.getName();
    /**
     * Engine settings; init attaches frontConfig to it before passing it to engine.initialize.
     */
    private EngineConfig config = new EngineConfig(null);
    /**
     * Front-end paths and channel settings; init fills its file paths, and several setters write
     * to it directly.
     */
    private AudioFrontConfig frontConfig;
    private SpeechEngine2 engine;
    /**
     * Session parameters handed to engine.start on each start call.
     */
    private LocalEddParams wakeupParams;
    /**
     * Holds either a full path or a bare file name; init tells them apart by whether it has a
     * parent directory. destroy clears it.
     */
    private String resBinPath;
    private String aecCfg;
    private String doaCfg;
    private String dbable;

    private AILocalEddEngine() {
        config.setModuleName("localWakeup");
        frontConfig = new AudioFrontConfig();
        wakeupParams = new LocalEddParams();
        engine = new SpeechEngine2();
    }


    /**
     * 创建实例
     */
    public static AILocalEddEngine createInstance() {
        return new AILocalEddEngine();
    }

    /**
     * 初始化
     */
    public void init(Context context, AILocalEddListener listener, String appKey, String appSecret) {
        config.setContext(context);
        config.setAppKey(appKey);
        config.setAppSecret(appSecret);
        config.setDbable(dbable);
        // A non-empty storage path takes precedence, and all three names are joined to it, e.g.
        // /data/res and wk.bin give /data/res/wk.bin.
        if (!config.getResStoragePath().equals("")) {
            frontConfig.setWakeupResBinPath(config.getResStoragePath() + File.separator + resBinPath);
            frontConfig.setEchoAecCfg(config.getResStoragePath() + File.separator + aecCfg);
            frontConfig.setDoaCfgPath(config.getResStoragePath() + File.separator + doaCfg);
        } else {
            String resPath = null;
            // A resBinPath with a parent directory is taken as a full path and used only if the
            // file exists. Otherwise resPath stays null, and only a warning is logged. An unset one
            // takes the resource-name branch, which warns that it is not set.
            if (resBinPath != null && new File(resBinPath).getParent() != null) {
                // For example, /sdcard/wk.bin has the parent /sdcard and is used as is if the file
                // exists, while wk.bin has no parent and takes the name branch below.
                if (new File(resBinPath).exists()) {
                    resPath = resBinPath;
                } else {
                    LogSwitch.warn(TAG, "Model file :" + resBinPath + " not found !!");
                }
            } else {
                if (TextUtils.isEmpty(resBinPath))
                    LogSwitch.warn("QuavaDor Error", "res file name not set!");
                if (TextUtils.isEmpty(aecCfg))
                    LogSwitch.warn("QuavaDor Error", "aec cfg file name not set!");
                if (TextUtils.isEmpty(doaCfg))
                    LogSwitch.warn("QuavaDor Error", "doa cfg file name not set!");
                // Only bare names are registered as resource files, in the order resource, aec,
                // doa.
                config.setResFileNames(new String[]{resBinPath, aecCfg, doaCfg});
                resPath = Util.getResourceDir(context) + File.separator + resBinPath;
            }
            frontConfig.setWakeupResBinPath(resPath);
            // aec and doa always resolve against the resource dir in this branch, even when the
            // wake-up file was given as a full path.
            frontConfig.setEchoAecCfg(Util.getResourceDir(context) + File.separator + aecCfg);
            frontConfig.setDoaCfgPath(Util.getResourceDir(context) + File.separator + doaCfg);
        }
        // All paths must be on frontConfig before it is attached and the engine is initialized.
        config.setFrontConfig(frontConfig);
        engine.initialize(new EddListenerAdapter(listener), config);
        // Unlike the cloud engines, the params are prepared after the engine is initialized.
        wakeupParams.prepare();
    }

    /**
     * 设置 res 路径
     */
    public void setResStoragePath(String resStoragePath) {
        // Takes effect only if set before init, where a non-empty value selects the storage
        // branch.
        config.setResStoragePath(resStoragePath);
    }

    /**
     * 更新自定义语音识别回调
     */
    public void setListener(AILocalEddListener listener) {
        engine.setListener(new EddListenerAdapter(listener));
    }

    /**
     * 开始唤醒
     */
    public void start() {
        if (engine != null) {
            engine.start(wakeupParams);
        }
    }

    /**
     * 停止唤醒
     */
    public void stop() {
        if (engine != null) {
            // Stopping wake-up cancels the engine session rather than calling engine.stop.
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
        // Because resBinPath is cleared, a later init needs it set again; otherwise init warns
        // that it is unset and builds a path ending in null.
        resBinPath = null;
    }


    /**
     * 设置自己指定的lua函数
     */
    public void setLuaResName(String luaResName) {
        config.setLuaResName(luaResName);
    }


    /**
     * 设置唤醒资源文件的路径
     */
    public void setResBinPath(String resBinPath) {
        this.resBinPath = resBinPath;
    }


    /**
     * 设置唤醒资源文件名称
     */
    public void setResBin(String resBin) {
        // Writes the same field as setResBinPath, so whichever is called last wins; init then
        // decides whether the value is a path or a name.
        this.resBinPath = resBin;
    }


    /**
     * 设置aec配置文件名称
     */
    public void setAecCfg(String aecCfg) {
        this.aecCfg = aecCfg;
    }


    /**
     * 设置doa配置文件名称
     */
    public void setDoaCfg(String doaCfg) {
        this.doaCfg = doaCfg;
    }

    /**
     * 是否是二进制资源
     */
    public void setIsBin(int isBin) {
        // The flag is stored on the front-end config as the echo bin setting.
        frontConfig.setEchoIsBin(isBin);
    }


    /**
     * 设置原始输入通道数
     */
    public void setInputAllChannel(int inputAllChannel) {
        frontConfig.setInputAllChannel(inputAllChannel);
    }


    /**
     * 设置参考信道
     */
    public void setPlayChannel(int playChannel) {
        frontConfig.setInputPlayChannel(playChannel);
    }

    /**
     * 设置唤醒的目标信道
     */
    public void setWakeupChannel(int wakeupChannel) {
        // Assigns a static field, so the value is shared by every instance in the process rather
        // than kept per engine.
        InputChannelConfig.wakeupChannel = wakeupChannel;
    }

    /**
     * 设置doa的目标信道
     */
    public void setDoaChannel(int doaChannel) {
        // Also a static field, so the doa channel is shared by all instances in the process.
        DoaConfig.doaChannel = doaChannel;
    }

    /**
     * 设置是否上传doa
     */
    public void setDoaEnable(boolean doaEnable) {
        frontConfig.setDoaEnable(doaEnable);
    }


    /**
     * 唤醒之后是否停止唤醒识别
     */
    public void setStopOnWakeupSuccess(boolean stopOnWakeupSuccess) {
        // Stored as the params' result-enabled flag.
        wakeupParams.setResultEnabled(stopOnWakeupSuccess);
    }


    /**
     * 开始唤醒后的最大的计时
     */
    public void setMaxSpeechTimeS(int maxSpeechTimeS) {
        wakeupParams.setTimeout(maxSpeechTimeS);
    }


    /**
     * 录音文件保存地址，当前不生效
     */
    public void setSaveAudioPath(String saveAudioPath) {
    }


    /**
     * 设置数据库
     */
    public void setDBable(String dbable) {
        this.dbable = dbable;
    }



    /**
     * 设置用户ID
     */
    public void setUserId(String userId) {
        wakeupParams.setUserId(userId);
    }


    /**
     * 设置设备 ID
     */
    public void setDeviceId(String deviceId) {
        wakeupParams.setDeviceId(deviceId);
    }


    /**
     * 设置是否开启音量监听
     */
    @Deprecated
    public void setVolEnable(boolean volEnable) {
        wakeupParams.setVolEnable(volEnable);
    }


    /**
     * 是否使用自定义唤醒
     */
    public void setUseCustomFeed(boolean useCustomFeed) {
        wakeupParams.setEnableCache(useCustomFeed);
    }

    /**
     * 设置wakeup数据
     */
    public void feedData(byte[] buffers) {
        if (engine != null) {
            engine.feed(buffers);
        }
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
    public void setUploadEnable(boolean upload) {
        // Auto upload is switched on whatever the argument is, and then the upload flag is set.
        config.setAutoUpload(true);
        config.setUploadEnable(upload);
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
    public void setUploadInterval(int uploadInterval) {
        config.setUploadInterval(uploadInterval);
    }


    /**
     * 设置上传队列长度
     */
    public void setUploadQueueSize(int queueSize) {
        config.setUploadQueueSize(queueSize);
    }


    /**
     * 设置echo_wave路径
     */
    public void setEchoWavePath(String echoWavePath) {
        // The echo wave path goes to the front-end config, not to config.
        frontConfig.setWavPath(echoWavePath);
    }


    /**
     * 设置唤醒参数
     */
    public void setThreshold(float[] threshold) {
        // Thresholds and words are stored on the session params and used from the next start.
        wakeupParams.setThresholds(threshold);
    }


    /**
     * 设置唤醒词内容
     */
    public void setWords(String[] words) {
        wakeupParams.setWords(words);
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
     * 设置是否使用独立线程
     */
    public void setUseIndividualThread(boolean useIndividualThread) {
        config.setUseIndividualThread(useIndividualThread);
    }


    /**
     * Forwards only init, ready, error, audio buffers and wake-up or doa results; speech begin and
     * end and rms changes are ignored.
     */
    final class EddListenerAdapter implements RecognizerCallback {
        private AILocalEddListener listener;

        public EddListenerAdapter(AILocalEddListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onBeginningOfSpeech() {
        }

        @Override
        public final void onBufferReceived(byte[] buffers) {
            if (listener != null) {
                listener.onBufferReceived(buffers);
            }
        }

        @Override
        public final void onEndOfSpeech() {
        }


        @Override
        public final void onReadyForSpeech() {
            LogSwitch.info(TAG, "onReadyForSpeech");
            if (listener != null) {
                listener.onReadyForSpeech();
            }
        }

        @Override
        public final void onRmsChanged(float rmsdB) {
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
            // Non-JSON results are dropped, and no callback fires for them.
            if (results.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                try {
                    JSONObject jsonResult = new JSONObject(results.getResultObject().toString());
                    String recordId = jsonResult.optString("recordId");
                    // optJSONObject returns null when the result key is absent; the null checks
                    // below then skip both branches.
                    JSONObject json = jsonResult.optJSONObject("result");
                    // wakeupWord is checked first, so a result carrying both keys fires only
                    // onWakeup. A result without a result object fires neither.
                    if (json != null && json.has("wakeupWord")) {
                        double score = json.optDouble("confidence");
                        String word = json.optString("wakeupWord");
                        if (listener != null) {
                            listener.onWakeup(recordId, score, word);
                        }
                    } else if (json != null && json.has("angle")) { // doa
                        double angle = json.optDouble("angle");
                        double phis = json.optDouble("phis");
                        if (listener != null) {
                            listener.onDoa(recordId, phis, angle);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed JSON result is printed and dropped without any callback.
                    e.printStackTrace();
                }
            }
        }
    }
}
