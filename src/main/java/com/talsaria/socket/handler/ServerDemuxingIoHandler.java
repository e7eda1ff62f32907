/*
 * Server-side counterpart of the client handler, built from the same GlobalConfig: it runs the
 * inherited sessionOpened first, then logs the session's remote and local addresses.
 */
package com.talsaria.socket.handler;

import com.talsaria.socket.common.GlobalConfig;

import org.apache.mina.core.session.IoSession;

public class ServerDemuxingIoHandler  extends BaseDemuxingIoHandler{

	public ServerDemuxingIoHandler(GlobalConfig config){
		super(config);
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		super.sessionOpened(session);
		logger.info("服务端成功建立连接 {}-{}",session.getRemoteAddress().toString(),session.getLocalAddress().toString());
	}
	
}
