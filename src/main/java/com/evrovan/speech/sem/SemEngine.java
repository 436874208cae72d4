/*
 * A single operation, used by SemDispatcher and RetryQuery, that answers one query; both callers
 * treat a null return as a failure.
 */
package com.evrovan.speech.sem;

/**
 * 语义查询引擎
 */
public interface SemEngine
{
	SemHttpResult query(OnlineSemQuery query);
}
