/*
 * Receives either a semantic result or an error for a semantic query.
 */
package com.evrovan.speech.listener;

import com.evrovan.speech.entity.SemResult;
import com.evrovan.speech.entity.SpeechError;

/**
 * 在线语义的监听器
 */
public interface SemUserListener {
    void onSemResult(SemResult result);

    void onSemError(SpeechError error);
}
