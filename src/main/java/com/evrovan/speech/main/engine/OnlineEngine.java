/*
 * Streams recognition audio to a server over HTTP. Under the object's lock, feedVadData turns
 * samples into bytes and gathers them until a packet is full. It tags each packet with the
 * sentence id, its number and a generation. A single sender thread posts packets one at a time in
 * queue order, so a sentence's packets reach the server in sequence. cancel raises the generation,
 * which silences answers to older packets. A request failure drops the rest of that sentence. stop
 * defers the final packet until the last chunk has passed the audio threads.
 */
package com.evrovan.speech.main.engine;

import android.content.Context;
import android.os.Bundle;

import com.evrovan.speech.entity.SpeechError;
import com.evrovan.speech.entity.SpeechSemResult;
import com.evrovan.speech.listener.AsrResultListener;
import com.evrovan.speech.main.SogouAsrSemEngine;
import com.evrovan.speech.main.SpeechEngine;
import com.evrovan.speech.sem.OnlineSemClient;
import com.evrovan.speech.sem.OnlineSemQuery;
import com.evrovan.speech.sem.SemHttpResult;
import com.evrovan.speech.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 在线识别引擎：把VAD处理后的音频按packetTimeout毫秒分包，在自己的线程上发给识别服务器。
 * 中间包的结果作为部分结果返回，一句话最后一包的结果作为完整结果返回；需要语义时，
 * 完整结果的文本再经在线语义查询，成功的结果放在semantic_result中。
 */
public class OnlineEngine implements SpeechEngine {
    private static final String ASR_URL = "http://speech.example/asr";
    private static final String SEM_URL = "http://semantic.example/opensem";
    /**
     * Samples per second assumed when sizing packets.
     */
    private static final int SAMPLE_RATE = 16000;

    private final Context context;
    private final int clearHistory;
    private final int needSemantics;
    private final String cityName;
    private final SogouAsrSemEngine engine;
    private final String imeiNo;
    private final String lastIntent;
    private final int onlineModelMode;
    private final String appid;
    private final String accesskey;
    private final String packageName;
    private final AsrResultListener listener;
    // 一包音频的字节数（16位PCM）
    private final int packetBytes;

    /* * 分包状态，由调用方线程在同步中读写 */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    // 当前这句话的id，null表示还没有开始
    private String session;
    /**
     * Number of the next packet in the current sentence.
     */
    private int packetNo;
    /**
     * True from start until the sentence ends after stop, or until cancel; feedVadData ignores
     * audio while it is false.
     */
    private boolean working;
    // 已停止，等最后一段
    private boolean stopping;
    // 每次取消加一，取消前的包不再回调结果
    private volatile int generation;

    /* * 发送线程 */
    private final LinkedBlockingQueue<Packet> packets = new LinkedBlockingQueue<>();
    /**
     * Created by the first start and reused for every later sentence; destroy clears it.
     */
    private Thread sender;
    private volatile boolean destroyed;
    // 请求失败的那句话，其余的包不再发送
    private String failedSession;

    public OnlineEngine(Context context, int clearHistory, int needSemantics, String cityName,
                        SogouAsrSemEngine engine, String imeiNo, String lastIntent, int onlineModelMode,
                        String appid, String accesskey, int packetTimeout, String packageName,
                        boolean needWakeUp, AsrResultListener listener) {
        this.context = context;
        this.clearHistory = clearHistory;
        this.needSemantics = needSemantics;
        this.cityName = cityName;
        this.engine = engine;
        this.imeiNo = imeiNo;
        this.lastIntent = lastIntent;
        this.onlineModelMode = onlineModelMode;
        this.appid = appid;
        this.accesskey = accesskey;
        this.packageName = packageName;
        this.listener = listener;
        // Milliseconds to bytes: 200 ms is 200 * 16000 / 1000 = 3200 samples, times 2 bytes gives
        // 6400. Multiplying before dividing keeps short durations exact, so 15 ms gives 480 bytes.
        this.packetBytes = packetTimeout * SAMPLE_RATE / 1000 * 2;
    }

    @Override
    public synchronized void start() {
        working = true;
        stopping = false;
        session = null;
        pending.reset();
        // A destroyed engine never gets a sender again, so packets queued after destroy are never
        // sent.
        if (sender == null && !destroyed) {
            sender = new Thread(new Runnable() {
                @Override
                public void run() {
                    sendLoop();
                }
            }, "OnlineEngine");
            sender.start();
        }
    }

    // 停止：停止后的那一段（长度为负）结束这句话；没有这一段时，剩下的音频作为最后一包发送
    @Override
    public synchronized void stop() {
        // A stop with no session running does nothing, not even schedule the deferred action.
        if (!working) return;
        stopping = true;
        SpeechEngine.afterLastChunk(engine, new Runnable() {
            @Override
            public void run() {
                synchronized (OnlineEngine.this) {
                    // A start since this stop cleared stopping, so the new session is left alone.
                    if (!stopping) return;
                    // If the last chunk never came, the buffered rest goes out as the final packet
                    // even when empty, so the server still gets last=1.
                    if (working && session != null) queuePacket(true);
                    working = false;
                }
            }
        });
    }

    // 取消：丢弃还没有发送的包，已发出的请求也不再回调
    @Override
    public synchronized void cancel() {
        working = false;
        session = null;
        pending.reset();
        // Packets the sender has already taken keep their old generation, so their answers and
        // errors are dropped.
        generation++;
        // stopping stays set but working is false, so a pending stop action queues nothing.
        packets.clear();
    }

    @Override
    public void destroy() {
        cancel();
        destroyed = true;
        Thread thread;
        synchronized (this) {
            thread = sender;
            sender = null;
        }
        // The interrupt wakes the sender from take. If it is inside a request, the loop ends after
        // that request, because destroyed is checked before the next take.
        if (thread != null) thread.interrupt();
    }

    @Override
    public synchronized void feedVadData(int len, short[] data) {
        if (!working || data == null) return;
        // The first chunk of a sentence opens a new session id, and numbering restarts from 0.
        if (session == null) {
            if (stopping) return; // 停止后不再开始新的一句
            session = UUID.randomUUID().toString();
            packetNo = 0;
        }
        // Each sample becomes two bytes in the device's native order, so 320 samples add 640
        // bytes.
        byte[] bytes = new byte[data.length * 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asShortBuffer().put(data);
        pending.write(bytes, 0, bytes.length);
        // Packets are never split: one goes out once pending reaches packetBytes, so it can exceed
        // that by up to one chunk. The last chunk always yields a packet marked last, even when it
        // adds no bytes.
        if (len < 0 || pending.size() >= packetBytes) {
            queuePacket(len < 0);
        }
        // Once a stopped sentence's last chunk is queued, further audio is ignored until the next
        // start.
        if (len < 0 && stopping) working = false;
    }

    private void queuePacket(boolean last) {
        // Runs only under the lock; the packet takes the generation current now and a copy of the
        // buffered bytes before the reset.
        packets.add(new Packet(generation, session, packetNo++, pending.toByteArray(), last));
        pending.reset();
        // Clearing session makes the next chunk open a new sentence.
        if (last) session = null;
    }

    private void sendLoop() {
        while (!destroyed) {
            Packet packet;
            try {
                // Blocks until a packet is queued or the thread is interrupted.
                packet = packets.take();
            } catch (InterruptedException e) {
                break;
            }
            // After a failed request the rest of that sentence, its last packet included, is
            // skipped, so no final result follows the error; a new sentence has a new id and is
            // unaffected.
            if (!packet.session.equals(failedSession)) {
                sendPacket(packet);
            }
        }
        LogUtil.log("OnlineEngine # sender thread ended");
    }

    private void sendPacket(Packet packet) {
        HttpURLConnection connection = null;
        try {
            // Locale.US keeps the numbers in ASCII digits whatever the device locale.
            String url = String.format(Locale.US,
                    "%s?appid=%s&accessKey=%s&imei_no=%s&packageName=%s&startTime=%s&session=%s&packet=%d&last=%d&model=%d",
                    ASR_URL, appid, accesskey, imeiNo, packageName, engine.getStartTime(), packet.session,
                    packet.number, packet.last ? 1 : 0, onlineModelMode);
            LogUtil.log("OnlineEngine # post " + packet.audio.length + " bytes to " + url);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // The read timeout comes from the owning engine and is read again for each request.
            connection.setReadTimeout(engine.getReadTimeout());
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = connection.getOutputStream();
            out.write(packet.audio);
            out.close();
            int status = connection.getResponseCode();
            // Any status other than 200 ends this sentence with error -301.
            if (status != HttpURLConnection.HTTP_OK) {
                fail(packet, -301, "asr request failed, http status " + status);
                return;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) body.write(buf, 0, n);
            in.close();
            Bundle bundle = parseResult(body.toString("utf-8"));
            // The semantic query runs on the sender thread before the result is reported, so later
            // packets wait for it.
            if (packet.last && needSemantics == 1) {
                querySemantics(bundle);
            }
            // Checked after both requests, so a cancel during either one suppresses the callback.
            if (packet.generation != generation) return;
            if (packet.last) {
                listener.onProcessAsrResult(new SpeechSemResult(bundle));
            } else {
                listener.onProcessAsrPartResult(new SpeechSemResult(bundle));
            }
        } catch (Exception e) {
            // Any other failure, including an I/O error or invalid JSON, gives -302.
            fail(packet, -302, "asr request failed: " + e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void fail(Packet packet, int errorCode, String errorMsg) {
        LogUtil.loge("OnlineEngine # " + errorMsg);
        // Written and read only on the sender thread, so it needs no lock.
        failedSession = packet.session;
        // Errors from cancelled packets are only logged, yet they still mark their session as
        // failed.
        if (packet.generation == generation) {
            listener.onProcessError(new SpeechError(errorCode, errorMsg));
        }
    }

    private Bundle parseResult(String body) throws Exception {
        JSONObject json = new JSONObject(body);
        Bundle bundle = new Bundle();
        // A missing number becomes -1, a missing message the empty string and a missing
        // semantic_result null.
        bundle.putInt("status", json.optInt("status", -1));
        bundle.putInt("amount", json.optInt("amount", -1));
        bundle.putString("message", json.optString("message"));
        ArrayList<String> content = new ArrayList<>();
        JSONArray array = json.optJSONArray("content");
        for (int i = 0; array != null && i < array.length(); i++) {
            content.add(array.getString(i));
        }
        bundle.putStringArrayList("content", content);
        bundle.putString("semantic_result", json.optString("semantic_result", null));
        return bundle;
    }

    // 完整结果的文本做在线语义，成功时放入semantic_result
    private void querySemantics(Bundle bundle) {
        ArrayList<String> content = bundle.getStringArrayList("content");
        // Without text there is no query, and the semantic_result parsed from the server stays.
        if (content == null || content.isEmpty()) return;
        OnlineSemClient semClient = new OnlineSemClient(SEM_URL, context, appid, accesskey, cityName, clearHistory,
                packageName, imeiNo, engine.getStartTime(), lastIntent);
        // Only the first entry of content is queried.
        SemHttpResult result = semClient.query(new OnlineSemQuery(content.get(0)));
        if (result != null && result.isSuccess()) {
            // A failed or null reply keeps the server's semantic_result.
            bundle.putString("semantic_result", result.getBody());
        }
    }

    /**
     * Immutable snapshot of one packet; its generation at queue time decides whether its answer is
     * reported.
     */
    private static class Packet {
        final int generation;
        final String session;
        final int number;
        final byte[] audio;
        final boolean last;

        Packet(int generation, String session, int number, byte[] audio, boolean last) {
            this.generation = generation;
            this.session = session;
            this.number = number;
            this.audio = audio;
            this.last = last;
        }
    }
}
