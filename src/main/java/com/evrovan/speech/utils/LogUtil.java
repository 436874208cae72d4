/*
 * Wraps android.util.Log under the tag "Speech Kit" and prefixes each message with filter;
 * messages are dropped when empty or while debug is off, which is the default.
 */
package com.evrovan.speech.utils;

import android.text.TextUtils;
import android.util.Log;

public class LogUtil
{

	private static String filter = "-->";
	private static boolean debugEnabled = false;

	public static String getFileter()
	{
		return filter;
	}

	public static boolean isDebug()
	{
		return debugEnabled;
	}

	public static void log(String msg)
	{
		if (!TextUtils.isEmpty(msg) && debugEnabled)
		{
			Log.d("Speech Kit", filter + msg);
		}
	}

	public static void loge(String msg)
	{
		if (!TextUtils.isEmpty(msg) && debugEnabled)
		{
			Log.e("Speech Kit", filter + msg);
		}
	}

	public static void logw(String msg)
	{
		if (!TextUtils.isEmpty(msg) && debugEnabled)
		{
			Log.w("Speech Kit", filter + msg);
		}
	}

	public static void setDebug(boolean debug)
	{
		debugEnabled = debug;
	}

	/**
	 * Changes the prefix for all later messages process-wide.
	 */
	public static void setFileter(String fileter)
	{
		LogUtil.filter = fileter;
	}

}
