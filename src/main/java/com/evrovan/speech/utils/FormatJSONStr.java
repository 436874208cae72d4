/*
 * Pretty-prints a JSON string by breaking the line after each { [ and , and before each } ], and
 * indenting new lines with one tab per open bracket; quoted text is not tracked.
 */
package com.evrovan.speech.utils;

public class FormatJSONStr
{

	private static String indent(int count)
	{
		StringBuffer formatBuffer = new StringBuffer();
		for (int i = 0; i < count; i++)
		{
			formatBuffer.append("\t");
		}
		return formatBuffer.toString();
	}

	public static String format(String jsonStr)
	{
		int level = 0;
		StringBuffer formatBuffer = new StringBuffer();
		for (int i = 0; i < jsonStr.length(); i++)
		{
			char c = jsonStr.charAt(i);
			// Testing level first keeps charAt off the still-empty buffer at the first character.
			if (level > 0 && '\n' == formatBuffer.charAt(formatBuffer.length() - 1))
			{
				formatBuffer.append(indent(level));
			}

			switch (c)
			{
			case '{':
			case '[':
				formatBuffer.append(c + "\n");
				level++;
				break;
			case ',':
				formatBuffer.append(c + "\n");
				break;
			case '}':
			case ']':
				formatBuffer.append("\n");
				level--;
				formatBuffer.append(indent(level));
				formatBuffer.append(c);
				break;
			default:
				formatBuffer.append(c);
				break;
			}
		}

		return formatBuffer.toString();
	}
}
