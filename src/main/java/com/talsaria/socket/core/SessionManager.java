/*
 * Indexes logged-in sessions two ways: by session id in allSessionMap, and by username in an
 * Authentication that holds that user's Mo and Mt sessions. registSession builds both entries from
 * attributes that ClientService.connectToServer stores on the session. removeSession undoes them,
 * and the getters pick sessions for sending. One Authentication is created per username, from the
 * login message of that user's first registered session.
 */
package com.talsaria.socket.core;

import com.talsaria.protocol.base.IBaseLogin;
import com.talsaria.protocol.common.LoginType;
import com.talsaria.socket.common.ControlWindow;
import com.talsaria.socket.common.GlobalConfig;
import com.talsaria.socket.common.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.session.IoSession;

/**
 * 类名称:SessionManager
 * 统筹socket的连接,包括连接的注册,和连接的删除
 */
public class SessionManager {
	//日志记录
	private Log logger = new Log(getClass());
	// 授权认证map key:用户名,value:用户对象,该对象包含了对应该用户的所有session
	private Map<String, Authentication> auth = new ConcurrentHashMap<String, Authentication>();
	// 用来记录当前所有的session,和auth重复部分基本相同
	private Map<Integer, IoSession> allSessionMap = new ConcurrentHashMap<Integer, IoSession>();
	// 保持全局配置
	private GlobalConfig config;

    public SessionManager(GlobalConfig config) {
        this.config = config;
        logger.setLogHeadstr(config.getLogHeadstr());
    }

    /**
     * Requires the LoginMsg, USER_NAME, LOGIN_TYPE, SESSION_ID and ControlWindow attributes on the
     * session. synchronized so that the containsKey check and the put on auth cannot create two
     * Authentication objects for one username.
     */
    public synchronized void registSession(IoSession session) {
		IBaseLogin login = (IBaseLogin) session
				.getAttribute("LoginMsg");
		String username = (String) session
				.getAttribute("USER_NAME");
		LoginType type = (LoginType) session
				.getAttribute("LOGIN_TYPE");
		int sessionId = (Integer) session
				.getAttribute("SESSION_ID");

		if (!auth.containsKey(username)) {
			logger.debug("创建新的用户鉴权:{}", username);
			// 如果没有该用户,创建新的Authentication
			Authentication newAuthentication = new Authentication(login,config);
            newAuthentication.setSpeedControl(config.getSpeedControl());
            newAuthentication.setLogHeadStr(config.getLogHeadstr());
			auth.put(username, newAuthentication);
		}
		// 给session设置自定义控制窗口名称,方便统计
		ControlWindow controlWindow = (ControlWindow) session
				.getAttribute("ControlWindow");
		controlWindow.setSession(session);
		// Example: user "abc", type Mt and id 12 give the name "abc|Mt|12".
		controlWindow.setControlWindowName(username + "|" + type + "|"
				+ sessionId);
		session.setAttribute("SpeedControl", config.getSpeedControl());

		// 注册时记录全部的session
		allSessionMap.put(sessionId, session);
		// 取出username对应的分类session的管理
		Authentication authentication = auth.get(username);
		// MoMt sessions go into both lists; any other type is kept only in allSessionMap.
		switch (type) {
		case Mo:
			authentication.addMoSession(session);
			break;
		case Mt:
			authentication.addMtSession(session);
			break;
		case MoMt:
			authentication.addMoSession(session);
			authentication.addMtSession(session);
			break;
		default:
			break;
		}
        logger.debug("注册session,用户名{},类型{}",username,type);
	}

	/**
	 * 与session断开时,删除session
	 * 
	 * @param session
	 */
	public void removeSession(IoSession session) {
		// These attributes may be null for a session that never sent a login, so each index is
		// cleared only when its key is present.
		Object username = session.getAttribute("USER_NAME");
		Object sessionId = session.getAttribute("SESSION_ID");
		if(username!=null&&auth.containsKey(username)){
			Authentication authentication = auth.get(String.valueOf(username));
			authentication.removeSession(session);
		}
		if(sessionId!=null){
			allSessionMap.remove(sessionId);
		}
	}

	/**
	 * 获取Mo的session
	 * 
	 * @param username
	 */
	public IoSession getMoSession(String username) {
		Authentication authentication = null;
		IoSession session = null;
		// Returns null both for an unknown username and for a user with no Mo session.
		if (auth.containsKey(username)) {
			authentication = auth.get(username);
			session = authentication.getMoSession();
			if (session != null) {
				return session;
			}
		}
		return null;
	}

	/**
	 * 获取Mt的session
	 */
	public IoSession getMtSession() {
		IoSession session = null;
		// Returns the first Mt session found while walking users in the map's iteration order, so
		// which user's session is used is not fixed.
		for (String username : auth.keySet()) {
			Authentication authentication = auth.get(username);
			session = authentication.getMtSession();
			if (session != null) {
				return session;
			}
		}
		return null;
	}

	/**
	 * 获取全部的session
	 */
	public Map<Integer, IoSession> getAllSession() {
		// Returns the live map, not a copy; ClientService's timer task looks up ids in it to
		// decide which sessions still need registering.
		return allSessionMap;
	}



}
