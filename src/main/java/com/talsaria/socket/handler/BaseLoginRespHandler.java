/*
 * Completes a login once a successful login response arrives; a failed response ends handling at
 * once. Otherwise the session's login type may be overridden by a dedicated listening port, and
 * the session is then registered with the session manager. This needs the login request to have
 * been stored in the session under "LoginMsg" before the response comes back.
 */
package com.talsaria.socket.handler;

import com.talsaria.protocol.base.IBaseLogin;
import com.talsaria.protocol.base.IResp;
import com.talsaria.protocol.common.IDataPackageExtend;
import com.talsaria.protocol.common.TalsariaMsgType;
import com.talsaria.protocol.common.LoginType;
import com.talsaria.socket.common.ServerConfig;

import java.net.InetSocketAddress;

import org.apache.mina.core.session.IoSession;

public class BaseLoginRespHandler extends AbstractBaseMsgHandler {

	private final TalsariaMsgType msgType = TalsariaMsgType.LOGIN_RESP;
	
	@Override
	public TalsariaMsgType getType() {
		return msgType;
	}

	@Override
	public void afterReceivedHandle(IoSession session, IDataPackageExtend message) {
		IResp resp = (IResp)message;
		if(!resp.isSuccess()){//不成功不进行后续的处理
			return;
		}
		//成功：注册session
		IBaseLogin login = (IBaseLogin)session.getAttribute("LoginMsg");
		LoginType loginType = login.getLoginType();
		
		//判断是否是专用通道，如果是 重置login type
		InetSocketAddress localAddress = (InetSocketAddress)session.getLocalAddress();
		int port = localAddress.getPort();
		for(ServerConfig serverConfig:config.getServerConfigList()){
			// A port configured with any type other than MoMt forces that type onto the session;
			// if several configs share the port, the last match wins.
			if(serverConfig.getServerPort()==port && serverConfig.getPortType()!=LoginType.MoMt){
				loginType = serverConfig.getPortType();
				session.setAttribute("LOGIN_TYPE", loginType);
			}
		}
		
		//注册session
		config.getSessionManager().registSession(session);
		
	}
	
	@Override
	public void afterExecute(IoSession session, Object obj) {
		
	}

	@Override
	public Object beforeExecute(IoSession session, IDataPackageExtend msg, IDataPackageExtend originalMsg) {
		return msg;
	}

}
