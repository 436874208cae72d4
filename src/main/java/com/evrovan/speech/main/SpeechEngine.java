package com.evrovan.speech.main;

/**
 * 识别引擎：在线、离线、在线加离线
 */
public interface SpeechEngine {
    void start();

    void stop();

    void cancel();

    void destroy();

    /**
     * @param len the length of the chunk, negative on the last one
     * @param data the whole chunk of samples
     */
    void feedVadData(int len, short[] data);
}
