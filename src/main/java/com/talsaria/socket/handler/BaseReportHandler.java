/*
 * Handles REPORT messages without adding behaviour of its own: afterExecute does nothing and
 * beforeExecute passes the incoming message on unchanged, so any further handling rests on the
 * inherited code.
 */
package com.talsaria.socket.handler;

import com.talsaria.protocol.common.IDataPackageExtend;
import com.talsaria.protocol.common.TalsariaMsgType;

import org.apache.mina.core.session.IoSession;

public class BaseReportHandler extends AbstractBaseMsgHandler {

	private final TalsariaMsgType msgType = TalsariaMsgType.REPORT;
	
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
