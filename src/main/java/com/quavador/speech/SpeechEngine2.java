/*
 * Runs speech recognition over a native AIEngine by turning every public call, recorder callback,
 * VAD or wakeup event and native result into an EngineMessage. All of these are handled one at a
 * time on a single engine handler thread, where a state machine moves between idle, newed, running
 * and stopped. Whatever the listener must see is posted again as a CallbackMessage to a second
 * handler on the main looper, which calls the RecognizerCallback. initialize must come first: it
 * builds both handlers and posts MSG_NEW, and until then every public request only logs and
 * returns. The native callback run() works out how to route each result from a record-id map that
 * the engine thread fills under the map's own lock. A session cookie lets the engine thread drop
 * stale recorder events.
 */
package com.quavador.speech;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.quavador.AIEngine;
import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.EddResultHandler;
import com.quavador.JsonHelper;
import com.quavador.WakeupDispatcher;
import com.quavador.audio.AudioRecorder2;
import com.quavador.audio.MicAudioRecorder;
import com.quavador.audio.RecorderCallback;
import com.quavador.audio.AudioRecorder;
import com.quavador.common.AIConstant;
import com.quavador.common.AITimer;
import com.quavador.common.JSONResultParser;
import com.quavador.common.LogSwitch;
import com.quavador.common.SdkLooperThread;
import com.quavador.common.Util;
import com.quavador.config.AudioFrontConfig;
import com.quavador.config.JsonSerializable;
import com.quavador.vad.VadListener;
import com.quavador.vad.VadResultParser;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;
import java.util.TimerTask;

/**
 * Implements four callback interfaces so that the native engine, the recorder, the VAD side and
 * the wakeup dispatcher all report into this one instance. Apart from run(), which also parses and
 * routes native output, each callback only posts a message, so the state changes themselves always
 * happen on the engine handler thread.
 */
public final class SpeechEngine2 implements AIEngine.aiengine_callback, RecorderCallback, VadListener, WakeupDispatcher.Listener {

    /**
     * Built with this instance in initialize and set to null in release. While params are enabled,
     * run() offers it each JSON result first, and a true return from parse means the result is
     * consumed there and nothing is posted.
     */
    private VadResultParser filter; // 过滤VAD回调的结果
    /**
     * Serves only as a non-null gate, because the error test itself is the static
     * JsonHelper.hasError. Once release sets this to null, run() stops turning JSON error payloads
     * into MSG_ERROR.
     */
    private JsonHelper errorChecker;
    /**
     * 录音模块
     */
    AudioRecorder2 audio;
    /**
     * 调用方的回调接口
     */
    RecognizerCallback listener;

    /**
     * 保存api调用的原始消息以方便重试
     */
    Queue<Message> pendingMessages = new LinkedList<Message>();

    /**
     * 保存RecorderId和对应请求的类型(uuid:requestType)<br/>
     * 因为请求分为online和local两种，所以需要保存请求的类型，从而在返回结果是进行数据的分发处理
     */
    Map<String, String> recordIdQueryTypes = new HashMap<String, String>();

    /**
     * Receives, on the native callback thread, the JSON results whose record id was registered
     * under the params name LocalEddParams. Those results take this route in place of
     * MSG_AIENGINE_RESULT and never reach onResults through the engine handler.
     */
    private EddResultHandler eddResultHandler;
    /**
     * Created on MSG_NEW and destroyed on MSG_RELEASE. Inside the handler switch, every create,
     * start, feed, stop, cancel and opt call runs on the engine handler thread.
     */
    AIEngine engine;
    /**
     * Read on the engine thread for resource paths, the custom-thread choice and the edd config.
     * MSG_RELEASE sets it to null.
     */
    AIEngineConfig config;
    /**
     * Looper of the engine handler. It is a dedicated HandlerThread when the config asks for a
     * custom thread, and the shared SDK looper otherwise. sendEngineMessage posts nothing while
     * this is null.
     */
    Looper looper;
    Context context;
    /**
     * Read and written only inside the engine handler, so the switch needs no lock to test and
     * change it.
     */
    EngineState state = EngineState.STATE_IDLE;
    /**
     * The clone accepted by the last MSG_START. Its flags choose cache mode or recorder mode,
     * enabled or one-shot, and whether VAD end or a wakeup result ends the session.
     */
    SpeechParams params;
    /**
     * 指明是否是同一次交互，当连续调用如下序列，需要Stop is invalid
     * start --（mic）--> stop --（mic）--> startWithData --stop
     */
    long sessionId;

    /**
     * Every EngineMessage is handled here in the order it is queued. This ordering is what
     * serializes API calls against recorder and native callbacks.
     */
    Handler handler;

    /**
     * Delivers listener callbacks on the main looper, or on a test HandlerThread. It only unpacks
     * CallbackMessage codes and calls the matching listener method.
     */
    private Handler mainHandler;

    /**
     * No-speech timer of the current recorder session. Each MSG_RECORDER_START that has the
     * session flag set replaces it.
     */
    TimeoutTask timeoutTask = null;

    /**
     * Native engine callback, which runs on the engine's own thread. It returns 0 when a result
     * has been posted, handed to the edd handler, or has a type that is neither JSON nor BIN. It
     * returns -1 when the callback is dropped for an unknown record id, consumed by the VAD
     * filter, or turned into MSG_ERROR.
     */
    @Override
    public int run(byte[] recordIdBytes, int type, byte[] data, int size) {
        // new String uses the platform default charset. trim strips leading and trailing
        // characters up to the space, zero bytes included, so the id can match the key that the
        // start code stored.
        String recordId = new String(recordIdBytes).trim();
        // Copies exactly size bytes into a fresh array, so the posted result owns its bytes and
        // nothing past size is read.
        byte[] buffer = new byte[size];
        System.arraycopy(data, 0, buffer, 0, size);
        String queryType = "";
        // After MSG_RELEASE the map is null, so the lookup is skipped and queryType stays the
        // empty string.
        if (recordIdQueryTypes != null) {
            // The start code calls engine.start and stores the returned id inside this same lock.
            // An early callback for a new id therefore waits here until its query type has been
            // stored.
            synchronized (recordIdQueryTypes) {
                queryType = recordIdQueryTypes.get(recordId);
                // An id that is not in the map belongs to a request that was cancelled, errored,
                // released or never registered. Such callbacks return -1, except that a JSON error
                // payload is still reported as MSG_ERROR with that record id.
                if (TextUtils.isEmpty(queryType)) {
                    LogSwitch.warn("SpeechEngine",
                            "recordid not found in recordId-queryType map, unknown type!");
                    if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                        String json = Util.newUTF8String(buffer);
                        if (errorChecker != null && JsonHelper.hasError(json)) {
                            sendEngineMessage(EngineMessage.MSG_ERROR,
                                    new AIError(Util.newUTF8String(buffer), recordId));
                            return -1;
                        }
                    }
                    return -1;
                }
            }
        }
        if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
            String json = Util.newUTF8String(buffer);
            // VAD的结果交给filter处理
            if (params.isEnabled() && filter != null && filter.parse(json)) {
                return -1;
            }
            // An error payload becomes MSG_ERROR carrying the raw JSON and the record id. In
            // RUNNING or STOPPED, the engine thread then cancels the request and resets to NEWED.
            if (errorChecker != null && JsonHelper.hasError(json)) {
                sendEngineMessage(EngineMessage.MSG_ERROR,
                        new AIError(Util.newUTF8String(buffer), recordId));
                return -1;
            }
            LogSwitch.debug("SpeechEngine", "callback:" + new String(buffer).trim());
            // Results of a LocalEddParams request go straight to eddResultHandler on this native
            // thread and skip the engine handler entirely. After release has nulled the handler,
            // they are dropped but still return 0.
            if (TextUtils.equals(queryType, "LocalEddParams")) {
                if (eddResultHandler != null) {
                    eddResultHandler.handle(json);
                }
            } else {
                // bundleResults wraps the type, id and bytes. JSONResultParser then reads the eof
                // field from the string form of the result object.
                AIResult result = AIResult.bundleResults(type, recordId, buffer);
                JSONResultParser parser = new JSONResultParser(result.getResultObject().toString());
                boolean isLast;
                // 含phis的结果不是最后一条
                if (new String(buffer).contains("phis")) {
                    isLast = false;
                } else {
                    isLast = parser.getEof() == 1;
                }
                result.setLast(isLast);
                sendEngineMessage(EngineMessage.MSG_AIENGINE_RESULT, result);
            }
        } else if (type == AIConstant.AIENGINE_MESSAGE_TYPE_BIN) {
            // For binary output, only a zero-length callback is the end marker, and any non-empty
            // chunk is not last.
            AIResult result = AIResult.bundleResults(type, recordId, buffer);
            result.setLast(size == 0);
            sendEngineMessage(EngineMessage.MSG_AIENGINE_RESULT, result);
        }
        return 0;
    }

    /**
     * Picks the looper that listener callbacks run on. It is the app's main looper, except under
     * Util.isUnitTesting, where a newly started HandlerThread is used instead. getMainLooper is
     * called first in both cases, so context must already be set.
     */
    private Looper mainLooperOf(SpeechEngine2 engine) {
        boolean unitTesting = Util.isUnitTesting();
        Looper tmpLooper = engine.context.getMainLooper();
        if (unitTesting) {
            HandlerThread thread = new HandlerThread("handlerThread-SpeechEngine");
            thread.start();
            tmpLooper = thread.getLooper();
        }
        return tmpLooper;
    }

    /**
     * Scheduled on the shared AITimer with params.getMaxWaitTime() as the delay. A new instance is
     * created for every schedule, because a java.util.TimerTask that has been cancelled cannot be
     * scheduled again.
     */
    final class TimeoutTask extends TimerTask {

        /**
         * Runs on the timer thread. It reports through MSG_ERROR so that cleanup and the state
         * change happen on the engine handler thread. The task is cancelled by VAD start, recorder
         * stop, cancel and release.
         */
        @Override
        public void run() {
            sendEngineMessage(EngineMessage.MSG_ERROR,
                    new AIError(70904, "没有检测到语音"));
            LogSwitch.warn("SpeechEngine", "no speech timeout!");
        }

    }

    /**
     * Codes posted to mainHandler, each mapped to one listener method. The message obj carries
     * that method's argument: an Integer for MSG_INIT, a byte[] for buffers, an AIError, an
     * AIResult, or a Float for volume.
     */
    public enum CallbackMessage {
        /**
         * 引擎准备就绪
         */
        MSG_INIT(1),
        MSG_BEGINNING_OF_SPEECH(2),
        MSG_END_OF_SPEECH(3),
        /**
         * 音频数据
         */
        MSG_BUFFER_RECEIVED(4),
        MSG_RECORED_RELEASED(5),
        MSG_ERROR(6),
        MSG_READY_FOR_SPEECH(7),
        /***
         * 推理结果
         */
        MSG_RESULTS(8),
        /**
         * 音量变化
         */
        MSG_RMS_CHANGED(9),
        /**
         * 录音停止完毕
         */
        MSG_RECORED_STOPPED(10);

        private int code;

        private CallbackMessage(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * 根据code获取相应的枚举
         *
         * @param code
         * @return CallbackMessage
         */
        public static CallbackMessage fromCode(int code) {
            // Scans the ten constants in order and returns null for any code that none of them
            // carries.
            for (CallbackMessage msg : CallbackMessage.values()) {
                if (code == msg.code) {
                    return msg;
                }
            }
            return null;
        }
    }

    /**
     * Codes posted to the engine handler. Kind 1 marks requests from the caller, and kind -1 marks
     * events from the recorder, VAD, wakeup, timer or native engine. When a session ends only kind
     * -1 messages are purged, so a start, stop, cancel or release already queued still runs.
     */
    public enum EngineMessage {
        MSG_NEW(1, 1),
        MSG_START(2, 1),
        MSG_CANCEL(3, 1),
        MSG_STOP(4, 1),
        MSG_RELEASE(5, 1),

        MSG_RECORDER_STOPPED(6, -1),
        MSG_RECORDER_RELEASED(7, -1),
        MSG_VAD_START(9, -1),
        MSG_VAD_END(10, -1),
        MSG_VOLUME_CHANGED(11, -1),
        MSG_ERROR(12, -1),
        // 结果必须从start到stopped或error过程中才响应
        MSG_AIENGINE_RESULT(13, -1),

        /**
         * 录音启动完毕后，再启动AIEngine
         */
        MSG_RECORDER_START(14, -1),
        /**
         * 录音线程产生的音频数据
         */
        MSG_RECORDER_RECEIVE_DATA(15, -1),
        // 结果必须从start到stopped或error过程中才响应
        MSG_WAKEUP_RESULT(16, -1),
        MSG_WAKEUP_VAD_START(17, -1),
        MSG_WAKEUP_VAD_END(18, -1),

        //设置网络的objkey
        MSG_SET_NETWORK(19, -1),
        //唤醒结果后的波束角数据
        MSG_WAKEUP_DOA_RESULT(20, -1);

        /**
         * 分两类业务消息，callback业务消息
         * callback业务消息，一律通过CALLBACK消息发到调用方线程
         */
        private int code;
        /**
         * 为-1的消息在取消或结束时会被清除
         */
        private int kind;

        private EngineMessage(int code, int kind) {
            this.code = code;
            this.kind = kind;
        }

        public int getCode() {
            return code;
        }

        public int getKind() {
            return kind;
        }

        /**
         * 根据code获取相应的枚举
         *
         * @param code
         * @return EngineMessage
         */
        public static EngineMessage fromCode(int code) {
            // Returns null for an unknown code. Every message this class posts uses a declared
            // code.
            for (EngineMessage msg : EngineMessage.values()) {
                if (code == msg.code) {
                    return msg;
                }
            }
            return null;
        }
    }


    /**
     * Transitions in the engine handler: IDLE to NEWED on a successful MSG_NEW. NEWED to RUNNING
     * on an enabled start, or to STOPPED on a one-shot start. RUNNING to STOPPED on recorder stop,
     * on a VAD end with result enabled, or on stop in cache mode. RUNNING or STOPPED back to NEWED
     * on error or on the session-ending result; cancel also resets to NEWED from NEWED. Any
     * non-IDLE state goes to IDLE on release.
     */
    public enum EngineState {
        /**
         * IDLE未创建引擎,NEWED已创建引擎没有开始识别,RUNNING识别中,STOPPED识别已停止,
         * ERROR识别出错
         */
        STATE_IDLE, STATE_NEWED, STATE_RUNNING, STATE_STOPPED, STATE_ERROR;

    }

    /**
     * 调用方应在主线程中调用所有public方法，并在主线程中处理回调函数
     */
     public void initialize(RecognizerCallback listener, AIEngineConfig config) {
        // self lets the anonymous handlers below reach this instance's fields. initialize builds
        // the helpers, the looper and both handlers, then ends by posting MSG_NEW, so engine
        // creation always runs on the engine thread and reports back through onInit.
        final SpeechEngine2 self = this;
        this.listener = listener;
        this.config = config;
        this.context = config.getContext();
        // A null context is only logged here, and initialization carries on with it.
        if (context == null) {
            LogSwitch.error("QuavaDor Error", "context equaling null is not allowed !!!!");
        }
        this.filter = new VadResultParser(this);
        this.errorChecker = new JsonHelper();
        this.eddResultHandler = new EddResultHandler(this);
        // With a custom thread, each instance owns a HandlerThread named after the config tag, and
        // MSG_RELEASE quits it. Otherwise the shared SDK looper thread is used and nothing here
        // quits it.
        if (config.isUseCustomThread()) {
            HandlerThread t = new HandlerThread(config.getTag() + " msg handle th");
            t.start();
            looper = t.getLooper();
        } else {
            looper = SdkLooperThread.getInstance().getLooper();
        }

        // All engine work happens in this handleMessage. Each case checks the current state first,
        // and in a state it does not accept it only logs a warning and ignores the message.
        handler = new Handler(self.looper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                EngineMessage event = EngineMessage.fromCode(msg.what);
                Object msg_obj = msg.obj;
                // Data and volume events arrive once per audio buffer, so they are left out of the
                // before and after state logging.
                if (event != EngineMessage.MSG_RECORDER_RECEIVE_DATA
                        && event != EngineMessage.MSG_VOLUME_CHANGED) {
                    LogSwitch.debug("SpeechEngine", ">>>>>>Event: " + event.name());
                    LogSwitch.debug("SpeechEngine", "[Current]:" + state.name());
                }

                switch (event) {
                    case MSG_NEW: {
                        // MSG_NEW is accepted only from IDLE. A repeated MSG_NEW after a
                        // successful create is ignored, and no second onInit is sent.
                        if (state != EngineState.STATE_IDLE) {
                            LogSwitch.warn("SpeechEngine",
                                    "Invalid State：" + state.name()
                                            + " when MSG: " + event.name());
                            break;
                        }
                        final AIEngineConfig config = self.config;
                        engine = new AIEngine();
                        // hasError starts as true, so a null config leads to onInit(-1) and leaves
                        // the state IDLE.
                        boolean hasError = true;
                        if (config != null) {
                            // An empty storage path means the resources come from assets. Each
                            // listed asset is copied into the app resource directory, under its
                            // rename when the map has one, and the resource path then points into
                            // that directory. Otherwise the resource is expected to be present in
                            // the storage path already.
                            if (config.getResStoragePath().equals("")) {
                                String[] resFiles = config.getAssetsResNames();
                                Map<String, String> resFileRenames = config
                                        .getResFileRenames();

                                if (resFiles != null && resFiles.length > 0) {
                                    for (String res : resFiles) {
                                        String rename = null;
                                        if (resFileRenames != null) {
                                            rename = resFileRenames.get(res);
                                        }
                                        Util.copyResource(context, res, rename);
                                    }
                                }
                                Util.copyResource(context, config.getResourceName());
                                config.setResourcePath(Util.getResourceDir(context)
                                        + File.separator + config.getResourceName());
                            } else {
                                config.setResourcePath(config.getResStoragePath() + File.separator
                                        + config.getResourceName());
                            }

                            if (config.isVadEnabled()) {
                                if (config.getResStoragePath().equals("")) {
                                    // When the VAD copy fails, MSG_ERROR is queued and onInit(-1)
                                    // is posted at once, and the engine is never created. The
                                    // error is later handled while the state is still IDLE, so the
                                    // listener gets onError after onInit.
                                    if (config.getVadConfig().copyResource(context) == -1) {
                                        Message
                                                .obtain(
                                                        handler,
                                                        EngineMessage.MSG_ERROR
                                                                .getCode(),
                                                        new AIError(
                                                                70912,
                                                                "VAD资源准备失败，请检查是否存放在assets目录下"))
                                                .sendToTarget();
                                        sendCallbackMessage(CallbackMessage.MSG_INIT, -1);
                                        break;
                                    }
                                } else {
                                    config.getVadConfig().setResPath(config.getResStoragePath()
                                            + File.separator
                                            + config.getVadConfig().getResName());
                                }
                            }

                            // Sets the serial number path on config before config.toString() is
                            // taken for create. If provisioning fails, it posts MSG_ERROR, and
                            // creation still continues.
                            ensureSerialNum(config);
                            String c = config.toString();
                            LogSwitch.debug("SpeechEngine", "config" + c);

                            // create receives the whole config serialized as a string. A returned
                            // id of 0 is the only value treated as failure.
                            long engine_id = engine.create(c, context);

                            LogSwitch.debug("SpeechEngine",
                                    "AIEngine create return " + engine_id + ".");
                            if (engine_id == 0) {
                                hasError = true;
                            } else {
                                hasError = false;
                            }
                        }
                        // Only a non-zero engine id moves the state to NEWED. onInit receives 0 on
                        // success and -1 on any failure.
                        if (!hasError) {
                            state = EngineState.STATE_NEWED;
                        }
                        sendCallbackMessage(CallbackMessage.MSG_INIT,
                                hasError ? -1 : 0);
                        break;
                    }

                    case MSG_START:

                        final SpeechParams params = (SpeechParams) msg_obj;

                        // A start is taken up only from NEWED. From STOPPED it is deferred when
                        // the new params are disabled, and in any other case it is dropped with a
                        // warning.
                        if (state == EngineState.STATE_NEWED) {
                            self.params = params;
                            if (self.params.isEnabled()) { // enable的情况，开始就直接启动引擎
                                state = EngineState.STATE_RUNNING;
                                if (self.params.isEnableCache()) { // cache的情况，直接启动引擎
                                    // Fed data carries session 0, also after a mic session.
                                    self.sessionId = 0;
                                    // A session tag of native counts as embedded. Only sessions
                                    // that are non-embedded and enabled get their audio buffer
                                    // size from Util.getNetworkQuality, and an empty app key is
                                    // replaced by Util.getDid.
                                    boolean embedded = self.params
                                            .getSessionTag().equals("native");
                                    if (self.params.getAppKey().equals("")) {
                                        self.params.setAppKey(Util
                                                .getDid(self.context));
                                    }
                                    if (!embedded && self.params.isEnabled()) {
                                        self.params.setAudioBufferSize(Util
                                                .getNetworkQuality(self.context));
                                    }
                                    String s = self.params.toString();
                                    LogSwitch.debug("SpeechEngine", "SpeechParams:\t"
                                            + s);
                                    // If start returns a null id, the state stays RUNNING until
                                    // the posted MSG_ERROR resets it to NEWED. If it succeeds, the
                                    // stored params name later decides in run() whether results go
                                    // to the edd handler.
                                    if (self.recordIdQueryTypes != null) {
                                        synchronized (self.recordIdQueryTypes) {
                                            String recordId = engine.start(s, self);
                                            LogSwitch.debug("SpeechEngine", "recordId:" + recordId);
                                            if (recordId == null) {
                                                AIError error = new AIError(
                                                        70902,
                                                        "无法启动引擎!");
                                                self.sendEngineMessage(EngineMessage.MSG_ERROR, error);
                                            } else {
                                                //保存recoreId对应的处理类型，当处理结果回调时需要根据此类型进行不同的处理
                                                self.recordIdQueryTypes.put(recordId, self.params.getParamsName());
                                            }
                                        }
                                    }
                                } else {
                                    // 非cache的情况，需要先启动audio
                                    // The recorder is chosen once and kept until MSG_ERROR clears
                                    // it. With AIConstant.enableSpi the SPI recorder gets the
                                    // sample rate, buffer size and timeout from params; otherwise
                                    // the mic recorder is used.
                                    if (self.audio == null) {
                                        if(AIConstant.enableSpi){
                                            LogSwitch.debug("SpeechEngine","use spi audio");
                                            self.audio = new AudioRecorder(params.getSampleRate(),
                                                    params.getAudioBufferSize(), params.getTimeout(), self);
                                        }
                                        else{
                                            LogSwitch.debug("SpeechEngine","use aimic audio");
                                            self.audio = MicAudioRecorder.getInstance(self);
                                        }
                                    }
                                    // audio.start returns the session cookie, and the recorder
                                    // hands that cookie back in onStart, onData and onStop. The
                                    // engine is not started yet: that waits for MSG_RECORDER_START
                                    // carrying this cookie. Events with any other cookie are
                                    // treated as coming from an earlier recording and are dropped.
                                    if (self.audio != null) {
                                        self.sessionId =  audio.start(self);
                                    }
                                }
                            } else { // disable的情况，启动引擎后直接finish
                                // One-shot mode starts the engine with no audio and stops it right
                                // away. The state goes to STOPPED so that results are still
                                // accepted, and the result that closes the request returns it to
                                // NEWED.
                                boolean embedded = self.params.getSessionTag().equals("native");
                                if (self.params.getAppKey().equals("")) {
                                    self.params.setAppKey(Util.getDid(self.context));
                                }
                                if (!embedded && self.params.isEnabled()) {
                                    self.params.setAudioBufferSize(Util.getNetworkQuality(self.context));
                                }
                                String s = self.params.toString();
                                LogSwitch.debug("SpeechEngine", "SpeechParams:\t"
                                        + s);
                                if (self.recordIdQueryTypes != null) {
                                    synchronized (self.recordIdQueryTypes) {
                                        String recordId = engine
                                                .start(s, self);
                                        LogSwitch.debug("SpeechEngine", "recordId:" + recordId);
                                        if (recordId == null) {
                                            AIError error = new AIError(
                                                    70902,
                                                    "无法启动引擎!");
                                            self.sendEngineMessage(EngineMessage.MSG_ERROR, error);
                                        } else {
                                            //保存recoreId对应的处理类型，当处理结果回调时需要根据此类型进行不同的处理
                                            self.recordIdQueryTypes.put(recordId, self.params.getParamsName());
                                        }
                                    }
                                }
                                // finish引擎
                                if (self.engine != null) {
                                    self.engine.stop();
                                }
                                self.state = EngineState.STATE_STOPPED;
                            }
                        } else if (state == EngineState.STATE_STOPPED && !params.isEnabled()) {
                            // disable模式下处于stop状态时，暂存消息，待结果返回或出错后再处理
                            Message deferred = Message.obtain();
                            deferred.what = msg.what;
                            deferred.obj = msg.obj;
                            if (pendingMessages != null) {
                                pendingMessages.add(deferred);
                            }
                        } else {
                            LogSwitch.warn("SpeechEngine",
                                    "Invalid State："
                                            + state.name()
                                            + " when MSG: "
                                            + event.name());
                            break;
                        }
                        break;
                    // Cancel runs from NEWED, RUNNING or STOPPED. Unlike MSG_ERROR, it keeps the
                    // recorder object for reuse and does not replay deferred starts.
                    case MSG_CANCEL:
                        if (self.state == EngineState.STATE_RUNNING
                                || self.state == EngineState.STATE_STOPPED
                                || self.state == EngineState.STATE_NEWED) {
                            if (self.engine != null) {
                                self.engine.cancel();
                            }
                            // Clearing the map makes run() reject late native callbacks for the
                            // cancelled request with -1. It is cleared under the lock that run()
                            // reads it with.
                            if (self.recordIdQueryTypes != null) {
                                synchronized (self.recordIdQueryTypes) {
                                    self.recordIdQueryTypes.clear();
                                }
                            }
                            // The no-speech timeout of the cancelled session must not end the next.
                            if (self.timeoutTask != null) {
                                self.timeoutTask.cancel();
                            }
                            // 1 停止录音
                            if (self.audio != null && self.audio.isStarted()) {
                                LogSwitch.debug("SpeechEngine", "detect recording , stop recorder!");
                                self.audio.stop();
                            }
                            // 2 清空所有尚未处理的消息
                            for (EngineMessage m : EngineMessage.values()) {
                                if (m.getKind() == -1
                                        && self.handler.hasMessages(m
                                                .getCode())) {
                                    self.handler.removeMessages(m
                                            .getCode());
                                    LogSwitch.debug("SpeechEngine",
                                            "clear message: "
                                                    + m.name());
                                }
                            }
                            // 3 runtime的状态转为NEWED
                            self.state = EngineState.STATE_NEWED;
                        } else {
                            LogSwitch.warn("SpeechEngine",
                                    "Invalid State："
                                            + state.name()
                                            + " when MSG: " + event.name());
                            break;
                        }
                        break;

                    case MSG_ERROR:
                        // In RUNNING or STOPPED, an error tears the session down, replays deferred
                        // starts and reaches onError. In NEWED it is only logged, because the
                        // break leaves the switch before the callback. In IDLE it goes straight to
                        // onError with nothing to clean up.
                        if (self.state != EngineState.STATE_IDLE) {
                            if (self.state == EngineState.STATE_RUNNING
                                    || self.state == EngineState.STATE_STOPPED) {
                                if (self.engine != null) {
                                    self.engine.cancel();
                                }
                                if (self.recordIdQueryTypes != null) {
                                    synchronized (self.recordIdQueryTypes) {
                                        self.recordIdQueryTypes.clear();
                                    }
                                }
                                // 1 停止录音
                                if ((self.audio != null)&&self.audio.isStarted()) {
                                    LogSwitch.debug("SpeechEngine", "detect recording , stop recorder!");
                                    self.audio.stop();
                                }
                                // 释放录音资源
                                self.audio =null;
                                // 2 清空所有尚未处理的消息
                                for (EngineMessage m : EngineMessage.values()) {
                                    if (m.getKind() == -1
                                            && self.handler.hasMessages(m
                                                    .getCode())) {
                                        self.handler.removeMessages(m
                                                .getCode());
                                        LogSwitch.debug("SpeechEngine",
                                                "clear message: "
                                                        + m.name());
                                    }
                                }
                                // 3 runtime的状态转为NEWED
                                self.state = EngineState.STATE_NEWED;
                            } else {
                                LogSwitch.warn("SpeechEngine",
                                        "Invalid State："
                                                + state.name()
                                                + " when MSG: "
                                                + event.name());
                                break;
                            }
                            // 4 重新发送pending消息
                            self.flushPendingMessages();
                        }
                        sendCallbackMessage(CallbackMessage.MSG_ERROR,
                                msg_obj);
                        break;
                    // Stop applies only while RUNNING. In recorder mode it only stops the
                    // recorder, and the state changes later when onStop's MSG_RECORDER_STOPPED for
                    // this session stops the engine. In cache mode there is no recorder event to
                    // wait for, so the state and the engine are stopped here.
                    case MSG_STOP:
                        if (self.state == EngineState.STATE_RUNNING) {
                            if ((self.audio != null)&&self.audio.isStarted()) {
                                LogSwitch.debug("SpeechEngine", "detect recording , stop recorder!");
                                self.audio.stop();
                            }
                            if (self.params.isEnableCache()) {
                                self.state = EngineState.STATE_STOPPED;
                                if (self.engine != null) {
                                    self.engine.stop();
                                }
                            }
                        } else {
                            LogSwitch.warn("SpeechEngine",
                                    "Invalid State："
                                            + state.name()
                                            + " when MSG: " + event.name());
                            break;
                        }
                        break;
                    case MSG_RELEASE:
                        // Release works from any non-IDLE state and ends in IDLE. It stops and
                        // releases the recorder, cancels the timer, destroys the native engine and
                        // clears the fields. With the shared SDK looper, later messages are still
                        // handled, now against the IDLE state.
                        if (self.state != EngineState.STATE_IDLE) {
                            if (self.state == EngineState.STATE_RUNNING) {
                                if ((self.audio != null)&&self.audio.isStarted()) {
                                    LogSwitch.debug("SpeechEngine", "detect recording , stop recorder!");
                                    self.audio.stop();
                                }
                            }
                            if (self.audio != null) {
                                self.audio.release();
                            }
                            if (self.timeoutTask != null) {
                                self.timeoutTask.cancel();
                            }
                            if (self.engine != null) {
                                self.engine.destroy();
                            }
                            self.state = EngineState.STATE_IDLE;
                            // getLooper here is the handler's own looper, which is the custom
                            // HandlerThread. quit drops any messages still queued, and nulling
                            // looper makes sendEngineMessage post nothing after this.
                            if (self.config.isUseCustomThread()) {
                                getLooper().quit();
                                self.looper = null;
                            }
                            if (self.context != null) {
                                self.context = null;
                            }
                            if (self.config != null) {
                                self.config = null;
                            }
                            self.params = null;
                            if (self.pendingMessages != null) {
                                self.pendingMessages.clear();
                                self.pendingMessages = null;
                            }
                            if (self.recordIdQueryTypes != null) {
                                // The map is cleared under the lock so that a concurrent lookup in
                                // run() completes first. Once the field is null, run() skips the
                                // map altogether.
                                synchronized (self.recordIdQueryTypes) {
                                    self.recordIdQueryTypes.clear();
                                }
                                self.recordIdQueryTypes = null;
                            }
                            self.engine = null;
                        } else {
                            LogSwitch.warn("SpeechEngine",
                                    "Invalid State："
                                            + state.name()
                                            + " when MSG: " + event.name());
                            break;
                        }
                        break;

                    // In any non-IDLE state, passes the key bytes, encoded with the platform
                    // default charset, to engine.opt. A null or empty key is ignored.
                    case MSG_SET_NETWORK:
                        if (self.state != EngineState.STATE_IDLE) {
                            String objkey=(String) msg_obj;
                            if(self.engine!=null&&!TextUtils.isEmpty(objkey)){
                                self.engine.opt(objkey.getBytes());
                            }
                        } else {
                            LogSwitch.warn("SpeechEngine",
                                    "Invalid State："
                                            + state.name()
                                            + " when MSG: " + event.name());
                            break;
                        }
                        break;

                    case MSG_RECORDER_START:
                        // The cookie comes from onStart and must equal the sessionId returned by
                        // audio.start. Otherwise the event belongs to an earlier recording and the
                        // engine is not started for it.
                        if (self.sessionId != (Long) msg_obj) {
                            LogSwitch
                                    .warn("SpeechEngine",
                                            "AudioRecord callback event: MSG_RECORD_START invalid because session is expired.");
                            break;
                        }
                        // Accepted in RUNNING or STOPPED. In any other state, for example after a
                        // cancel reset to NEWED, the engine is not started for this recording.
                        if (self.state == EngineState.STATE_RUNNING
                                || self.state == EngineState.STATE_STOPPED) {
                            boolean embedded = self.params
                                    .getSessionTag().equals("native");
                            if (self.params.getAppKey().equals("")) {
                                self.params.setAppKey(Util
                                        .getDid(self.context));
                            }
                            if (!embedded && self.params.isEnabled()) {
                                self.params.setAudioBufferSize(Util.getNetworkQuality(self.context));
                            }
                            String s = self.params.toString();
                            LogSwitch.debug("SpeechEngine", "SpeechParams:\t" + s);
                            if (self.recordIdQueryTypes != null) {
                                synchronized(self.recordIdQueryTypes) {
                                    String recordId = engine.start(s, self);
                                    LogSwitch.debug("SpeechEngine", "recordId:" + recordId);
                                    if (recordId == null) {
                                        AIError error = new AIError(
                                                70902,
                                                "无法启动引擎!");
                                        self.sendEngineMessage(EngineMessage.MSG_ERROR, error);
                                    } else {
                                        //保存recoreId对应的处理类型，当处理结果回调时需要根据此类型进行不同的处理
                                        self.recordIdQueryTypes.put(recordId, self.params.getParamsName());
                                    }
                                }
                            }
                            // With the session flag set, the previous timer task is cancelled and
                            // a new one is created. It is scheduled only when getMaxWaitTime() is
                            // positive: with 5000 it posts the no-speech MSG_ERROR after that
                            // delay unless VAD start, recorder stop, cancel or release cancels it
                            // first. A value of 0 or less arms nothing.
                            if (self.params.isSessionFlag()) {
                                if (self.timeoutTask != null) {
                                    self.timeoutTask.cancel();
                                }
                                self.timeoutTask = self.new TimeoutTask();
                                try {
                                    if (self.params.getMaxWaitTime() > 0) {
                                        LogSwitch.warn("SpeechEngine", "no Speech timeout:" +self.params.getMaxWaitTime());
                                        AITimer.getInstance().schedule(self.timeoutTask,self.params.getMaxWaitTime());
                                    }
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            LogSwitch.warn("SpeechEngine",
                                    "Invalid State："
                                            + state.name()
                                            + " when MSG: " + event.name());
                            break;
                        }
                        break;
                    case MSG_RECORDER_RECEIVE_DATA:
                        Object[] param = (Object[]) msg_obj;
                        // Buffers from onData carry the recording cookie, and buffers from feed
                        // carry 0. Each is fed to the engine only while RUNNING and is also echoed
                        // to onBufferReceived.
                        long session = (Long) param[0];
                        if (self.sessionId != session) {
                            LogSwitch
                                    .warn("SpeechEngine",
                                            "AudioRecord callback event: MSG_RECORD_RECEIVE_DATA invalid because session is expired.");
                            break;
                        }
                        byte[] buffer = (byte[]) param[1];
                        if (self.state == EngineState.STATE_RUNNING) {
                            if (self.engine != null) {
                                // SpeechParams.isLibraryLoaded chooses between the feed overload
                                // that takes an explicit length and the one that takes only the
                                // array.
                                if (SpeechParams.isLibraryLoaded()) {
                                    self.engine.feed(buffer, buffer.length);
                                } else {
                                    self.engine.feed(buffer);
                                }
                            }
                            sendCallbackMessage(
                                    CallbackMessage.MSG_BUFFER_RECEIVED,
                                    buffer);
                        } else {
                            LogSwitch.warn("SpeechEngine",
                                    "Invalid State：" + state.name()
                                            + " when MSG: " + event.name());
                            break;
                        }
                        break;
                    case MSG_RECORDER_STOPPED:
                        if (self.sessionId != (Long) msg_obj) {
                            LogSwitch
                                    .warn("SpeechEngine",
                                            "AudioRecord callback event: MSG_RECORD_STOPPED invalid because session is expired.");
                            break;
                        }
                        // The timer is cancelled as soon as the cookie matches, even when the
                        // state check below then rejects the event.
                        if (self.timeoutTask != null) {
                            self.timeoutTask.cancel();
                        }

                        // From RUNNING, stopping the engine moves the session to STOPPED, where
                        // its remaining results are still accepted.
                        if (self.state == EngineState.STATE_RUNNING) {
                            self.state = EngineState.STATE_STOPPED;
                            if (self.engine != null) {
                                self.engine.stop();
                            }
                        } else {
                            LogSwitch.warn("SpeechEngine",
                                    "Invalid State："
                                            + state.name()
                                            + " when MSG: " + event.name());
                            break;
                        }
                        break;
                    case MSG_WAKEUP_VAD_START:
                    case MSG_VAD_START:
                        // Speech has been heard, so the no-speech timer is cancelled before
                        // onBeginningOfSpeech is posted. The wakeup VAD start shares this path.
                        if (self.state == EngineState.STATE_RUNNING) {
                            if (self.timeoutTask != null) {
                                self.timeoutTask.cancel();
                            }
                            sendCallbackMessage(
                                    CallbackMessage.MSG_BEGINNING_OF_SPEECH,
                                    null);
                        } else {
                            LogSwitch.warn("SpeechEngine",
                                    "Invalid State："
                                            + state.name()
                                            + " when MSG: " + event.name());
                            break;
                        }
                        break;
                    case MSG_VAD_END:
                        if (self.state == EngineState.STATE_RUNNING) {
                            // With result enabled, VAD end ends the input: the engine and the
                            // recorder are stopped and the state waits in STOPPED for the closing
                            // result. Otherwise the state stays RUNNING and only onEndOfSpeech is
                            // sent.
                            if (self.params.isResultEnabled()) {
                                if (self.engine != null) {
                                    self.engine.stop();
                                }
                                if ((self.audio != null)&&self.audio.isStarted()) {
                                    LogSwitch.debug("SpeechEngine", "detect recording , stop recorder!");
                                    self.audio.stop();
                                }

                                self.state = EngineState.STATE_STOPPED;
                            }
                            sendCallbackMessage(
                                    CallbackMessage.MSG_END_OF_SPEECH,
                                    null);
                        } else {
                            LogSwitch.warn("SpeechEngine",
                                    "Invalid State："
                                            + state.name()
                                            + " when MSG: " + event.name());
                            break;
                        }
                        break;
                    case MSG_WAKEUP_VAD_END:
                        // A wakeup VAD end never stops anything. It only reports end of speech
                        // while RUNNING.
                        if (self.state == EngineState.STATE_RUNNING) {
                            sendCallbackMessage(
                                    CallbackMessage.MSG_END_OF_SPEECH,
                                    null);
                        } else {
                            LogSwitch.warn("SpeechEngine",
                                    "Invalid State："
                                            + state.name()
                                            + " when MSG: " + event.name());
                            break;
                        }
                        break;
                    case MSG_VOLUME_CHANGED:
                        if (self.state == EngineState.STATE_RUNNING) {
                            sendCallbackMessage(CallbackMessage.MSG_RMS_CHANGED,
                                    msg_obj);
                        } else {
                            LogSwitch.warn("SpeechEngine",
                                    "Invalid State："
                                            + state.name()
                                            + " when MSG: " + event.name());
                            break;
                        }
                        break;
                    case MSG_AIENGINE_RESULT:
                        // Every accepted result is forwarded first. A last result then closes the
                        // session: the engine is stopped only if the state is still RUNNING, then
                        // the recorder is stopped, events are purged and the state returns to
                        // NEWED.
                        if (self.state == EngineState.STATE_RUNNING
                                || self.state == EngineState.STATE_STOPPED) {
                            AIResult result = (AIResult) msg_obj;
                            sendCallbackMessage(CallbackMessage.MSG_RESULTS,
                                    result);
                            if (result.isLast()) {
                                LogSwitch.error("SpeechEngine", "isEnd");
                                if (self.state == EngineState.STATE_RUNNING) {
                                    if (self.engine != null) {
                                        self.engine.stop();
                                    }
                                }
                                if ((self.audio != null)&&self.audio.isStarted()) {
                                    LogSwitch.debug("SpeechEngine", "detect recording , stop recorder!");
                                    self.audio.stop();
                                }
                                // 清空所有尚未处理的消息
                                for (EngineMessage m : EngineMessage
                                        .values()) {
                                    if (m.getKind() == -1
                                            && self.handler.hasMessages(m
                                            .getCode())) {
                                        self.handler.removeMessages(m
                                                .getCode());
                                        LogSwitch.debug("SpeechEngine",
                                                "clear message: "
                                                        + m.name());
                                    }
                                }
                                // 3 runtime的状态转为NEWED
                                self.state = EngineState.STATE_NEWED;
                            }
                            // The flush runs after every accepted result, not only the last one. A
                            // deferred one-shot start that is replayed while the state is still
                            // STOPPED is simply deferred again.
                            self.flushPendingMessages();
                        } else {
                            LogSwitch.warn("SpeechEngine",
                                    "Invalid State："
                                            + state.name()
                                            + " when MSG: " + event.name());
                            break;
                        }
                        break;
                    case MSG_WAKEUP_DOA_RESULT:
                        // A direction result always ends the wakeup session. Unlike a wakeup
                        // result, it does not look at params or config, and it does not replay
                        // deferred starts.
                        if (self.state == EngineState.STATE_RUNNING
                                || self.state == EngineState.STATE_STOPPED) {
                            AIResult result = (AIResult) msg_obj;
                            sendCallbackMessage(CallbackMessage.MSG_RESULTS,
                                    result);
                            if (self.engine != null) {
                                self.engine.stop();
                            }
                            if ((self.audio != null)&&self.audio.isStarted()) {
                                LogSwitch.debug("SpeechEngine", "detect recording , stop recorder!");
                                self.audio.stop();
                            }
                            // 清空所有尚未处理的消息
                            for (EngineMessage m : EngineMessage.values()) {
                                if (m.getKind() == -1
                                        && self.handler.hasMessages(m
                                                .getCode())) {
                                    self.handler.removeMessages(m
                                            .getCode());
                                    LogSwitch.debug("SpeechEngine",
                                            "clear message: "
                                                    + m.name());
                                }
                            }
                            // 3 runtime的状态转为NEWED
                            self.state = EngineState.STATE_NEWED;
                        } else {
                            LogSwitch.warn("SpeechEngine",
                                    "Invalid State："
                                            + state.name()
                                            + " when MSG: " + event.name());
                            break;
                        }
                        break;
                    case MSG_WAKEUP_RESULT:
                        if (self.state == EngineState.STATE_RUNNING
                                || self.state == EngineState.STATE_STOPPED) {
                            AIResult result = (AIResult) msg_obj;
                            sendCallbackMessage(CallbackMessage.MSG_RESULTS,
                                    result);
                            boolean isWakeupEnd = false;
                            // The wakeup result ends the session here only for a LocalEddParams
                            // request with result enabled and DOA disabled. With DOA enabled, the
                            // session stays open and a later MSG_WAKEUP_DOA_RESULT closes it.
                            if (TextUtils.equals(self.params.getParamsName(), "LocalEddParams") && self.params.isResultEnabled()) {
                                isWakeupEnd = true;
                                LogSwitch.debug("SpeechEngine", "isWakeupEnd " + self.params.getParamsName());
                            } else {
                                LogSwitch.debug("SpeechEngine", "is not WakeupEnd " + self.params.getParamsName());
                            }
                            //根据是否使能波束角来处理结果
                            boolean isDoaEnabled = false;
                            // DOA is read only when the edd config is an AudioFrontConfig, and any
                            // other type counts as DOA disabled.
                            JsonSerializable edd = self.config.getEddConfig();
                            if (edd instanceof  AudioFrontConfig){
                                AudioFrontConfig eddConfig = (AudioFrontConfig) edd;
                                LogSwitch.debug("SpeechEngine", "localEddConfig");
                                isDoaEnabled = eddConfig.isDoaEnable();
                            }
                            if (isWakeupEnd && !isDoaEnabled) {
                                // 在唤醒词被确定的时候，关闭所有的本地资源
                                if (self.engine != null) {
                                    self.engine.stop();
                                }
                                if ((self.audio != null)&&self.audio.isStarted()) {
                                    LogSwitch.debug("SpeechEngine", "detect recording , stop recorder!");
                                    self.audio.stop();
                                }

                                // 清空所有尚未处理的消息
                                for (EngineMessage m : EngineMessage
                                        .values()) {
                                    if (m.getKind() == -1
                                            && self.handler.hasMessages(m
                                            .getCode())) {
                                        self.handler.removeMessages(m
                                                .getCode());
                                        LogSwitch.debug("SpeechEngine",
                                                "clear message: "
                                                        + m.name());
                                    }
                                }
                                // 3 runtime的状态转为NEWED
                                self.state = EngineState.STATE_NEWED;
                            }
                        } else {
                            LogSwitch.warn("SpeechEngine",
                                    "Invalid State："
                                            + state.name()
                                            + " when MSG: " + event.name());
                            break;
                        }
                        break;
                    default:
                        break;
                }

                if (event != EngineMessage.MSG_RECORDER_RECEIVE_DATA
                        && event != EngineMessage.MSG_VOLUME_CHANGED) {
                    if (state != null)
                        LogSwitch.debug("SpeechEngine",
                                "[Next]:" + "\t" + state.name());
                }
            }

        };

        // Listener callbacks run on the callback looper in the order they were posted. Because
        // each one reads listener at delivery time, callbacks still queued after release see null
        // and are skipped.
        mainHandler = new Handler(mainLooperOf(self)) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                CallbackMessage event = CallbackMessage.fromCode(msg.what);
                switch (event) {
                    case MSG_INIT:
                        if (self.listener != null) {
                            self.listener.onInit((Integer) msg.obj);
                        }
                        break;
                    case MSG_BEGINNING_OF_SPEECH:
                        if (self.listener != null) {
                            self.listener.onBeginningOfSpeech();
                        }
                        break;
                    case MSG_BUFFER_RECEIVED:
                        byte[] data = (byte[]) msg.obj;
                        if (self.listener != null) {
                            self.listener.onBufferReceived(data);
                        }
                        break;
                    case MSG_END_OF_SPEECH:
                        if (self.listener != null) {
                            self.listener.onEndOfSpeech();
                        }
                        break;
                    case MSG_RECORED_STOPPED:
                        if (self.listener != null) {
                        }
                        break;
                    case MSG_RECORED_RELEASED:
                        if (self.listener != null) {
                        }
                        break;
                    case MSG_ERROR:
                        if (self.listener != null) {
                            self.listener.onError((AIError) msg.obj);
                        }
                        break;
                    case MSG_READY_FOR_SPEECH:
                        if (self.listener != null) {
                            self.listener.onReadyForSpeech();
                        }
                        break;
                    case MSG_RESULTS:
                        if (self.listener != null) {
                            self.listener.onResults((AIResult) msg.obj);
                        }
                        break;
                    case MSG_RMS_CHANGED:
                        if (self.listener != null) {
                            self.listener.onRmsChanged((Float) msg.obj);
                        }
                        break;
                    default:
                        break;

                }
            }
        };
        // NEW the engine here
        sendEngineMessage(EngineMessage.MSG_NEW, null);
    }

    /**
     * 设置回调接口
     *
     * @param listener
     * @return void
     */
    public void setListener(RecognizerCallback listener) {
        // A plain field write that is not posted to either handler. It applies to every callback
        // delivered after the write, including callbacks that are already queued.
        this.listener = listener;
    }



    /**
     * 开始音频数据采集,并识别
     *
     * @param params 传入参数
     * @return void
     */
    public void start(SpeechParams params) {
        // handler is null only before initialize, so a start issued that early is dropped with a
        // log and no callback.
        if (handler == null) {
            LogSwitch.error("SpeechEngine",
                    "must init engine before call start!");
            return;
        }
        SpeechParams p = null;

        try {
            // The handler thread later sets the app key and buffer size on the clone, which leaves
            // the caller's object unchanged by those calls.
            p = (SpeechParams) params.clone();
            sendEngineMessage(EngineMessage.MSG_START, p);
        } catch (CloneNotSupportedException e) {
            // A failed clone is printed and the start is dropped with no callback.
            e.printStackTrace();
            return;
        }
    }

    /**
     * 停止采集数据并请求识别
     *
     * @param
     * @return void
     */
    public void stop() {
        if (handler == null) {
            LogSwitch.error("SpeechEngine",
                    "must init engine before call stop!");
            return;
        }
        // What stop does depends on the mode and state. The MSG_STOP case in the handler decides
        // it.
        sendEngineMessage(EngineMessage.MSG_STOP, null);
    }

    /**
     * 取消识别
     */
    public void cancel() {
        if (handler == null) {
            LogSwitch.error("SpeechEngine",
                    "must init engine before call cancel!");
            return;
        }
        sendEngineMessage(EngineMessage.MSG_CANCEL, null);
    }

    /**
     * 释放engine对象
     *
     * @return void
     */
    public void release() {
        if (handler == null) {
            LogSwitch.error("SpeechEngine",
                    "must init engine before call release!");
            return;
        }
        // These fields are cleared at once on the calling thread while MSG_RELEASE is still
        // queued. From then on run() no longer filters VAD output, reports JSON errors or routes
        // edd results, and queued callbacks are not delivered.
        sendEngineMessage(EngineMessage.MSG_RELEASE, null);
        listener = null;
        filter = null;
        errorChecker = null;
        eddResultHandler = null;
    }

    public void feed(byte[] data) {
        if (handler == null) {
            LogSwitch.error("SpeechEngine",
                    "must init engine before call feed!");
            return;
        }

        // Fed data is tagged with session 0. MSG_RECORDER_RECEIVE_DATA accepts it only while
        // sessionId is 0, that is, in a cache-mode session, which sets it back to 0 after any
        // audio.start(), and only in STATE_RUNNING.
        Object[] param = new Object[]{0l, data};
        // The array is posted as given, without the copy that onData makes. The caller must
        // therefore not change it until the engine thread has fed it.
        sendEngineMessage(EngineMessage.MSG_RECORDER_RECEIVE_DATA, param);
    }

    public void setNetwork(String objKey) {
        if (handler == null) {
            LogSwitch.error("SpeechEngine",
                    "must init engine before call opt!");
            return;
        }
        // Routed through the engine thread, so the key is applied in order with the other
        // requests.
        sendEngineMessage(EngineMessage.MSG_SET_NETWORK,objKey);
    }

    public long getEngineHandle() {
        // Reads the native handle directly on the calling thread. engine is null before MSG_NEW
        // has run and after release.
        return engine.getHandle();
    }

    protected final void flushPendingMessages() {
        // Replays deferred starts in their original order. sendMessageAtFrontOfQueue places each
        // message ahead of the one before it, so they are reversed through a stack first. For
        // example, queue A,B pops B and then A, which leaves A at the front with B behind it,
        // ahead of everything else.
        Stack<Message> stack = new Stack<Message>();
        if (pendingMessages != null) {
            while (!pendingMessages.isEmpty()) {
                Message msg = pendingMessages.remove();
                stack.push(msg);
            }
        }
        while (!stack.isEmpty()) {
            Message msg = stack.pop();
            handler.sendMessageAtFrontOfQueue(msg);
        }
    }

    private void sendEngineMessage(EngineMessage event, Object o) {
        // Posts nothing while looper is null, which is the case before initialize and after a
        // custom-thread release.
        if (looper != null)
            Message.obtain(handler, event.getCode(), o).sendToTarget();
    }


    private void sendCallbackMessage(CallbackMessage event, Object o) {
        // Posts nothing until initialize has created mainHandler.
        if(mainHandler != null) {
            Message.obtain(mainHandler, event.getCode(), o).sendToTarget();
        }
    }

    @Override
    public void onStart(long cookie) {
        // Recorder callbacks only post messages, and the cookie travels with each one for the
        // session check on the engine thread. onReadyForSpeech is posted right away, before the
        // engine start has been handled.
        sendEngineMessage(EngineMessage.MSG_RECORDER_START, cookie);
        sendCallbackMessage(CallbackMessage.MSG_READY_FOR_SPEECH, null);

    }

    @Override
    public void onData(long cookie, byte[] buffer, int bufferLength) {
        // Copies exactly bufferLength bytes into a new array, so the queued message keeps its own
        // data whatever later happens to buffer.
        byte[] retBuf = new byte[bufferLength];
        System.arraycopy(buffer, 0, retBuf, 0, bufferLength);
        Object[] obj = new Object[]{cookie, retBuf};
        sendEngineMessage(EngineMessage.MSG_RECORDER_RECEIVE_DATA, obj);
    }

    @Override
    public void onStop(long cookie) {
        // The cookie lets the engine thread ignore a stop that belongs to an earlier recording.
        // The listener-side MSG_RECORED_STOPPED is posted in every case.
        sendEngineMessage(EngineMessage.MSG_RECORDER_STOPPED, cookie);
        sendCallbackMessage(
                CallbackMessage.MSG_RECORED_STOPPED, null);

    }

    @Override
    public void onError(AIError error) {
        // In RUNNING or STOPPED, the resulting MSG_ERROR tears down the session and drops the
        // recorder object.
        sendEngineMessage(EngineMessage.MSG_ERROR, error);
    }

    @Override
    public void onVadStart() {
        // The VAD and wakeup callbacks from here on only post the matching EngineMessage. Their
        // state checks and effects live in the engine handler.
        sendEngineMessage(EngineMessage.MSG_VAD_START, null);
    }

    @Override
    public void onVadEnd() {
        sendEngineMessage(EngineMessage.MSG_VAD_END, null);
    }

    @Override
    public void onVolume(float rmsdb) {
        sendEngineMessage(EngineMessage.MSG_VOLUME_CHANGED, rmsdb);
    }

    @Override
    public void onWakeupVadStart() {
        sendEngineMessage(EngineMessage.MSG_WAKEUP_VAD_START, null);

    }

    @Override
    public void onWakeupVadEnd() {
        sendEngineMessage(EngineMessage.MSG_WAKEUP_VAD_END, null);
    }

    @Override
    public void onWakeupResult(AIResult result) {
        // Handled only in RUNNING or STOPPED, where it is forwarded as a result and may end the
        // session.
        sendEngineMessage(EngineMessage.MSG_WAKEUP_RESULT, result);
    }

    @Override
    public void onDoaResult(AIResult result) {
        // Handled only in RUNNING or STOPPED, where it always ends the session after forwarding.
        sendEngineMessage(EngineMessage.MSG_WAKEUP_DOA_RESULT, result);
    }

    /**
     * Builds the serial-number path list. With no storage path, it is the file in the resource
     * directory, plus a second path joined by a comma when external storage is mounted. With a
     * storage path, it is a single file there. For example, resource dir /r and mounted storage /s
     * give /r/.serialNum,/s/.serialNum.
     */
    private boolean ensureSerialNum(AIEngineConfig config) {
        // 设置序列号文件的路径
        String snPath;
        if (config.getResStoragePath().equals("")) {
            snPath = Util.getResourceDir(context) + File.separator + ".serialNum";
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                try {
                    snPath += "," + Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator + ".serialNum";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            snPath = config.getResStoragePath() + File.separator + ".serialNum";
        }
        config.setSerialNumPath(snPath);
        //如果没有指定resFileDirPath，则将证书文件写入resDir目录中
        if (config.getResStoragePath().equals("") && config.getProvisionConfig().prepare(context) == -1) {
            sendEngineMessage(
                    EngineMessage.MSG_ERROR,
                    new AIError(70913,
                            "证书文件准备失败，请检查provision.file文件是否存放在assets目录下"));
            return false;
        }
        return true;
    }

    /**
     * 当结果最后一条送到主线程后<br/>
     * 如果要取消multi_mode下后续的其他结果，则可以调用此方法取消msg<br/>
     */
    public void removeResultMessages() {
        // Removes only the MSG_RESULTS still queued for the listener. Results already delivered,
        // and results the engine thread has not posted yet, are unaffected.
        if (mainHandler != null) {
            mainHandler.removeMessages(CallbackMessage.MSG_RESULTS.getCode());
        }
    }

}
