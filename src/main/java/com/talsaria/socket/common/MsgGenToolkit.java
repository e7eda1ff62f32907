/*
 * Builds protocol message objects from a caller-supplied map that links each message type to its
 * implementing class, creating a fresh object for each request. The idle and login helpers both go
 * through getMsgByType, so any failure there reaches them as null rather than as an exception.
 */
package com.talsaria.socket.common;

import com.talsaria.protocol.base.IBaseLogin;
import com.talsaria.protocol.common.IDataPackageExtend;
import com.talsaria.protocol.common.TalsariaMsgType;
import com.talsaria.protocol.common.LoginType;

import java.util.Map;

public class MsgGenToolkit{
    private static Log logger = new Log(MsgGenToolkit.class);
    /**
     * Set once by the constructor and only read afterwards; a type absent from it cannot be
     * produced.
     */
    private Map<TalsariaMsgType, Class<? extends IDataPackageExtend>> msgMap;

    public MsgGenToolkit(Map<TalsariaMsgType, Class<? extends IDataPackageExtend>> msgMap){
        this.msgMap = msgMap;
    }

    /**
     * 根据消息类型创建消息实例
     * 
     * @param type 消息类型
     * @return 消息实例，创建失败时返回null
     */
    public IDataPackageExtend getMsgByType(TalsariaMsgType type){
        try{
            Class<? extends IDataPackageExtend> clazz = msgMap.get(type);
            // A type with no mapping leaves clazz null, and a class without an accessible
            // no-argument constructor fails here; the catch below turns both exceptions into null.
            return clazz.newInstance();
        }catch(Exception e){
            logger.debug("获取 {} 类型的消息失败 : {}", type, e);
            return null;
        }
    }

    /**
     * 获取空闲时应该发送的消息：优先发送心跳，没有心跳发送退出
     * 
     * @return 空闲消息，都没有时返回null
     */
    public IDataPackageExtend getIdleMsg(){
        // The heartbeat is tried first; LOGOUT is used only when no ACTIVE_TEST object can be
        // created.
        IDataPackageExtend msgActive = getMsgByType(TalsariaMsgType.ACTIVE_TEST);
        if(msgActive != null){return msgActive;}
        IDataPackageExtend msgLogout = getMsgByType(TalsariaMsgType.LOGOUT);
        if(msgLogout != null){return msgLogout;}
        logger.error("没有找到空闲时需要发送的消息，既没有心跳类型消息又没有退出类型消息");
        return null;
    }


    /**
     * 根据登录类型获取登录消息实例并设置其字段
     * 
     * @param type 登录类型
     * @param username 用户名
     * @param password 密码
     * @return 登录消息包
     */
    public IDataPackageExtend getLoginMsg(LoginType type, String username, String password){
        try{
            // If the LOGIN class does not implement IBaseLogin, the cast throws, and the catch
            // below turns that into null.
            IBaseLogin login = (IBaseLogin)getMsgByType(TalsariaMsgType.LOGIN);
            if(login == null){return null;}
            login.setUsername(username);
            login.setPassword(password);
            login.setLoginType(type);
            return (IDataPackageExtend)login;
        }catch(Exception e){
            logger.error("获取登录类型消息失败", e);
            return null;
        }
    }
}
