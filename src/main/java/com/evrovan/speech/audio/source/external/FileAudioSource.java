/*
 * Replays a raw or WAV file as if it were being recorded. Open makes a buffered stream. Start
 * skips a 44-byte header for paths ending in wav and sets hasMore. Each read sleeps for the audio
 * duration of the request before turning bytes into samples. hasMore turns false once a read comes
 * up short, and stop closes the stream.
 */
package com.evrovan.speech.audio.source.external;

import com.evrovan.speech.audio.source.AbstractAudioSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 音频来源：文件
 */

public class FileAudioSource extends AbstractAudioSource {

    private String filePath;
    private boolean hasMore;
    private int bufferSize = 4096;
    private BufferedInputStream stream;
    private int sampleRate = 16000;

    public FileAudioSource(String filePath, int sampleRate, int bufferSize) {
        this.filePath = filePath;
        this.sampleRate = sampleRate;
        this.bufferSize = bufferSize;
    }

    @Override
    public int open() {
        // Stays at this error code unless the path is non-empty, exists and opens.
        int ret = -124;
        if (filePath != null && filePath.length() != 0) {//文件名非空
            File file = new File(filePath);//文件打开（利用filePath）
            if (file.exists()) {//文件检测
                try {
                    stream = new BufferedInputStream(new FileInputStream(file));
                    ret = 0;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    @Override
    public int read(short[] data, int maxSize, int timeout) {
        int readLen = 0;
        // 模拟录制数据, 暂停对应大小时间间隔
        try {
            // The sleep in milliseconds is samples divided by rate; 1600 samples at 16000 Hz pause
            // 100 ms, which paces reads like real capture.
            Thread.sleep(data.length * 1000 / sampleRate);//调用线程sleep
        } catch (InterruptedException e) {
            // An interrupt ends the source after this read and stays set on the thread.
            hasMore = false;
            Thread.currentThread().interrupt();
        }
        // Two bytes per sample, so a 1600-sample array asks for 3200 bytes.
        byte[] byteBuf = new byte[data.length << 1];//容量输出
        try {
            int read = stream.read(byteBuf);
            if (read < byteBuf.length) {
                hasMore = false;//置布尔为false
            }
            short[] shorts = new short[byteBuf.length >> 1];
            // Bytes are decoded in the device's native order; unread tail bytes stay zero in the
            // fresh buffer, so data ends in silence.
            ByteBuffer.wrap(byteBuf).order(ByteOrder.nativeOrder()).asShortBuffer().get(shorts);//字节转换为short
            System.arraycopy(shorts, 0, data, 0, shorts.length);
            // For example, reading 3000 of 3200 bytes gives 1500 samples and ends the source; at
            // end of stream read is -1, which maps to 0.
            readLen = read > 0 ? read >> 1 : 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return readLen;
    }

    @Override
    public boolean release() {
        if (stream != null) {
            try {
                stream.close();//关闭流
                stream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return true;
    }

    @Override
    public int getBufferSize() {
        return bufferSize;
    }

    @Override
    public boolean hasMoreData() {
        return hasMore;
    }

    @Override
    public boolean start() {
        boolean ret = true;
        if (stream != null) {
            try {
                if (filePath.endsWith("wav")) {
                    stream.skip(44);//跳过读取
                }
                hasMore = true;//置布尔为true
            } catch (IOException e) {
                e.printStackTrace();
                ret = false;
            }
        } else {
            ret = false;
        }
        return ret;
    }

    @Override
    public boolean stop() {
        release();//释放
        return true;
    }
}
