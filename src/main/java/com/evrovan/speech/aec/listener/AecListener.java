/*
 * Callbacks from the echo-cancelling thread: mono audio, the end of input, or an error.
 */
package com.evrovan.speech.aec.listener;

/**
 * 回声消除线程的回调
 */
public interface AecListener {
    void onError(int errorcode);

    void onVoiceEnded();

    void onAecAudioDataReceived(int len, short[] data);
}
