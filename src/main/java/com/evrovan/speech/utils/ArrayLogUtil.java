/*
 * Logs an array as the title, a colon, and Arrays.toString's bracketed list, e.g. "ids:[1, 2]".
 */
package com.evrovan.speech.utils;

import java.util.Arrays;

public class ArrayLogUtil
{
	public static void logArray(Object[] array, String title)
	{
		LogUtil.log(title + ":" + Arrays.toString(array));
	}
}
