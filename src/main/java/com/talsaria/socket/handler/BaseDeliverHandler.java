/*
 * Hands each received DELIVER package unchanged to the command chain set through setFilters.
 * afterExecute does nothing, so any processing of the delivery happens in the chain's commands.
 */
package com.talsaria.socket.handler;

import com.talsaria.protocol.common.IDataPackageExtend;
import com.talsaria.protocol.common.TalsariaMsgType;

import org.apache.mina.core.session.IoSession;

public class BaseDeliverHandler extends AbstractBaseMsgHandler {
	private final TalsariaMsgType msgType = TalsariaMsgType.DELIVER;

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
