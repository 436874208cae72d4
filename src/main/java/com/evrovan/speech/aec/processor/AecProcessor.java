/*
 * Splits each interleaved stereo chunk from the recorder into a mic channel and a reference
 * channel. While enabled and started, it removes the reference's echo from the mic with an NLMS
 * filter. The recorder thread only queues chunks and the end marker. run, on its own thread, takes
 * them in order, filters them and calls the listener, so only that thread touches the filter
 * state. release ends run within about 100 ms. Errors skip the queue and reach the listener on the
 * recorder's thread.
 */
package com.evrovan.speech.aec.processor;

import com.evrovan.speech.aec.listener.AecListener;
import com.evrovan.speech.audio.listener.AudioRecordListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 回音消除处理者：接收音频采集器的双声道（交错）数据，取麦克风声道，
 * 启用并开始后用NLMS自适应滤波器消除另一声道（参考声道）的回音，
 * 再把单声道数据交给监听器；停止或未启用时直接透传麦克风声道
 */
public class AecProcessor implements Runnable, AudioRecordListener {
    // 滤波器长度（采样点），16k采样率下16ms
    private static final int TAPS = 256;
    // NLMS步长：取小值，近端语音（双讲）时滤波器不致发散
    private static final double MU = 0.05;
    // 输入结束的标记
    private static final short[] END = new short[0];

    private final AecListener listener;
    private final boolean isLeftMic;
    private final boolean isAutoStop;
    private final BlockingQueue<short[]> queue = new LinkedBlockingQueue<>();
    private volatile boolean enabled;
    private volatile boolean started;
    private volatile boolean released;

    // 滤波器系数，参考声道的环形历史及其能量
    private final double[] weights = new double[TAPS];
    /**
     * Ring buffer: slot pos holds the newest reference sample, and slot (pos + k) % TAPS holds the
     * one k samples older.
     */
    private final double[] history = new double[TAPS];
    private int pos;
    /**
     * Running sum of the squares of the TAPS samples in history, updated per sample instead of
     * recomputed.
     */
    private double historyEnergy;

    public AecProcessor(AecListener listener, boolean isLeftMic, boolean isAutoStop) {
        this.listener = listener;
        this.isLeftMic = isLeftMic;
        this.isAutoStop = isAutoStop;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    // 结束处理线程
    public void release() {
        released = true;
    }

    @Override
    public void run() {
        while (!released) {
            short[] chunk;
            try {
                // The timeout lets the loop see released within 100 ms even when no audio arrives.
                chunk = queue.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // An interrupt ends the thread without telling the listener.
                break;
            }
            // release之后什么也不再送出
            if (chunk == null || released) continue;
            // 输入结束只通知一次：自动停止时为onVoiceEnded，否则为负的长度
            if (chunk == END) {
                if (isAutoStop) listener.onVoiceEnded();
                else listener.onAecAudioDataReceived(-1, new short[0]);
                // After the end marker the thread returns; chunks queued later stay in the queue
                // unprocessed.
                break;
            }
            short[] mono = process(chunk);
            listener.onAecAudioDataReceived(mono.length, mono);
        }
    }

    // 取麦克风声道，需要时减去参考声道经滤波器估计出的回音
    private short[] process(short[] stereo) {
        // With a left mic, mic samples sit at even indexes and reference samples at odd ones: for
        // [m0, r0, m1, r1], i=0 gives d=m0 and x=r0.
        int mic = isLeftMic ? 0 : 1;
        // A chunk of odd length loses its last sample; 640 shorts give 320 mono samples.
        short[] out = new short[stereo.length / 2];
        // Read once per chunk, so a whole chunk is either filtered or passed through.
        boolean cancel = enabled && started;
        for (int i = 0; i < out.length; i++) {
            double d = stereo[2 * i + mic];
            double x = stereo[2 * i + 1 - mic];
            // 更新参考历史：pos处为最新样本
            pos = (pos + TAPS - 1) % TAPS;
            // Stepping pos back (0 becomes 255) lands on the oldest sample, whose square leaves
            // the energy before it is overwritten. History is kept up even while passing through,
            // so the filter has a full history once cancelling turns on.
            historyEnergy += x * x - history[pos] * history[pos];
            history[pos] = x;
            if (!cancel) {
                out[i] = (short) d;
                continue;
            }
            double y = 0;
            // Echo estimate: the weights dotted with the last 256 reference samples.
            for (int k = 0; k < TAPS; k++) y += weights[k] * history[(pos + k) % TAPS];
            double e = d - y;
            // Dividing by the reference energy makes the step independent of volume; the 1e6 term
            // keeps it finite when the reference is silent and its energy is 0.
            double step = MU * e / (historyEnergy + 1e6);
            // The weights are only changed here and persist across chunks and across stop and
            // start, so a restart resumes from the last adaptation.
            for (int k = 0; k < TAPS; k++) weights[k] += step * history[(pos + k) % TAPS];
            // The residual is the output, clamped before the cast so it cannot wrap: 40000 becomes
            // 32767.
            out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, e));
        }
        return out;
    }

    @Override
    public void onAudioBegin() {
    }

    @Override
    public void onAudioDataReceived(int len, short[] shortData) {
        // 音频采集器给出的数组长度即len
        queue.offer(shortData);
    }

    @Override
    public void onAudioPause() {
    }

    @Override
    public void onAudioResume() {
    }

    @Override
    public void onAudioEnd() {
        // Queued behind every earlier chunk, so the end is reported only after they have been
        // processed.
        queue.offer(END);
    }

    @Override
    public void onAudioError(int errorcode, String errmsg) {
        listener.onError(errorcode);
    }
}
