/*
 * Implemented by messages that report success or failure through isSuccess.
 */
package com.talsaria.protocol.base;

/**
 * 响应消息
 */
public interface IResp {

	public boolean isSuccess();
}
