/*
 * Captures live audio from an Android AudioRecord made through the Builder, which defaults to
 * microphone input, 16 kHz, mono and 16-bit PCM, and lets only the channel layout change. Calls
 * run open, then start, then read repeatedly. Pause and resume stop and restart capture on the
 * same recorder, while stop or release end it. The recorder field is the shared state: open
 * replaces it, release clears it, and every other call acts on whatever it holds at that moment.
 */
package com.evrovan.speech.audio.source.external;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.evrovan.speech.audio.source.AbstractAudioSource;

/**
 * 音频来源：录音设备
 */
public class AudioRecordSource extends AbstractAudioSource {

    private AudioRecord recorder;
    private int bufferSize;
    private int sampleRate;
    private int channelConfig;
    private int audioFormat;

    /**
     * Counts samples read since the last successful start; only positive read results are added.
     */
    private int totalRead = 0;
    private int audioSource;

    private AudioRecordSource(
            int source,
            int sampleRate,
            int channelConfig,
            int audioFormat) {
        this.audioSource = source;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
    }

    @Override
    public int open() {
        // Dropping any earlier recorder first means a second open replaces it instead of leaving
        // the old one unreleased.
        release();//释放
        int ret = 0;
        try {
            // getMinBufferSize gives a size in bytes, or a negative error code for unsupported
            // settings; the check below catches that code.
            bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            if (bufferSize <= 0) {
                ret = -115;
            } else {
                // For example, a minimum of 1280 bytes becomes 4096, while 6400 stays 6400.
                bufferSize = Math.max(bufferSize, 4096);//缓冲区至少4096
                recorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
                if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {//状态检测
                    release();
                    ret = -116;//-116是录制创建的错误
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            ret = -117;//-117是录制参数的错误
        }
        return ret;
    }

    @Override
    public int read(short[] data, int maxSize, int timeout) {//读取数据
        int readLen = 0;
        if (recorder != null) {//非空
            // Fills up to data.length samples and ignores maxSize and timeout; negative
            // AudioRecord error codes pass straight back to the caller.
            readLen = recorder.read(data, 0, data.length);//读取
            if (readLen > 0) {
                totalRead += readLen;//累加
            }
        }
        return readLen;//返回
    }

    @Override
    public boolean release() {//释放
        if (recorder != null) {//非空
            try {
                if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {//判断音频录制的数据状态
                    recorder.stop();
                }
                recorder.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return false;
            } finally {
                recorder.release();
            }
            recorder = null;
        }
        return true;
    }

    @Override
    public int getBufferSize() {
        return bufferSize;
    }

    @Override
    public boolean hasMoreData() {
        // A live recorder has no natural end, so the caller decides when input is over.
        return true;
    }

    @Override
    public boolean pause() {
        recorder.stop();//停止录制
        return true;
    }

    @Override
    public boolean resume() {
        boolean ret = true;//布尔定义
        if (recorder == null) {//判空
            ret = false;//置布尔为false
        } else {
            recorder.startRecording();//启动录制
        }
        return ret;//返回布尔
    }

    @Override
    public boolean start() {
        boolean ret = true;//布尔定义
        try {
            // Throws if open did not leave a recorder; the catch then returns false and releases.
            recorder.startRecording();//开始录制
            totalRead = 0;//总数置零（累加）
        } catch (Exception e) {
            ret = false;//置布尔为false
            e.printStackTrace();
            release();//释放
        }
        return ret;//返回布尔
    }

    @Override
    public boolean stop() {
        if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {//状态判断
            recorder.stop();//停止录制
        }
        return true;
    }

    public static class Builder {
        private int source = MediaRecorder.AudioSource.MIC;
        private int sampleRate = 16000;
        private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;//    pcm

        public Builder() {
        }

        public Builder setChannelConfig(int channelConfig) {//通道配置
            this.channelConfig = channelConfig;
            return this;
        }

        public AudioRecordSource build() {//构建
            return new AudioRecordSource(source, sampleRate, channelConfig, audioFormat);//返回音频录制来源
        }
    }
}
