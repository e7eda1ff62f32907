/*
 * Bean for per-session state (login type, user name, login message, connection flag and control
 * window), plus a static lookup of the login message stored directly on a MINA session.
 */
package com.talsaria.socket.common;

import com.talsaria.protocol.base.IBaseLogin;
import com.talsaria.protocol.common.LoginType;

import org.apache.mina.core.session.IoSession;

public class SessionAttributes{
    private LoginType loginType;
    private String userName;
    private ControlWindow controlWindow;
    private IBaseLogin loginMsg;
    /**
     * False until setConnstat is called.
     */
    private boolean connstat;

    public IBaseLogin getLoginMsg(){
        return loginMsg;
    }

    public void setLoginMsg(IBaseLogin loginMsg){
        this.loginMsg = loginMsg;
    }

    public LoginType getLoginType(){
        return loginType;
    }

    public void setLoginType(LoginType loginType){
        this.loginType = loginType;
    }

    public String getUserName(){
        return userName;
    }

    public void setUserName(String userName){
        this.userName = userName;
    }

    public boolean isConnstat(){
        return connstat;
    }

    public void setConnstat(boolean connstat){
        this.connstat = connstat;
    }

    /**
     * Reads the "LoginMsg" session attribute, not the loginMsg field of any instance; returns null
     * when the attribute was never set, and throws ClassCastException if it holds something other
     * than an IBaseLogin.
     */
    public static IBaseLogin getLoginMsg(IoSession session){
        IBaseLogin login = (IBaseLogin)(session.getAttribute("LoginMsg"));
        return login;
    }

	public ControlWindow getControlWindow(){
		return controlWindow;
	}

	public void setControlWindow(ControlWindow controlWindow){
		this.controlWindow = controlWindow;
	}
}
