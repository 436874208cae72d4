/*
 * An immutable value for one semantic request's outcome. The callers shown decide on isSuccess,
 * then read the body on success, or errno and the exception on failure.
 */
package com.evrovan.speech.sem;

/**
 * 一次语义请求的结果：是否成功、返回内容、HTTP状态码、错误码和异常
 */
public class SemHttpResult
{
	private final boolean success;
	private final String body;
	private final int statusCode;
	private final int errno;
	private final Exception exception;

	public SemHttpResult(boolean success, String body, int statusCode, int errno, Exception exception)
	{
		this.success = success;
		this.body = body;
		this.statusCode = statusCode;
		this.errno = errno;
		this.exception = exception;
	}

	public boolean isSuccess()
	{
		return success;
	}

	public String getBody()
	{
		return body;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public int getErrno()
	{
		return errno;
	}

	public Exception getException()
	{
		return exception;
	}
}
