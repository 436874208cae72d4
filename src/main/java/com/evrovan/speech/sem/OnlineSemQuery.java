/*
 * Holds the input text of one semantic query; it is set once in the constructor and never changed.
 */
package com.evrovan.speech.sem;

public class OnlineSemQuery
{
	private final String input;

	public OnlineSemQuery(String input)
	{
		this.input = input;
	}

	public String getInput()
	{
		return input;
	}
}
