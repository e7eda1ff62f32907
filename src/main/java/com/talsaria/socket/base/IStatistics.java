package com.talsaria.socket.base;

import com.talsaria.protocol.common.TalsariaMsgType;

import java.util.Map;

/**
 * 流量统计接口
 */
public interface IStatistics {

	/**
	 * 返回发送的某类型消息的速度
	 * @param msgType
	 * @return
	 */
	public long getSendMsgSpeedByType(TalsariaMsgType msgType);

	/**
	 * 返回某类型消息的发送数量
	 * @param msgType
	 * @return
	 */
	public long getSendMsgCountByType(TalsariaMsgType msgType);

	/**
	 * 返回某类型消息的收取速度
	 * @param msgType
	 * @return
	 */
	public long getRecMsgSpeedByType(TalsariaMsgType msgType);

	/**
	 * 返回某类型消息的收取数量
	 * @param msgType
	 * @return
	 */
	public long getRecMsgCountByType(TalsariaMsgType msgType);

	/**
	 * 返回所有消息类型发送的速度
	 */
	public Map<TalsariaMsgType, Long> getSendMsgSpeed();

	/**
	 * 返回所有消息类型发送的话务量
	 */
	public Map<TalsariaMsgType, Long> getSendMsgCount();

	/**
	 * 返回所有消息类型收取的速度
	 */
	public Map<TalsariaMsgType, Long> getRecMsgSpeed();

	/**
	 * 返回所有消息类型收取的话务量
	 */
	public Map<TalsariaMsgType, Long> getRecMsgCount();

}
