package com.evrovan.speech.main.engine;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.evrovan.speech.entity.SpeechError;
import com.evrovan.speech.entity.SpeechSemResult;
import com.evrovan.speech.listener.SpeechUserListener;
import com.evrovan.speech.main.SogouAsrSemEngine;
import com.evrovan.speech.offline.sem.OfflineSemJniInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class OfflineEngineTest {
    static final List<String> LABELS = Arrays.asList("contact", "app");
    final Application app = RuntimeEnvironment.getApplication();

    static class L implements SpeechUserListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        volatile boolean ended, wake = true;
        SpeechSemResult result;
        public void onReadyForSpeech() {}
        public void onRawBufferReceived(short[] d) {}
        public void onVolumeChanged(double v) {}
        public boolean onWakeUpSuccess(String k) { events.add("wake:" + k); return wake; }
        public void onPartResult(SpeechSemResult r) { events.add("part:" + r.getContent()); }
        public void onResult(SpeechSemResult r) { events.add("result:" + r.getContent()); result = r; }
        public void onError(SpeechError e) { events.add("error:" + e.errorCode); }
        public void onEndOfSpeech() { ended = true; }
        public void onAudioRecordReleased() {}
    }

    SogouAsrSemEngine.Builder builder(L l, String... names) throws Exception {
        String wav = new File(getClass().getResource("/speech.wav").toURI()).getPath();
        return new SogouAsrSemEngine.Builder(app, l).asrMode(100).needVad(false)
                .setAudioSourceType(SogouAsrSemEngine.AudioSourceType.FILE, 0, wav)
                .setOfflineWords(LABELS, Arrays.asList(new String[]{names[0], names[1]}, new String[]{names[2]}));
    }

    static void run(SogouAsrSemEngine engine, L l) throws InterruptedException {
        engine.startListening();
        for (int i = 0; i < 1000 && !l.ended; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        Thread.sleep(50);
        shadowOf(getMainLooper()).idle();
        engine.destroy();
    }

    @Test
    public void recognizesGrammarWithNamesAndSemantics() throws Exception {
        L l = new L();
        run(builder(l, "张三", "李四", "微信").needSemantics(1).build(), l);
        assertEquals(Arrays.asList("part:[用微信打电话给张三]", "result:[用微信打电话给张三]"), l.events);
        assertEquals(0, l.result.getStatus());
        assertEquals("{\"slots\":{\"contact\":\"张三\",\"app\":\"微信\"}}", l.result.getSemanticResult());
        // a grammar file with no labels: the native init fails
        File noLabels = File.createTempFile("sem_gram", ".txt");
        Files.write(noLabels.toPath(), "# no labels\n".getBytes("UTF-8"));
        assertEquals(-1, OfflineSemJniInterface.initOfflineSemEngine(noLabels.getPath()));
    }

    @Test
    public void savedModelIsReusedUnlessRebuilt() throws Exception {
        File model = new File(app.getFilesDir(), "offline_asr_model.txt");
        builder(new L(), "张三", "李四", "微信").rebuildOfflineAsrModel(true).build().destroy();
        String saved = new String(Files.readAllBytes(model.toPath()), "UTF-8");
        assertTrue(saved, saved.contains("$contact=张三|李四"));
        L l = new L();
        run(builder(l, "王五", "赵六", "短信").build(), l);
        assertEquals("[用微信打电话给张三]", l.result.getContent().toString());
        assertEquals(saved, new String(Files.readAllBytes(model.toPath()), "UTF-8"));
        builder(new L(), "王五", "赵六", "短信").rebuildOfflineAsrModel(true).build().destroy();
        assertTrue(new String(Files.readAllBytes(model.toPath()), "UTF-8").contains("$contact=王五|赵六"));
    }

    @Test
    public void wakeUpGatesTheEngine() throws Exception {
        L l = new L();
        run(builder(l, "张三", "李四", "微信").needWakeUp(true).build(), l);
        assertEquals("wake:你好小欧", l.events.get(0));
        assertEquals("result:[用微信打电话给张三]", l.events.get(l.events.size() - 1));
        // 不接受唤醒：一直睡着，没有识别结果
        L asleep = new L();
        asleep.wake = false;
        run(builder(asleep, "张三", "李四", "微信").needWakeUp(true).build(), asleep);
        assertFalse(asleep.events.isEmpty());
        for (String e : asleep.events) assertEquals("wake:你好小欧", e);
    }
}
