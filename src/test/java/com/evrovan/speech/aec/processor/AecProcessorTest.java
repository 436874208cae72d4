/*
 * Two tests of echo cancellation. The first builds an interleaved recording whose even samples are
 * speech plus a delayed, scaled echo of random noise and whose odd samples are that noise. It runs
 * the recording through the whole engine, with AEC on and VAD off, against a local StubServer. It
 * then checks that every sample arrives, that the end and the result come once each, and that echo
 * energy in the second half falls to under a quarter. The second test drives an AecProcessor
 * directly: audio passes through when the processor is stopped or disabled, and the end is
 * reported once.
 */
package com.evrovan.speech.aec.processor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrovan.speech.aec.listener.AecListener;
import com.evrovan.speech.listener.SpeechUserListener;
import com.evrovan.speech.main.SogouAsrSemEngine;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AecProcessorTest {
    @Test
    public void engineGetsTheMicChannelWithTheEchoRemoved() throws Exception {
        byte[] wav = getClass().getResourceAsStream("/speech.wav").readAllBytes();
        // Skips the 44-byte header of a canonical WAV. Each 16-bit little-endian sample takes two
        // bytes.
        short[] speech = new short[(wav.length - 44) / 2];
        ByteBuffer.wrap(wav, 44, speech.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(speech);
        int n = speech.length;
        // A fixed seed makes the noise, and so the outcome, the same on every run.
        Random random = new Random(1);
        short[] ref = new short[n], stereo = new short[2 * n];
        double[] echo = new double[n];
        for (int i = 0; i < n; i++) {
            ref[i] = (short) (random.nextGaussian() * 3000);
            // The echo is 0.6 times the reference delayed by 10 samples, minus 0.3 times it
            // delayed by 90. Early indices clamp to ref[0].
            echo[i] = 0.6 * ref[Math.max(i - 10, 0)] - 0.3 * ref[Math.max(i - 90, 0)];
            stereo[2 * i] = (short) (speech[i] + echo[i]);
            stereo[2 * i + 1] = ref[i];
        }
        ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
            int at;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Hands out the interleaved array in order, as much as each read asks for.
                int len = Math.min(size, stereo.length - at);
                System.arraycopy(stereo, at, data, offset, len);
                at += len;
                return len > 0 ? len : -1; // 读完后出错，录音结束
            }
        };
        // Every AudioRecord the shadow creates reads from this one source.
        ShadowAudioRecord.setSourceProvider(record -> source);
        // One spare slot. got[0] counts all samples received while only what fits is copied, so
        // extra audio shows up in the count.
        short[] out = new short[n + 1];
        // Counts of samples received, onEndOfSpeech calls and onResult calls.
        int[] got = {0, 0, 0};
        // A dynamic proxy implements the listener. Methods returning boolean answer false, and the
        // others return null.
        SpeechUserListener listener = (SpeechUserListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SpeechUserListener.class}, (p, m, a) -> {
                    if (m.getName().equals("onRawBufferReceived")) {
                        short[] d = (short[]) a[0];
                        System.arraycopy(d, 0, out, got[0], Math.min(d.length, n + 1 - got[0]));
                        got[0] += d.length;
                    }
                    if (m.getName().equals("onEndOfSpeech")) got[1]++;
                    if (m.getName().equals("onResult")) got[2]++;
                    return m.getReturnType() == boolean.class ? false : null;
                });
        StubServer stub = new StubServer(0).start();
        SogouAsrSemEngine engine = new SogouAsrSemEngine.Builder(RuntimeEnvironment.getApplication(), listener)
                .needAEC(true, true).needVad(false).build();
        engine.startListening();
        // Up to 2000 rounds of 10 ms, about 20 s. Each round runs pending main-looper tasks until
        // a result arrives.
        for (int i = 0; i < 2000 && got[2] == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        engine.destroy();
        stub.stop();
        // All n samples arrive, none dropped or added.
        assertEquals(n, got[0]);
        // 输入结束只通知一次：一次onEndOfSpeech，一个最终结果
        assertEquals(1, got[1]);
        // One final result as well.
        assertEquals(1, got[2]);
        double echoEnergy = 0, left = 0;
        // Only the second half is measured.
        for (int i = n / 2; i < n; i++) {
            echoEnergy += echo[i] * echo[i];
            // The residual is the output minus the clean speech. It must stay under a quarter of
            // the echo energy, a cut of at least about 6 dB.
            left += (out[i] - speech[i]) * (double) (out[i] - speech[i]);
        }
        assertTrue(left < echoEnergy / 4);
    }

    @Test
    public void passesTheMicChannelThroughWhenStoppedOrDisabledAndSignalsTheEndOnce() throws Exception {
        // Records in arrival order the error codes, "ended", and either the data or the negative
        // length.
        List<Object> got = new ArrayList<>();
        AecListener listener = new AecListener() {
            public void onError(int errorcode) {
                got.add(errorcode);
            }

            public void onVoiceEnded() {
                got.add("ended");
            }

            public void onAecAudioDataReceived(int len, short[] data) {
                got.add(len < 0 ? len : data);
            }
        };
        // Per the events asserted below, a true last argument reports the end as "ended" and a
        // false one as a -1 length.
        AecProcessor aec = new AecProcessor(listener, false, true);
        Random random = new Random(2);
        short[] stereo = new short[2000], mic = new short[1000];
        for (int i = 0; i < 1000; i++) {
            stereo[2 * i] = (short) random.nextInt(8000);
            // 2000 shorts hold 1000 frames. The odd samples form mic, each half the even sample
            // plus noise below 100.
            stereo[2 * i + 1] = mic[i] = (short) (stereo[2 * i] / 2 + random.nextInt(100));
        }
        // Enabled, then started and stopped before any data: the data still passes through
        // unchanged.
        aec.setEnabled(true);
        aec.start();
        aec.stop();
        aec.onAudioDataReceived(2000, stereo);
        aec.onAudioEnd();
        // run is called on the test thread. It handles what was queued, reports the end, and
        // returns.
        aec.run();
        aec.start();
        // This time the processor is started and then disabled, so the data passes through
        // unchanged again.
        aec.setEnabled(false);
        aec.onAudioDataReceived(2000, stereo);
        // The error reaches the listener at once, while data and end wait for run, so -116 lands
        // before the second copy of mic.
        aec.onAudioError(-116, "");
        aec.onAudioEnd();
        aec.run();
        assertArrayEquals(mic, (short[]) got.get(0));
        assertEquals(Arrays.asList("ended", -116), got.subList(1, 3));
        assertArrayEquals(mic, (short[]) got.get(3));
        // Exactly one "ended" follows the second run.
        assertEquals(Arrays.asList("ended"), got.subList(4, got.size()));

        // 不自动停止：结束为负的长度；release之后的结束不再送出
        got.clear();
        // With false as the last argument, an end with no data comes out as a length of -1.
        AecProcessor manual = new AecProcessor(listener, false, false);
        manual.onAudioEnd();
        manual.run();
        assertEquals(Arrays.asList(-1), got);
        // On its own thread, run waits for input.
        Thread thread = new Thread(manual);
        thread.start();
        // Gives the thread time to start waiting.
        Thread.sleep(50);
        manual.release();
        manual.onAudioEnd();
        // join returns only because release ended run, and the list is unchanged.
        thread.join();
        assertEquals(Arrays.asList(-1), got);
    }
}
