package com.talsaria.protocol.base;

import com.talsaria.protocol.common.LoginType;
import com.talsaria.protocol.common.TalsariaMsgType;

/**
 * 登录消息。Sender reads msgType from each interface that a message class implements.
 */
public interface IBaseLogin {
	TalsariaMsgType msgType = TalsariaMsgType.LOGIN;

	public String getUsername();

	public void setUsername(String username);

	public String getPassword();

	public void setPassword(String password);

	public LoginType getLoginType();

	public void setLoginType(LoginType loginType);

	/**
	 * Whether the server's login handler accepted this login.
	 */
	public boolean isSuccess();
}
