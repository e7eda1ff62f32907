/*
 * Handles Submit_MMS_Resp messages: afterExecute does nothing, and beforeExecute returns null for
 * every message rather than passing it on as the plain submit response handler does.
 */
package com.talsaria.socket.handler;

import com.talsaria.protocol.common.IDataPackageExtend;
import com.talsaria.protocol.common.TalsariaMsgType;

import org.apache.mina.core.session.IoSession;

public class BaseSubmitmmsRespHandler extends AbstractBaseMsgHandler {

	private final TalsariaMsgType msgType = TalsariaMsgType.Submit_MMS_Resp;

	@Override
	public TalsariaMsgType getType() {
		return msgType;
	}

	@Override
	public void afterExecute(IoSession session, Object obj) {
		
	}

	@Override
	public Object beforeExecute(IoSession session, IDataPackageExtend msg, IDataPackageExtend originalMsg) {
		return null;
	}

}
