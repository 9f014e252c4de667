package com.quavador.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import com.quavador.common.AIConstant;

/**
 * JNI recorder that mirrors AudioRecord states: initState 0 or 1, recordState 1 (stopped) or 3
 * (recording).
 */
public class SpiAudioRecorder {

	static {
		System.loadLibrary("spiaudiojni");
	}

	private int initState = AudioRecord.STATE_UNINITIALIZED;
	private int recordState = AudioRecord.RECORDSTATE_STOPPED;
	private int sampleRate;
	private int channelMask;

	public SpiAudioRecorder(int sampleRateInHz, int audioFormat) {
		if (audioFormat != AudioFormat.ENCODING_PCM_16BIT) {
			throw new RuntimeException("Invalid audio format "
					+ audioFormat);
		}
		// Mask 1020 has eight bits set, so the native side is opened for 8 channels.
		int channels = countSetBits(1020);
		// Flags 0, frame size 320, frame count 8; start() repeats this call after a stop().
		int cookie = native_setup(sampleRateInHz, channels, 0, 320, 8);

		// A negative cookie means the native setup failed.
		if (cookie < 0) {
			throw new RuntimeException(
					"Initializing SPI Audio meets error " + cookie);
		}
		// Gains are applied after every native setup, here and again in start().
		native_set_channels_gain(AIConstant.spiChannelsGainData, AIConstant.spiChannelsGainData.length);
		this.sampleRate = sampleRateInHz;
		this.channelMask = 1020;

		initState = AudioRecord.STATE_INITIALIZED;
		recordState = AudioRecord.RECORDSTATE_STOPPED;
	}

	/**
	 * Set up the native recorder if needed and mark the state as recording.
	 */
	public final void start() {
		// stop() releases the native side and clears initState, so a restart must set it up again.
		if (initState == AudioRecord.STATE_UNINITIALIZED) {
			int channels = countSetBits(channelMask);
			int cookie = native_setup(sampleRate, channels, 0, 320, 8);

			if (cookie < 0) {
				throw new RuntimeException(
						"Initializing SPI Audio meets error " + cookie);
			}
			native_set_channels_gain(AIConstant.spiChannelsGainData, AIConstant.spiChannelsGainData.length);
			initState = AudioRecord.STATE_INITIALIZED;
		}

		recordState = AudioRecord.RECORDSTATE_RECORDING;
	}

	/**
	 * Stop recording, and release resource. Initial state should be re-set too.
	 */
	public final void stop() {
		// Only an initialized recorder is released, so a second stop() makes no native call.
		if (initState == AudioRecord.STATE_INITIALIZED) {
			native_release();
		}
		initState = AudioRecord.STATE_UNINITIALIZED;
		recordState = AudioRecord.RECORDSTATE_STOPPED;
	}

	/**
	 * Release the native recorder if it is still set up.
	 */
	public final void release() {
		// As in stop(), only an initialized recorder is released, so release() after stop() or a
		// second release() makes no native call.
		if (initState == AudioRecord.STATE_INITIALIZED) {
			native_release();
		}
		initState = AudioRecord.STATE_UNINITIALIZED;
		recordState = AudioRecord.RECORDSTATE_STOPPED;
	}

	/**
	 * read data from the audio hardware for recording
	 *
	 * @param rcdata
	 *            The array to which the recorded audio data is written.
	 * @param sizeInBytes
	 *            number of requested bytes.
	 */
	public final int read(byte[] rcdata, int sizeInBytes) {
		// Returns -3 when not initialized, e.g. after stop() and before the next start().
		if (initState != AudioRecord.STATE_INITIALIZED)
			return AudioRecord.ERROR_INVALID_OPERATION;
		// The native read always starts at offset 0, so sizeInBytes may not exceed the array
		// length.
		if (sizeInBytes < 0 || sizeInBytes > rcdata.length)
			return AudioRecord.ERROR_BAD_VALUE;
		return native_read(rcdata, 0, sizeInBytes);
	}

	/**
	 * Minimum buffer size in bytes: 320 16-bit samples for each channel.
	 *
	 * @param audioFormat
	 *            only {@link AudioFormat#ENCODING_PCM_16BIT} is accepted
	 * @return the buffer size, or -2 for an invalid audio format
	 */
	public static int getMinBufferSize(int audioFormat) {

		int channelMask = 1020;
		int channels = countSetBits(channelMask);

		if (audioFormat != AudioFormat.ENCODING_PCM_16BIT) {
			Log.e("SpiAudioRecorder",
					"getMinBufferSize(): Invalid audio format.");
			return AudioRecord.ERROR_BAD_VALUE;
		}

		// 320 samples x 2 bytes x 8 channels = 5120 bytes.
		return 320 * 2 * channels;
	}

	/**
	 *
	 * @return 0 for UNINITIALIZED; 1 for INITIALIZED
	 */
	public final int getInitState() {
		return initState;
	}

	/**
	 *
	 * @return 1->{@link android.media.AudioRecord#RECORDSTATE_STOPPED}
	 *         ,3->{@link android.media.AudioRecord#RECORDSTATE_RECORDING}
	 */
	public final int getRecordState() {
		return recordState;
	}

	/**
	 * Counts the set bits of value.
	 */
	private static int countSetBits(int value) {
		int sum = 0;
		// Zero and negative values return 0 because the loop never runs.
		while (value > 0) {
			sum += value & 1;
			value >>>= 1;
		}
		return sum;
	}

	/*****************************************************************************************
	 * native JNI method imp
	 *****************************************************************************************/

	/**
	 * initialize and apply for the audio hardware for recording, a negative
	 * return value means error
	 */
	private final native int native_setup(int sampleRateInHertz,
										  int channelCount, int flags, int FrameSize, int frameCount);

	/**
	 * release the recorder
	 */
	private final native void native_release();

	/**
	 * read data from the audio hardware for recording
	 *
	 * @param rcdata
	 *            The array to which the recorded audio data is written.
	 * @param offset
	 *            index in rcdata to begin writing.
	 * @param sizeInBytes
	 *            number of requested bytes.
	 * @return number of bytes actually read or error code
	 */
	private final native int native_read(byte[] rcdata, int offset,
										 int sizeInBytes);

	private final native int native_set_channels_gain(byte[] channels_gain, int key);
}
