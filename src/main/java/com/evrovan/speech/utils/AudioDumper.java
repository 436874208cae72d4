/*
 * Static registry keyed by session id. init registers a session only when saving is on, dumpAudio
 * appends samples to a file per suffix that is opened on first use, and close removes the session
 * and closes its files. dumpAudio ignores any id not passed to init, so callers can dump whether
 * or not saving was enabled. Both maps are ConcurrentHashMaps shared by all callers.
 */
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
 * 保存每个session的音频（16位PCM，本机字节序）到应用的files目录：每个后缀一个文件session_&lt;id&gt;&lt;suffix&gt;.pcm，
 * 第一次写入时打开
 */
public class AudioDumper
{
	// 保存音频的session的Context
	private static final Map<Long, Context> contexts = new ConcurrentHashMap<>();
	// 每个session每个后缀打开的文件
	private static final Map<Long, Map<String, FileOutputStream>> streams = new ConcurrentHashMap<>();

	public static File getFile(Context context, long id, String suffix)
	{
		return new File(context.getFilesDir(), "session_" + id + suffix + ".pcm");
	}

	public static void init(Context context, boolean save, long id)
	{
		// If nothing is registered here, every later dumpAudio for this id returns at once.
		if (!save || context == null) return;
		contexts.put(id, context);
		streams.put(id, new ConcurrentHashMap<String, FileOutputStream>());
	}

	public static void dumpAudio(long id, String suffix, short[] samples)
	{
		Map<String, FileOutputStream> files = streams.get(id);
		// Null or empty sample arrays never open or create a file.
		if (files == null || samples == null || samples.length == 0) return;
		FileOutputStream stream = files.get(suffix);
		try
		{
			// The file is opened on the first write for this suffix. FileOutputStream truncates,
			// so a file left from an earlier session with the same id starts over.
			if (stream == null)
			{
				stream = new FileOutputStream(getFile(contexts.get(id), id, suffix));
				files.put(suffix, stream);
			}
			// Each short becomes two bytes in the device's native order, so 3 samples write 6
			// bytes, and a reader must use the same order.
			byte[] data = new byte[samples.length * 2];
			ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()).asShortBuffer().put(samples);
			stream.write(data);
		}
		catch (IOException e)
		{
			// A failed open or write is only logged. Later chunks for the same suffix are still
			// attempted.
			LogUtil.loge("AudioDumper # write failed:" + e.getMessage());
		}
	}

	public static void close(Context context, long id)
	{
		contexts.remove(id);
		Map<String, FileOutputStream> files = streams.remove(id);
		// Nothing to close for a session that was never initialised or is already closed.
		if (files == null) return;
		for (FileOutputStream stream : files.values())
		{
			// Each stream is closed in its own try, so one failure does not stop the rest from
			// closing.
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
}
