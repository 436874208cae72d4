/*
 * Entry activity. On creation it initialises the SDK singleton with itself, then starts JPush and
 * then GameUpdate, in that order.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;

import com.u8.sdk.U8SDK;
import com.u8.sdk.analytics.GameUpdate;
import com.u8.sdk.plugin.jpush.JPush;

public class AppActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		U8SDK.getInstance().init(this);
		new JPush(this).startPush();
		new GameUpdate(this).start();
	}
}
