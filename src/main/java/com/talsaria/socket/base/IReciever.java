package com.talsaria.socket.base;

import com.talsaria.protocol.common.IDataPackageExtend;
import com.talsaria.socket.common.FailedReason;

import java.util.Map;

import org.apache.mina.core.session.IoSession;

/**
 * Application callbacks for message outcomes. Sender stores the instance in GlobalConfig during
 * init. sendFailed's return value decides whether the message goes back to the sliding window.
 */
public interface IReciever {

	/**
	 * 一个连接关闭后所有msg的处理方法
	 * 
	 * @param msgMap
	 */
	public void afterSessionClose(Map<Comparable<?>, IDataPackageExtend> msgMap);

	/**
	 * 消息在滑动窗口超时后的预处理
	 * 
	 * @param msg
	 */
	public void controlWindowTimeOut(IDataPackageExtend msg);

	/**
	 * 消息在滑动窗口超时重发失败后的处理
	 * 
	 * @param msg
	 */
	public void controlWindowTimeOutResendFailed(IDataPackageExtend msg);

	/**
	 * 消息发送失败后的处理
	 * 
	 * @param msg
	 * @param retryMsg
	 * @param failedReason  消息发送失败的原因
	 * @return 是否返回消息到滑动窗口队列
	 */
	public boolean sendFailed(IDataPackageExtend msg, IDataPackageExtend retryMsg, FailedReason failedReason);
	
	/**
	 * 捕获异常信息
	 * @param session
	 * @param cause
	 */
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception;

}
