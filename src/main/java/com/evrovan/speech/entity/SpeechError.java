/*
 * Pairs an error code with its message in public fields that stay writable after construction;
 * toString prints both.
 */
package com.evrovan.speech.entity;

public class SpeechError {
	public int errorCode;
	public String errorMsg;

	public SpeechError(int errorCode, String errorMsg) {
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}

	@Override
	public String toString() {
		return String.format("errorCode:%d, errorMsg:%s", errorCode, errorMsg);
	}
}
