/*
 * Returns a random UUID string. It is created on the first call, stored in private
 * SharedPreferences, and read back on every later call. The method is synchronized, so two first
 * calls in one process cannot create different ids.
 */
package com.evrovan.speech.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 每次安装生成一次的随机id，保存在应用的存储中
 */
public class SogouSpeechUUID
{
	private static final String PREFS = "speech_uuid";
	private static final String KEY = "uuid";

	public static synchronized String id(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY, null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			// commit writes synchronously, so the id is stored before it is returned.
			prefs.edit().putString(KEY, id).commit();
		}
		return id;
	}
}
