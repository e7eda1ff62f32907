package com.talsaria.socket.base;

/**
 * 限速控制
 */
public interface ISpeedControl {

	/**
	 * 根据创建时候的速度检查发送速度，如果超速则抛出异常，不发送
	 */
	public void isSendable();

	/**
	 * 根据字符数量检查是否超速 超速则抛出异常不发送
	 * 
	 * @param size
	 */
	public void isSendable(int size);

	/**
	 * Sets the rate limit that the isSendable checks use.
	 */
	public void setSpeed(int speed);

	/**
	 * 销毁资源，会话关闭，减少统计线程
	 */
	void destroy();

}
