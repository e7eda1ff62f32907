package com.talsaria.socket.handler;

import com.talsaria.protocol.common.IDataPackageExtend;
import com.talsaria.protocol.common.TalsariaMsgType;
import com.talsaria.socket.common.MinaServiceConstant;

import org.apache.mina.core.session.IoSession;

public class BaseContentMmsHandler extends AbstractBaseMsgHandler {
	private final TalsariaMsgType msgType = TalsariaMsgType.ContentMMS;

	@Override
	public TalsariaMsgType getType() {
		return msgType;
	}

	@Override
	public void afterExecute(IoSession session, Object obj) {
	}

	@Override
	public Object beforeExecute(IoSession session, IDataPackageExtend msg, IDataPackageExtend originalMsg) {
		// An incoming MMS counts as activity, so the idle counter goes back to zero. sessionOpened
		// sets it to 0, so the cast finds a value.
		int idleReconnectTimes = (Integer) session.getAttribute(MinaServiceConstant.IdleCount);
		idleReconnectTimes = 0;
		session.setAttribute(MinaServiceConstant.IdleCount, idleReconnectTimes);
		return msg;
	}

}
