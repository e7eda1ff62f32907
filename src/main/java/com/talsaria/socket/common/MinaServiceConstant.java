package com.talsaria.socket.common;

/**
 * Names of attributes stored on a connection session. Readers and writers must use the same
 * constant to find the same value.
 */
public class MinaServiceConstant {

    /**
     * 连接关闭原因
     */
    public static final String CloseReason = "CloseReason";
    /**
	 * 流控实例
	 */
    public static final String ControlWindow = "ControlWindow";
    /**
	 * 协议解析实例
	 */
    public static final String ProtocolType = "ProtocolType";
    /**
     * 空闲状态
     */
    public static final String SessionIdle = "SessionIdle";
    /**
     * 速度控制
     */
    public static final String SpeedControl = "SpeedControl";
    // 登录消息 在连接的session attr
    public static final String LoginMsg = "LoginMsg";
    // 登录消息返回 在连接的session attr
    public static final String LoginResp = "LoginResp";
    // 服务名称 在连接的session attr
    public static final String ServiceType = "ServiceType";
    // 登录类型 在连接的session attr
    public static final String LoginType = "LoginType";
    // 用户名
    public static final String USER_NAME = "USER_NAME";
    // 登录类型
    public static final String LOGIN_TYPE = "LOGIN_TYPE";
    // SessionId
    public static final String SESSION_ID = "SESSION_ID";
    // 空闲次数 在连接的session attr
    public static final Object IdleCount = "IdleCount";
}
