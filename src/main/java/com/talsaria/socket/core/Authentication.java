/*
 * Keeps one account's credentials, copied from a login message, and two pools of live MINA
 * sessions for that account, MO and MT, keyed by the Integer "SESSION_ID" session attribute.
 * getMoSession and getMtSession pick a random pooled session, fall back to the first connected
 * one, and return null when none is connected. The pools are concurrent maps, so sessions can be
 * added and removed while lookups run.
 */
package com.talsaria.socket.core;

import com.talsaria.protocol.base.IBaseLogin;
import com.talsaria.socket.base.ISpeedControl;
import com.talsaria.socket.common.GlobalConfig;
import com.talsaria.socket.common.Log;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.session.IoSession;

public class Authentication{
    private Log logger = new Log(getClass());
    private String userName;
    private String passWord;
    /**
     * Only stored and returned; the logger's head string comes from the config in the constructor
     * instead.
     */
    private String logHeadStr = "";

    /**
     * Null until setSpeedControl is called; the constructor does not set it.
     */
    private ISpeedControl speedControl;

    private Map<Integer, IoSession> moSessionMap = new ConcurrentHashMap<Integer, IoSession>();
    private Map<Integer, IoSession> mtSessionMap = new ConcurrentHashMap<Integer, IoSession>();
	private Random random = new Random();

    public Authentication(IBaseLogin login, GlobalConfig config){
        this.userName = login.getUsername();
        this.passWord = login.getPassword();
        logger.setLogHeadstr(config.getLogHeadstr());
    }

    public IoSession getMoSession(){
    	// Works on a snapshot of the keys, and a session removed since the snapshot is skipped, so
    	// sessions added or removed concurrently do not break the scan.
    	Object[] keys = moSessionMap.keySet().toArray();
		int size = keys.length;
		if(size <= 0){
			return null;
		}
    	// The random pick spreads load across sessions; for example, with keys [4, 7, 9] and 7
    	// drawn but disconnected, the loop below returns session 4 if it is connected and checks 7
    	// again on the way.
    	IoSession ioSession = moSessionMap.get(keys[random.nextInt(size)]);
		if(ioSession != null && ioSession.isConnected()){
			return ioSession;
		}
    	for (Object key : keys) {
			ioSession = moSessionMap.get(key);
			if(ioSession != null && ioSession.isConnected()){
				return ioSession;
			}
		}
		logger.warn("spid{} 获取moSession失败", getUserName());
    	return null;
    }
    
    public void addMoSession(IoSession session){
        // SESSION_ID must be set as an Integer before this call, or the cast or unboxing throws; a
        // second session with the same id replaces the first.
        int sessionId = (Integer)(session.getAttribute("SESSION_ID"));
        moSessionMap.put(sessionId, session);
	}
    
	public IoSession getMtSession(){
		// Uses the same snapshot-and-skip selection as getMoSession, but here an empty pool is
		// also logged as a warning.
		Object[] keys = mtSessionMap.keySet().toArray();
		int size = keys.length;
		if(size <= 0){
			logger.warn("username:{} 获取mtSession失败,当前MtSession数量为{}", getUserName(), mtSessionMap.size());
			return null;
		}
		IoSession ioSession = mtSessionMap.get(keys[random.nextInt(size)]);
		if(ioSession != null && ioSession.isConnected()){
			return ioSession;
		}
		for (Object key : keys) {
			ioSession = mtSessionMap.get(key);
			// The per-key debug line is built only when this check passes.
			if(logger.isDebugStdout()){
				logger.debug("遍历session:{}, 当前连接状态:{}",key,ioSession != null && ioSession.isConnected());
			}
			if(ioSession != null && ioSession.isConnected()){
				return ioSession;
			}
		}
		logger.warn("username:{} 获取mtSession失败,当前MtSession数量为{}", getUserName(), mtSessionMap.size());
		return null;
	}
	
    protected void addMtSession(IoSession session){
        int sessionId = (Integer)(session.getAttribute("SESSION_ID"));
        mtSessionMap.put(sessionId, session);
    }

    /**
     * Checks both pools, so a session is dropped from whichever pool it was added to; an id found
     * in neither changes nothing.
     */
    protected void removeSession(IoSession session){
        int sessionId = (Integer)(session.getAttribute("SESSION_ID"));
        if(mtSessionMap.containsKey(sessionId)){
            mtSessionMap.remove(sessionId);
        }
        if(moSessionMap.containsKey(sessionId)){
            moSessionMap.remove(sessionId);
        }
    }

    protected String getUserName(){
        return userName;
    }

    protected void setUserName(String userName){
        this.userName = userName;
    }

    protected String getPassWord(){
        return passWord;
    }

    protected void setPassWord(String passWord){
        this.passWord = passWord;
    }

    protected ISpeedControl getSpeedControl(){
        return speedControl;
    }

    protected void setSpeedControl(ISpeedControl speedControl){
        this.speedControl = speedControl;
    }

    protected String getLogHeadStr(){
        return logHeadStr;
    }

    public void setLogHeadStr(String logHeadStr){
        this.logHeadStr = logHeadStr;
    }
}
