/*
 * Lists the message kinds that message classes, handlers and statistics name their type with.
 */
package com.talsaria.protocol.common;

/**
 * 消息类型
 */
public enum TalsariaMsgType {
	LOGIN, LOGIN_RESP, LOGOUT, LOGOUT_RESP, SUBMIT, SUBMIT_RESP, DELIVER, DELIVER_RESP, REPORT, REPORT_RESP,
	ACTIVE_TEST, ACTIVE_TEST_RESP, Submit_MMS, Submit_MMS_Resp, ContentMMS, ContentMMS_Resp
}
