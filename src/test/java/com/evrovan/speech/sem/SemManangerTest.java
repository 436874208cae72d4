package com.evrovan.speech.sem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.evrovan.speech.entity.SemResult;
import com.evrovan.speech.entity.SpeechError;
import com.evrovan.speech.listener.SemUserListener;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SemManangerTest {
    final Context context = RuntimeEnvironment.getApplication();
    final List<Object> got = new CopyOnWriteArrayList<>();
    final SemMananger manager = new SemMananger.Builder(context, new SemUserListener() {
        public void onSemResult(SemResult result) {
            got.add(result);
        }

        public void onSemError(SpeechError error) {
            got.add(error.errorCode);
        }
    }).city("上海").lastIntent("music").longitudeAndLatitude(121.5, 31.25).build();

    void await() throws InterruptedException {
        for (int i = 0; i < 400 && got.isEmpty(); i++) Thread.sleep(50);
    }

    @Test
    public void deliversTheServersAnswer() throws Exception {
        StubServer stub = new StubServer(0).start();
        manager.queryOnlineSemRes("播放R&B音乐");
        await();
        stub.stop();
        SemResult result = (SemResult) got.get(0);
        assertEquals("播放R&B音乐", result.getInput());
        JSONObject answer = new JSONObject(result.getResult());
        assertEquals("播放R&B音乐", answer.getString("text"));
        assertEquals("上海", answer.getString("city"));
        assertEquals(31.25, answer.getDouble("lat"), 1e-9);
        assertEquals(121.5, answer.getDouble("lon"), 1e-9);
        assertEquals("music", answer.getString("lastIntent"));
    }

    @Test
    public void reportsNoAnswerAndNoNetwork() throws Exception {
        manager.queryOnlineSemRes("");
        new StubServer(0).start().stop(); // 服务器不应答
        manager.queryOnlineSemRes("你好");
        await();
        Thread.sleep(200);
        assertEquals(Arrays.asList(-302), got);
        got.clear();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        manager.queryOnlineSemRes("你好");
        assertEquals(Arrays.asList(-111), got);
    }
}
