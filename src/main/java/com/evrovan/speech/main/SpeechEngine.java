/*
 * Common control surface of the online, offline and combined engines, which receive VAD output
 * through feedVadData. afterLastChunk lets an engine's stop wait until the last audio has passed
 * through the recorder and VAD threads.
 */
package com.evrovan.speech.main;

import android.os.Handler;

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

    /**
     * 停止后，录音线程送出的最后一段经过VAD线程回到引擎主线程之后，在主线程上执行action：
     * 最后一段（长度为负）没有到来或被VAD丢弃时，引擎由此结束识别
     */
    static void afterLastChunk(final SogouAsrSemEngine engine, final Runnable action) {
        final Handler main = engine.getAsrSemMainHandler();
        final Runnable backToMain = new Runnable() {
            @Override
            public void run() {
                main.post(action);
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits for the recorder thread so its final chunk has been handed on; an
                    // interrupt drops the action entirely.
                    engine.audioRecorder.join();
                } catch (InterruptedException e) {
                    return;
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        Handler vad = engine.getVadTaskHandler();
                        // Posting through the VAD handler queues the action behind the chunks VAD
                        // still holds, and then behind the results it posted back to main. With no
                        // VAD handler, or a refused post, the action runs at once on main.
                        if (vad == null || !vad.post(backToMain)) action.run();
                    }
                });
            }
        }).start();
    }
}
