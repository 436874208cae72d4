package org.cocos2dx.javascript;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;
import stubserver.UpdateStub;

/** The app's start; also the README's start command: mvn test -Dtest=AppActivityTest */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	private StubServer stub;

	@Before
	public void setUp() throws Exception {
		ShadowLog.stream = System.out;
		stub = new StubServer(0).start();
	}

	@After
	public void tearDown() {
		stub.stop();
		UpdateStub.version = 11;
		UpdateStub.appKey = "dwdzj-app-key";
	}

	/** Starts the app and lets the update check (an AsyncTask) finish and post its result. */
	private AppActivity startApp() throws Exception {
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		FutureTask<Void> after = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(after);
		after.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	// the update server answers over TLS only
	@Test
	public void startPushesAndAsksToUpdateThenInstalls() throws Exception {
		UpdateStub.version = 11;
		AppActivity activity = startApp();
		boolean pushOn = !JPushInterface.isPushStopped(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String text = dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
		System.out.println("push started: " + pushOn);
		System.out.println("update dialog: " + text);
		assertTrue(pushOn);
		assertEquals("发现必须更新版本，是否立即更新？", text);

		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Intent install = null;
		for (int i = 0; i < 200 && install == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		System.out.println("installer: " + install + " " + install.getData());
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertArrayEquals(UpdateStub.apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void noDialogWhenNotNewerOrRefused() throws Exception {
		UpdateStub.version = 10;
		startApp();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		UpdateStub.version = 11;
		UpdateStub.appKey = "another-key";
		startApp();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
