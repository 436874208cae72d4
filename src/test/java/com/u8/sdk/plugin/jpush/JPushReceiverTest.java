package com.u8.sdk.plugin.jpush;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JPushReceiverTest {

	private Intent open(String extras) {
		Application app = RuntimeEnvironment.getApplication();
		Intent opened = new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED");
		opened.putExtra("cn.jpush.android.EXTRA", extras);
		app.sendBroadcast(opened);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void openedNotificationOpensTheGameWithItsExtras() {
		Intent started = open("{\"myKey\":\"gift\"}");
		assertEquals("org.cocos2dx.javascript.AppActivity", started.getComponent().getClassName());
		assertEquals("{\"myKey\":\"gift\"}", started.getStringExtra("cn.jpush.android.EXTRA"));
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertNull(open("not json"));
	}
}
