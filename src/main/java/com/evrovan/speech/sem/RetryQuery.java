/*
 * Wraps another SemEngine and repeats a query while the result is null or unsuccessful, making at
 * most retries extra calls and returning the last result.
 */
package com.evrovan.speech.sem;

/**
 * 失败或没有结果时重新查询，最多再查retries次
 */
public class RetryQuery implements SemEngine
{
	private final SemEngine engine;
	private final int retries;

	public RetryQuery(SemEngine engine, int retries)
	{
		this.engine = engine;
		this.retries = retries;
	}

	@Override
	public SemHttpResult query(OnlineSemQuery query)
	{
		SemHttpResult result = engine.query(query);
		// With retries 2 the engine is called at most 3 times. Zero or negative retries gives
		// exactly one call. The result can still be null or a failure after the last try.
		for (int i = 0; i < retries && (result == null || !result.isSuccess()); i++)
		{
			result = engine.query(query);
		}
		return result;
	}
}
