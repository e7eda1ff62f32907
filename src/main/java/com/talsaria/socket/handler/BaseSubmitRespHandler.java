/*
 * Pairs each SUBMIT_RESP with the submit it answers by taking the original from the session's
 * ControlWindow by key. A failed response is handed to the receiver's sendFailed with WrongResp.
 * The receiver's decision either resends the original on the same session or removes its window
 * entry. The original is returned, or null when the window has no entry for that key.
 */
package com.talsaria.socket.handler;

import com.talsaria.protocol.base.IResp;
import com.talsaria.protocol.common.IDataPackageExtend;
import com.talsaria.protocol.common.TalsariaMsgType;
import com.talsaria.socket.common.ControlWindow;
import com.talsaria.socket.common.FailedReason;

import org.apache.mina.core.session.IoSession;

public class BaseSubmitRespHandler extends AbstractBaseMsgHandler {

	private final TalsariaMsgType msgType = TalsariaMsgType.SUBMIT_RESP;
	
	@Override
	public TalsariaMsgType getType() {
		return msgType;
	}

	@Override
	public IDataPackageExtend beforeReceivedHandle(IoSession session, IDataPackageExtend message) {
		super.beforeReceivedHandle(session, message);
		IResp resp = (IResp)message;
		Comparable<?> key = message.getKey();//唯一key
		//从滑动窗口中取原始消息
		ControlWindow controlWindow = (ControlWindow)session.getAttribute("ControlWindow");
		
		logger.debug("开始从滑动窗口中取数据 {}", key);
		// The success flag is passed along with the key, so the window knows whether it is serving
		// a good or a bad answer.
		IDataPackageExtend originalMsg = controlWindow.getMsg(key, resp.isSuccess());
		
		if(originalMsg != null){
			logger.debug("滑动窗口取数据成功:{}", originalMsg);
		}
		
		if(!resp.isSuccess()){
			//此处不成功，判断是否是业务层需要重发
			//重新发送，则不删除窗口的msg；
			//不重发，则删除滑动窗口的msg。
			boolean reSend = config.getReciever().sendFailed(originalMsg, message, FailedReason.WrongResp);
			// On resend the original, if the window still holds it, stays there, so a later
			// response can still find it. Otherwise it is removed.
			if(reSend && originalMsg != null){
				session.write(originalMsg);
			}
			else{
				// This is reached both when no resend is wanted and when the original is missing,
				// so the key is not left in the window.
				controlWindow.removeMsg(key);
			}
		}
		return originalMsg;
	}
	
	@Override
	public void afterExecute(IoSession session, Object obj) {
		
	}
	
	@Override
	public Object beforeExecute(IoSession session, IDataPackageExtend msg, IDataPackageExtend originalMsg) {
		return msg;
	}

}
