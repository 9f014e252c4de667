/*
 * Contract for a recorder that starts sessions reported through a RecorderCallback and returns
 * each session's id.
 */
package com.quavador.audio;

import com.quavador.AISampleRate;

public interface AudioRecorder2 {
	long start(RecorderCallback listener);

	void stop();

	void release();

	AISampleRate getSampleRate();

	int getChannelCount();

	int getSampleBytes();

	boolean isStarted();
}
