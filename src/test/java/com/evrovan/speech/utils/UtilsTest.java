package com.evrovan.speech.utils;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void findsContactsByNameSoundAndPart() throws Exception {
        FuzzyMatching matching = new FuzzyMatching();
        CountDownLatch loaded = new CountDownLatch(1);
        matching.loadContacts(Arrays.asList("张三", "李四光", "王小明"), new FuzzyMatching.ResultListener() {
            public void onSuccess() {
                loaded.countDown();
            }

            public void onError() {
            }
        });
        assertTrue(loaded.await(20, TimeUnit.SECONDS));
        assertEquals(Collections.singleton("张三"), matching.searchContact("张三"));
        assertEquals(Collections.singleton("张三"), matching.searchContact("臧三"));
        assertEquals(Collections.singleton("王小明"), matching.searchContact("小明"));
        assertTrue(matching.searchContact("赵六").isEmpty());
    }

    @Test
    public void logsOnlyWhenDebugIsOn() {
        LogUtil.log("hidden");
        LogUtil.loge("hidden");
        assertTrue(ShadowLog.getLogsForTag("Speech Kit").isEmpty());
        LogUtil.setDebug(true);
        LogUtil.loge("shown");
        LogUtil.setDebug(false);
        assertEquals("-->shown", ShadowLog.getLogsForTag("Speech Kit").get(0).msg);
    }
}
