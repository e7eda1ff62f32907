/*
 * Lifecycle contract for a network service: init, open, close and dispose, plus connection state
 * and statistics.
 */
package com.talsaria.socket.base;

public interface IMinaService {

	/**
	 * 初始化
	 */
	void init();

	/**
	 * 启动
	 */
	void open();

	/**
	 * 关闭服务
	 */
	void close();

	/**
	 * 获取连接状态
	 */
	String getConnStat();

	/**
	 * 服务销毁
	 */
	void dispose();
	
	IStatistics getStatistics();

}
