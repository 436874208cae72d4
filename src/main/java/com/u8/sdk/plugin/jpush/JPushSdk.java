/*
 * Thin wrapper that forwards push calls to the JPush client library, each with the current
 * activity taken from the SDK singleton as its context. initSDK does not use its params.
 */
package com.u8.sdk.plugin.jpush;

import java.util.Arrays;
import java.util.HashSet;

import android.app.Activity;

import com.u8.sdk.SDKParams;
import com.u8.sdk.U8SDK;

import cn.jpush.android.api.JPushInterface;

public class JPushSdk {
	private static JPushSdk instance;

	/**
	 * Created lazily on first call and shared afterwards.
	 */
	public static JPushSdk getInstance() {
		if (instance == null) {
			instance = new JPushSdk();
		}
		return instance;
	}

	private Activity getContext() {
		return U8SDK.getInstance().getContext();
	}

	public void initSDK(SDKParams params) {
		JPushInterface.init(getContext());
	}

	public void startPush() {
		// resumePush is used, so startPush also restarts push after stopPush.
		JPushInterface.resumePush(getContext());
	}

	public void stopPush() {
		JPushInterface.stopPush(getContext());
	}

	public void addTags(String... tags) {
		// Varargs become a HashSet, so addTags("a", "a") sends one tag.
		JPushInterface.addTags(getContext(), new HashSet<String>(Arrays.asList(tags)));
	}

	public void removeTags(String... tags) {
		JPushInterface.deleteTags(getContext(), new HashSet<String>(Arrays.asList(tags)));
	}

	public void addAlias(String alias) {
		JPushInterface.setAlias(getContext(), alias);
	}

	public void removeAlias(String alias) {
		JPushInterface.deleteAlias(getContext());
	}
}
