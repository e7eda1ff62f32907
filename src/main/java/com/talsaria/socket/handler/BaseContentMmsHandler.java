/*
 * Passes each incoming ContentMMS package unchanged to the command chain and does nothing
 * afterwards. The idle-counter reset in beforeExecute repeats the one
 * AbstractBaseMsgHandler.messageReceived has already made.
 */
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
		// An incoming MMS counts as activity, so the idle counter goes back to zero.
		session.setAttribute(MinaServiceConstant.IdleCount, 0);
		// Returning the package makes it the object the chain executes on.
		return msg;
	}

}
