/*
 * Adapts the IPush interface to JPushSdk. The constructor initialises that singleton with the SDK
 * parameters, and each push, tag and alias call forwards to the same singleton. Construction
 * failures are only logged, so later calls still reach JPushSdk.
 */
package com.u8.sdk.plugin.jpush;

import android.app.Activity;
import android.util.Log;

import com.u8.sdk.IPush;
import com.u8.sdk.U8SDK;

public class JPush implements IPush {

	
	public JPush(Activity context){
		try{
			Log.d("U8SDK", "init jpush...");
            Log.d("U8SDK", "init jpush begin test...");
			JPushSdk.getInstance().initSDK(U8SDK.getInstance().getSDKParams());
		}catch(Exception e){
			Log.d("U8SDK", String.valueOf(e.getMessage()));
			e.printStackTrace();
		}
	}
	
	@Override
	public void scheduleNotification(String msgs) {

	}

	@Override
	public void startPush() {
        JPushSdk.getInstance().startPush();
	}

	@Override
	public void stopPush() {
		JPushSdk.getInstance().stopPush();		
	}


	@Override
	public void addTags(String... tags) {
		JPushSdk.getInstance().addTags(tags);
	}

	@Override
	public void removeTags(String... tags) {
		JPushSdk.getInstance().removeTags(tags);
	}

	@Override
	public void addAlias(String alias) {
		JPushSdk.getInstance().addAlias(alias);
	}

	@Override
	public void removeAlias(String alias) {
		JPushSdk.getInstance().removeAlias(alias);
	}

	/**
	 * Every method name is reported as supported and logged. scheduleNotification is accepted but
	 * its body does nothing.
	 */
	@Override
	public boolean isSupportMethod(String methodName) {
		Log.d("U8SDK", "init jpush..." + methodName);
		return true;
	}
}
