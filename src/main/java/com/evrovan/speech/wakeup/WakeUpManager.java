/*
 * Lazily created singleton holding the application context. initKWS builds the wake-word model
 * file from the grammar asset. startRecognize is then fed chunks: it starts decoding that model on
 * first use, passes each chunk to the native decoder, keeps heard audio in preVoice, and returns
 * true once the decoder yields text. releaseKWS resets state and frees the native decoder and
 * model. awake is only stored and read here.
 */
package com.evrovan.speech.wakeup;

import android.content.Context;

import com.evrovan.speech.main.engine.OfflineEngine;
import com.evrovan.speech.pocketapi.PocketJNIInterface;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 唤醒管理（每个进程一个）：用assets里的唤醒词语法，通过PocketJNIInterface在送来的录音里找唤醒词。
 * 解码器只有一个，与离线识别轮流使用：各自在开始解码时载入自己的模型
 */
public class WakeUpManager {
    private static final String GRAM_ASSET = "offline/wakeup_gram.txt";
    private static final String MODEL_FILE = "wakeup_model.txt";
    // 有声帧（10ms）的最小平均幅度
    private static final int MIN_ENERGY = 300;
    // 每一级level需要听到的有声帧数
    private static final int FRAMES_PER_LEVEL = 20;
    private static WakeUpManager instance;

    private final Context context;
    private final byte[] resultBytes = new byte[1024];
    private boolean decoding;
    private boolean awake;
    private String keyWord;
    // 从唤醒词开始保留的录音，唤醒后交给识别引擎，唤醒词后面的话不会丢
    private short[] preVoice = new short[0];

    private WakeUpManager(Context context) {
        this.context = context;
    }

    public static synchronized WakeUpManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept instead of the caller's, so an activity passed in is
            // not retained.
            instance = new WakeUpManager(context.getApplicationContext());
        }
        return instance;
    }

    // level越高，唤醒需要的声音越多
    public void setLevel(int level) {
        // Level 3 asks for 60 voiced frames, about 0.6 s at the 10 ms frames above. Frames whose
        // average amplitude is below MIN_ENERGY do not count.
        PocketJNIInterface.setVadThreshold(MIN_ENERGY, level * FRAMES_PER_LEVEL);
    }

    // 建唤醒模型，模型载入失败返回false
    public boolean initKWS() {
        // Clears the flags so the next startRecognize begins a new decode. A negative value from
        // buildModel means failure; zero or more means success.
        awake = false;
        decoding = false;
        return OfflineEngine.buildModel(context, GRAM_ASSET, null, null, modelFile()) >= 0;
    }

    // 送入录音，听到唤醒词时返回true
    public boolean startRecognize(int len, short[] data) {
        // Decoding starts lazily. A failed start returns false, and the next chunk tries again.
        if (!decoding) {
            if (OfflineEngine.startDecode(modelFile()) < 0) return false;
            decoding = true;
            // A new decode drops the audio kept from the previous one.
            preVoice = new short[0];
        }
        // 还没听到声音的录音不保留
        if (PocketJNIInterface.setData(data, data.length, 0) <= 0) return false;
        int start = preVoice.length;
        // preVoice grows by a full copy on each kept chunk: 1600 kept samples plus a 1600 chunk
        // give a new 3200-sample array.
        preVoice = Arrays.copyOf(preVoice, start + data.length);
        System.arraycopy(data, 0, preVoice, start, data.length);
        // n is the byte length of the UTF-8 text written into resultBytes, and zero or less means
        // no wake word yet. The one-element arrays receive values this method does not read.
        int n = PocketJNIInterface.getResult(resultBytes, new int[1], new float[1]);
        if (n <= 0) return false;
        keyWord = new String(resultBytes, 0, n, StandardCharsets.UTF_8);
        decoding = false; // 下次从头再找唤醒词
        return true;
    }

    public String getKeyWord() {
        return keyWord;
    }

    /**
     * Returns the field itself, not a copy. It holds everything kept since decoding began,
     * including the wake word.
     */
    public short[] getPreVoiceData() {
        return preVoice;
    }

    public boolean isAwake() {
        return awake;
    }

    public void setIsAwake(boolean awake) {
        this.awake = awake;
    }

    /**
     * Also resets preVoice and the flags, so a later startRecognize begins a fresh decode.
     */
    public void releaseKWS() {
        awake = false;
        decoding = false;
        preVoice = new short[0];
        PocketJNIInterface.destroyDecoder();
        PocketJNIInterface.destroyModel();
    }

    private File modelFile() {
        return new File(context.getFilesDir(), MODEL_FILE);
    }
}
