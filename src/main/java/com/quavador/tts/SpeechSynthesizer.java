/*
 * Runs text-to-speech as a state machine on a worker Handler: the public methods only post
 * EngineMessages, and only that handler changes PlayerState, the engine, the text queue and the
 * block queue. The constructor posts MSG_NEW, which creates the SpeechEngine2. Start then builds a
 * one-item text queue, sets up a cloud or native SynthesisEngine on first use, and asks the engine
 * to synthesize. EngineListener turns binary results into feed messages, decoding MP3 to PCM for
 * native requests tagged "cloud". The worker wraps that audio in AudioBlocks for the shared
 * BlockQueue and adds an empty end block once the text is done. PlayerListener sends completion
 * and errors back to the worker and playback events to the main handler, which is the only caller
 * of the SynthesisListener.
 */
package com.quavador.tts;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.EngineConfig;
import com.quavador.audio.AudioCallback;
import com.quavador.common.AIConstant;
import com.quavador.common.LogSwitch;
import com.quavador.common.SdkLooperThread;
import com.quavador.common.Util;
import com.quavador.speech.RecognizerCallback;
import com.quavador.speech.SpeechEngine2;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/**
 * SDK合成器 {@link SpeechSynthesizer} <br>
 * SDK Synthesizer{@link SpeechSynthesizer}
 */
public final 
class SpeechSynthesizer {

    /**
     * Commands and engine events processed by the worker handler; each value is used as the
     * Message.what code, so values must stay distinct for fromValue to map them back.
     */
    public enum EngineMessage { 
        MSG_NEW(1), 
        MSG_START(2), 
        MSG_STOP(3), 
        MSG_PAUSE(4),
        MSG_RESUME(5), 
        MSG_RELEASE(6), 
        MSG_ERROR(7), 
        MSG_FEED_DATA_BY_CHUNK(8),
        MSG_FEED_DATA_BY_STREAM(9),
        MSG_COMPLETED(10),
        MSG_SETUP_VOLUME(11);

        private int value;
        
        EngineMessage(int value){
            this.value = value;
        }
        
        public int getValue() {
			return value;
		}

		/**
		 * Scans all constants and returns the first with a matching value; an unknown code, such
		 * as 0 or 12, yields null.
		 */
		public static EngineMessage fromValue(int value) {
        	for(EngineMessage msg : EngineMessage.values()){
        		if(value == msg.value){
        			return msg;
        		}
        	}
        	return null;
        }
    }

    /**
     * Codes posted to the main handler; MSG_BUFFER_PROGRESS and MSG_STOPPED are received there but
     * call no listener method, since its switch gives them no call.
     */
    public enum CallbackMessage {
        MSG_INIT(0), 
        MSG_SPEAK_READY(1), 
        MSG_COMPLETED(2), 
        MSG_ERROR(3), 
        MSG_BUFFER_PROGRESS(4),
        MSG_SPEAK_PROGRESS(5), 
        MSG_STOPPED(6),
        MSG_BUFFER_RECEIVED(7);
        
        private int value;
        
        CallbackMessage(int value){
            this.value = value;
        }
        
        public int getValue() {
			return value;
		}

		public static CallbackMessage fromValue(int value) {
        	for(CallbackMessage msg : CallbackMessage.values()){
        		if(value == msg.value){
        			return msg;
        		}
        	}
        	return null;
        }
    }

    /**
     * MSG_NEW moves IDLE to INITIALIZED, MSG_START moves INITIALIZED or STOPPED to STARTED, pause
     * and resume switch between STARTED and PAUSED, stop leads to STOPPED, a matching completion
     * or an error returns to INITIALIZED, and release returns to IDLE.
     */
    public enum PlayerState {
        STATE_IDLE, 
        STATE_INITIALIZED, 
        STATE_STARTED, 
        STATE_STOPPED, 
        STATE_PAUSED
    }

    /**
     * Looper of the worker handler; it is set to null only when release quits a custom thread,
     * after which sendMessage drops every command.
     */
    Looper looper;
    private Handler workHandler;
    /**
     * Delivers SynthesisListener calls on the app's main looper, or on a private HandlerThread
     * when unit testing.
     */
    Handler mainHandler;
    Context context;
    /**
     * Changed only inside the worker handler, so each transition follows message order.
     */
    PlayerState state = PlayerState.STATE_IDLE;
    private SynthesisListener listener;

    TtsParams params;
    SpeechEngine2 engine;
    EngineConfig config;

    SynthesisSession session ;
    SynthesisEngine synthesizer;

    /**
     * Rebuilt by each start; it holds at most one item, the whole text, and its head is the item
     * whose audio is being fed.
     */
    Queue<TextItem> textQueue;
    /**
     * Created on the first start and handed to the SynthesisEngine through setBlockQueue; the feed
     * handlers enqueue into it and call notifyDataReady after each block.
     */
    BlockQueue blockQueue;
    /**
     * Non-null while MP3 decoding is set up; MP3Decoder is used through static init, decode and
     * destroy calls, so this field only records whether init has run without a matching destroy.
     */
    MP3Decoder decoder;
    /**
     * Session id returned by the latest startSession; MSG_COMPLETED compares the player's id
     * against it so that completion of an earlier session is ignored.
     */
    long sessionId;

    /**
     * @param listener      合成器回调， 用来接收引擎返回的事件以及数据 <br>
     *                      Synthesized Callback used to receive the data and events that has been returned by Engine
     * @param config        引擎配置 <br>
     *                      Engine config
     */
    public SpeechSynthesizer(SynthesisListener listener, EngineConfig config) {
        context = config.getContext();
        this.config = config;
        this.listener = listener;

        // The instance initializer starts the HandlerThread before getLooper is called, so a
        // looper exists when the Handler is built.
        this.mainHandler = new Handler(
                Util.isUnitTesting() ?
                        new HandlerThread("handlerThread-SpeechEngine") {{
                            start();
                        }}.getLooper() : context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Each case checks the listener for null because release clears it on the caller's
                // thread while callbacks may still be queued here.
                CallbackMessage mMessage = CallbackMessage.fromValue(msg.what);
                switch (mMessage) {
                    case MSG_INIT:
                        if (SpeechSynthesizer.this.listener != null)
                            SpeechSynthesizer.this.listener.onInit((Integer) msg.obj);
                        break;
                    case MSG_SPEAK_READY:
                        if (SpeechSynthesizer.this.listener != null)
                            SpeechSynthesizer.this.listener.onSpeakReady();
                        break;
                    case MSG_SPEAK_PROGRESS: {
                        // Array built by PlayerListener.onFormat as Integer beginPos, Integer
                        // endPos, Boolean finished, unboxed in that order.
                        Object[] tmp = (Object[]) msg.obj;
                        int beginPos = (Integer) tmp[0];
                        int endPos = (Integer) tmp[1];
                        boolean isRefTextTTSFinished = (Boolean) tmp[2];
                        if (SpeechSynthesizer.this.listener != null)
                            SpeechSynthesizer.this.listener.onProgress(beginPos, endPos, isRefTextTTSFinished);
                    }
                    break;
                    case MSG_BUFFER_PROGRESS:
                        break;
                    case MSG_BUFFER_RECEIVED: {
                        if (SpeechSynthesizer.this.listener != null) {
                            byte[] buffer = (byte[]) msg.obj;
                            SpeechSynthesizer.this.listener.onBufferReceived(buffer);
                        }
                    }
                    break;
                    case MSG_COMPLETED:
                        if (SpeechSynthesizer.this.listener != null)
                            SpeechSynthesizer.this.listener.onCompleted();
                        break;
                    case MSG_ERROR:
                        if (SpeechSynthesizer.this.listener != null)
                            SpeechSynthesizer.this.listener.onError((AIError) msg.obj);
                        break;
                    default:
                        break;
                }
            }

        };

        // A custom-thread config or a unit test gets its own HandlerThread named from the config
        // tag, which release quits only for the custom-thread config; otherwise the worker shares
        // the SDK looper thread, which this class never quits.
        if (config.isUseCustomThread() || Util.isUnitTesting()) {
            looper = new HandlerThread(this.config.getTag() + " msg handle th") {{
                start();
            }}.getLooper();
        } else {
            looper = SdkLooperThread.getInstance().getLooper();
        }
        // All engine control and state changes run on this handler one message at a time; no
        // locking is used around the fields it touches.
        workHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                EngineMessage currentMessage = EngineMessage.fromValue(msg.what);
                // Feed messages arrive once per audio piece, so they skip the per-event state
                // logging done for the others.
                if (currentMessage != EngineMessage.MSG_FEED_DATA_BY_STREAM && currentMessage != EngineMessage.MSG_FEED_DATA_BY_CHUNK) {
                    LogSwitch.debug("SpeechSynthesizer", ">>>>>>Event: " + currentMessage.name());
                    LogSwitch.debug("SpeechSynthesizer", "[Current]:" + state.name());
                }
                switch (currentMessage) {

                    case MSG_NEW:
                        if (state == PlayerState.STATE_IDLE) {

                            // The engine is created once; MSG_NEW is posted only by the
                            // constructor, and release nulls the engine without posting another
                            // MSG_NEW.
                            if(engine == null){
                                engine = new SpeechEngine2();
                                engine.initialize(new EngineListener(), config);
                            }

                            LogSwitch.debug("SpeechSynthesizer", "transfer:" + state + " to:" + PlayerState.STATE_INITIALIZED);
                            state = PlayerState.STATE_INITIALIZED;
                        } else {
                            LogSwitch.warn("SpeechSynthesizer", "Invalid State："
                                    + state.name()
                                    + " when MSG: "
                                    + currentMessage.name());
                        }
                        break;

                    case MSG_START:
                        if (state == PlayerState.STATE_INITIALIZED ||
                                state == PlayerState.STATE_STOPPED) {

                            // This is the clone made in start. The worker may call setText on it
                            // without touching the caller's object.
                            params = (TtsParams) msg.obj;
                            // The whole text becomes a single TextItem; a blank text such as three
                            // spaces leaves the queue empty.
                            Queue<TextItem> queue = new LinkedList<TextItem>();
                            String catText = params.getText();
                            // An empty or blank text queues no item, so it is reported as invalid.
                            if (catText.trim().length() > 0) {
                                queue.add(new TextItem(catText));
                            }
                            textQueue = queue;

                            if (textQueue.isEmpty()) {
                                // The error is posted back to this handler rather than handled
                                // inline; since state is still INITIALIZED or STOPPED, MSG_ERROR
                                // later stops the synthesizer, cancels the engine, sets
                                // INITIALIZED and forwards error 72203 to the listener.
                                SpeechSynthesizer.this.sendMessage(EngineMessage.MSG_ERROR,
                                        new AIError(72203, "无效的合成文本"));
                                break;
                            }

                            // Engine choice, block queue wiring and init happen only on the first
                            // start; later starts reuse that synthesizer even if isNative or the
                            // sample rate differs.
                            if (session == null) {
                                session = new SynthesisSession();
                                // A request without isNative selects the cloud engine, whatever
                                // its tag, as EngineListener hands its audio over in whole chunks.
                                // Any isNative request selects the native engine.
                                if (!params.isNative()) {
                                    synthesizer = new CloudSynthesisEngine();
                                } else {
                                    synthesizer = new NativeSynthesisEngine();
                                }
                                if (blockQueue == null) {
                                    blockQueue = new BlockQueue();
                                }
                                synthesizer.setBlockQueue(blockQueue);
                                synthesizer.setListener(new PlayerListener());
                                synthesizer.init(context, params.getStreamType(), params.getSampleRate().getValue());
                            }

                            // These run on every start, so each request gets its own request id,
                            // stream type and a new session id for matching completion.
                            synthesizer.setRequestId(params.getRequestId());
                            synthesizer.setAudioType(params.getStreamType());
                            sessionId = synthesizer.startSession();

                            // peek leaves the item at the head, where the stream feed handler tags
                            // each AudioBlock with it until the empty end marker polls it.
                            TextItem itemTaskText = textQueue.peek();
                            if (itemTaskText != null && !TextUtils.isEmpty(itemTaskText.getText())) {
                                params.setText(itemTaskText.getText());
                                // The decoder is set up only for a native request tagged "cloud",
                                // the case in which EngineListener decodes MP3 results.
                                if (decoder == null && params.isNative() && TextUtils.equals(params.getSessionTag(), "cloud")) {
                                    decoder = new MP3Decoder();
                                    MP3Decoder.init();
                                }
                                // Results for this request come back through the EngineListener
                                // given to initialize, which posts them here as feed messages.
                                engine.start(params);
                            }

                            LogSwitch.debug("SpeechSynthesizer", "transfer:" + state + " to:" + PlayerState.STATE_STARTED);
                            state = PlayerState.STATE_STARTED;
                        } else {
                            LogSwitch.warn("SpeechSynthesizer", "Invalid State："
                                    + state.name()
                                    + " when MSG: "
                                    + currentMessage.name());
                        }
                        break;

                    case MSG_STOP:
                        if (state == PlayerState.STATE_STARTED
                                || state == PlayerState.STATE_PAUSED) {

                            // Playback is stopped before the engine is cancelled, and pending
                            // stream feed messages are removed so audio already posted for the old
                            // request is not enqueued; later feeds are refused because state
                            // becomes STOPPED.
                            if (synthesizer != null) {
                                synthesizer.stop();
                            }

                            if (engine != null) {
                                engine.cancel();
                                engine.removeResultMessages();
                                removeMessages(EngineMessage.MSG_FEED_DATA_BY_STREAM.getValue());
                                // Destroying the decoder here means the next start calls
                                // MP3Decoder.init again for a native cloud request.
                                if (decoder != null) {
                                    MP3Decoder.destroy();
                                    decoder = null;
                                }
                            }

                            LogSwitch.debug("SpeechSynthesizer", "transfer:" + state + " to:" + PlayerState.STATE_STOPPED);
                            state = PlayerState.STATE_STOPPED;

                            Message.obtain(mainHandler, CallbackMessage.MSG_STOPPED.getValue(), null).sendToTarget();
                        } else {
                            LogSwitch.warn("SpeechSynthesizer", "Invalid State："
                                    + state.name()
                                    + " when MSG: "
                                    + currentMessage.name());
                        }
                        break;

                    case MSG_RESUME:

                        // Resume is accepted only from PAUSED; from any other state it is logged
                        // and ignored.
                        if (state == PlayerState.STATE_PAUSED) {

                            if (synthesizer != null) {
                                synthesizer.resume();
                            }

                            LogSwitch.debug("SpeechSynthesizer", "transfer:" + state + " to:" + PlayerState.STATE_STARTED);
                            state = PlayerState.STATE_STARTED;
                        } else {
                            LogSwitch.warn("SpeechSynthesizer", "Invalid State："
                                    + state.name()
                                    + " when MSG: "
                                    + currentMessage.name());
                        }

                        break;

                    case MSG_PAUSE:
                        // Only the synthesizer is paused, and feed messages are still accepted in
                        // PAUSED, so audio keeps filling the block queue while playback waits.
                        if (state == PlayerState.STATE_STARTED) {

                            if (synthesizer != null) {
                                synthesizer.pause();
                            }

                            LogSwitch.debug("SpeechSynthesizer", "transfer:" + state + " to:" + PlayerState.STATE_PAUSED);
                            state = PlayerState.STATE_PAUSED;
                        } else {
                            LogSwitch.warn("SpeechSynthesizer", "Invalid State："
                                    + state.name()
                                    + " when MSG: "
                                    + currentMessage.name());
                        }

                        break;

                    case MSG_RELEASE:

                        // Release is refused only in IDLE, so a second release just logs a
                        // warning.
                        if (state != PlayerState.STATE_IDLE) {

                            if (synthesizer != null)
                                synthesizer.release();

                            if (engine != null) {
                                engine.release();
                                engine = null;
                            }

                            if (decoder != null) {
                                MP3Decoder.destroy();
                                decoder = null;
                            }

                            // Only a custom-thread looper is quit; nulling looper makes
                            // sendMessage drop later commands, while the shared SDK looper keeps
                            // running.
                            if (config.isUseCustomThread()) {
                                getLooper().quit();
                                looper = null;
                            }

                            if (context != null) {
                                context = null;
                            }
                            LogSwitch.debug("SpeechSynthesizer", "transfer:" + state + " to:" + PlayerState.STATE_IDLE);
                            state = PlayerState.STATE_IDLE;
                        } else {
                            LogSwitch.warn("SpeechSynthesizer", "Invalid State："
                                    + state.name()
                                    + " when MSG: "
                                    + currentMessage.name());
                        }
                        break;

                    case MSG_SETUP_VOLUME:

                        // volumes is the two-element array built by setVolume, left then right;
                        // the request is dropped in IDLE or before the first start creates the
                        // synthesizer.
                        if (state != PlayerState.STATE_IDLE
                                && synthesizer != null) {
                            float[] volumes = (float[]) msg.obj;
                            synthesizer.setVolume(volumes[0], volumes[1]);
                        }
                        break;

                    case MSG_ERROR:

                        // Errors from the engine, the player or an invalid text all land here;
                        // returning to INITIALIZED lets the next start be accepted, and the error
                        // object is forwarded unchanged to the listener.
                        if (state != PlayerState.STATE_IDLE) {

                            if (synthesizer != null) {
                                synthesizer.stop();
                            }

                            engine.cancel();

                            LogSwitch.debug("SpeechSynthesizer", "transfer:" + state + " to:" + PlayerState.STATE_INITIALIZED);
                            state = PlayerState.STATE_INITIALIZED;
                            Message.obtain(mainHandler, CallbackMessage.MSG_ERROR.getValue(), msg.obj).sendToTarget();
                        }

                        break;

                    case MSG_FEED_DATA_BY_STREAM:
                        // Stream feeds are accepted while PAUSED too, so buffering continues
                        // during a pause.
                        if (state == PlayerState.STATE_STARTED || state == PlayerState.STATE_PAUSED) {
                            // An empty array marks the end of one item's audio: the item is
                            // dropped and the next started if any; otherwise an AudioBlock with
                            // null item and data is queued as the end marker and notifyDataReady
                            // is called with true.
                            if (((byte[]) msg.obj).length == 0) {
                                textQueue.poll();
                                TextItem itemTaskText = textQueue.peek();
                                if (itemTaskText != null && !TextUtils.isEmpty(itemTaskText.getText())) {
                                    params.setText(itemTaskText.getText());
                                    // With one-item queues the else branch is taken; this path
                                    // would start a further item and set up the decoder again,
                                    // since EngineListener destroys it at the end of a
                                    // cloud-tagged native item.
                                    if (decoder == null && params.isNative() && TextUtils.equals(params.getSessionTag(), "cloud")) {
                                        decoder = new MP3Decoder();
                                        MP3Decoder.init();
                                    }
                                    engine.start(params);
                                } else {
                                    // 空块表示合成结束
                                    SynthesisBlock audioBlock = new AudioBlock(null, null);
                                    blockQueue.enqueue(audioBlock);
                                    synthesizer.notifyDataReady(true);
                                }
                            } else {
                                // Audio pieces are tagged with the head item; a piece arriving
                                // after the end marker has emptied the queue is dropped.
                                TextItem currentTask = textQueue.peek();
                                if (currentTask != null) {
                                    AudioBlock audioBlock = new AudioBlock(currentTask, (byte[]) msg.obj);
                                    blockQueue.enqueue(audioBlock);
                                    synthesizer.notifyDataReady(false);
                                }
                            }
                        }

                        break;

                    case MSG_FEED_DATA_BY_CHUNK:
                        if (state == PlayerState.STATE_STARTED || state == PlayerState.STATE_PAUSED) {
                            // A chunk carries all audio of the head item, so the item is polled at
                            // once; an empty chunk enqueues nothing but still ends the item.
                            TextItem currentTask = textQueue.poll();
                            if (currentTask != null) {
                                if(((byte[]) msg.obj).length != 0){
                                    AudioBlock audioBlock = new AudioBlock(currentTask, (byte[]) msg.obj);
                                    blockQueue.enqueue(audioBlock);
                                    synthesizer.notifyDataReady(false);
                                }
                            }
                            // Then the next item is started or, as with the stream end, an
                            // end-marker block is queued and notifyDataReady(true) called; unlike
                            // the stream path, no decoder is set up here.
                            TextItem nextTask = textQueue.peek();
                            if (nextTask != null && !TextUtils.isEmpty(nextTask.getText())) {
                                params.setText(nextTask.getText());
                                engine.start(params);
                            } else {
                                SynthesisBlock audioBlock = new AudioBlock(null, null);
                                blockQueue.enqueue(audioBlock);
                                synthesizer.notifyDataReady(true);
                            }
                        } else {
                            LogSwitch.warn("SpeechSynthesizer", "Invalid State："
                                    + state.name()
                                    + " when MSG: "
                                    + currentMessage.name());
                        }

                        break;

                    case MSG_COMPLETED:

                        // The id comes from PlayerListener.onOpen; a match sends onCompleted and
                        // returns to INITIALIZED from whatever state, while an old id, say 3 when
                        // sessionId is 4, is only logged.
                        long playerSessionId = (Long) msg.obj;
                        if (playerSessionId == sessionId) {
                            LogSwitch.debug("SpeechSynthesizer", "MSG_COMPLETED seesionId:" + playerSessionId + "  mAIPlayerSessionId : " + sessionId);
                            Message.obtain(mainHandler, CallbackMessage.MSG_COMPLETED.getValue(), null).sendToTarget();
                            LogSwitch.debug("SpeechSynthesizer", "transfer:" + state + " to:" + PlayerState.STATE_INITIALIZED);
                            state = PlayerState.STATE_INITIALIZED;
                        } else {
                            LogSwitch.debug("SpeechSynthesizer", "player session expired");
                        }
                        break;
                }

                if (currentMessage != EngineMessage.MSG_FEED_DATA_BY_STREAM && currentMessage != EngineMessage.MSG_FEED_DATA_BY_CHUNK) {
                    LogSwitch.debug("SpeechSynthesizer", "[Next]:\t" + state.name());
                }
            }
        };
        // This is queued before any caller command can be. The handler runs messages in order, so
        // MSG_NEW is always handled before a start issued right after construction.
        sendMessage(EngineMessage.MSG_NEW, null);
    }

    /**
     * 开始语音合成
     *
     * @param speechParams 合成开始参数 <br>
     */
    public void start(TtsParams speechParams) {
        // If clone throws, the stack trace is printed and no MSG_START is posted, so the call has
        // no effect.
        try {
            TtsParams param = (TtsParams) speechParams.clone();
            sendMessage(EngineMessage.MSG_START, param);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 暂停合成。
     */
    public void pause() {
        // Like the other commands this only posts a message; its effect depends on the worker
        // state when handled, so a pause right after start applies after MSG_START.
        sendMessage(EngineMessage.MSG_PAUSE, null);
    }

    /**
     * 恢复合成。
     */
    public void resume() {
        sendMessage(EngineMessage.MSG_RESUME, null);
    }

    /**
     * 停止合成
     */
    public void stop() {
        sendMessage(EngineMessage.MSG_STOP, null);
    }

    /**
     * 释放合成器资源
     */

    public void release() {
        sendMessage(EngineMessage.MSG_RELEASE, null);
        // listener is cleared at once on the caller's thread, before MSG_RELEASE runs, so
        // callbacks already queued on the main handler are dropped by its null checks.
        listener = null;
    }

    /**
     * 设置合成的音量。
     * 
     * @param leftVolume  左声道
     * @param rightVolume 右声道
     */
    public void setVolume(float leftVolume, float rightVolume) {
        float[] volumes = new float[2];
        volumes[0] = leftVolume;
        volumes[1] = rightVolume;
        sendMessage(EngineMessage.MSG_SETUP_VOLUME, volumes);
    }

    /**
     * Posts the command with its enum value as what; when looper is null, after release of a
     * custom thread, the command is dropped.
     */
    private void sendMessage(EngineMessage message, Object data) {
        if (looper != null)
            Message.obtain(workHandler, message.getValue(), data).sendToTarget();
    }

    /**
     * Turns engine callbacks into worker or main-handler messages; only onError, onResults and
     * onInit act, the other callbacks are empty.
     */
    final class EngineListener implements RecognizerCallback {

        /**
         * Pieces of a non-native result, collected until the last one arrives, then joined and
         * cleared.
         */
        private ArrayList<byte[]> buffers = new ArrayList<>();

        @Override
        public void onReadyForSpeech() {

        }

        @Override
        public void onBeginningOfSpeech() {

        }

        @Override
        public void onRmsChanged(float rmsdB) {

        }

        @Override
        public void onBufferReceived(byte[] buffer) {

        }

        @Override
        public void onEndOfSpeech() {

        }

        @Override
        public void onError(AIError error) {
            sendMessage(EngineMessage.MSG_ERROR, error);
        }

        @Override
        public void onResults(AIResult results) {
            // Only binary results are handled: a native request tagged "native" streams raw bytes,
            // a native request tagged "cloud" is decoded to PCM before streaming, and any other
            // request is gathered into one chunk.
            if (results.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_BIN) {
                if (TextUtils.equals(params.getSessionTag(), "native") && params.isNative()) {
                    sendMessage(EngineMessage.MSG_FEED_DATA_BY_STREAM, results.getResultObject());
                } else if (params.isNative() && TextUtils.equals(params.getSessionTag(), "cloud")) {
                    byte[] data = (byte[]) results.getResultObject();
                    if (data.length != 0) {
                        // Fixed-size output arrays for MP3Decoder.decode, whose return value is
                        // used as the count of samples written into encodeData; a result of zero
                        // or less posts nothing.
                        int encodeDataLen = 24096;
                        short[] encodeData = new short[encodeDataLen];
                        int maxLen = 4096;
                        short[] dataRdlen = new short[maxLen];
                        int pcmSize = 0;
                        if (decoder != null) {
                            pcmSize = MP3Decoder.decode(data, data.length, encodeData, dataRdlen);
                        }
                        if (pcmSize > 0) {
                            short[] tmpData = new short[pcmSize];
                            // Trimming to pcmSize samples keeps the unused slots of the
                            // 24096-sample array out of the output.
                            System.arraycopy(encodeData, 0, tmpData, 0, pcmSize);
                            encodeData = tmpData;
                            // 将解码后的PCM样本按本机字节序转成字节数组
                            byte[] destData = new byte[encodeData.length * 2];
                            for (int j = 0; j < encodeData.length; j++) {
                                short val = encodeData[j];
                                boolean isBigEndian = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
                                // dest holds the sample's two bytes. On a little-endian device
                                // the sample 0x1234 becomes the bytes 0x34, 0x12, on a big-endian
                                // one 0x12, 0x34. The array is 2 * pcmSize bytes long, for example
                                // 2304 bytes for 1152 samples.
                                byte[] dest = new byte[2];
                                if (isBigEndian) {
                                    for (int i = dest.length - 1; i >= 0; i--) {
                                        dest[i] = (byte) val;
                                        val = (short) (val >> 8);
                                    }
                                } else {
                                    for (int i = 0; i < dest.length; i++) {
                                        dest[i] = (byte) val;
                                        val = (short) (val >> 8);
                                    }
                                }
                                // Sample j's two bytes go to positions 2j and 2j+1, so sample 3
                                // fills bytes 6 and 7.
                                for (int i = 0; i < 2; i++) {
                                    destData[j * 2 + i] = dest[i];
                                }
                            }
                            // Each decoded piece becomes one stream feed; an empty decode result
                            // is not sent, so it cannot be read as the empty end marker.
                            sendMessage(EngineMessage.MSG_FEED_DATA_BY_STREAM, destData);
                        }
                    } else {
                        // An empty result ends the item: the decoder is destroyed here, then the
                        // empty array is forwarded as the stream end marker.
                        if (decoder != null) {
                            MP3Decoder.destroy();
                            decoder = null;
                        }
                        sendMessage(EngineMessage.MSG_FEED_DATA_BY_STREAM, results.getResultObject());
                    }
                } else {
                    buffers.add((byte[]) results.getResultObject());
                    // Pieces of 3 and 5 bytes, for example, give an 8-byte buffer with the second
                    // copied at offset 3; only then is one chunk message posted.
                    if (results.isLast()) {
                        int total = 0;
                        for (byte[] buffer : buffers) total += buffer.length;
                        byte[] buffer = new byte[total];
                        int offset = 0;
                        for (byte[] data : buffers) {
                            System.arraycopy(data, 0, buffer, offset, data.length);
                            offset += data.length;
                        }
                        buffers.clear();
                        sendMessage(EngineMessage.MSG_FEED_DATA_BY_CHUNK, buffer);
                    }
                }
            }
        }

        @Override
        public void onInit(int status) {
            // The status is boxed to an Integer, which the main handler casts back before calling
            // onInit.
            Message.obtain(mainHandler, CallbackMessage.MSG_INIT.getValue(), status).sendToTarget();
        }

    }

    /**
     * Receives the SynthesisEngine's playback events: onOpen and onError go to the worker, where
     * they change state, while onData, onClose and onFormat go straight to the main handler.
     */
    final class PlayerListener implements AudioCallback {

        @Override
        public void onOpen(long sessionId) {
            // onOpen is what produces MSG_COMPLETED, carrying the player's session id for the
            // worker to compare.
            sendMessage(EngineMessage.MSG_COMPLETED, sessionId);
        }

        @Override
        public void onData(byte[] data) {
            Message.obtain(mainHandler, CallbackMessage.MSG_BUFFER_RECEIVED.getValue(), data).sendToTarget();
        }

        @Override
        public void onClose() {
            // onClose reaches the listener as onSpeakReady.
            Message.obtain(mainHandler, CallbackMessage.MSG_SPEAK_READY.getValue(), null).sendToTarget();
        }

        @Override
        public void onFormat(int beginPos, int endPos, boolean isRefTextTTSFinished) {
            Object[] obj = new Object[] {beginPos, endPos, isRefTextTTSFinished};
            Message.obtain(mainHandler, CallbackMessage.MSG_SPEAK_PROGRESS.getValue(), obj).sendToTarget();
        }

        @Override
        public void onError(AIError error) {
            sendMessage(EngineMessage.MSG_ERROR, error);
        }

    }

}
