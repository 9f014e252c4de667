/*
 * Wraps a SpeechEngine as a mixed local-and-cloud speech recogniser that an app drives directly.
 * Setter calls store settings in two EngineConfig objects (local and cloud), in two parameter
 * objects, or in plain fields. init() turns the stored resource names into file paths, prepares
 * both parameter objects and starts the engine. After that, start(), feedData(), stopRecording()
 * and cancel() run one recognition. Engine callbacks pass through ResultDispatcher to the app's
 * listener, and the busy flag tracks whether a recognition is in progress.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.EngineConfig;
import com.quavador.IMergeRule;
import com.quavador.audio2.AudioConfig;
import com.quavador.common.AIConstant;
import com.quavador.common.LogSwitch;
import com.quavador.common.Util;
import com.quavador.config.AsrRecConfig;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.params.CloudDialogParams;
import com.quavador.params.LocalASRParams;
import com.quavador.speech.RecognizerCallback;
import com.quavador.speech.SpeechEngine;

import java.io.File;

import org.json.JSONObject;

public class AIMixASREngine {
    public static final String TAG = AIMixASREngine.class.getName();
    /**
     * Set true by start() and cleared by cancel(), destroy(), an engine error, or a result marked
     * last. stopRecording() leaves it unchanged, so it stays true until the final result arrives.
     */
    boolean busy;
    private SpeechEngine speechEngine;
    /**
     * Separate configs for the local and cloud paths. Many setters write the same value into both
     * so that the two paths stay consistent.
     */
    private EngineConfig localConfig = new EngineConfig(null, true, true);
    private EngineConfig cloudConfig = new EngineConfig(null, true, true);
    /**
     * Both parameter objects are prepared in init() and then handed to the engine on every
     * start().
     */
    private CloudDialogParams cloudParams = new CloudDialogParams();
    private LocalASRParams commonParams = new LocalASRParams();

    /**
     * These names and flags are read only inside init(), so they must be set before init() is
     * called.
     */
    private String netBinName;
    private String resBinName;
    private String cmdNetBinName;
    private boolean netBinExternal;
    private boolean cmdNetBinExternal;
    private String aecCfgName;
    private String dbable;
    private String configName;

    /**
     * The SpeechEngine is created here, so the null checks in later methods never fail for an
     * instance made by either factory.
     */
    private AIMixASREngine() {
        speechEngine = new SpeechEngine();
    }

    /**
     * Returns a new engine on every call, exactly like createInstance(); it is not a shared
     * singleton.
     */
    @Deprecated
    public static AIMixASREngine getInstance() {
        return new AIMixASREngine();
    }

    public static AIMixASREngine createInstance() {
        return new AIMixASREngine();
    }

    /**
     * Builds resource paths from the stored names. They resolve against the app resource directory
     * when no storage path was set, and against the storage path otherwise. The recogniser config
     * is attached to the local config, and the engine is initialised with a dispatcher that wraps
     * the given listener.
     */
    public void init(Context context, AIASRListener listener, String appKey, String appSecret) {

        cloudConfig.setContext(context);
        cloudConfig.setAppKey(appKey);
        cloudConfig.setAppSecret(appSecret);
        cloudConfig.setDbable(dbable);

        // Applies a default pair of comma-separated server addresses only when setServer() has not
        // supplied one.
        if (TextUtils.isEmpty(cloudConfig.getServer())) {
            cloudConfig.setServer("ws://s.api.speech.example:1028,ws://s.api.speech.example:80");
        }
        localConfig.setContext(context);
        localConfig.setAppKey(appKey);
        localConfig.setAppSecret(appSecret);
        localConfig.setDbable(dbable);

        AsrRecConfig recCfg = new AsrRecConfig();

        // 是否指定了动态模型所在路径,没有指定动态模型路径则从assets路径中获得模型,反之从动态模型路径获得模型.
        if (localConfig.getResStoragePath().equals("")) {

            // 文件名为空
            if (TextUtils.isEmpty(netBinName) || TextUtils.isEmpty(resBinName)) {
                // With either the net bin or the res bin name missing, no resource file list is
                // set. Paths are still built below from whatever names exist.
                LogSwitch.debug("VoiceSdk Error", "asr res/net bin file name not set!");
                localConfig.setResFileNames(null);
            } else {
                // 是否有不作为外部资源传入的net bin
                if (!netBinExternal && !TextUtils.isEmpty(netBinName) ||
                        !cmdNetBinExternal && !TextUtils.isEmpty(cmdNetBinName)) {
                    // net bin 不是从外部传入，并且名称不为空
                    if (!netBinExternal && !TextUtils.isEmpty(netBinName)) {
                        // Net bins flagged as external are left out of the copied file list. For
                        // example, netBin "a" internal, cmdNetBin "b" internal and resBin "r" give
                        // {a, b, r, aec, config}. If "a" is external instead, the list becomes {b,
                        // r, aec, config}.
                        if (!cmdNetBinExternal && !TextUtils.isEmpty(cmdNetBinName)) {
                            // 两个net bin都不是外部传入
                            localConfig.setResFileNames(new String[]{netBinName, cmdNetBinName, resBinName, aecCfgName, configName});
                        } else {
                            // 只有netBin不是外部传入
                            localConfig.setResFileNames(new String[]{netBinName, resBinName, aecCfgName, configName});
                        }
                    } else {
                        // 只有cmdNetBin不是外部传入
                        localConfig.setResFileNames(new String[]{cmdNetBinName, resBinName, aecCfgName, configName});
                    }

                } else {
                    // net bin都作为外部资源传入或未设置
                    localConfig.setResFileNames(new String[]{resBinName, aecCfgName, configName});
                }
            }
            // 获得netBin
            if (!TextUtils.isEmpty(netBinName)) {
                // The command net bin path is set only when a main net bin name also exists. A cmd
                // net bin on its own gets no path.
                recCfg.setNetBinPath(Util.getResourceDir(context) + File.separator + netBinName);
                if (!TextUtils.isEmpty(cmdNetBinName)) {
                    recCfg.setCmdNetBinPath(Util.getResourceDir(context) + File.separator + cmdNetBinName);
                }
            }
            // The res bin, AEC config and config paths are always built, even when the name is
            // null, in which case the name is appended as the text "null".
            recCfg.setResBinPath(Util.getResourceDir(context) + File.separator + resBinName);
            localConfig.setAecCfgPath(Util.getResourceDir(context) + File.separator + aecCfgName);
            localConfig.setConfigPath(Util.getResourceDir(context) + File.separator + configName);
        } else {
            // A storage path was set through setResStoragePath(), so every file is expected there
            // and no resource file list is set on this branch.
            if (!TextUtils.isEmpty(netBinName)) {
                recCfg.setNetBinPath(localConfig.getResStoragePath() + File.separator + netBinName);
                if (!TextUtils.isEmpty(cmdNetBinName)) {
                    recCfg.setCmdNetBinPath(localConfig.getResStoragePath() + File.separator + cmdNetBinName);
                }
            }
            recCfg.setResBinPath(localConfig.getResStoragePath() + File.separator + resBinName);
            localConfig.setAecCfgPath(localConfig.getResStoragePath() + File.separator + aecCfgName);
            localConfig.setConfigPath(localConfig.getResStoragePath() + File.separator + configName);
        }

        // 云端模型
        if (cloudConfig.getResStoragePath().equals("")) {
            // The cloud side needs only the AEC config and config paths, chosen by the same
            // storage-path rule as the local side.
            cloudConfig.setAecCfgPath(Util.getResourceDir(context) + File.separator + aecCfgName);
            cloudConfig.setConfigPath(Util.getResourceDir(context) + File.separator + configName);
        } else {
            cloudConfig.setAecCfgPath(cloudConfig.getResStoragePath() + File.separator + aecCfgName);
            cloudConfig.setConfigPath(cloudConfig.getResStoragePath() + File.separator + configName);
        }

        // The recogniser config must be attached before engine.init(), because init receives
        // localConfig.
        localConfig.setAsrRecConfig(recCfg);
        this.cloudParams.prepare();
        this.commonParams.prepare();
        speechEngine.init(new ResultDispatcher(listener), localConfig, cloudConfig);
    }

    /**
     * Wraps the new listener in a fresh dispatcher, replacing the one given at init.
     */
    public void setListener(AIASRListener listener) {
        speechEngine.setListener(new ResultDispatcher(listener));
    }

    /**
     * Marks the engine busy before starting. The same prepared parameter objects are passed on
     * each start.
     */
    public void start() {
        busy = true;
        if (speechEngine != null) {
            speechEngine.start(commonParams, cloudParams);
        }
    }

    /**
     * Raw audio bytes are forwarded as they are. Whether they are used depends on the engine and
     * on setUseCustomFeed.
     */
    public void feedData(byte[] data) {
        if (speechEngine != null) {
            speechEngine.feed(data);
        }
    }

    /**
     * Ends audio input but does not clear busy; the final result or an error does that.
     */
    public void stopRecording() {
        if (speechEngine != null) {
            speechEngine.stop();
        }
    }

    /**
     * Clears busy at once and asks the engine to abandon the current recognition.
     */
    public void cancel() {
        busy = false;
        if (speechEngine != null) {
            speechEngine.cancel();
        }
    }

    /**
     * Releases the engine and clears the net bin and res bin names and flags. The AEC config name,
     * config name and dbable value stay set, so they carry over to a later init.
     */
    public void destroy() {
        busy = false;
        if (speechEngine != null) {
            speechEngine.release();
        }
        netBinName = null;
        cmdNetBinName = null;
        resBinName = null;
        netBinExternal = false;
        cmdNetBinExternal = false;
    }

    public void setLuaResName(String luaResName) {
        cloudConfig.setLuaResName(luaResName);
        localConfig.setLuaResName(luaResName);
    }

    /**
     * Without an explicit flag the net bin is treated as non-external, so init includes it in the
     * resource file list.
     */
    public void setNetBin(String netBinName) {
        setNetBin(netBinName, false);
    }

    /**
     * Passing isExternal true keeps this name out of the file list, although init still builds its
     * path.
     */
    public void setNetBin(String netBinName, boolean isExternal) {
        this.netBinName = netBinName;
        netBinExternal = isExternal;
    }

    public void setCmdNetBin(String cmdNetBinName) {
        setCmdNetBin(cmdNetBinName, false);
    }

    public void setCmdNetBin(String cmdNetBinName, boolean isExternal) {
        this.cmdNetBinName = cmdNetBinName;
        cmdNetBinExternal = isExternal;
    }

    public void setResBin(String resBinName) {
        this.resBinName = resBinName;
    }

    /**
     * Goes straight to the engine, so unlike the config setters it takes effect without another
     * init.
     */
    public void setUseCloud(boolean useCloud) {
        speechEngine.setCloudEnabled(useCloud);
    }

    public void setServer(String server) {
        cloudConfig.setServer(server);
    }

    public void setDefaultIp(String[][] defaultIp) {
        cloudConfig.setDefaultIp(defaultIp);
    }

    public void setHttpTransferTimeout(int httpTransferTimeout) {
        cloudConfig.setHttpTransferTimeout(httpTransferTimeout);
    }

    public void setWaitCloudTimeout(long waitCloudTimeout) {
        speechEngine.setCloudWaitTimeout(waitCloudTimeout);
    }

    public void setServerConnectTimeout(int timeout) {
        cloudConfig.setServerConnectTimeout(timeout);
    }

    /**
     * Stored only, and copied into both configs during init, so it must be set before init.
     */
    public void setDBable(String dbable) {
        this.dbable = dbable;
    }

    public void setCoreType(String coreType) {
        cloudParams.setCoreType(coreType);
    }

    public void setCloudContextId(String contextId) {
        cloudParams.setContextId(contextId);
    }

    public void setPrevDomain(String prevDomain) {
        cloudParams.setPrevDomain(prevDomain);
    }

    public void setLastServiceType(String lastServiceType) {
        cloudParams.setServiceType(lastServiceType);
    }

    public void setDomain(String domain) {
        cloudParams.setDomain(domain);
    }

    public void setDlgDomain(String domain) {
        cloudParams.setDlgDomain(domain);
    }

    /**
     * The same N-best count goes to both parameter objects.
     */
    public void setNBest(int nBest) {
        commonParams.setNbest(nBest);
        cloudParams.setNbest(nBest);
    }

    /**
     * The engine stores this as its strong local threshold.
     */
    public void setAthThreshold(float athThreshold) {
        speechEngine.setStrongLocalThreshold(athThreshold);
    }

    /**
     * The engine stores this as its weak local threshold.
     */
    public void setLthThreshold(float lthThreshold) {
        speechEngine.setWeakLocalThreshold(lthThreshold);
    }

    public void setIsRelyOnLocalConf(boolean isRelyOnLocalConf) {
        speechEngine.setLocalPrefer(isRelyOnLocalConf);
    }

    public void setIsPreferCloud(boolean isPreferCloud) {
        speechEngine.setCloudPrefer(isPreferCloud);
    }

    public void setSaveAudioPath(String saveAudioPath) {
        // not impl
    }

    public void setUserId(String userId) {
        commonParams.setUserId(userId);
        cloudParams.setUserId(userId);
    }

    public void setRTMode(int rtmode) {
        cloudParams.setVadMode(rtmode);
    }

    public void setEnv(String env) {
        cloudParams.setEnv(env);
    }

    /**
     * Enables or disables VAD on the local path only, in both its config and the common params.
     * Cloud VAD is set separately.
     */
    public void setVadEnable(boolean isVadEnable) {
        localConfig.setVadEnable(isVadEnable);
        commonParams.setVadEnabled(isVadEnable);
    }

    public void setCloudVadEnable(boolean iscloudvad) {
        cloudConfig.setVadEnable(iscloudvad);
        cloudParams.setVadEnabled(iscloudvad);
    }

    @Deprecated
    public void setVolEnable(boolean isVolEnable) {
        commonParams.setVolEnable(isVolEnable);
    }

    /**
     * Multiplies the value by 1000 before storing it as the maximum wait time; for example, 5
     * becomes 5000.
     */
    public void setNoSpeechTimeOut(int noSpeechTimeOut) {
        commonParams.setMaxWaitTime(noSpeechTimeOut * 1000);
    }

    /**
     * Unlike the no-speech timeout, this value is stored with no scaling.
     */
    public void setMaxSpeechTimeS(int maxSpeechTimeS) {
        commonParams.setTimeout(maxSpeechTimeS);
    }

    /**
     * The rate is written both to the local audio params and to the common params.
     */
    public void setSampleRate(AISampleRate sampleRate) {
        localConfig.getAudioParams().setSampleRate(sampleRate);
        commonParams.setSampleRate(sampleRate);
    }

    public void setRes(String res) {
        commonParams.setRes(res);
        cloudParams.setRes(res);
    }

    public void setUseXbnfRec(boolean useXbnfRec) {
        commonParams.setUseXbnfRec(useXbnfRec);
    }

    public void setVadResource(String vadResource) {
        localConfig.setVadResource(vadResource);
        cloudConfig.setVadResource(vadResource);
    }

    public void setPauseTime(int pauseTime) {
        localConfig.setPauseTime(pauseTime);
        cloudConfig.setPauseTime(pauseTime);
    }

    public void setUseConf(boolean useConf) {
        commonParams.setUseConfDnn(useConf);
    }

    public void setUseMock(boolean useMock) {
        // not impl
    }

    public void setEchoWavePath(String echoWavePath) {
        commonParams.setEchoParam(echoWavePath);
    }

    public void setUcaWavePath(String path) {
        localConfig.setEchoWavePath(path);
    }

    public void setData(byte[] data) {
        // not impl
    }

    public void setIsSimulateSpeed(boolean isSimulate) {
        // not impl
    }

    public void setTmpDir(String dir) {
        localConfig.setTmpDir(dir);
        cloudConfig.setTmpDir(dir);
    }

    public void setTmpDirMaxSize(int maxSize) {
        localConfig.setTmpDirMaxSize(maxSize);
        cloudConfig.setTmpDirMaxSize(maxSize);
    }

    public void setUploadEnable(boolean enable) {
        localConfig.setUploadEnable(enable);
        cloudConfig.setUploadEnable(enable);
    }

    public void setUploadServer(String server) {
        localConfig.setUploadServer(server);
        cloudConfig.setUploadServer(server);
    }

    public void setUploadInterval(int interval) {
        localConfig.setUploadInterval(interval);
        cloudConfig.setUploadInterval(interval);
    }

    public void setNetWorkState(String networkState) {
        if (speechEngine != null) {
            speechEngine.setNetwork(networkState);
        }
    }

    public void setUseIndividualThread(boolean useIndividualThread) {
        localConfig.setUseIndividualThread(useIndividualThread);
    }

    public String getInfo(int keyInfo) {
        return speechEngine.getLocalParam(keyInfo);
    }

    public void setUseCustomFeed(boolean isUseCustomFeed) {
        commonParams.setEnableCache(isUseCustomFeed);
    }

    public void setMergeRule(IMergeRule rule) {
        speechEngine.setMergeRule(rule);
    }

    public void setContextId(String contextId) {
        commonParams.setContextId(contextId);
    }

    public void setGrammarId(String grammarId) {
        commonParams.setGrammarRecordId(grammarId);
    }

    public void setDeviceId(String deviceId) {
        commonParams.setDeviceId(deviceId);
        cloudParams.setDeviceId(deviceId);
    }

    public void setUsePinyin(boolean usePinyin) {
        commonParams.setUsePinyin(usePinyin);
    }

    public void setUseForceout(boolean useForceout) {
        commonParams.setUseForceout(useForceout);
    }

    public void setLocalBetterDomains(String[] localBetterDomains) {
        speechEngine.setLocalDomains(localBetterDomains);
    }

    public void setCloudNotGoodAtDomains(String[] cloudNotGoodAtDomains) {
        speechEngine.setCloudDomains(cloudNotGoodAtDomains);
    }

    public void putCloudLocalDomainMap(String cloudDomain, String localDomain) {
        speechEngine.putDomainMapping(cloudDomain, localDomain);
    }

    public boolean isBusy() {
        return busy;
    }

    public void setVersion(String version) {
        cloudParams.setVersion(version);
    }

    public void setLbsCity(String lbsCity) {
        cloudParams.setLbsCity(lbsCity);
    }

    /**
     * init picks between assets-relative and storage-relative paths by whether this was set to a
     * non-empty value, so call it before init.
     */
    public void setResStoragePath(String resDir) {
        localConfig.setResStoragePath(resDir);
        cloudConfig.setResStoragePath(resDir);
    }

    public void setUcaEnable(boolean useUca) {
        localConfig.setUcaEnable(useUca);
        cloudConfig.setUcaEnable(useUca);
    }

    /**
     * The config file name is used only when init builds the config paths for both sides.
     */
    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public void setInputAllChannel(int channels) {
        localConfig.setInputAllChannel(channels);
        cloudConfig.setInputAllChannel(channels);
    }

    public void setBeamformingChannel(int channels) {
        AudioConfig.setBeamformingChannel(channels);
        AudioConfig.setBeamformingChannel(channels);
    }

    public void setFrameLen(int frameLen) {
        localConfig.setFrameLen(frameLen);
        cloudConfig.setFrameLen(frameLen);
    }

    public void setEchoEnable(boolean enable) {
        localConfig.setEchoEnable(enable);
        cloudConfig.setEchoEnable(enable);
    }

    public void setPlayChannel(int channels) {
        localConfig.setPlayChannel(channels);
        cloudConfig.setPlayChannel(channels);
    }

    //aec的配置文件名
    public void setAecCfg(String name) {
        // The AEC config file name is used only when init builds the AEC paths for both sides.
        this.aecCfgName = name;
    }

    public void setUcaParamEnable(boolean enable) {
        commonParams.setMicEnabled(enable);
        cloudParams.setMicEnabled(enable);
    }

    public void setUcaParamMode(int mode) {
        commonParams.setMicChannel(mode);
        cloudParams.setMicChannel(mode);
    }


    public void setUcaPhis(double phis) {
        commonParams.setMicGain(phis);
        cloudParams.setMicGain(phis);
    }

    /**
     * Adapts engine callbacks to the app listener. Each forward is skipped when no listener was
     * given, and busy is updated on errors and on last results.
     */
    final class ResultDispatcher implements RecognizerCallback {

        private AIASRListener listener;

        public ResultDispatcher(AIASRListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onRmsChanged(float rmsDb) {
            if (this.listener != null) {
                this.listener.onRmsChanged(rmsDb);
            }
        }

        /**
         * Audio buffers from the engine are dropped and never reach the listener.
         */
        @Override
        public final void onBufferReceived(byte[] buffer) {
        }

        /**
         * An error ends the recognition, so busy is cleared before the listener is told.
         */
        @Override
        public final void onError(AIError error) {
            busy = false;
            if (this.listener != null) {
                this.listener.onError(error);
            }
        }

        @Override
        public final void onResults(AIResult result) {
            // Only JSON results are checked for direction-of-arrival data. All other result types
            // go straight to onResults below.
            if (AIConstant.AIENGINE_MESSAGE_TYPE_JSON == result.getResultType()) {
                try {
                    JSONObject content = new JSONObject(result.getResultObject().toString());
                    String recordId = content.optString("recordId");
                    JSONObject json = content.optJSONObject("result");
                    // 带有角度信息的结果作为DOA回调
                    if (json.has("angle")) {
                        // A result object with an "angle" key is delivered through onDoa with its
                        // record id, "phis" and "angle" values. A missing key reads as NaN through
                        // optDouble.
                        double angle = json.optDouble("angle");
                        double phis = json.optDouble("phis");
                        if (this.listener != null) {
                            this.listener.onDoa(recordId, phis, angle);
                        }
                        // Returning here means a DOA result never reaches onResults and never
                        // clears busy, even if it is flagged last.
                        return;
                    }
                } catch (Exception e) {
                    // Parse failures are caught here, including a JSON body with no "result"
                    // object. The result then falls through and is delivered as a normal result.
                    e.printStackTrace();
                }
            }
            // Only the result flagged last ends the busy state; partial results leave it set.
            if (result.last) {
                busy = false;
            }
            if (this.listener != null) {
                this.listener.onResults(result);
            }
        }

        @Override
        public final void onBeginningOfSpeech() {
            if (this.listener != null) {
                this.listener.onBeginningOfSpeech();
            }
        }

        @Override
        public final void onEndOfSpeech() {
            if (this.listener != null) {
                this.listener.onEndOfSpeech();
            }
        }

        @Override
        public final void onReadyForSpeech() {
            if (this.listener != null) {
                this.listener.onReadyForSpeech();
            }
        }

        @Override
        public final void onInit(int status) {
            if (this.listener != null) {
                this.listener.onInit(status);
            }
        }
    }
}
