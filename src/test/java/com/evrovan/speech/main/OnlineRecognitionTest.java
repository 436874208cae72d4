/*
 * End-to-end Robolectric tests of online recognition against a local StubServer. Audio comes from
 * the WAV file, a shadowed microphone, or chunks passed to feedExAudio. The listener turns each
 * callback into a string in ev, and the helpers poll ev while running the main looper. In the
 * results asserted, the server's reply names the seconds of audio heard, so durations show how
 * much audio VAD and stopping let through. tearDown destroys each test's engine and waits for its
 * threads to end.
 */
package com.evrovan.speech.main;

import static com.evrovan.speech.main.SogouAsrSemEngine.AudioSourceType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.evrovan.speech.entity.SpeechError;
import com.evrovan.speech.entity.SpeechSemResult;
import com.evrovan.speech.listener.SpeechUserListener;
import com.evrovan.speech.utils.AudioDumper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineRecognitionTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list, so reads in await work on a snapshot while callbacks append.
     */
    final List<String> ev = new CopyOnWriteArrayList<>();
    final String wav = getClass().getResource("/speech.wav").getPath();
    /**
     * Threads alive before the test, so tearDown can tell the engine's new threads apart.
     */
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    StubServer stub;
    short[] speech;
    SogouAsrSemEngine engine;
    /**
     * The raw-chunk count at which the listener calls stopListening. Counts start at 1, so 0 never
     * triggers it.
     */
    int stopAtChunk;

    final SpeechUserListener listener = new SpeechUserListener() {
        public void onReadyForSpeech() { ev.add("ready"); }
        public void onRawBufferReceived(short[] d) {
            ev.add("raw " + d.length);
            // The stop happens inside the callback, while that chunk is being delivered.
            if (count("raw ") == stopAtChunk) engine.stopListening();
        }
        public void onVolumeChanged(double v) { ev.add("volume"); }
        public boolean onWakeUpSuccess(String k) { return true; }
        public void onPartResult(SpeechSemResult r) { ev.add("part " + r.getContent()); }
        public void onResult(SpeechSemResult r) {
            ev.add("result " + r.getContent() + (r.getSemanticResult() == null ? "" : " " + r.getSemanticResult()));
        }
        public void onError(SpeechError e) { ev.add("error " + e.errorCode); }
        public void onEndOfSpeech() { ev.add("end"); }
        public void onAudioRecordReleased() { ev.add("released"); }
    };

    @Before
    public void setUp() throws Exception {
        stub = new StubServer(0).start();
        byte[] b = Files.readAllBytes(Paths.get(wav));
        // b.length/2 - 22 equals (b.length - 44)/2 for an even length: the samples after the
        // 44-byte header.
        speech = new short[b.length / 2 - 22];
        ByteBuffer.wrap(b, 44, speech.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(speech);
    }

    // destroy stops every thread
    @After
    public void tearDown() throws Exception {
        engine.destroy();
        // Waits until no new thread named like an engine thread is left.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> !before.contains(t)
                && t.getName().matches("AudioRecorder|VadTask|OnlineEngine")));
        stub.stop();
    }

    SogouAsrSemEngine start(SogouAsrSemEngine.Builder b) throws Exception {
        engine = b.build();
        engine.startListening();
        // Waits until the VAD thread has handed over its handler, so it is running before audio is
        // fed.
        await(() -> engine.getVadTaskHandler() != null);
        return engine;
    }

    void await(BooleanSupplier done) throws Exception {
        // Up to 2000 rounds of 10 ms, about 20 s. Each round runs whatever is pending on the main
        // looper.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The event list serves as the failure message.
        assertTrue(ev.toString(), done.getAsBoolean());
    }

    String event(String prefix) throws Exception {
        await(() -> find(prefix) != null);
        return find(prefix);
    }

    String find(String prefix) {
        return ev.stream().filter(e -> e.startsWith(prefix)).findFirst().orElse(null);
    }

    long count(String prefix) {
        return ev.stream().filter(e -> e.startsWith(prefix)).count();
    }

    int rawSamples() {
        // Sums the lengths carried by "raw N" events.
        return ev.stream().filter(e -> e.startsWith("raw ")).mapToInt(e -> Integer.parseInt(e.substring(4))).sum();
    }

    void feed(int chunks, int level) {
        for (int i = 0; i < chunks; i++) {
            // 1600 samples are 0.1 s at 16000 Hz, the rate implied by the durations asserted here.
            short[] c = new short[1600];
            Arrays.fill(c, (short) level);
            engine.feedExAudio(c);
        }
    }

    SogouAsrSemEngine.Builder builder() {
        return new SogouAsrSemEngine.Builder(ctx, listener);
    }

    @Test
    public void fileSourceGivesPartsAndResultAndSavesAudio() throws Exception {
        // saveAudioFile on, so the session's audio is written through AudioDumper.
        start(builder().saveAudioFile(true).setAudioSourceType(FILE, 0, wav));
        assertTrue(event("result").startsWith("result [heard "));
        event("released");
        assertTrue(ev.toString(), find("part [heard") != null && find("raw ") != null && ev.contains("ready")
                && ev.contains("volume") && ev.contains("end"));
        // the raw audio alone in the session's file, the VAD's output in its own
        byte[] raw = Files.readAllBytes(AudioDumper.getFile(ctx, engine.sessionId, "").toPath());
        // The unsuffixed file holds exactly the WAV's samples, in native order.
        short[] saved = new short[raw.length / 2];
        ByteBuffer.wrap(raw).order(ByteOrder.nativeOrder()).asShortBuffer().get(saved);
        assertArrayEquals(speech, saved);
        // The VAD file is nonempty but shorter than the raw one, so VAD dropped some audio.
        long vad = AudioDumper.getFile(ctx, engine.sessionId, "_vad").length();
        assertTrue(vad + " of " + raw.length, vad > 0 && vad < raw.length);
    }

    // stopListening while the 4th 0.5 s chunk is delivered: that chunk ends the utterance, with one result
    @Test
    public void stopDuringSpeechEndsOnTheChunkThatFollows() throws Exception {
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                // Each read waits 20 ms to pace the microphone, then fills the whole buffer with
                // 3000, which counts as voice.
                LockSupport.parkNanos(20_000_000);
                Arrays.fill(a, off, off + n, (short) 3000);
                return n;
            }
        });
        stopAtChunk = 4;
        start(builder().setAudioSourceType(MIC, 0, null));
        // Four chunks of 0.5 s make 2.0 s of audio.
        assertTrue(event("result").startsWith("result [heard 2.0 s"));
        event("released");
        // Another 300 ms, so a late second result or end would appear.
        long t = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() > t);
        assertEquals(ev.toString(), 1, count("result"));
        assertEquals(1, count("end"));
        // not saving: no file
        assertFalse(AudioDumper.getFile(ctx, engine.sessionId, "").exists());
    }

    @Test
    public void micSourceStopsAfterSpeechEnds() throws Exception {
        int[] pos = {0};
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                LockSupport.parkNanos(20_000_000);
                // Plays the WAV samples, then zeros without end.
                for (int i = off; i < off + n; i++, pos[0]++) a[i] = pos[0] < speech.length ? speech[pos[0]] : 0;
                return n;
            }
        });
        start(builder().setAudioSourceType(MIC, 0, null));
        // 3 s of speech in 0.5 s chunks and 1 s of the silence after it
        assertTrue(event("result").startsWith("result [heard 4.0 s"));
        event("released");
        // A partial result at 1.5 s shows that parts arrive during speech.
        assertTrue(ev.toString(), find("part [heard 1.5 s") != null && ev.contains("ready") && ev.contains("end"));
    }

    @Test
    public void externalSourceWithoutVadSendsAllAudioAndCancelDropsIt() throws Exception {
        // VAD off, with external audio in 1600-sample chunks.
        engine = builder().needVad(false).setAudioSourceType(EXTERNAL, 1600, null).build();
        engine.startListening();
        for (int i = 0; i < speech.length; i += 1600) {
            short[] c = Arrays.copyOfRange(speech, i, Math.min(i + 1600, speech.length));
            byte[] b = new byte[c.length * 2];
            ByteBuffer.wrap(b).order(ByteOrder.nativeOrder()).asShortBuffer().put(c);
            // Chunks starting at even multiples of 1600 go in as native-order bytes and the others
            // as shorts. Both overloads must yield the same samples.
            if (i % 3200 == 0) engine.feedExAudio(b);
            else engine.feedExAudio(c);
        }
        // Every sample must reach the listener before the stop.
        await(() -> rawSamples() == speech.length);
        engine.stopListening(); // the 0.1 s of zeros that follows is the last chunk
        assertTrue(event("result").startsWith("result [heard 3.5 s"));
        assertTrue(ev.toString(), find("part [heard 1.5 s") != null && ev.contains("end"));
        engine.destroy();

        ev.clear();
        // A cancel after 1 s releases the recorder, and no result comes even 300 ms later.
        external(builder()).cancelListening();
        event("released");
        long t = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() > t);
        assertNull(find("result"));
    }

    @Test
    public void failedRequestReportsError() throws Exception {
        // The server is down before any request, so the request fails.
        stub.stop();
        external(builder()).stopListening();
        // The engine reports -302 here, and no result follows.
        assertEquals("error -302", event("error"));
        assertNull(find("result"));
    }

    // 1 s of tone through EXTERNAL without VAD, all of it at the engine (a stop adds the 0.1 s of zeros after it)
    SogouAsrSemEngine external(SogouAsrSemEngine.Builder b) throws Exception {
        // Ten chunks of 1600 at level 3000 make 16000 samples.
        engine = b.needVad(false).setAudioSourceType(EXTERNAL, 1600, null).build();
        engine.startListening();
        feed(10, 3000);
        // Returns only once all 16000 samples were delivered, so a stop or cancel comes after
        // them.
        await(() -> rawSamples() == 16000);
        return engine;
    }

    @Test
    public void vadTrimsLeadingSilenceEndsAfterMaxEndAndTimesOutWithoutSpeech() throws Exception {
        // Auto stop, with 1.0 s of waiting allowed before speech and 0.5 s after it.
        start(builder().isAutoStop(true, 1.0, 0.5).setAudioSourceType(EXTERNAL, 1600, null));
        // Five silent chunks are 8000 samples, below the 16000-sample begin limit, so they are
        // dropped without an error.
        feed(5, 0);
        feed(10, 3000);
        // The end limit is 8000 samples. After four silent chunks 6400 are counted, the fifth
        // fills the limit exactly, and it is sent whole and marked last.
        feed(10, 0);
        // 1 s of tone and 0.5 s of the silence after it, then listening stops
        assertEquals("result [heard 1.5 s of audio, level 66 dB]", event("result"));
        event("end");
        engine.destroy();

        ev.clear();
        start(builder().isAutoStop(true, 1.0, 0.5).setAudioSourceType(EXTERNAL, 1600, null));
        // Silence reaches the 16000-sample begin limit on the 10th chunk, which gives -119 and a
        // cancel.
        feed(20, 0);
        assertEquals("error -119", event("error"));
        event("released");
        // No result follows the timeout.
        assertNull(find("result"));
    }

    @Test
    public void semanticsAndOnlineOfflineResults() throws Exception {
        // needSemantics(1) and a city: the result carries a JSON part whose text includes the
        // city.
        external(builder().needSemantics(1).city("北京")).stopListening();
        // 1.1 s is the 1 s fed plus the 0.1 s of zeros added by the stop.
        assertTrue(event("result"), event("result").matches("result \\[heard 1.1 s.*\\] \\{.*\"text\":\"heard 1.1 s.*北京.*"));
        engine.destroy();

        ev.clear();
        // asrMode(1) with offline word lists. With the server up, the online text is what comes
        // back.
        SogouAsrSemEngine.Builder both = builder().asrMode(1)
                .setOfflineWords(Arrays.asList("contact", "app"), Arrays.asList(new String[]{"张三"}, new String[]{"微信"}));
        external(both).stopListening();
        assertTrue(event("result").startsWith("result [heard 1.1 s"));
        engine.destroy();

        ev.clear();
        stub.stop();
        // With the server down, the result is a sentence built from the offline word lists.
        external(both).stopListening();
        assertEquals("result [用微信打电话给张三]", event("result"));
    }
}
