package com.evrovan.speech.aec.processor;

import com.evrovan.speech.aec.listener.AecListener;
import com.evrovan.speech.audio.listener.AudioRecordListener;

/**
 * Shell until the wake-up and echo cancellation issue fills it. AudioRecorder hands it the
 * recorded (stereo) chunks through the AudioRecordListener methods.
 */
public class AecProcessor implements Runnable, AudioRecordListener {
    public AecProcessor(AecListener listener, boolean isLeftMic, boolean isAutoStop) {
    }

    public void setEnabled(boolean enabled) {
    }

    public void start() {
    }

    public void stop() {
    }

    public void release() {
    }

    @Override
    public void run() {
    }

    @Override
    public void onAudioBegin() {
    }

    @Override
    public void onAudioDataReceived(int len, short[] shortData) {
    }

    @Override
    public void onAudioPause() {
    }

    @Override
    public void onAudioResume() {
    }

    @Override
    public void onAudioEnd() {
    }

    @Override
    public void onAudioError(int errorcode, String errmsg) {
    }
}
