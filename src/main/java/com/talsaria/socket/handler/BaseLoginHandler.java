/*
 * Records a successful login on its session after the command chain has seen the login package. It
 * assigns a session id, works out the login type, stores the login, the trimmed user name and the
 * type as attributes, and registers the session with the session manager. A login whose isSuccess
 * is false leaves the session untouched.
 */
package com.talsaria.socket.handler;

import com.talsaria.protocol.base.IBaseLogin;
import com.talsaria.protocol.common.IDataPackageExtend;
import com.talsaria.protocol.common.TalsariaMsgType;
import com.talsaria.protocol.common.LoginType;
import com.talsaria.socket.common.ServerConfig;

import java.net.InetSocketAddress;

import org.apache.mina.core.session.IoSession;

public class BaseLoginHandler extends AbstractBaseMsgHandler {
	private final TalsariaMsgType msgType = TalsariaMsgType.LOGIN;

	@Override
	public TalsariaMsgType getType() {
		return msgType;
	}

	@Override
	public void afterExecute(IoSession session, Object obj) {

	}

	@Override
	public void afterReceivedHandle(IoSession session, IDataPackageExtend message) {
		IBaseLogin login = (IBaseLogin) message;
		if (!login.isSuccess()) {

			return;
		}
		// 登录成功后为会话设置sessionId
		session.setAttribute("SESSION_ID", config.getSessionId());

		LoginType loginType = login.getLoginType();
		InetSocketAddress localAddress = (InetSocketAddress) session.getLocalAddress();
		int port = localAddress.getPort();

		// Starts from the type the login asked for. A ServerConfig listening on this local port
		// overrides it unless its port type is MoMt, and when several match, the last one wins.
		for (ServerConfig serverConfig : config.getServerConfigList()) {
			if (serverConfig.getServerPort() == port) {
				if (serverConfig.getPortType() != LoginType.MoMt) {
					loginType = serverConfig.getPortType();
				}
			}
		}

		// 保存连接信息
		session.setAttribute("LoginMsg", login);
		session.setAttribute("USER_NAME", login.getUsername().trim());
		session.setAttribute("LOGIN_TYPE", loginType);
		// 将登录之后的session加入到管理器
		config.getSessionManager().registSession(session);

		logger.debug("收登录消息后处理结束");
	}

	@Override
	public Object beforeExecute(IoSession session, IDataPackageExtend msg, IDataPackageExtend originalMsg) {
		return msg;
	}

}
