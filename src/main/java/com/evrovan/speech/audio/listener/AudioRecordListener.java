/*
 * Callbacks the recorder makes on its own thread as it opens, reads and closes an audio source.
 */
package com.evrovan.speech.audio.listener;

/**
 * 音频采集器的回调
 */
public interface AudioRecordListener {
    void onAudioBegin();

    void onAudioDataReceived(int len, short[] shortData);

    void onAudioPause();

    void onAudioResume();

    void onAudioEnd();

    void onAudioError(int errorcode, String errmsg);
}
