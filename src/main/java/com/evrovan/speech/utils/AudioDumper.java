package com.evrovan.speech.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 保存每个session的音频（16位PCM，本机字节序）到应用的files目录：session_&lt;id&gt;&lt;suffix&gt;.pcm
 */
public class AudioDumper
{
	private static final Map<String, FileOutputStream> streams = new ConcurrentHashMap<>();

	public static File getFile(Context context, long id, String suffix)
	{
		return new File(context.getFilesDir(), "session_" + id + suffix + ".pcm");
	}

	public static void init(Context context, boolean save, long id)
	{
		if (!save || context == null) return;
		try
		{
			streams.put(id + "", new FileOutputStream(getFile(context, id, "")));
		}
		catch (IOException e)
		{
			LogUtil.loge("AudioDumper # cannot open session file:" + e.getMessage());
		}
	}

	public static void dumpAudio(long id, String suffix, short[] samples)
	{
		FileOutputStream stream = streams.get(id + suffix);
		if (stream == null || samples == null || samples.length == 0) return;
		byte[] data = new byte[samples.length * 2];
		ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()).asShortBuffer().put(samples);
		try
		{
			synchronized (stream)
			{
				stream.write(data);
			}
		}
		catch (IOException e)
		{
			LogUtil.loge("AudioDumper # write failed:" + e.getMessage());
		}
	}

	public static void close(Context context, long id)
	{
		FileOutputStream stream = streams.remove(id + "");
		if (stream == null) return;
		try
		{
			stream.close();
		}
		catch (IOException e)
		{
			LogUtil.loge("AudioDumper # close failed:" + e.getMessage());
		}
	}
}
