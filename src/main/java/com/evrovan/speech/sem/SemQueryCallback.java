/*
 * Receives SemDispatcher's outcomes on its worker thread. Each carries the query and the qid that
 * was assigned at dispatch.
 */
package com.evrovan.speech.sem;

/**
 * SemDispatcher的回调
 */
public interface SemQueryCallback
{
	boolean onSuccess(OnlineSemQuery query, int qid, String result);

	void onFailure(OnlineSemQuery query, int qid, int errno, Exception exception);

	boolean onReportError(OnlineSemQuery query, int qid, int reportId, int errno, Exception exception);
}
