/*
 * Holds one semantic reply as three values set once by the constructor; toString renders them as
 * input, qid and result.
 */
package com.evrovan.speech.entity;

/**
 * 在线语义的结果：查询文本、查询序号和服务器返回的内容
 */
public class SemResult {
	String input;
	int qid;
	String result;

	public SemResult(String input, int qid, String result) {
		this.input = input;
		this.qid = qid;
		this.result = result;
	}

	public String getInput() {
		return input;
	}

	public int getQid() {
		return qid;
	}

	public String getResult() {
		return result;
	}

	@Override
	public String toString() {
		return String.format("input:%s, qid:%d, result:%s", input, qid, result);
	}
}
