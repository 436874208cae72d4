package com.u8.sdk.plugin.jpush;

import static org.junit.Assert.*;

import android.app.Activity;

import cn.jpush.android.api.JPushInterface;

import com.u8.sdk.U8SDK;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JPushTest {

	@Test
	public void pushCallsChangeTheClientState() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		U8SDK.getInstance().init(activity);
		JPush push = new JPush(activity);
		push.addTags("vip", "s1", "s2");
		push.removeTags("s1");
		assertEquals(new HashSet<String>(Arrays.asList("vip", "s2")), JPushInterface.getAllTags(activity));
		push.addAlias("player7");
		assertEquals("player7", JPushInterface.getAlias(activity));
		push.removeAlias("player7");
		assertNull(JPushInterface.getAlias(activity));
		push.stopPush();
		assertTrue(JPushInterface.isPushStopped(activity));
		push.startPush();
		assertFalse(JPushInterface.isPushStopped(activity));
	}
}
