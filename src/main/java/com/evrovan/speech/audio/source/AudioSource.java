/*
 * Operations the recorder drives on a source: open, start, read into a buffer of getBufferSize
 * samples, stop and release.
 */
package com.evrovan.speech.audio.source;

/**
 * 音频来源
 */
public interface AudioSource {
    int open();

    boolean release();

    int read(short[] data, int maxSize, int timeout);

    int getBufferSize();

    boolean hasMoreData();

    boolean pause();

    boolean resume();

    boolean start();

    boolean stop();
}
