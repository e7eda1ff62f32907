/*
 * Lists why a message submission failed, each with a readable description. setReasonStr changes
 * that text on the constant itself, for every user.
 */
package com.talsaria.socket.common;

/**
 * 消息提交失败原因
 *
 */
public enum FailedReason {
	//header里找不到session
	SessionNotFound("没有找到session"),
	//session发送失败
	SessionSendFailed("session物理发送失败"),
	//返回了错误的对象
	WrongResp("返回错误的SubmitResp"),
	//未知原因
	Unknown("未知异常");
	private String reasonStr;
	private FailedReason(String reasonStr){
		this.reasonStr = reasonStr;
	}
	public String getReasonStr() {
		return reasonStr;
	}
	public void setReasonStr(String reasonStr) {
		this.reasonStr = reasonStr;
	}
}
