package com.u8.sdk.plugin.jpush;

import com.u8.sdk.SDKParams;

public class JPushSdk {
	private static JPushSdk instance;

	public static JPushSdk getInstance() {
		if (instance == null) {
			instance = new JPushSdk();
		}
		return instance;
	}

	public void initSDK(SDKParams params) {
	}

	public void startPush() {
	}

	public void stopPush() {
	}

	public void addTags(String... tags) {
	}

	public void removeTags(String... tags) {
	}

	public void addAlias(String alias) {
	}

	public void removeAlias(String alias) {
	}
}
