/*
 * Runs each semantic query on its own new thread and reports the outcome to a callback, tagged
 * with a number from a shared atomic counter. The qid is taken on the caller's thread before the
 * worker starts, so numbers follow call order starting at 1. Callbacks run on the worker thread,
 * not on the caller's. Answers can arrive out of order.
 */
package com.evrovan.speech.sem;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 在后台线程上执行语义查询，并给每个查询编号（qid）
 */
public class SemDispatcher
{
	private final SemEngine engine;
	private final AtomicInteger qidCounter = new AtomicInteger();

	public SemDispatcher(SemEngine engine)
	{
		this.engine = engine;
	}

	public void dispatch(final SemQueryCallback callback, String text)
	{
		final int qid = qidCounter.incrementAndGet();
		final OnlineSemQuery query = new OnlineSemQuery(text);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				SemHttpResult result = engine.query(query);
				if (result != null && result.isSuccess())
				{
					callback.onSuccess(query, qid, result.getBody());
				}
				else if (result != null)
				{
					callback.onFailure(query, qid, result.getErrno(), result.getException());
				}
				else
				{
					// A null result becomes a failure with errno -1 and no exception.
					callback.onFailure(query, qid, -1, null);
				}
			}
		}).start();
	}
}
