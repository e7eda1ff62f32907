/*
 * Matches each DELIVER_RESP against the outgoing package that the session's ControlWindow holds
 * under the same key. On a failed response, the configured receiver chooses between writing that
 * package again and dropping it. Returning the matched package tells AbstractBaseMsgHandler to
 * stop on a failed response; otherwise the response reaches the chain through beforeExecute.
 */
package com.talsaria.socket.handler;

import com.talsaria.protocol.base.IResp;
import com.talsaria.protocol.common.IDataPackageExtend;
import com.talsaria.protocol.common.TalsariaMsgType;
import com.talsaria.socket.common.ControlWindow;
import com.talsaria.socket.common.FailedReason;

import org.apache.mina.core.session.IoSession;

public class BaseDeliverRespHandler extends AbstractBaseMsgHandler {
	private final TalsariaMsgType msgType = TalsariaMsgType.DELIVER_RESP;

	@Override
	public IDataPackageExtend beforeReceivedHandle(IoSession session, IDataPackageExtend message) {
		super.beforeReceivedHandle(session, message);

		Comparable<?> key = message.getKey();
		IResp resp = (IResp) message;

		// This window is installed per session by BaseDemuxingIoHandler.sessionOpened.
		ControlWindow controlWindow = (ControlWindow) session.getAttribute("ControlWindow");
		logger.debug("开始从滑动窗口中取数据{}", key);
		// When no package is held under the key, originalMsg is null. In that case the base
		// handler goes on to run the chain even for a failed response.
		IDataPackageExtend originalMsg = controlWindow.getMsg(key, resp.isSuccess());
		if (originalMsg != null) {
			logger.debug("滑动窗口取数据成功:{}", originalMsg);
		}

		// 响应失败时,由接收接口决定是否重发
		if (!resp.isSuccess()) {
			// The receiver decides: true writes the original again, if the window still holds it;
			// false drops it from the window.
			boolean reSend = config.getReciever().sendFailed(originalMsg, message, FailedReason.WrongResp);
			if (reSend && originalMsg != null) {
				session.write(originalMsg);
			} else {
				controlWindow.removeMsg(key);
			}

		}
        return originalMsg;
	}

	@Override
	public TalsariaMsgType getType() {

		return msgType;
	}

	@Override
	public void afterExecute(IoSession session, Object obj) {
	}

	@Override
	public Object beforeExecute(IoSession session, IDataPackageExtend msg, IDataPackageExtend originalMsg) {
		return msg;
	}

}
