/*
 * Client-side MINA I/O handler: for each opened session it runs the inherited sessionOpened first,
 * then logs the remote and local addresses.
 */
package com.talsaria.socket.handler;

import com.talsaria.socket.common.GlobalConfig;

import org.apache.mina.core.session.IoSession;

public class ClientDemuxingIoHandler  extends BaseDemuxingIoHandler{


	public ClientDemuxingIoHandler(GlobalConfig config) {
		super(config);
	}
	
	@Override
	public void sessionOpened(IoSession session) throws Exception {
		super.sessionOpened(session);
		logger.info("客户端成功建立连接 @{}-{}",session.getRemoteAddress(),session.getLocalAddress());
	}
	
}
