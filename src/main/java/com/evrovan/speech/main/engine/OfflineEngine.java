/*
 * Recognises speech on the device. The constructor builds the decoding model from assets unless
 * one is already saved, and prepares offline semantics when asked. Each start resets the
 * per-session flags. The first chunk fed afterwards loads the saved model, and each chunk is
 * decoded and may yield a partial result. The final result comes when the decoder reports
 * completion, when the negative-length last chunk arrives, or when stop's deferred action runs.
 * started makes that happen only once.
 */
package com.evrovan.speech.main.engine;

import android.content.Context;

import com.evrovan.speech.entity.SpeechError;
import com.evrovan.speech.entity.SpeechSemResult;
import com.evrovan.speech.listener.AsrResultListener;
import com.evrovan.speech.main.SogouAsrSemEngine;
import com.evrovan.speech.main.SpeechEngine;
import com.evrovan.speech.offline.sem.OfflineSemJniInterface;
import com.evrovan.speech.pocketapi.PocketJNIInterface;
import com.evrovan.speech.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 离线识别引擎：assets里的声学模型和语法（每个标签一个槽位）加上各标签的名字，
 * 通过PocketJNIInterface建成模型存到app的files目录，开始解码时再载入
 * （解码器只有一个，与唤醒轮流使用）；needSemantics为1时用OfflineSemJniInterface得出语义
 */
public class OfflineEngine implements SpeechEngine {
    /**
     * copyAsset writes each asset into the files directory under its bare name, so
     * offline/acmod.dat lands there as acmod.dat.
     */
    private static final String ACMOD_ASSET = "offline/acmod.dat";
    private static final String GRAM_ASSET = "offline/asr_gram.txt";
    private static final String SEM_GRAM_ASSET = "offline/sem_gram.txt";
    /**
     * Name of the saved model in the files directory; it is reused across runs until a rebuild is
     * requested.
     */
    private static final String MODEL_FILE = "offline_asr_model.txt";

    private final Context context;
    private final SogouAsrSemEngine engine;
    private final AsrResultListener listener;
    private final int needSemantics;
    /**
     * Shared by every result read; only the byte count the decoder returns is decoded.
     */
    private final byte[] resultBytes = new byte[4096];
    private boolean started; // start之后、出最终结果之前
    private boolean decoding; // 已载入模型开始解码
    private volatile boolean stopping; // 已停止，等最后一段
    private String partText = "";

    public OfflineEngine(Context context, SogouAsrSemEngine engine, boolean rebuildOfflineModel,
                         List<String> offlineAsrLabels, List<String[]> offlineNames, AsrResultListener listener,
                         int needSemantics) {
        this.context = context;
        this.engine = engine;
        this.listener = listener;
        this.needSemantics = needSemantics;
        // 已存的模型直接复用，除非要求重建
        File model = new File(context.getFilesDir(), MODEL_FILE);
        if ((rebuildOfflineModel || !model.exists())
                && buildModel(context, GRAM_ASSET, offlineAsrLabels, offlineNames, model) < 0) {
            // A build failure is reported through the listener, but the engine is still created.
            listener.onProcessError(new SpeechError(-125, "offline model build failed"));
        }
        if (needSemantics == 1) {
            try {
                OfflineSemJniInterface.initOfflineSemEngine(copyAsset(context, SEM_GRAM_ASSET).getPath());
                OfflineSemJniInterface.addNamesToOfflineSem(offlineAsrLabels, offlineNames);
            } catch (IOException e) {
                // A copy failure is only logged.
                LogUtil.loge("OfflineEngine # copy offline sem gram failed:" + e.getMessage());
            }
        }
    }

    /**
     * 用assets里的声学模型和语法建模型，每个标签加上它的名字，存到modelFile
     *
     * @return 小于0为失败
     */
    public static int buildModel(Context context, String gramAsset, List<String> labels,
                                 List<String[]> names, File modelFile) {
        try (FileInputStream acmod = new FileInputStream(copyAsset(context, ACMOD_ASSET));
             FileInputStream gram = new FileInputStream(copyAsset(context, gramAsset))) {
            // The native loader takes file descriptors plus the model size; both streams close
            // when the block ends, after the native calls have used them.
            int ret = PocketJNIInterface.loadModel(acmod.getFD(), acmod.getChannel().size(), gram.getFD());
            if (ret < 0) return ret;
            // Labels and names are paired by index, so label i gets names.get(i). A null label
            // list adds nothing, and names needs at least as many entries as labels.
            for (int i = 0; labels != null && i < labels.size(); i++) {
                PocketJNIInterface.addNameSet(labels.get(i), names.get(i));
            }
            try (FileOutputStream out = new FileOutputStream(modelFile)) {
                // The save's status becomes the return value; an I/O error anywhere gives -1.
                return PocketJNIInterface.saveModel(out.getFD());
            }
        } catch (IOException e) {
            LogUtil.loge("OfflineEngine # build model failed:" + e.getMessage());
            return -1;
        }
    }

    /**
     * 把存好的模型载入解码器并开始解码
     *
     * @return 小于0为失败
     */
    public static int startDecode(File modelFile) {
        try (FileInputStream in = new FileInputStream(modelFile)) {
            int ret = PocketJNIInterface.initDecoder(in.getFD(), modelFile.length());
            // The decoder starts only if the model loaded; either native failure code is returned
            // unchanged.
            return ret < 0 ? ret : PocketJNIInterface.startDecode();
        } catch (IOException e) {
            LogUtil.loge("OfflineEngine # load model failed:" + e.getMessage());
            return -1;
        }
    }

    // assets里的文件复制到files目录才能打开
    private static File copyAsset(Context context, String name) throws IOException {
        // Keeps only the part after the last slash. A name without a slash is used whole, because
        // lastIndexOf gives -1 and substring(0) is the full name.
        File file = new File(context.getFilesDir(), name.substring(name.lastIndexOf('/') + 1));
        try (InputStream in = context.getAssets().open(name);
             FileOutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the asset; an existing file is overwritten on every
            // call.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return file;
    }

    @Override
    public void start() {
        // No model is loaded here; that waits for the first chunk, so a session without speech
        // never touches the decoder.
        started = true;
        stopping = false;
        decoding = false;
        partText = "";
    }

    // 停止：停止后的那一段（长度为负）结束识别；没有这一段时，等它本该到达之后结束
    @Override
    public void stop() {
        // Set before the deferred action so chunks arriving meanwhile cannot start a new decode.
        stopping = true;
        SpeechEngine.afterLastChunk(engine, new Runnable() {
            @Override
            public void run() {
                // Does nothing if the negative-length chunk already finished the session.
                finish();
            }
        });
    }

    @Override
    public void cancel() {
        started = false;
        // finish leaves decoding set, so a cancel after a final result still destroys the decoder.
        if (decoding) {
            decoding = false;
            PocketJNIInterface.destroyDecoder();
        }
    }

    @Override
    public void destroy() {
        cancel();
        // The model goes after the decoder that used it.
        PocketJNIInterface.destroyModel();
    }

    @Override
    public void feedVadData(int len, short[] data) {
        // Chunks after finish, cancel or a failed decoder start are dropped until the next start.
        if (!started) return;
        if (!decoding) {
            if (stopping) return; // 停止后不再开始解码
            // 开始解码时才载入自己的模型
            if (startDecode(new File(context.getFilesDir(), MODEL_FILE)) < 0) {
                // Clearing started drops the rest of this session's audio, so the error is
                // reported once.
                started = false;
                listener.onProcessError(new SpeechError(-126, "offline decoder init failed"));
                return;
            }
            decoding = true;
        }
        // The whole array is decoded, because len is negative on the last chunk while the array
        // still carries its samples.
        PocketJNIInterface.setData(data, data.length, 0);
        float[] done = new float[1];
        String text = getText(done);
        // A positive done[0] means the decoder judged the utterance complete; that or the last
        // chunk ends the session.
        if (done[0] > 0 || len < 0) {
            finish();
        } else if (!text.isEmpty() && !text.equals(partText)) {
            partText = text;
            listener.onProcessAsrPartResult(toResult(text, null));
        }
    }

    // 给出最终结果；没有收到过数据时什么也不给
    private void finish() {
        // Runs at most once per start, from feedVadData or from stop's deferred action, whichever
        // comes first.
        if (!started) return;
        started = false;
        if (!decoding) return;
        String text = getText(new float[1]);
        // Semantics come from the final text only, never from partial results.
        String semanticResult = needSemantics == 1 ? OfflineSemJniInterface.obtainSemResultFromText(text) : null;
        listener.onProcessAsrResult(toResult(text, semanticResult));
    }

    private String getText(float[] done) {
        int n = PocketJNIInterface.getResult(resultBytes, new int[1], done);
        // An empty string when the decoder gives no bytes.
        return n > 0 ? new String(resultBytes, 0, n, StandardCharsets.UTF_8) : "";
    }

    // 与在线结果同样的形式
    private SpeechSemResult toResult(String text, String semanticResult) {
        List<String> content = new ArrayList<>();
        // Empty text gives an empty content list and a count of 0; otherwise one entry and a count
        // of 1.
        if (!text.isEmpty()) content.add(text);
        return new SpeechSemResult(0, content.size(), "", content, semanticResult);
    }
}
