/*
 * A plain mutable holder whose fields keep Java's defaults until a parser sets them. succeed
 * starts false and every other field starts null, so a fresh instance reads as a failure. Callers
 * check isSucceed first, then read body or datagram for data and error or errMsg for the message.
 */
package com.albeza.box.bean;

import com.xml.parse.Datagram;

/**
 * 接口解析结果。JSON 接口（ParseUtil.getParseResult）填 succeed/errMsg/error，成功时还有 body；
 * XML 接口（ParseUtil.getDatagramResult）填 succeed/errMsg 和 datagram，error 为 ""。
 */
public class ParseResult {

	private boolean succeed;
	private String errMsg;
	private String error;
	private String body;
	private Datagram datagram;

	public boolean isSucceed() {
		return succeed;
	}

	public void setSucceed(boolean succeed) {
		this.succeed = succeed;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public Datagram getDatagram() {
		return datagram;
	}

	public void setDatagram(Datagram datagram) {
		this.datagram = datagram;
	}
}
