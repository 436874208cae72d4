/*
 * Runs a Looper thread whose handler, given to the engine in run, receives recorded chunks. It
 * posts the kept samples to the engine's main handler as MSG_RECEIVE_VAD_PROCESSED_DATA. A whole
 * chunk counts as voice when the engine's volume for it exceeds SpeechConfig's dB threshold. init
 * resets the per-utterance state, and finished makes process ignore every chunk until the next
 * init. stop may come from another thread, even before run has built the handler.
 */
package com.evrovan.speech.vad;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evrovan.speech.entity.SpeechError;
import com.evrovan.speech.main.SogouAsrSemEngine;
import com.evrovan.speech.utils.LogUtil;

import java.util.Arrays;

/**
 * VAD线程：丢弃说话前的静音，把说话和其后最多maxEndWaitTime的静音交回引擎主handler；
 * 说话后静音达到maxEndWaitTime时这句话结束（自动停止时停止录音），
 * maxBeginWaitTime内没有说话时报错并停止录音。时间按音频的采样数计算，不按时钟。
 */
public class VadTask implements Runnable {
    // 开始说话前等待超时的错误码
    private static final int ERROR_BEGIN_TIMEOUT = -119;

    private final SogouAsrSemEngine engine;
    private final int sampleRate;
    /**
     * Created on the VAD thread in run and handed to the engine. stop quits its looper.
     */
    private Handler handler;
    /**
     * Volatile, so isRunning called on another thread sees the latest value.
     */
    private volatile boolean running;
    /**
     * Guarded by this. Once set, a run that has not yet built its handler returns at once.
     */
    private boolean stopped;

    /* * 以下只在VAD线程上读写 */
    // 这句话是否已经开始说话
    private boolean speechBegun;
    // 说话前已等待的采样数，或说话后连续静音的采样数
    private long silentSamples;
    // 已结束（自动停止或超时），之后的数据不再处理
    private boolean finished;

    public VadTask(SogouAsrSemEngine engine, int sampleRate, boolean externalSource) {
        this.engine = engine;
        this.sampleRate = sampleRate;
    }

    /**
     * Starts a new utterance. It runs when the thread starts, and again after each utterance when
     * auto stop is off.
     */
    public void init() {
        speechBegun = false;
        silentSamples = 0;
        finished = false;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Synchronized with the setup block in run. If stop comes first, run returns without a
     * handler. If it comes after, the handler exists and its looper is quit, ending Looper.loop.
     */
    public synchronized void stop() {
        stopped = true;
        running = false;
        if (handler != null) {
            handler.getLooper().quit();
        }
    }

    @Override
    public void run() {
        Thread.currentThread().setName("VadTask");
        // Must come before the Handler is bound to this thread's looper.
        Looper.prepare();
        synchronized (this) {
            // Stopped before starting: return without looping, so the engine never receives a
            // handler.
            if (stopped) return;
            handler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // arg1 carries the length, negative on the final chunk, and obj carries the
                    // samples.
                    process(msg.arg1, (short[]) msg.obj);
                }
            };
            running = true;
        }
        init();
        // Handed over only after init, so no chunk reaches process before the state is reset.
        engine.setVadTaskHandler(handler);
        // Blocks until stop quits the looper.
        Looper.loop();
        running = false;
    }

    // 处理一段录音，len小于零表示录音已结束
    private void process(int len, short[] data) {
        // Null data is skipped even when it marks the end.
        if (finished || data == null) return;
        boolean voiceEnded = len < 0;
        // The whole chunk is judged by one volume value against the threshold.
        boolean voice = engine.calculateVolume(data) > SpeechConfig.getDbPower();
        if (!speechBegun && !voice) {
            // 说话前的静音直接丢弃
            silentSamples += data.length;
            // At 16000 Hz with maxBeginWaitTime 5.0 the limit is 80000 samples, reached on the
            // 50th silent chunk of 1600.
            if (silentSamples >= SpeechConfig.getMaxBeginWaitTime() * sampleRate) {
                LogUtil.loge("VadTask # no speech within maxBeginWaitTime");
                // Set before posting, so chunks that arrive while the engine reacts are dropped.
                finished = true;
                // The error report and the cancel run on the engine's main thread, one after the
                // other.
                postToEngine(new Runnable() {
                    @Override
                    public void run() {
                        engine.onProcessError(new SpeechError(ERROR_BEGIN_TIMEOUT, "no speech within maxBeginWaitTime"));
                        engine.cancelListening();
                    }
                });
            }
            return;
        }
        if (voice) {
            // Voice starts or continues the utterance and restarts the count of trailing silence.
            speechBegun = true;
            silentSamples = 0;
            // A chunk marked as last keeps that mark, so the engine sees the end.
            send(data, voiceEnded);
            return;
        }
        // At 16000 Hz with maxEndWaitTime 1.0 this is 16000 samples.
        long endSamples = (long) (SpeechConfig.getMaxEndWaitTime() * sampleRate);
        // Silence after speech stays part of the utterance while it is below the limit.
        if (silentSamples + data.length < endSamples) {
            silentSamples += data.length;
            send(data, voiceEnded);
            return;
        }
        // 说话后的静音达到maxEndWaitTime：只送到maxEndWaitTime为止，这句话结束
        LogUtil.log("VadTask # end of speech");
        // Trailing silence is cut to exactly endSamples. With a limit of 16000, 15000 already
        // counted and a 1600 chunk, only the first 1000 samples are sent, marked last.
        send(Arrays.copyOf(data, (int) (endSamples - silentSamples)), true);
        // With auto stop the engine stops listening. Otherwise state resets and the next speech
        // starts a new utterance on the same thread.
        if (engine.isAutoStop()) {
            finished = true;
            postToEngine(new Runnable() {
                @Override
                public void run() {
                    engine.stopListening();
                }
            });
        } else {
            init();
        }
    }

    private void send(short[] samples, boolean last) {
        Message msg = engine.getAsrSemMainHandler().obtainMessage(SogouAsrSemEngine.MSG_RECEIVE_VAD_PROCESSED_DATA);
        // The sign marks the final chunk, matching how process reads its own arg1; 1000 final
        // samples go as -1000.
        msg.arg1 = last ? -samples.length : samples.length;
        msg.obj = samples;
        msg.sendToTarget();
    }

    // 停止录音等操作交给引擎主线程，引擎不再运作时不做
    private void postToEngine(final Runnable action) {
        // The check runs when the action runs, not when it is posted, so an engine that stopped in
        // between is left alone.
        engine.getAsrSemMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (engine.isAsrEngineWorking()) action.run();
            }
        });
    }
}
