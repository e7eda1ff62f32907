package com.talsaria.socket.handler;

import com.talsaria.protocol.common.IDataPackageExtend;
import com.talsaria.protocol.common.TalsariaMsgType;
import com.talsaria.socket.common.MinaServiceConstant;

import org.apache.mina.core.session.IoSession;

public class BaseActiveRespHandler extends AbstractBaseMsgHandler {
	private final TalsariaMsgType msgType = TalsariaMsgType.ACTIVE_TEST_RESP;

	@Override
	public TalsariaMsgType getType() {
		return msgType;
	}

	@Override
	public void afterExecute(IoSession session, Object obj) {
	}

	@Override
	public Object beforeExecute(IoSession session, IDataPackageExtend msg, IDataPackageExtend originalMsg) {
		// A heartbeat response proves the peer is alive, so the idle counter goes back to zero.
		session.setAttribute(MinaServiceConstant.IdleCount, 0);
		return msg;
	}

}
