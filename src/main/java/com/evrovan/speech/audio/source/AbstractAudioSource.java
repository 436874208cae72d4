/*
 * Base for audio sources: pause and resume succeed by default, while subclasses supply opening,
 * releasing, reading 16-bit samples, buffer size and end-of-data checks.
 */
package com.evrovan.speech.audio.source;

public abstract class AbstractAudioSource implements AudioSource {
    public boolean pause() {
        return true;
    }
    public boolean resume() {
        return true;
    }

    public abstract int open();//开放

    public abstract boolean release();//释放

    public abstract int read(short[] data, int maxSize, int timeout);//读取

    public abstract int getBufferSize();//获取缓冲区大小

    public abstract boolean hasMoreData();

}
