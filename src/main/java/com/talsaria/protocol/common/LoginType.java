/*
 * Names the directions a login or a port carries: Mo, Mt, or both.
 */
package com.talsaria.protocol.common;

/**
 * 登录类型：上行、下行、上下行
 */
public enum LoginType {
	Mo, Mt, MoMt
}
