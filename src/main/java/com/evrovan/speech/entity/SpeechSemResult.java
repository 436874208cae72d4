/*
 * Holds a result record of status, amount, message, a list of strings and a semantic string,
 * filled directly, from an Android Bundle, or left at defaults, and summarised by toString.
 */
package com.evrovan.speech.entity;

import android.os.Bundle;

import java.util.List;

public class SpeechSemResult {
	int status;
	int amount;
	String message;
	List<String> content;
	String semanticResult;

	public SpeechSemResult() {
		// Status -11 marks an object built with no data, distinct from the -1 a Bundle without
		// "status" yields.
		status = -11;
	}

	public SpeechSemResult(int status, int amount, String message, List<String> content, String semanticResult) {
		this.status = status;
		this.amount = amount;
		this.message = message;
		this.content = content;
		this.semanticResult = semanticResult;
	}

	public SpeechSemResult(Bundle bundle) {
		// A null bundle leaves every field at its Java default: status and amount 0, the strings
		// and the list null.
		if (bundle != null) {
			status = bundle.getInt("status", -1);

			amount = bundle.getInt("amount", -1);

			message = bundle.getString("message", "");

			// A missing key gives null here; a value that is not a List throws ClassCastException.
			content = (List<String>) bundle.get("content");
			
			// Unlike message, there is no default, so a missing key leaves this null.
			semanticResult = bundle.getString("semantic_result");
		}
	}

	public int getAmount() {
		return amount;
	}

	public List<String> getContent() {
		return content;
	}

	public String getMessage() {
		return message;
	}

	public String getSemanticResult() {
		return semanticResult;
	}

	public int getStatus() {
		return status;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public void setContent(List<String> content) {
		this.content = content;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setSemanticResult(String semanticResult) {
		this.semanticResult = semanticResult;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public String toString() {
		// Only the first content entry is printed, so content ["hi","yo"] shows as content:hi; a
		// null or empty list prints as an empty string.
		return String.format("status:%d, amount:%d, message:%s, content:%s, semantic_result:%s", status, amount, message, content == null || content.isEmpty() ? "" : content.get(0),
				semanticResult);
	}
}
