/*
 * Reads an audio source on a dedicated thread and hands each chunk to a single listener, either
 * the user's or the echo processor; whichever setter ran last wins. start launches the thread.
 * stop only clears the flag that the read loop checks. join waits until the thread has called
 * onAudioEnd.
 */
package com.evrovan.speech.audio.recorder.impl;

import com.evrovan.speech.aec.processor.AecProcessor;
import com.evrovan.speech.audio.listener.AudioRecordListener;
import com.evrovan.speech.audio.source.AbstractAudioSource;
import com.evrovan.speech.utils.LogUtil;

import java.util.Arrays;

/**
 * 音频采集器：在自己的线程上从音频源读取数据，交给回音消除处理者（若有）或监听器
 */
public class AudioRecorder {
    private final AbstractAudioSource audioSource;
    private AudioRecordListener listener;
    private volatile boolean recording;
    private volatile Thread thread;

    public AudioRecorder(AbstractAudioSource source) {
        this.audioSource = source;
    }

    public void setAudioListener(AudioRecordListener listener) {
        this.listener = listener;
    }

    // 回音消除处理者接收采集的数据
    public void setAecProcessor(AecProcessor aecProcessor) {
        this.listener = aecProcessor;
    }

    public void start() {
        recording = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "AudioRecorder");
        thread.start();
    }

    // 等录音线程送出最后一段数据并结束
    public void join() throws InterruptedException {
        if (thread != null) thread.join();
    }

    public void stop() {
        recording = false;
    }

    private void record() {
        // A failed open or start reports an error and returns without onAudioBegin or onAudioEnd;
        // after a failed start the source is released first.
        int ret = audioSource.open();
        if (ret < 0) {
            listener.onAudioError(ret, "open audio source failed");
            return;
        }
        if (!audioSource.start()) {
            audioSource.release();
            listener.onAudioError(-118, "start audio source failed");
            return;
        }
        listener.onAudioBegin();
        while (recording && audioSource.hasMoreData()) {
            // A fresh buffer on each read, because the listener may keep the array: the echo
            // processor queues it for its own thread.
            short[] buffer = new short[audioSource.getBufferSize()];
            int len = audioSource.read(buffer, buffer.length, 0);
            if (len > 0) {
                // Short reads are trimmed so listeners can take the array length as the sample
                // count; a read of 0 just loops again.
                listener.onAudioDataReceived(len, len == buffer.length ? buffer : Arrays.copyOf(buffer, len));
            } else if (len < 0) {
                LogUtil.loge("AudioRecorder # read error:" + len);
                break;
            }
        }
        // Reached on stop, on end of data or on a read error, so a recording that began always
        // ends with onAudioEnd.
        audioSource.stop();
        audioSource.release();
        listener.onAudioEnd();
    }
}
