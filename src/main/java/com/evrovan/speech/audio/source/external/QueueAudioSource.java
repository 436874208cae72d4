package com.evrovan.speech.audio.source.external;

import com.evrovan.speech.audio.source.AbstractAudioSource;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 音频来源：队列输入
 */
public class QueueAudioSource extends AbstractAudioSource {
    //音频输入（阻塞型）：读取方通过Lock和Condition等待队列中有数据
    private boolean ended = false;

    /**
     * Producers add chunks through write, and read blocks until a chunk arrives.
     */
    private Queue<short[]> queue;
    private int bufferSize;//变量（表示缓存大小的变量）
    private Lock lock;
    private Condition dataReady;//条件判断（用于等待队列中是否有数据）

    public QueueAudioSource(int bufferSize) {
        this.bufferSize = bufferSize;
        queue = new ConcurrentLinkedQueue<>();//队列（链表构建的队列）
        lock = new ReentrantLock();
        dataReady = lock.newCondition();
    }

    private void notifyReader() {//通知读取
        try {
            lock.lock();//锁（当前队列）
            dataReady.signal();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();//解锁（当前队列）
        }
    }

    @Override
    public int open() {
        return 0;
    }

    /**
     * Blocks with no timeout while the queue is empty and input has not ended, ignoring maxSize and
     * timeout. Each call returns exactly one written chunk, so data must be at least as long as the
     * largest chunk; it returns 0 when input ended, or the thread was interrupted, with nothing queued.
     * An interrupt ends the input and stays set on the thread.
     */
    @Override
    public int read(short[] data, int maxSize, int timeout) {//读取队列数据
        try {
            lock.lock();//锁（队列）
            while (queue.isEmpty() && !ended) {//队列为空且输入未结束
                dataReady.await();//等待队列数据输入
            }
        } catch (InterruptedException e) {
            ended = true;
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();//解锁
        }
        short[] que = queue.poll();//移出队列（数组）
        if (que == null) {
            return 0;
        }
        System.arraycopy(que, 0, data, 0, que.length);//拷贝（将队列数据填充到data数组）
        return que.length;
    }

    public void write(short[] data) {
        write(data, false);
    }

    /**
     * The end flag is set even for null or empty data, so write(null, true) marks end of input and
     * wakes the reader. Empty chunks are never queued.
     */
    public void write(short[] data, boolean end) {
        if (end) {
            ended = true;//置布尔为true
        }
        if (data == null || data.length == 0 || queue == null) {//判空
            notifyReader();//唤醒读取方（输入可能已结束）
            return;
        }
        queue.add(data);//加入数组
        notifyReader();//通知读取
    }

    @Override
    public boolean release() {//释放
        // After release, write drops its data without error.
        queue.clear();//清空
        queue = null;
        return true;
    }

    @Override
    public int getBufferSize() {
        return bufferSize;//返回当前缓存区大小
    }

    @Override
    public synchronized boolean hasMoreData() {
        // Data remains while input has not ended or chunks are still queued.
        return !ended || !queue.isEmpty();
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public synchronized boolean stop() {
        // Only the first stop marks the end and wakes the reader. Later calls do nothing.
        if (!ended) {
            ended = true;//置布尔为true
            notifyReader();//通知读取
        }
        return true;
    }
}
