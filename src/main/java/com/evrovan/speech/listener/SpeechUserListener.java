/*
 * App-side callbacks over a recognition session: readiness, raw audio and volume, the wake-up
 * keyword, partial and final results, errors, end of speech and recorder release. Only the wake-up
 * callback returns a value.
 */
package com.evrovan.speech.listener;

import com.evrovan.speech.entity.SpeechError;
import com.evrovan.speech.entity.SpeechSemResult;

/**
 * 用户自定义的识别监听器
 */
public interface SpeechUserListener {
    void onReadyForSpeech();

    void onRawBufferReceived(short[] rawData);

    void onVolumeChanged(double volume);

    /**
     * @return true to wake up and go on with recognition, false to stay asleep
     */
    boolean onWakeUpSuccess(String keyWord);

    void onPartResult(SpeechSemResult result);

    void onResult(SpeechSemResult result);

    void onError(SpeechError error);

    void onEndOfSpeech();

    void onAudioRecordReleased();
}
