/*
 * Replies to a peer's heartbeat (ACTIVE_TEST). beforeExecute returns null, so the command chain is
 * skipped, and afterExecute, which AbstractBaseMsgHandler calls regardless, writes an
 * ACTIVE_TEST_RESP built by the configured message toolkit.
 */
package com.talsaria.socket.handler;

import com.talsaria.protocol.common.IDataPackageExtend;
import com.talsaria.protocol.common.TalsariaMsgType;

import org.apache.mina.core.session.IoSession;

public class BaseActiveHandler extends AbstractBaseMsgHandler {
	private final TalsariaMsgType msgType = TalsariaMsgType.ACTIVE_TEST;

	@Override
	public TalsariaMsgType getType() {
		return msgType;
	}

	@Override
	public void afterExecute(IoSession session, Object obj) {
		// 给对端发送激活消息的响应信息
		IDataPackageExtend activeResp = config.getMsgGenToolkit().getMsgByType(TalsariaMsgType.ACTIVE_TEST_RESP);
		// If the toolkit yields no such package, no reply is written.
		if (activeResp != null) {
			session.write(activeResp);
		}
	}

	@Override
	public Object beforeExecute(IoSession session, IDataPackageExtend msg, IDataPackageExtend originalMsg) {
		return null;
	}

}
