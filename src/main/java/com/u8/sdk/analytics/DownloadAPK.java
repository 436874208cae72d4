/*
 * On a new thread, downloads the file at packagePath into the app's external files directory. It
 * then asks the system, on the UI thread, to open the file as an Android package. Any failure is
 * printed and nothing is opened.
 */
package com.u8.sdk.analytics;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadAPK {

	private Activity activity;
	private String packagePath;

	public DownloadAPK(Activity activity, String packagePath) {
		this.activity = activity;
		this.packagePath = packagePath;
	}

	private File download() throws Exception {
		// The name is everything after the last slash, query string included, so ".../game.apk"
		// gives game.apk.
		String name = packagePath.substring(packagePath.lastIndexOf('/') + 1);
		File file = new File(activity.getExternalFilesDir(null), name);
		HttpURLConnection conn = (HttpURLConnection) new URL(packagePath).openConnection();
		try {
			InputStream in = conn.getInputStream();
			// FileOutputStream truncates, so an existing file of that name is overwritten.
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				int n;
				// Copies in 8 KB blocks until read returns -1 at the end of the stream.
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
			} finally {
				// Both streams close even when copying fails. The connection is then closed in the
				// outer finally.
				out.close();
				in.close();
			}
		} finally {
			conn.disconnect();
		}
		return file;
	}

	private void install(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	public void start() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					final File file = download();
					// The open request is posted only after the whole file is written.
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							install(file);
						}
					});
				} catch (Exception e) {
					// Errors are printed only; start's caller is never told.
					e.printStackTrace();
				}
			}
		}).start();
	}
}
