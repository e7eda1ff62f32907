/*
 * Accepts ContentMMS_Resp packages without acting on them: beforeExecute returns null, so the
 * chain never runs, and afterExecute is empty, leaving only the base handler's idle-counter reset.
 */
package com.talsaria.socket.handler;

import com.talsaria.protocol.common.IDataPackageExtend;
import com.talsaria.protocol.common.TalsariaMsgType;

import org.apache.mina.core.session.IoSession;

public class BaseContentMmsRespHandler extends AbstractBaseMsgHandler {
	private final TalsariaMsgType msgType = TalsariaMsgType.ContentMMS_Resp;

	@Override
	public TalsariaMsgType getType() {
		return msgType;
	}

	@Override
	public Object beforeExecute(IoSession session, IDataPackageExtend msg, IDataPackageExtend originalMsg) {
		return null;
	}

	@Override
	public void afterExecute(IoSession session, Object obj) {
	}

}
