/*
 * The three callbacks an engine reports through: partial results while speech goes on, a final
 * result, and errors.
 */
package com.evrovan.speech.listener;

import com.evrovan.speech.entity.SpeechError;
import com.evrovan.speech.entity.SpeechSemResult;

/**
 * 识别引擎向SogouAsrSemEngine返回结果
 */
public interface AsrResultListener {
    void onProcessAsrPartResult(SpeechSemResult speechSemResult);

    void onProcessAsrResult(SpeechSemResult speechSemResult);

    void onProcessError(SpeechError speechError);
}
