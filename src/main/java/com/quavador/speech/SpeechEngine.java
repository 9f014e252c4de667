/*
 * Runs a local recognizer and, when enabled, a cloud recognizer side by side on the same audio,
 * then picks one final result for the listener. Audio comes either from a recorder or from feed().
 * Every state change happens on one engine Handler thread: public calls, native engine callbacks
 * (run), recorder callbacks and VAD callbacks only post EngineMessage values to it. Listener calls
 * are posted as RecognizeEvent values to a second handler on the main looper. The expected order
 * is init, which creates the engines asynchronously, then start, then stop or cancel, and finally
 * release. The recordIds map links each engine handle to its current record id and decides which
 * native callbacks are accepted.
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
import com.quavador.IMergeRule;
import com.quavador.JsonHelper;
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
import com.quavador.common.WavFileWriter;
import com.quavador.vad.VadListener;
import com.quavador.vad.VadResultParser;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Serves as the native result callback, the recorder callback and the VAD listener at once. Each
 * of these callbacks only posts a message, so the fields below are read and written on the engine
 * thread. The exceptions are the setters, reset and the recordIds lock.
 */
public final class SpeechEngine implements AIEngine.aiengine_callback,
		RecorderCallback, VadListener {
	/**
	 * Set by init, either to a private HandlerThread when isUseCustomThread() is true or to the
	 * shared SdkLooperThread. Release sets it to null only in the private-thread case, and
	 * dispatch() then drops every message.
	 */
	Looper engineLooper;

	/**
	 * Delivers listener callbacks on the main looper. Under Util.isUnitTesting() it uses a
	 * dedicated HandlerThread instead.
	 */
	private Handler callbackHandler;

	/**
	 * Handles every EngineMessage on engineLooper. It is the only place where the state field
	 * changes.
	 */
	Handler engineHandler;

	/**
	 * Identifies the current audio source. It is 0 in cache mode, where audio comes from feed(),
	 * and otherwise holds the value returned by audioRecorder.start. Recorder messages carrying a
	 * different id are dropped as expired.
	 */
	long sessionId;

	/**
	 * 本地识别引擎
	 */
	AIEngine localEngine = null;

	/**
	 * 本地识别配置参数
	 */
	AIEngineConfig engineParams = null;

	/**
	 * 云端识别引擎
	 */
	AIEngine cloudEngine = null;

	/**
	 * 云端识别配置参数
	 */
	AIEngineConfig cloudParams = null;

	/**
	 * 云端识别连接参数
	 */
	SpeechParams cloudSpeechParams = null;

	/**
	 * 本地识别连接参数
	 */
	SpeechParams speechParams = null;

	/**
	 * 录音机
	 */
	AudioRecorder2 audioRecorder = null;

	/**
	 * 本地结果过滤器
	 */
	private VadResultParser localResultFilter = null;

	/**
	 * 错误信息过滤器
	 */
	private JsonHelper errorFilter = null;

	/**
	 * 识别监听器
	 */
	RecognizerCallback listener = null;

	/**
	 * 上下文环境变量
	 */
	Context context = null;

	/**
	 * 结果合并策略
	 */
	IMergeRule mergeRule = null;

	/**
	 * Read by MSG_NEW to decide whether a cloud engine is created at all. Later changes through
	 * MSG_SET_CLOUD_ENABLE only affect starting, feeding, stopping and waiting, and cannot create
	 * a missing cloud engine.
	 */
	boolean cloudEnabled = true;

	/**
	 * Set when a network, 400 or 500 error arrives or when the cloud wait times out, and cleared
	 * at each MSG_START. While it is true, the cloud engine gets no audio and the merge proceeds
	 * from the local result alone.
	 */
	boolean cloudFailed = false;

	/**
	 * When true, a local result with confidence at or above strongLocalThreshold in a supported
	 * local domain is returned without waiting for the cloud.
	 */
	boolean localPrefer = false;

	/**
	 * When true, a final cloud result is returned without waiting for the local one, unless its
	 * domain appears in cloudDomains.
	 */
	boolean cloudPrefer = false;

	/**
	 * Final cloud result of the current session. It is cleared at session start and after every
	 * merge.
	 */
	AIResult cloudResult = null;

	/**
	 * Latest local result of the current session. It is stored whether or not it is final, and
	 * cleared at session start and after every merge.
	 */
	AIResult localResult = null;

	JSONResultParser cloudParser = null;

	JSONResultParser localParser = null;

	/**
	 * Confidence at or above this value lets a local result in a supported domain win outright.
	 */
	float strongLocalThreshold = AIConstant.ASR_ATH;

	/**
	 * Lower bar used only when the cloud domain maps to the local domain through domainMapping.
	 */
	float weakLocalThreshold = AIConstant.ASR_LTH;

	/**
	 * Delay passed to AITimer after audio stops. If no final cloud result arrives within it,
	 * CloudWaitTask marks the cloud as failed.
	 */
	long cloudWaitTimeout = 1000L;

	/**
	 * Maps engine handle to the record id returned by start. run() discards callbacks whose id is
	 * absent, so clearing the map silences the old sessions. Access is guarded by synchronizing on
	 * the map itself, and reset() replaces it with null.
	 */
	Map<Long, String> recordIds = new HashMap<Long, String>();

	EngineState state = EngineState.STATE_IDLE;

	/**
	 * Created at a recorder-mode MSG_START when an audio path is set. Written per buffer and
	 * closed when the recorder stops, on cancel or on error.
	 */
	WavFileWriter wavWriter;

	private String[] localDomains = new String[] {};

	String[] cloudDomains = new String[] {};

	/**
	 * Maps a cloud domain name to the local domain that can stand in for it during the default
	 * merge.
	 */
	Map<String, String> domainMapping = new HashMap<String, String>();

	NoSpeechTask noSpeechTask = null;

	CloudWaitTask cloudWaitTask = null;

	/**
	 * Listener-side events. The code becomes Message.what on callbackHandler.
	 */
	public enum RecognizeEvent {
		MSG_INIT(1), MSG_BEGINNING_OF_SPEECH(2), MSG_END_OF_SPEECH(3), MSG_BUFFER_RECEIVED(
				4), MSG_RECORED_RELEASED(5), MSG_ERROR(6), MSG_READY_FOR_SPEECH(
				7), MSG_RESULTS(8), MSG_RMS_CHANGED(9), MSG_RECORED_STOPPED(10);

		private int code;

		private RecognizeEvent(int i) {
			this.code = i;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Linear search over the constants. Returns null when no constant has the code.
		 */
		public static RecognizeEvent fromCode(int i) {
			for (RecognizeEvent e : RecognizeEvent.values()) {
				if (i == e.code) {
					return e;
				}
			}
			return null;
		}
	}

	/**
	 * Engine-side messages. Scope 1 marks requests from the public API; scope -1 marks
	 * asynchronous events. Cancel, a fatal error and a final merge purge all queued scope -1
	 * messages, so buffers or results of the ended session never reach the next one.
	 */
	public enum EngineMessage {
		MSG_NEW(1, 1), MSG_START(2, 1), MSG_CANCEL(3, 1), MSG_STOP(4, 1), MSG_RELEASE(
				5, 1), MSG_RECORDER_STOPPED(6, -1), MSG_RECORDER_RELEASED(7, -1), MSG_VAD_START(
				9, -1), MSG_VAD_END(10, -1), MSG_VOLUME_CHANGED(11, -1), MSG_ERROR(
				12, -1), MSG_LOCAL_RESULT(13, -1), MSG_RECORD_START(14, -1), MSG_RECORD_RECEIVE_DATA(
				15, -1), MSG_CLOUD_FAILED(16, -1), MSG_CLOUD_RESULT(17, -1), MSG_MERGE_RESULT(
				18, -1),

		MSG_SET_NETWORK(22, -1), MSG_SET_CLOUD_ENABLE(23, -1), MSG_UCA_ANGLE(24, -1);

		private int code;
		private int scope;

		private EngineMessage(int i, int j) {
			this.code = i;
			this.scope = j;
		}

		public int getCode() {
			return code;
		}

		public int getScope() {
			return scope;
		}

		/**
		 * Linear search over the constants. Returns null for an unknown code.
		 */
		public static EngineMessage fromCode(int i) {
			for (EngineMessage e : EngineMessage.values()) {
				if (i == e.code) {
					return e;
				}
			}
			return null;
		}
	}

	/**
	 * Lifecycle: IDLE becomes NEWED once MSG_NEW succeeds, RUNNING on MSG_START, and STOPPED when
	 * audio ends. It returns to NEWED after a merge, a cancel or a fatal error, and to IDLE on
	 * release.
	 */
	public enum EngineState {
		STATE_IDLE, STATE_NEWED, STATE_RUNNING, STATE_STOPPED, STATE_ERROR
	}

	/**
	 * aiengine_callback callback
	 * @see com.quavador.AIEngine.aiengine_callback#run(byte[], int, byte[],
	 *      int)
	 */
	@Override
	public int run(byte[] id, int type, byte[] data, int size) {
		// recordIds is set to null by reset(), so after release every native callback is
		// ignored and 0 is returned.
		if (recordIds != null) {
			// The id bytes are decoded with the default charset and trimmed so they compare equal
			// to the stored record id string.
			String recordId = new String(id).trim();

			byte[] bufferArray = new byte[size];
			// Copies the first size bytes so the bundled result and the posted messages hold their
			// own array.
			System.arraycopy(data, 0, bufferArray, 0, size);

			// Lookup is done under the same lock that MSG_START holds while starting an engine and
			// storing its id. A callback that races a start therefore waits until its id is
			// registered.
			synchronized (recordIds) {
				// An unknown id means the session was cancelled, failed or replaced, so the
				// callback is rejected with -1.
				if (!recordIds.containsValue(recordId)) {
					LogSwitch.warn("QuavaDorEngine",
							"recordid not found in recordId-queryType map, unknown type!");
					if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
						String content = Util.newUTF8String(bufferArray);
						LogSwitch.warn("QuavaDorEngine", "discard callback result "
								+ ":" + content + "!");
					}
					return -1;
				}
			}

			if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
				// let the vad parser consume vad results
				if (localResultFilter != null && speechParams.isVadEnabled()) {
					// VAD messages from the cloud session are dropped. The remaining JSON goes to
					// localResultFilter, which was built with this engine as its VadListener;
					// parse returning true means the text was consumed as VAD output.
					if (TextUtils.equals(recordId,
							recordIds.get(cloudEngine.getHandle()))
							&& VadResultParser.isVadResult(new String(
									bufferArray))) {
						return -1;
					}
					if (localResultFilter.parse(new String(bufferArray))) {
						return -1;
					}
				}

				// forward error content to the engine handler
				if (errorFilter != null
						&& JsonHelper.hasError(new String(bufferArray))) {
					dispatch(EngineMessage.MSG_ERROR,
							new AIError(Util.newUTF8String(bufferArray),
									recordId));
					return -1;
				}
			}

			AIResult result = AIResult.bundleResults(type, recordId,
					bufferArray);

			if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {

				LogSwitch.debug("QuavaDorEngine", "callback:" + new String(bufferArray).trim());

				// Any JSON whose text contains "phis" is sent as MSG_UCA_ANGLE, bypassing the
				// final-result marking and the merge below.
				if (new String(bufferArray).contains("phis")) {
					dispatch(EngineMessage.MSG_UCA_ANGLE, result);
					return 0;
				}
				JSONResultParser parser = new JSONResultParser(result
						.getResultObject().toString());
				// A JSON result is final when its eof field is 1.
				result.setLast(parser.getEof() == 1);
			} else if (type == AIConstant.AIENGINE_MESSAGE_TYPE_BIN) {
				// A binary callback with size 0 marks the end of binary output.
				result.setLast(size == 0);
			} else {
				return -1;
			}

			// The record id tells which engine produced the result: the local engine's results go
			// to MSG_LOCAL_RESULT and the cloud engine's to MSG_CLOUD_RESULT.
			if (TextUtils.equals(recordId, recordIds.get(localEngine.getHandle()))) {
				dispatch(EngineMessage.MSG_LOCAL_RESULT, result);
			} else if (cloudEngine != null &&
					TextUtils.equals(recordId, recordIds.get(cloudEngine.getHandle()))) {
				dispatch(EngineMessage.MSG_CLOUD_RESULT, result);
			}
			LogSwitch.info("QuavaDorEngine", result.getResultObject().toString());
		}
		return 0;
	}

	/**
	 * 初始化引擎，预加载资源
	 */
	public final void init(RecognizerCallback l, AIEngineConfig _engineParams,
	                       AIEngineConfig _cloudParams) {

		// Stores the configs and builds both handlers here. Engine creation runs later on the
		// engine thread in MSG_NEW, whose outcome reaches listener.onInit as 0 or -1.
		listener = l;

		engineParams = _engineParams;
		cloudParams = _cloudParams;

		context = _engineParams.getContext();
		// A null context is only logged, and execution continues.
		if (context == null) {
			LogSwitch.error("QuavaDor Error", "context equaling null is not allowed !!!!");
		}

		localResultFilter = new VadResultParser(this);
		errorFilter = new JsonHelper();

		// A private thread is named from the config tag; otherwise all engines share one SDK
		// looper thread.
		if (_engineParams.isUseCustomThread()) {
			HandlerThread thread = new HandlerThread(_engineParams.getTag()
					+ " msg handle th");
			thread.start();
			engineLooper = thread.getLooper();
		} else {
			engineLooper = SdkLooperThread.getInstance().getLooper();
		}

		engineHandler = new Handler(engineLooper) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				EngineMessage ev = EngineMessage.fromCode(msg.what);
				// Audio buffers and volume changes arrive too often to log.
				if (ev != EngineMessage.MSG_RECORD_RECEIVE_DATA
						&& ev != EngineMessage.MSG_VOLUME_CHANGED) {
					LogSwitch.debug("QuavaDorEngine", "***Event: " + ev.name());
					LogSwitch.debug("QuavaDorEngine", "Current:" + state.name());
				}
				switch (ev) {
				// Engines are created only from IDLE, so a second MSG_NEW is ignored.
				case MSG_NEW:
					if (state == EngineState.STATE_IDLE) {

						int result = 0;

						/**
						 * 创建引擎实例
						 */
						if (cloudEnabled) {
							cloudEngine = new AIEngine();
						}
						localEngine = new AIEngine();

						// Pairs each config with its engine by index. The cloud pair is skipped
						// when cloudParams is null or cloud was disabled, and result stays 0 if
						// nothing is created.
						final AIEngineConfig[] engineConfigs = { engineParams, cloudParams };
						final AIEngine[] engines = { localEngine, cloudEngine };

						for (int i = 0; i < engineConfigs.length; i++) {

							AIEngineConfig cfg = engineConfigs[i];
							AIEngine engine = engines[i];

							// set serial file; a null config, such as no cloud config, has none
							if (cfg != null) {
								// A failure here is reported only through the MSG_ERROR that
								// prepareSerialFile posts.
								prepareSerialFile(cfg);
							}
							if (cfg != null && engine != null) {

								// prepare resource automatically only for
								// relative resource path
								if (cfg.getResStoragePath().equals("")) {
									if (cfg.getAssetsResNames() != null
											&& cfg.getAssetsResNames().length > 0) {
										for (String res : cfg.getAssetsResNames()) {
											Util.copyResource(context, res);
										}
									}

									Util.copyResource(context, cfg.getResourceName());
									cfg.setResourcePath(Util
											.getResourceDir(context)
											+ File.separator
											+ cfg.getResourceName());
								} else {
									cfg.setResourcePath(cfg
											.getResStoragePath()
											+ File.separator
											+ cfg.getResourceName());
								}

								// start check vad resource

								if (cfg.isVadEnabled()) {
									if (cfg.getResStoragePath().equals("")) {
										if (cfg.getVadConfig()
												.copyResource(context) == -1) {
											Message
													.obtain(
															engineHandler,
															EngineMessage.MSG_ERROR
																	.getCode(),
															new AIError(
																	70912,
																	"VAD资源准备失败，请检查是否存放在assets目录下"))
													.sendToTarget();
											result = -1;
											break;
										}
									} else {
										cfg
												.getVadConfig()
												.setResPath(
														cfg
																.getResStoragePath()
																+ File.separator
																+ cfg
																		.getVadConfig()
																		.getResName());
									}
								}
								// end check vad resource

								String config = cfg.toString();

								LogSwitch.info("QuavaDorEngine", "config"
										+ config);

								long res = engine.create(
										config, context);
								LogSwitch.debug("QuavaDorEngine",
										"AIEngine create return " + res
												+ ".");
								// A zero handle from create counts as failure and, like a missing
								// VAD resource, ends the loop with -1. Any other value is success.
								if(res == 0){
									result = -1;
									break;
								} else {
									result = 0;
								}
							}

						}
						// Only success moves the state to NEWED, but onInit receives the result
						// either way.
						if (result == 0) {
							state = EngineState.STATE_NEWED;
						}
						dispatchCallback(RecognizeEvent.MSG_INIT, result);
					} else {
						if (state != null) {
							LogSwitch.debug("QuavaDorEngine", "Invalid State："
									+ state.name() + " when MSG: "
									+ ev.name());
						}
					}
					break;

				// The speechParams and cloudSpeechParams stored by start() are read here on the
				// engine thread.
				case MSG_START:
					if (state == EngineState.STATE_NEWED) {

						/**
						 * 启动识别引擎
						 */
						state = EngineState.STATE_RUNNING;

						// Each session gets the cloud again, even if it failed last time.
						cloudFailed = false;

						// Cache mode uses no recorder: both engines start immediately and audio
						// arrives through feed(). No ready-for-speech event and no no-speech timer
						// are issued in this mode.
						if (speechParams.isEnableCache()) {
							// Fed data carries session 0, also after a recorder session, and
							// results of a cancelled session are dropped as MSG_RECORD_START does.
							sessionId = 0;
							localResult = null;
							localParser = null;
							cloudResult = null;
							cloudParser = null;

							if (speechParams != null && localEngine != null) {

								// An empty app key is replaced by Util.getDid. For sessions not
								// tagged "native" with VAD on, the audio buffer size is set from
								// Util.getNetworkQuality.
								boolean isNativeSession = speechParams
										.getSessionTag().equals("native");
								if (speechParams.getAppKey().equals("")) {
									speechParams.setAppKey(Util
											.getDid(context));
								}

								if (!isNativeSession) {
									if (speechParams.isVadEnabled()) {
										speechParams
												.setAudioBufferSize(Util
														.getNetworkQuality(context));
									}
								}
								String param = speechParams.toString();
								LogSwitch.debug("QuavaDorEngine",
										"SpeechParams:\t" + param);

								String recordId = null;
								// Starting and registering the id under one lock keeps run() from
								// rejecting the engine's first callback.
								synchronized (recordIds) {
									/**
									 * 启动本地引擎
									 */
									recordId = localEngine.start(param, SpeechEngine.this);

									// A null record id means the engine did not start. Error 70902
									// is posted, and since the state is already RUNNING the error
									// path ends the session.
									if (recordId == null) {
										dispatch(
												EngineMessage.MSG_ERROR,
												new AIError(70902, "无法启动引擎!"));
									} else {
										recordIds.put(
												localEngine.getHandle(),
												recordId);
									}
								}
							}

							if (cloudEnabled) {
								if (cloudSpeechParams != null
										&& cloudEngine != null) {

									boolean isNativeSession = cloudSpeechParams
											.getSessionTag().equals("native");
									
									if (cloudSpeechParams.getAppKey()
											.equals("")) {
										cloudSpeechParams.setAppKey(Util
												.getDid(context));
									}

									if (!isNativeSession) {
										if (cloudSpeechParams
												.isVadEnabled()) {
											cloudSpeechParams
													.setAudioBufferSize(Util
															.getNetworkQuality(context));
										}
									}
									String param = cloudSpeechParams.toString();
									LogSwitch.debug("QuavaDorEngine",
											"SpeechParams:\t" + param);

									String recordId = null;
									synchronized (recordIds) {
										/**
										 * 启动云端引擎
										 */
										recordId = cloudEngine.start(param,
												SpeechEngine.this);

										if (recordId == null) {
											dispatch(
													EngineMessage.MSG_ERROR,
													new AIError(70902,
															"无法启动引擎!"));
										} else {
											recordIds.put(
													cloudEngine.getHandle(),
													recordId);
										}
									}
								}
							}

						} else {
							// The recorder is created once and reused across sessions: the
							// SPI-based AudioRecorder when AIConstant.enableSpi is set, otherwise
							// the shared MicAudioRecorder.
							if (audioRecorder == null) {
								if (AIConstant.enableSpi) {
									LogSwitch.debug("QuavaDorEngine",
											"use spi audio");
									audioRecorder = new AudioRecorder(
											speechParams.getSampleRate(),
											speechParams.getAudioBufferSize(),
											speechParams.getTimeout(),
											SpeechEngine.this);
								} else {
									LogSwitch.debug("QuavaDorEngine",
											"use aimic audio");
									audioRecorder = MicAudioRecorder
											.getInstance(SpeechEngine.this);
								}
							}
							if (audioRecorder != null) {
								// The returned session id becomes the filter for every later
								// recorder message.
								sessionId = audioRecorder.start(SpeechEngine.this);
							}

							if (!TextUtils.isEmpty(speechParams.getAudioPath())) {
								wavWriter = WavFileWriter.createWavFileWriter(
										new File(speechParams.getAudioPath()),
										audioRecorder);
							}
						}
					} else {
						if (state != null) {
							LogSwitch.debug("QuavaDorEngine", "Invalid State："
									+ state.name() + " when MSG: "
									+ ev.name());
						}
					}
					break;

				// Allowed from RUNNING, STOPPED or NEWED, and always ends in NEWED. Pending user
				// requests of scope 1 stay queued.
				case MSG_CANCEL:

					if (state == EngineState.STATE_RUNNING
							|| state == EngineState.STATE_STOPPED
							|| state == EngineState.STATE_NEWED) {

						if (cloudEnabled && cloudEngine != null) {
							/**
							 * 取消云端请求
							 */
							cloudEngine.cancel();
						}
						if (localEngine != null) {
							/**
							 * 取消本地识别
							 */
							localEngine.cancel();
						}

						if (cloudWaitTask != null) {
							cloudWaitTask.cancel();
						}

						// Clearing the map makes run() discard anything the cancelled engines
						// still deliver. It is cleared under the lock that run() reads it with.
						synchronized (recordIds) {
							recordIds.clear();
						}
						// The no-speech timeout of the cancelled session must not end the next.
						if (noSpeechTask != null) {
							noSpeechTask.cancel();
						}
						// The recorder-stopped message that closes the wav file is purged below.
						if (wavWriter != null) {
							wavWriter.closeWav();
						}

						// 停止录音，录音停止后回调发MSG_RECORDER_STOPPED消息
						if (audioRecorder != null && audioRecorder.isStarted()) {
							LogSwitch.debug("QuavaDorEngine",
									"detect recording , stop recorder!");
							audioRecorder.stop();
						}

						// Purges queued asynchronous messages such as data buffers, results and
						// recorder-stopped events so none of them act on the next session.
						for (EngineMessage m : EngineMessage.values()) {
							if (m.getScope() == -1) {
								if (engineHandler.hasMessages(m.getCode())) {
									engineHandler.removeMessages(m.getCode());
									LogSwitch.debug("QuavaDorEngine",
											"clear message: " + m.name());
								}
							}
						}

						state = EngineState.STATE_NEWED;
					} else {
						if (state != null) {
							LogSwitch.debug("QuavaDorEngine", "Invalid State："
									+ state.name() + " when MSG: "
									+ ev.name());
						}
					}
					break;

				// In recorder mode this only stops the recorder; the resulting
				// MSG_RECORDER_STOPPED then stops the engines. In cache mode the engines are
				// stopped directly here.
				case MSG_STOP:
					if (state == EngineState.STATE_RUNNING) {

						if (audioRecorder != null && audioRecorder.isStarted()) {
							LogSwitch.debug("QuavaDorEngine",
									"detect recording , stop recorder!");
							audioRecorder.stop();
						}
						if (speechParams.isEnableCache()) {
							state = EngineState.STATE_STOPPED;

							if (localEngine != null) {
								localEngine.stop();
							}

							if (cloudEnabled && !cloudFailed) {
								if (cloudEngine != null) {
									cloudEngine.stop();
								}

								if (cloudWaitTask != null) {
									cloudWaitTask.cancel();
								}

								// Any earlier wait timer is cancelled first, so only one
								// CloudWaitTask per session can post MSG_CLOUD_FAILED.
								cloudWaitTask = new CloudWaitTask();
								// A scheduling failure is only printed, and no timeout is armed
								// for this session.
								try {
									AITimer.getInstance().schedule(cloudWaitTask,
											cloudWaitTimeout);
								} catch (IllegalStateException e) {
									e.printStackTrace();
								}
							}
						}
					} else {
						if (state != null) {
							LogSwitch.debug("QuavaDorEngine", "Invalid State："
									+ state.name() + " when MSG: "
									+ ev.name());
						}
					}
					break;

				// Accepted from any state except IDLE. The recorder is stopped and released, the
				// timer and engines are torn down, and finally reset() drops all references.
				case MSG_RELEASE:
					if (state != EngineState.STATE_IDLE) {
						if (state == EngineState.STATE_RUNNING) {
							if (audioRecorder != null
									&& audioRecorder.isStarted()) {
								LogSwitch.debug("QuavaDorEngine",
										"detect recording , stop recorder!");
								audioRecorder.stop();
							}
						}

						if (audioRecorder != null) {
							audioRecorder.release();
						}
						if (noSpeechTask != null) {
							noSpeechTask.cancel();
						}
						if (cloudEngine != null) {
							cloudEngine.destroy();
						}
						if (localEngine != null) {
							localEngine.destroy();
						}

						state = EngineState.STATE_IDLE;
						// Only a private thread is quit; the shared SDK looper keeps running. With
						// engineLooper null, dispatch() ignores every later call.
						if (engineParams.isUseCustomThread()) {
							getLooper().quit();
							engineLooper = null;
						}
						reset();
					} else {
						if (state != null) {
							LogSwitch.debug("QuavaDorEngine", "Invalid State："
									+ state.name() + " when MSG: "
									+ ev.name());
						}
					}
					break;

				case MSG_SET_NETWORK:
					if (state != EngineState.STATE_IDLE) {
						// The network string is passed as default-charset bytes to the local
						// engine only.
						String network = (String) msg.obj;
						if (localEngine != null && !TextUtils.isEmpty(network)) {
							localEngine.opt(network.getBytes());
						}
					} else {
						if (state != null) {
							LogSwitch.debug("QuavaDorEngine", "Invalid State："
									+ state.name() + " when MSG: "
									+ ev.name());
						}
					}
					break;

				case MSG_SET_CLOUD_ENABLE:
					if (state != EngineState.STATE_IDLE) {
						cloudEnabled = (Boolean) msg.obj;
						LogSwitch.info("QuavaDorEngine", "cloud enable:"
								+ cloudEnabled);
					} else {
						if (state != null) {
							LogSwitch.debug("QuavaDorEngine", "Invalid State："
									+ state.name() + " when MSG: "
									+ ev.name());
						}
					}
					break;

				case MSG_RECORD_START:
					// The session check comes first, so a late start event from an earlier
					// recorder session changes nothing.
					long st = (Long) msg.obj;

					if (sessionId != st) {
						LogSwitch
								.warn("QuavaDorEngine",
										"AudioRecord callback event: MSG_RECORD_START invalid because session is expired.");
						break;
					}
					if (state == EngineState.STATE_RUNNING
							|| state == EngineState.STATE_STOPPED) {
						
						// Clears results of any earlier session before new callbacks can arrive.
						localResult = null;
						localParser = null;
						cloudResult = null;
						cloudParser = null;

						// Here the cloud engine starts before the local one; the cache-mode start
						// runs them in the opposite order. Both ids are registered under the lock.
						if (cloudEnabled) {
							if (cloudSpeechParams != null && cloudEngine != null) {

								boolean isNativeSession = cloudSpeechParams
										.getSessionTag().equals("native");
								if (cloudSpeechParams.getAppKey().equals("")) {
									cloudSpeechParams
											.setAppKey(Util.getDid(context));
								}

								if (!isNativeSession) {
									if (cloudSpeechParams
											.isVadEnabled()) {
										cloudSpeechParams
												.setAudioBufferSize(Util
														.getNetworkQuality(context));
									}
								}

								String param = cloudSpeechParams.toString();
								LogSwitch.debug("QuavaDorEngine", "SpeechParams:\t"
										+ param);
								String recordId = null;
								synchronized (recordIds) {
									/**
									 * 启动云端引擎
									 */
									recordId = cloudEngine.start(param, SpeechEngine.this);

									if (recordId == null) {
										dispatch(EngineMessage.MSG_ERROR,
												new AIError(
														70902,
														"无法启动引擎!"));
									} else {
										recordIds.put(
												cloudEngine.getHandle(),
												recordId);
									}
								}

							}
						}

						if (speechParams != null && localEngine != null) {
							boolean isNativeSession = speechParams
									.getSessionTag().equals("native");
							if (speechParams.getAppKey().equals("")) {
								speechParams
										.setAppKey(Util.getDid(context));
							}

							if (!isNativeSession) {
								if (speechParams.isVadEnabled()) {
									speechParams
											.setAudioBufferSize(Util
													.getNetworkQuality(context));
								}
							}
							String param = speechParams.toString();
							LogSwitch.debug("QuavaDorEngine", "SpeechParams:\t"
									+ param);
							String recordId = null;
							synchronized (recordIds) {
								recordId = localEngine.start(param, SpeechEngine.this);

								if (recordId == null) {
									dispatch(EngineMessage.MSG_ERROR,
											new AIError(70902,
													"无法启动引擎!"));
								} else {
									recordIds.put(
											localEngine.getHandle(), recordId);
								}
							}

						}

						// The no-speech timer posts error 70904 after getMaxWaitTime() unless VAD
						// start, recorder release or cancel cancels it. A wait time of 0 or less
						// disables it.
						if (speechParams.isSessionFlag()) {
							if (noSpeechTask != null) {
								noSpeechTask.cancel();
							}
							noSpeechTask = new NoSpeechTask();
							try {
								if (speechParams.getMaxWaitTime() > 0) {
									AITimer.getInstance().schedule(
											noSpeechTask,
											speechParams.getMaxWaitTime());
								}
							} catch (IllegalStateException e) {
								e.printStackTrace();
							}
						}

						/* Callback */

						dispatchCallback(RecognizeEvent.MSG_READY_FOR_SPEECH,
								null);
					} else {
						if (state != null) {
							LogSwitch.debug("QuavaDorEngine", "Invalid State："
									+ state.name() + " when MSG: "
									+ ev.name());
						}
					}
					break;

				case MSG_RECORD_RECEIVE_DATA:
					Object[] objs = (Object[]) msg.obj;
					// feed() posts session 0. Its data is accepted only while sessionId is 0,
					// which a cache-mode start sets.
					long session = (Long) objs[0];

					if (sessionId != session) {
						LogSwitch
								.warn("QuavaDorEngine",
										"AudioRecord callback event: MSG_RECORD_RECEIVE_DATA invalid because session is expired.");
						return;
					}

					// Only the buffer at index 1 is audio; index 0 held the session id checked
					// above.
					byte buffer[] = (byte[]) objs[1];
					if (state == EngineState.STATE_RUNNING) {
						// The cloud engine is skipped once it has failed or been disabled, while
						// the local engine keeps receiving audio.
						if (!cloudFailed && cloudEnabled) {
							if (cloudEngine != null) {
								// SpeechParams.isLibraryLoaded() selects the feed overload that
								// takes an explicit length.
								if (SpeechParams.isLibraryLoaded()) {
									cloudEngine.feed(buffer, buffer.length);
								} else {
									cloudEngine.feed(buffer);
								}
							}
						}
						if (localEngine != null) {
							if (SpeechParams.isLibraryLoaded()) {
								localEngine.feed(buffer, buffer.length);
							} else {
								localEngine.feed(buffer);
							}
						}
						// Every accepted buffer also reaches listener.onBufferReceived.
						dispatchCallback(RecognizeEvent.MSG_BUFFER_RECEIVED,
								buffer);

						// Only a recorder session creates the wav writer; fed audio is not saved.
						if (!TextUtils.isEmpty(speechParams.getAudioPath()) && wavWriter != null) {
							wavWriter.writeWavData(buffer);
						}

					} else {
						if (state != null) {
							LogSwitch.debug("QuavaDorEngine", "Invalid State："
									+ state.name() + " when MSG: "
									+ ev.name());
						}
					}
					break;
				// Posted by onStop. Only a RUNNING session moves to STOPPED and stops its engines.
				case MSG_RECORDER_STOPPED:

					st = (Long) msg.obj;
					if (sessionId != st) {
						LogSwitch
								.warn("QuavaDorEngine",
										"AudioRecord callback event: MSG_RECORD_STOPPED invalid because session is expired.");
						break;
					}

					if (state == EngineState.STATE_RUNNING) {
						state = EngineState.STATE_STOPPED;

						if (!cloudFailed && cloudEnabled) {
							if (cloudEngine != null) {
								cloudEngine.stop();
							}
						}
						if (localEngine != null) {
							localEngine.stop();
						}

						// Unlike MSG_STOP, the wait timer is armed whenever cloud is enabled, even
						// after a cloud failure.
						if (cloudEnabled) {
							if (cloudWaitTask != null) {
								cloudWaitTask.cancel();
							}
							cloudWaitTask = new CloudWaitTask();
							try {
								AITimer.getInstance().schedule(cloudWaitTask,
										cloudWaitTimeout);
							} catch (IllegalStateException e) {
								e.printStackTrace();
							}
						}

						if (!TextUtils.isEmpty(speechParams.getAudioPath())) {
							wavWriter.closeWav();
						}
						
					} else {
						if (state != null) {
							LogSwitch.debug("QuavaDorEngine", "Invalid State："
									+ state.name() + " when MSG: "
									+ ev.name());
						}
					}

					break;
				case MSG_RECORDER_RELEASED:
					if (noSpeechTask != null) {
						noSpeechTask.cancel();
					}
					break;

				// Detected speech cancels the no-speech timeout before the listener hears about
				// it.
				case MSG_VAD_START:

					if (state == EngineState.STATE_RUNNING) {
						if (noSpeechTask != null) {
							noSpeechTask.cancel();
						}
						dispatchCallback(
								RecognizeEvent.MSG_BEGINNING_OF_SPEECH, null);
					} else {
						if (state != null) {
							LogSwitch.debug("QuavaDorEngine", "Invalid State："
									+ state.name() + " when MSG: "
									+ ev.name());
						}
					}
					break;
				case MSG_VAD_END:
					if (state == EngineState.STATE_RUNNING) {
						// With results enabled, end of speech stops the recorder, which in turn
						// stops the engines through MSG_RECORDER_STOPPED.
						if (speechParams.isResultEnabled()) {
							if (audioRecorder != null
									&& audioRecorder.isStarted()) {
								LogSwitch.debug("QuavaDorEngine",
										"detect recording , stop recorder!");
								audioRecorder.stop();
							}
						}
						
						// Cache mode has no recorder, so the engines are stopped here exactly as
						// MSG_STOP does.
						if (speechParams.isEnableCache()) {

							state = EngineState.STATE_STOPPED;

							if (localEngine != null) {
								localEngine.stop();
							}

							if (cloudEnabled && !cloudFailed) {
								if (cloudEngine != null) {
									cloudEngine.stop();
								}

								if (cloudWaitTask != null) {
									cloudWaitTask.cancel();
								}

								cloudWaitTask = new CloudWaitTask();
								try {
									AITimer.getInstance().schedule(cloudWaitTask,
											cloudWaitTimeout);
								} catch (IllegalStateException e) {
									e.printStackTrace();
								}
							}
						}

						/* Callback */

						dispatchCallback(RecognizeEvent.MSG_END_OF_SPEECH, null);
					} else {
						if (state != null) {
							LogSwitch.debug("QuavaDorEngine", "Invalid State："
									+ state.name() + " when MSG: "
									+ ev.name());
						}
					}
					break;
				case MSG_VOLUME_CHANGED:
					if (state == EngineState.STATE_RUNNING) {

						// The volume arrives as a Float boxed by onVolume, which matches the cast
						// in callbackHandler.
						dispatchCallback(RecognizeEvent.MSG_RMS_CHANGED,
								msg.obj);

					} else {
						if (state != null) {
							LogSwitch.debug("QuavaDorEngine", "Invalid State："
									+ state.name() + " when MSG: "
									+ ev.name());
						}
					}
					break;
				case MSG_ERROR:

					// Errors from IDLE are dropped after logging. Errors in NEWED are only logged
					// as an invalid state.
					AIError aie = (AIError) msg.obj;
					LogSwitch.warn("QuavaDorEngine", aie.toString());
					if (state != EngineState.STATE_IDLE) {
						if (state == EngineState.STATE_RUNNING
								| state == EngineState.STATE_STOPPED) {

							// Network errors and ids 500 or 400 count as a cloud failure only: the
							// session continues and its result comes from the local engine.
							if (aie.isNetWorkError() || aie.getErrId() == 500 ||
									aie.getErrId() == 400) {

								cloudFailed = true;

								if (cloudEngine != null) {
									/** 取消云端识别 */
									cloudEngine.cancel();
								}
								// Posts false so MSG_CLOUD_FAILED cancels the wait timer instead
								// of the already-cancelled cloud engine.
								dispatch(EngineMessage.MSG_CLOUD_FAILED, false);
							} else {
								// Any other error ends the session: the listener is told, both
								// engines are cancelled, the ids are cleared, the recorder is
								// stopped and queued events are purged.
								dispatchCallback(RecognizeEvent.MSG_ERROR,
										msg.obj);

								if (cloudEngine != null) {
									/** 取消云端识别 */
									cloudEngine.cancel();
								}
								if (localEngine != null) {
									/** 取消本地识别 */
									localEngine.cancel();
								}

								synchronized (recordIds) {
									recordIds.clear();
								}
								if (wavWriter != null) {
									wavWriter.closeWav();
								}

								// 停止录音，录音停止后回调发MSG_RECORDER_STOPPED消息
								if (audioRecorder != null
										&& audioRecorder.isStarted()) {
									LogSwitch.debug("QuavaDorEngine",
											"detect recording , stop recorder!");
									audioRecorder.stop();
								}

								for (EngineMessage m : EngineMessage.values()) {
									if (m.getScope() == -1) {
										if (engineHandler.hasMessages(m
												.getCode())) {
											engineHandler.removeMessages(m
													.getCode());
											LogSwitch.debug("QuavaDorEngine",
													"clear message: "
															+ m.name());
										}
									}
								}

								state = EngineState.STATE_NEWED;
							}
						} else {
							if (state != null) {
								LogSwitch.debug("QuavaDorEngine", "Invalid State："
										+ state.name() + " when MSG: "
										+ ev.name());
							}
						}
					}

					break;
				// Every local callback replaces localResult, final or not. The decision below
				// chooses between merging now and waiting.
				case MSG_LOCAL_RESULT:

					if (state == EngineState.STATE_RUNNING
							|| state == EngineState.STATE_STOPPED) {

						localResult = (AIResult) msg.obj;
						localParser = new JSONResultParser(localResult
								.getResultObject().toString());

						// Cloud is still pending here. With localPrefer on, a strong threshold of
						// 0.7 and a local confidence of 0.8 in a domain listed in localDomains,
						// the cloud is cancelled and the local result goes out at once. Otherwise
						// the wait continues until a final cloud result or CloudWaitTask.
						if (cloudEnabled && !cloudFailed && cloudResult == null) {
							if (localPrefer
									&& getLocalConfidence() >= strongLocalThreshold
									&& isLocalDomainSupported()) {
								if (cloudWaitTask != null) {
									cloudWaitTask.cancel();
								}

								if (cloudEngine != null) {
									cloudEngine.cancel();
								}
								dispatch(EngineMessage.MSG_MERGE_RESULT, null);
								LogSwitch.info("QuavaDorEngine",
										"local prefer out.");
							} else {
								LogSwitch.debug("QuavaDorEngine",
										"waiting for cloud result.");
							}
						} else {
							// With cloud disabled, failed or already answered, there is nothing
							// left to wait for.
							dispatch(EngineMessage.MSG_MERGE_RESULT, null);
						}
					} else {
						if (state != null) {
							LogSwitch.debug("QuavaDorEngine", "Invalid State："
									+ state.name() + " when MSG: "
									+ ev.name());
						}
					}
					break;

				case MSG_CLOUD_RESULT:

					if (state == EngineState.STATE_RUNNING
							|| state == EngineState.STATE_STOPPED) {

						AIResult result = (AIResult) msg.obj;
						// Non-final cloud results go straight to the listener as partial results.
						// Only the final one takes part in the merge.
						if (result.isLast()) {
							if (cloudWaitTask != null) {
								cloudWaitTask.cancel();
							}
							cloudResult = result;
							cloudParser = new JSONResultParser(cloudResult
									.getResultObject().toString());

							if (localResult != null) {
								dispatch(EngineMessage.MSG_MERGE_RESULT, null);
							} else {
								// A domain listed in cloudDomains cancels cloudPrefer. For
								// example, with cloudDomains {"music"} a cloud result in domain
								// "music" still waits for the local result.
								boolean prefer = cloudPrefer;
								if (prefer) {
									for (String s : cloudDomains) {
										if (TextUtils.equals(getCloudDomain(),
												s)) {
											prefer = false;
										}
									}
								}
								if (prefer) {
									if (localEngine != null) {
										localEngine.cancel();
									}
									dispatch(EngineMessage.MSG_MERGE_RESULT,
											null);
									LogSwitch.info("QuavaDorEngine",
											"cloud prefer out.");
								} else {
									LogSwitch.debug("QuavaDorEngine",
											"waiting for local result.");
								}
							}
						} else {
							dispatchCallback(RecognizeEvent.MSG_RESULTS, result);
						}
					} else {
						if (state != null) {
							LogSwitch.debug("QuavaDorEngine", "Invalid State："
									+ state.name() + " when MSG: "
									+ ev.name());
						}
					}
					break;

				case MSG_MERGE_RESULT:

					if (state == EngineState.STATE_RUNNING
							|| state == EngineState.STATE_STOPPED) {

						AIResult result = null;
						// A custom mergeRule replaces the whole default choice below.
						if (mergeRule != null) {
							result = mergeRule
									.mergeResult(localResult, cloudResult);
						} else {
							if (cloudResult != null && localResult != null) {
								// Default rule when both results exist. Take local if it clears
								// the strong threshold in a supported domain. Otherwise take local
								// if domainMapping sends the cloud domain to the local domain and
								// local clears the weak threshold in a supported domain; in all
								// other cases take cloud.
								if (getLocalConfidence() >= strongLocalThreshold
										&& isLocalDomainSupported()) {
									result = localResult;
								} else {
									String cloudDomain = getCloudDomain();
									String localDomain = getLocalDomain();
									// TextUtils.equals treats two nulls as equal. An unmapped
									// cloud domain therefore matches a local result that has no
									// sem object.
									if (TextUtils
											.equals(
													domainMapping
															.get(cloudDomain),
													localDomain)) {

										// Example with strong 0.7, weak 0.4 and mapping "weather"
										// to "weather", where "weather" is a supported local
										// domain: a confidence of 0.5 returns local, and 0.3
										// returns cloud.
										if (isLocalDomainSupported()
												&& getLocalConfidence() >= weakLocalThreshold) {
											LogSwitch
													.info("QuavaDorEngine",
															"cloud.domain=local.domain,local is strong & conf >= lth, return local.");
											result = localResult;
										} else {
											LogSwitch
													.info("QuavaDorEngine",
															"cloud.domain=local.domain,local is weak, return cloud.");
											result = cloudResult;
										}
									} else {
										LogSwitch
												.info("QuavaDorEngine",
														"cloud.domain!=local.domain, return cloud.");
										result = cloudResult;
									}
								}
							} else if (cloudResult != null) {
								result = cloudResult;
							} else if (localResult != null) {
								result = localResult;
							}

						}
						// Stored results are cleared before delivery, so the next session starts
						// empty.
						cloudResult = null;
						cloudParser = null;
						localResult = null;
						localParser = null;

						// Only a final merged result is delivered, and it also stops the recorder
						// and purges queued events. A non-final one is not delivered, yet the
						// state still returns to NEWED below.
						if (result.isLast()) {
							dispatchCallback(RecognizeEvent.MSG_RESULTS, result);

							// 停止录音，录音停止后回调发MSG_RECORDER_STOPPED消息
							if (audioRecorder != null
									&& audioRecorder.isStarted()) {
								LogSwitch.debug("QuavaDorEngine",
										"detect recording , stop recorder!");
								audioRecorder.stop();
							}

							for (EngineMessage m : EngineMessage.values()) {
								if (m.getScope() == -1) {
									if (engineHandler.hasMessages(m.getCode())) {
										engineHandler.removeMessages(m
												.getCode());
										LogSwitch.debug("QuavaDorEngine",
												"clear message: " + m.name());
									}
								}
							}
						}

						// Ends the session. Later results still arriving for it are refused by the
						// state checks in MSG_LOCAL_RESULT and MSG_CLOUD_RESULT.
						state = EngineState.STATE_NEWED;
					} else {
						if (state != null) {
							LogSwitch.debug("QuavaDorEngine", "Invalid State："
									+ state.name() + " when MSG: "
									+ ev.name());
						}
					}

					break;

				case MSG_CLOUD_FAILED:
					if (state == EngineState.STATE_NEWED
							|| state == EngineState.STATE_RUNNING
							|| state == EngineState.STATE_STOPPED) {
						// True comes from CloudWaitTask, so the cloud engine is cancelled here.
						// False comes from the error path, which already cancelled the engine, so
						// only the timer is cancelled.
						Boolean timeout = (Boolean) msg.obj;
						if (timeout) {
							LogSwitch.debug("", "before cancel");
							if (cloudEngine != null) {
								cloudEngine.cancel();
							}
							LogSwitch.debug("", "after cancel");
						} else {
							if (cloudWaitTask != null) {
								cloudWaitTask.cancel();
							}
						}

						cloudFailed = true;

						// Without a local result yet, the merge happens when MSG_LOCAL_RESULT sees
						// cloudFailed.
						if (localResult != null) {
							dispatch(EngineMessage.MSG_MERGE_RESULT, null);
						}
					} else {
						if (state != null) {
							LogSwitch.debug("QuavaDorEngine", "Invalid State："
									+ state.name() + " when MSG: "
									+ ev.name());
						}
					}
					break;
				case MSG_UCA_ANGLE:
					if (state == EngineState.STATE_RUNNING) {
						// Angle results are passed to the listener as-is, outside the merge.
						AIResult result = (AIResult) msg.obj;
						dispatchCallback(RecognizeEvent.MSG_RESULTS, result);
					} else {
						if (state != null) {
							LogSwitch.debug("QuavaDorEngine", "Invalid State："
									+ state.name() + " when MSG: "
									+ ev.name());
						}
					}
					break;

				default:
			        break;
				}
				if (ev != EngineMessage.MSG_RECORD_RECEIVE_DATA
						&& ev != EngineMessage.MSG_VOLUME_CHANGED) {
					if (state != null) {
						LogSwitch.debug("QuavaDorEngine", "Next:\t" + state.name());
					}
				}
			}
		};

		// A dedicated thread is used under unit tests in place of the main looper.
		boolean unitTesting = Util.isUnitTesting();
		Looper looper = context.getMainLooper();
		if (unitTesting) {
			HandlerThread handlerThread = new HandlerThread("handlerThread-SpeechEngine");
			handlerThread.start();
			looper = handlerThread.getLooper();
		}

		// Turns RecognizeEvent messages into listener calls. The listener is checked on every
		// message because setListener or reset may change it at any time.
		callbackHandler = new Handler(looper) {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				RecognizeEvent ev = RecognizeEvent.fromCode(msg.what);
				switch (ev) {
				case MSG_BEGINNING_OF_SPEECH:
					if (listener != null) {
						listener.onBeginningOfSpeech();
					}
					break;
				case MSG_BUFFER_RECEIVED:
					byte[] buffer = (byte[]) msg.obj;
					if (listener != null) {
						listener.onBufferReceived(buffer);
					}
					break;
				case MSG_END_OF_SPEECH:
					if (listener != null) {
						listener.onEndOfSpeech();
					}
					break;
				case MSG_ERROR:
					if (listener != null) {
						listener.onError((AIError) msg.obj);
					}
					break;
				case MSG_INIT:
					if (listener != null) {
						listener.onInit((Integer) msg.obj);
					}
					break;
				case MSG_READY_FOR_SPEECH:
					if (listener != null) {
						listener.onReadyForSpeech();
					}
					break;
				case MSG_RECORED_RELEASED:
					if (listener != null) {
					}
					break;
				case MSG_RECORED_STOPPED:
					if (listener != null) {
					}
					break;
				case MSG_RESULTS:
					if (listener != null) {
						listener.onResults((AIResult) msg.obj);
					}
					break;
				case MSG_RMS_CHANGED:
					if (listener != null) {
						// Unboxes the Float posted by onVolume.
						float rmsdb = (Float) msg.obj;
						listener.onRmsChanged(rmsdb);
					}
					break;
				default:
					break;
				}
			}

		};

		// Posted last so that both handlers exist before the engine thread runs MSG_NEW.
		dispatch(EngineMessage.MSG_NEW, null);
	}

	/**
	 * A plain field write, read later on the callback thread.
	 */
	public final void setListener(RecognizerCallback l) {
		listener = l;
	}

	/**
	 * 开始引擎工作
	 */
	public final void start(SpeechParams params, SpeechParams cloudSpeechParams) {

		// Stored on the caller's thread and read by MSG_START, which does nothing unless the state
		// is NEWED.
		speechParams = params;
		this.cloudSpeechParams = cloudSpeechParams;

		dispatch(EngineMessage.MSG_START, null);
	}

	/**
	 * 外部提交语音数据至引擎。
	 */
	public final void feed(byte[] buffer) {
		// Queues the array by reference with session 0, unlike onData, which copies. Its contents
		// are read only when the engine thread handles the message.
		if (engineHandler != null) {
			Object[] objs = { 0L, buffer };
			dispatch(EngineMessage.MSG_RECORD_RECEIVE_DATA, objs);
		} else {
			LogSwitch.error("QuavaDorEngine",
					"must init engine before call feed!");
		}
	}

	/**
	 * 通知引擎当前音频已经结束，等待引擎返回最终识别结果
	 */
	public final void stop() {
		// Asynchronous, like cancel and release below; the effect happens on the engine thread.
		dispatch(EngineMessage.MSG_STOP, null);
	}

	/**
	 * 取消当前识别任务。
	 */
	public final void cancel() {
		dispatch(EngineMessage.MSG_CANCEL, null);
	}

	/**
	 * 释放识别资源
	 */
	public final void release() {
		dispatch(EngineMessage.MSG_RELEASE, null);
	}

	/**
	 * 重置引擎
	 */
	public final void reset() {
		// Drops every reference held for the engine. Nulling recordIds disables run(), and
		// init must be called again before reuse.
		if (context != null) {
			context = null;
		}
		if (cloudParams != null) {
			cloudParams = null;
		}
		if (engineParams != null) {
			engineParams = null;
		}

		listener = null;
		cloudSpeechParams = null;
		speechParams = null;
		localResultFilter = null;
		errorFilter = null;
		if (recordIds != null) {
			synchronized (recordIds) {
				recordIds.clear();
			}
			recordIds = null;
		}

		cloudEngine = null;

		localEngine = null;

	}

	/**
	 * 获取引擎配置信息
	 */
	public final String getLocalParam(int code) {
		// Queries the local engine directly on the calling thread instead of through the handler.
		return localEngine.getParam(code);
	}

	/**
	 * 发送网络连接状态
	 * 
	 * @param msg
	 */
	public final void setNetwork(String msg) {
		// Only posts the request; MSG_SET_NETWORK ignores it while IDLE.
		if (engineHandler != null) {
			dispatch(EngineMessage.MSG_SET_NETWORK, msg);
		} else {
			LogSwitch
					.error("QuavaDorEngine", "must init engine before call opt!");
		}
	}

	public final void setCloudEnabled(boolean enable) {
		if (engineHandler != null) {
			// Applied on the engine thread. It changes which engines are started, fed and awaited
			// from then on.
			dispatch(EngineMessage.MSG_SET_CLOUD_ENABLE, enable);
		} else {
			LogSwitch.error("QuavaDorEngine",
					"must init engine before call set cloud enable!");
		}
	}

	/**
	 * 使用消息转发机制，线程间交流
	 * 
	 * @param ev
	 * @param object
	 */
	private void dispatch(EngineMessage ev, Object object) {
		// Silently drops the message before init, and after a release that quit the private
		// looper.
		if (engineLooper != null) {
			Message.obtain(engineHandler, ev.getCode(), object).sendToTarget();
		}
	}

	private void dispatchCallback(RecognizeEvent ev, Object object) {
		// Has no null check, so it relies on init having created callbackHandler.
		Message.obtain(callbackHandler, ev.getCode(), object).sendToTarget();
	}

	@Override
	public final void onStart(long sessionId) {
		// The boxed session id is checked against sessionId in MSG_RECORD_START.
		dispatch(EngineMessage.MSG_RECORD_START, sessionId);
	}

	@Override
	public final void onData(long sessionId, byte[] data, int size) {
		// Copies the first size bytes so the queued message keeps its own array.
		byte[] copy = new byte[size];
		System.arraycopy(data, 0, copy, 0, size);
		Object[] objs = { sessionId, copy };
		dispatch(EngineMessage.MSG_RECORD_RECEIVE_DATA, objs);
	}

	@Override
	public final void onStop(long sessionId) {
		// Also posts MSG_RECORED_STOPPED straight to the callback handler.
		dispatch(EngineMessage.MSG_RECORDER_STOPPED, sessionId);
		dispatchCallback(RecognizeEvent.MSG_RECORED_STOPPED, null);
	}

	@Override
	public final void onError(AIError err) {
		// Recorder errors take the same MSG_ERROR path as engine errors.
		dispatch(EngineMessage.MSG_ERROR, err);
	}

	/**
	 * VAD回调
	 */

	@Override
	public final void onVadStart() {
		dispatch(EngineMessage.MSG_VAD_START, null);
	}

	@Override
	public final void onVadEnd() {
		dispatch(EngineMessage.MSG_VAD_END, null);
	}

	@Override
	public final void onVolume(float volume) {
		dispatch(EngineMessage.MSG_VOLUME_CHANGED, volume);
	}

	private boolean prepareSerialFile(AIEngineConfig cfg) {

		String path;

		// With an empty storage path, the serial file lives in the internal resource dir, plus a
		// second comma-separated path on external storage when it is mounted, for example
		// "<resdir>/.serialNum,<extdir>/.serialNum".
		if (cfg.getResStoragePath().equals("")) {
			path = Util.getResourceDir(context) + File.separator
					+ ".serialNum";
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				try {
					path += ","
							+ Environment
									.getExternalStorageDirectory()
									.getCanonicalPath() + File.separator
							+ ".serialNum";
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {

			path = cfg.getResStoragePath() + File.separator + ".serialNum";
		}
		cfg.setSerialNumPath(path);

		if (cfg.getResStoragePath().equals("")) {
			// The provision file is prepared from assets only in the empty-path case. A result of
			// -1 posts error 70913 and returns false.
			if (cfg.getProvisionConfig().prepare(context) == -1) {
				dispatch(
						EngineMessage.MSG_ERROR,
						new AIError(70913,
								"证书文件准备失败，请检查provision.file文件是否存放在assets目录下"));
				return false;
			}
		}

		return true;
	}

	/**
	 * 设置等待cloud结果的超时时间
	 * 
	 * @param cloudWaitTimeout
	 */
	public final void setCloudWaitTimeout(long cloudWaitTimeout) {
		// Read when MSG_STOP, MSG_RECORDER_STOPPED or MSG_VAD_END arms the wait timer, so a change
		// applies from the next stop.
		this.cloudWaitTimeout = cloudWaitTimeout;
	}

	public final void setStrongLocalThreshold(float strongLocalThreshold) {
		this.strongLocalThreshold = strongLocalThreshold;
	}

	public final void setWeakLocalThreshold(float weakLocalThreshold) {
		this.weakLocalThreshold = weakLocalThreshold;
	}

	public final void setMergeRule(IMergeRule mergeRule) {
		this.mergeRule = mergeRule;
	}

	public final void setLocalPrefer(boolean localPrefer) {
		this.localPrefer = localPrefer;
	}

	public final void setCloudPrefer(boolean cloudPrefer) {
		this.cloudPrefer = cloudPrefer;
	}

	/**
	 * Runs on the timer's thread and only posts error 70904, which MSG_ERROR handles like any
	 * other error.
	 */
	final class NoSpeechTask extends TimerTask {
		@Override
		public void run() {
			dispatch(EngineMessage.MSG_ERROR,
					new AIError(70904, "没有检测到语音"));
			LogSwitch.warn("QuavaDorEngine", "no speech timeout!");
		}
	}

	/**
	 * Runs on the timer's thread and posts MSG_CLOUD_FAILED with true, marking the cloud as timed
	 * out.
	 */
	final class CloudWaitTask extends TimerTask {
		@Override
		public void run() {
			dispatch(EngineMessage.MSG_CLOUD_FAILED, true);
			LogSwitch.warn("QuavaDorEngine", "wait cloud result timeout!");
		}
	}

	/**
	 * True when the local domain equals any entry of localDomains. With the default empty list it
	 * is always false, so the default merge never picks a local result when a cloud result exists,
	 * and localPrefer never fires.
	 */
	final boolean isLocalDomainSupported() {
		boolean supported = false;
		for (String d : localDomains) {
			if (TextUtils.equals(getLocalDomain(), d)) {
				supported = true;
			}
		}
		return supported;
	}

	/**
	 * 设置本地支持的domain列表
	 * 
	 * @param localDomains
	 */
	public final void setLocalDomains(String[] localDomains) {
		this.localDomains = localDomains;
	}

	/**
	 * 设置云端支持的domain列表
	 * 
	 * @param cloudDomains
	 */
	public final void setCloudDomains(String[] cloudDomains) {
		this.cloudDomains = cloudDomains;
	}

	/**
	 * domain映射表，cloud--local
	 * 
	 * @param cloud
	 * @param local
	 */
	public final void putDomainMapping(String cloud, String local) {
		domainMapping.put(cloud, local);
	}

	/**
	 * Returns sem.domain of the local result. It is null without a parser or sem object, and
	 * optString yields "" when the key is absent.
	 */
	final String getLocalDomain() {
		String domain = null;
		JSONObject sem;
		if (localParser != null) {
			sem = localParser.getSem();
			if (sem != null) {
				domain = sem.optString("domain");
			}
		}
		LogSwitch.debug("QuavaDorEngine", "Local domain=" + domain);
		return domain;
	}

	/**
	 * Returns semantics.request.domain of the final cloud result. It is null when any of these
	 * levels is missing.
	 */
	final String getCloudDomain() {
		String domain = null;

		JSONObject sem;
		if (cloudParser != null) {
			sem = cloudParser.getSemantics();
			if (sem != null) {
				JSONObject request = sem.optJSONObject("request");
				if (request != null) {
					domain = request.optString("domain");
				}
			}
		}
		LogSwitch.debug("QuavaDorEngine", "Cloud domain=" + domain);
		return domain;
	}

	/**
	 * Returns 0 when there is no local result, so any positive threshold rejects it.
	 */
	final float getLocalConfidence() {
		float conf = 0;
		if (localParser != null) {
			conf = (float) localParser.getConf();
		}
		return conf;
	}
}
