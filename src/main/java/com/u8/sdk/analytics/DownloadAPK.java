package com.u8.sdk.analytics;

import android.app.Activity;

public class DownloadAPK {
	public DownloadAPK(Activity activity, String packagePath) {
	}

	public void start() {
	}
}
