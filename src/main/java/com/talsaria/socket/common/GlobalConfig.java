/*
 * Holds the settings and shared objects of a socket service: defaults for encoding, reconnects,
 * the flow-control window, send speed, idle checks, buffers and thread pool sizes. It also keeps
 * registries that map command ids and message types to package classes, plus two handler maps:
 * defaults filled by the constructor and user handlers added later. A Timer and a speed control
 * are created lazily on first request and shared after that. Server configs are checked for
 * duplicate ports as they are added. The log prefix set through setLogHeadstr is built into the
 * timer and speed control when they are created, so it should be set before either is first
 * requested.
 */
package com.talsaria.socket.common;

import com.talsaria.protocol.common.IDataPackageExtend;
import com.talsaria.protocol.common.TalsariaMsgType;
import com.talsaria.socket.base.IReciever;
import com.talsaria.socket.base.ISpeedControl;
import com.talsaria.socket.core.SessionManager;
import com.talsaria.socket.filter.StatisticsFilter;
import com.talsaria.socket.handler.AbstractBaseMsgHandler;
import com.talsaria.socket.handler.BaseActiveHandler;
import com.talsaria.socket.handler.BaseActiveRespHandler;
import com.talsaria.socket.handler.BaseContentMmsHandler;
import com.talsaria.socket.handler.BaseContentMmsRespHandler;
import com.talsaria.socket.handler.BaseDeliverHandler;
import com.talsaria.socket.handler.BaseDeliverRespHandler;
import com.talsaria.socket.handler.BaseLoginHandler;
import com.talsaria.socket.handler.BaseLoginRespHandler;
import com.talsaria.socket.handler.BaseLogoutHandler;
import com.talsaria.socket.handler.BaseLogoutRespHandler;
import com.talsaria.socket.handler.BaseReportHandler;
import com.talsaria.socket.handler.BaseReportRespHandler;
import com.talsaria.socket.handler.BaseSubmitHandler;
import com.talsaria.socket.handler.BaseSubmitRespHandler;
import com.talsaria.socket.handler.BaseSubmitmmsHandler;
import com.talsaria.socket.handler.BaseSubmitmmsRespHandler;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 配置参数
 */
public class GlobalConfig {
	/**
	 * Built per instance from the runtime class; setLogHeadstr later pushes the combined prefix
	 * into it, and every error logged by this class uses it.
	 */
	private Log logger = new Log(getClass());
	// 系统编码默认为GBK
	private String sysEncode = "GBK";
	// 时区默认为+8
	private int sysTimezone = 8;
	// 连接断开后的重连周期
	private int reconnectCycle = 30;
	// 尝试重连次数
	private int reconnectTimes = 0;
	// 流控窗口大小
	private int controlWindowSize = 16;
	// 流控窗口消息清理周期
	private int controlWindowClearCycle = 30;
	// 流控窗口消息最大超时时间
	private int controlWindowMsgMaxTime = 30;
	// 流控窗口消息重发次数
	private int controlWindowMsgMaxResend = 0;
	// Tcp消息重发周期
	private int msgResendCycle = 0;
	// Tcp消息最大重发次数
	private int msgResendTime = 0;
	// 速度控制
	private int sendSpeed = -1;
	// 速度控制周期
	private int speedControlCycle = 1;
	// 空闲超时时间
	private int idleTime = 60;
	// 发心跳周期
	private int idleMsgResendCycle = 60;
	// 空闲重连次数
	private int idleReconnectTimes = 3;
	// 协议默认长连接方式
	private ConfigType configType = ConfigType.CS;
	// 客户端配置
	private ClientConfig clientConfig;
	// 服务端配置
	private List<ServerConfig> serverConfigList = new ArrayList<ServerConfig>();
	// 是否启用服务端的ip黑名单列表
	private boolean needBlackIpList = false;
	// SessionManager默认最大连接数为100
	private int maxSessionCount = 100;
	// 服务端ip黑名单列表
	private ConcurrentLinkedQueue<InetAddress> blackIpList = new ConcurrentLinkedQueue<InetAddress>();
	// 监控输出格式
	private String logFormat = "消息方向:[Direction] 消息类型:[msgtype] - 远程地址:[remoteip]-本地地址:[localip]- 消息内容:[msg]-登录用户名:[Spid] sessionId:[sessionId]";
	// 日志前缀
	protected String logHeadstr = "socket_";
	// 连接超时时间，默认为1秒
	private int connectTimeoutInMillis = 1000;
	// 接收buffer大小，默认10K
	private int receiveBufferSize = 10240;
	// 发送buffer大小，默认10K
	private int sendBufferSize = 10240;
	// 包处理默认头长度为4
	private int packageHeadLengthSize = 4;
	// 业务线程池最大数量
	private int threadPoolMaxSize = Runtime.getRuntime().availableProcessors() * 2;
	// 业务线程池core默认是cpu数量+1
	private int threadCoreSize = Runtime.getRuntime().availableProcessors() + 1;
	// 连接阻塞超时时间
	private long awaitUninterruptiblyTime = 3000;
	// sessionManager
	private SessionManager sessionManager = new SessionManager(this);
	// 消息处理
	private IReciever reciever;
	// cmdMsgMap
	private Map<Integer, Class<? extends IDataPackageExtend>> msgMap = new TreeMap<Integer, Class<? extends IDataPackageExtend>>();
	// msgByTypeMap
	private Map<TalsariaMsgType, Class<? extends IDataPackageExtend>> msgMapByType = new TreeMap<TalsariaMsgType, Class<? extends IDataPackageExtend>>();
	// 全局handlerMap
	private final Map<TalsariaMsgType, AbstractBaseMsgHandler> handlerMap = new ConcurrentHashMap<TalsariaMsgType, AbstractBaseMsgHandler>();
	// 默认Handler(不能对这个map进行修改)
	private final Map<TalsariaMsgType, AbstractBaseMsgHandler> defaultHandlerMap = new HashMap<TalsariaMsgType, AbstractBaseMsgHandler>();
	// 定时器延迟时间，单位秒，默认60
	private int timerDelay = 60;
	// 定时器周期时间间隔，单位秒，默认60
	private int timerPeriod = 60;
	// sessionId生成器
	private AtomicInteger sessionIdGen = new AtomicInteger(1);
	// 统计线程的启动延时
	private long speedCountThreaddelay = 1000;
	// 统计周期
	private long speedCountThreadperiod = 1000;
	// 统计者
	private StatisticsFilter statistics;
	// 全局定时器
	private Timer globalTimer;
	// 全局限速控制
	private ISpeedControl speedControl;
	// 当发送小包的时候，是否需要等待组装大包在发送，默认不等待就直接发送
	private boolean tcpNoDelay = false;
	// 关闭和释放socket资源的超时时间,如果没有内容发送且会话空闲可以设置为0
	private int soLinger = 0;
	// 是否在运行
	private AtomicBoolean isRunning = new AtomicBoolean(false);
	// 消息初始化生成工具
	private MsgGenToolkit msgGenToolkit = new MsgGenToolkit(msgMapByType);
	// 系统性能日志类型
	public static final String performanceLog = "performanceLog";
	// 短信上下行
	public static final String socketLog = "socketLog";
	
	/**
	 * Fixed log texts exposed for other classes; nothing in this class reads them.
	 */
	public static final String sendCommon = "进行物理发送";
	public static final String nosessionfound = "下行发送失败,没有找到成功登录的连接,尝试启动连接检测线程";
	public static final String timeoutresend = "消息超时，用户决定重发";
	
	/**
	 * The core size defaults to availableProcessors()+1 and the max to twice the processor count,
	 * so 8 processors give 9 and 16; nothing here keeps core at or below max when either setter is
	 * used.
	 */
	public int getThreadCoreSize() {
		return threadCoreSize;
	}

	public void setThreadCoreSize(int threadCoreSize) {
		this.threadCoreSize = threadCoreSize;
	}
	// 配置文件保存目录
	private String configPath;

	/**
	 * 获取配置文件保存目录
	 */
	public String getConfigPath() {
		return configPath;
	}

	/**
	 * 设置配置文件保存目录
	 */
	public void setConfigPath(String configPath) {
		this.configPath = configPath;
	}

	/**
	 * Fills defaultHandlerMap with sixteen base handlers, a request and a response handler for
	 * each message kind, each keyed by the type the handler itself reports through getType(); if
	 * two handlers reported the same type, the later put would replace the earlier one.
	 */
	public GlobalConfig() {
		// Field initializers have already run when this body starts, so sessionManager and
		// msgGenToolkit exist before any default handler is registered.
		BaseLoginHandler baseLoginHandler = new BaseLoginHandler();
		this.defaultHandlerMap.put(baseLoginHandler.getType(),
				baseLoginHandler);
		BaseLoginRespHandler baseLoginRespHandler = new BaseLoginRespHandler();
		this.defaultHandlerMap.put(baseLoginRespHandler.getType(),
				baseLoginRespHandler);

		BaseLogoutHandler baseLogoutHandler = new BaseLogoutHandler();
		this.defaultHandlerMap.put(baseLogoutHandler.getType(),
				baseLogoutHandler);
		BaseLogoutRespHandler baseLogoutRespHandler = new BaseLogoutRespHandler();
		this.defaultHandlerMap.put(baseLogoutRespHandler.getType(),
				baseLogoutRespHandler);

		BaseSubmitHandler baseSubmitHandler = new BaseSubmitHandler();
		this.defaultHandlerMap.put(baseSubmitHandler.getType(),
				baseSubmitHandler);
		BaseSubmitRespHandler baseSubmitRespHandler = new BaseSubmitRespHandler();
		this.defaultHandlerMap.put(baseSubmitRespHandler.getType(),
				baseSubmitRespHandler);

		BaseSubmitmmsHandler baseSubmitmmsHandler = new BaseSubmitmmsHandler();
		this.defaultHandlerMap.put(baseSubmitmmsHandler.getType(),
				baseSubmitmmsHandler);
		BaseSubmitmmsRespHandler baseSubmitmmsRespHandler = new BaseSubmitmmsRespHandler();
		this.defaultHandlerMap.put(baseSubmitmmsRespHandler.getType(),
				baseSubmitmmsRespHandler);

		BaseContentMmsHandler baseContentMmsHandler = new BaseContentMmsHandler();
		this.defaultHandlerMap.put(baseContentMmsHandler.getType(),
				baseContentMmsHandler);
		BaseContentMmsRespHandler baseContentMmsRespHandler = new BaseContentMmsRespHandler();
		this.defaultHandlerMap.put(baseContentMmsRespHandler.getType(),
				baseContentMmsRespHandler);

		BaseDeliverHandler baseDeliverHandler = new BaseDeliverHandler();
		this.defaultHandlerMap.put(baseDeliverHandler.getType(),
				baseDeliverHandler);
		BaseDeliverRespHandler baseDeliverRespHandler = new BaseDeliverRespHandler();
		this.defaultHandlerMap.put(baseDeliverRespHandler.getType(),
				baseDeliverRespHandler);

		BaseReportHandler baseReportHandler = new BaseReportHandler();
		this.defaultHandlerMap.put(baseReportHandler.getType(),
				baseReportHandler);
		BaseReportRespHandler baseReportRespHandler = new BaseReportRespHandler();
		this.defaultHandlerMap.put(baseReportRespHandler.getType(),
				baseReportRespHandler);

		BaseActiveHandler baseActiveHandler = new BaseActiveHandler();
		this.defaultHandlerMap.put(baseActiveHandler.getType(),
				baseActiveHandler);
		BaseActiveRespHandler baseActiveRespHandler = new BaseActiveRespHandler();
		this.defaultHandlerMap.put(baseActiveRespHandler.getType(),
				baseActiveRespHandler);
	}

	public int getSysTimezone() {
		return sysTimezone;
	}

	public void setSysTimezone(int sysTimezone) {
		this.sysTimezone = sysTimezone;
	}

	public int getReconnectCycle() {
		return reconnectCycle;
	}

	public void setReconnectCycle(int reconnectCycle) {
		this.reconnectCycle = reconnectCycle;
	}

	public int getReconnectTimes() {
		return reconnectTimes;
	}

	public void setReconnectTimes(int reconnectTimes) {
		this.reconnectTimes = reconnectTimes;
	}

	public int getControlWindowSize() {
		return controlWindowSize;
	}

	public void setControlWindowSize(int controlWindowSize) {
		this.controlWindowSize = controlWindowSize;
	}

	public int getControlWindowClearCycle() {
		return controlWindowClearCycle;
	}

	public void setControlWindowClearCycle(int controlWindowClearCycle) {
		this.controlWindowClearCycle = controlWindowClearCycle;
	}

	public int getMsgResendCycle() {
		return msgResendCycle;
	}

	public void setMsgResendCycle(int msgResendCycle) {
		this.msgResendCycle = msgResendCycle;
	}

	public int getMsgResendTime() {
		return msgResendTime;
	}

	public void setMsgResendTime(int msgResendTime) {
		this.msgResendTime = msgResendTime;
	}

	public int getSendSpeed() {
		return sendSpeed;
	}

	public void setSendSpeed(int sendSpeed) {
		this.sendSpeed = sendSpeed;
	}

	public int getSpeedControlCycle() {
		return speedControlCycle;
	}

	public void setSpeedControlCycle(int speedControlCycle) {
		this.speedControlCycle = speedControlCycle;
	}

	public int getIdleTime() {
		return idleTime;
	}

	public void setIdleTime(int idleTime) {
		this.idleTime = idleTime;
	}

	public int getIdleMsgResendCycle() {
		return idleMsgResendCycle;
	}

	public void setIdleMsgResendCycle(int idleMsgResendCycle) {
		this.idleMsgResendCycle = idleMsgResendCycle;
	}

	public int getIdleReconnectTimes() {
		return idleReconnectTimes;
	}

	public void setIdleReconnectTimes(int idleReconnectTimes) {
		this.idleReconnectTimes = idleReconnectTimes;
	}

	public List<ServerConfig> getServerConfigList() {
		return serverConfigList;
	}

	public void setServerConfigList(List<ServerConfig> serverConfigList)
			throws Exception {
		// 检查端口是否重复添加
		Map<Integer, ServerConfig> mapTmp = new HashMap<Integer, ServerConfig>();
		// Duplicates are checked only within the passed list, not against entries already in
		// serverConfigList, and entries are appended rather than replacing the list; for ports
		// [80, 81, 80], 80 and 81 are added and then the exception is thrown on the third entry.
		for (ServerConfig serverConfig : serverConfigList) {
			ServerConfig put = mapTmp.put(serverConfig.getServerPort(),
					serverConfig);
			// HashMap.put returns the config previously stored under the same port, so a non-null
			// result means the port appeared earlier in this list.
			if (put != null) {
				logger.error("全局配置端口重复添加");
				throw new Exception("全局配置端口重复添加");
			} else {
				this.serverConfigList.add(serverConfig);
			}
		}
	}

	/**
	 * Unlike setServerConfigList, this compares against every config already held, so a port added
	 * through either method is rejected here.
	 */
	public void addServerConfig(ServerConfig serverConfig) throws Exception {
		// 检查端口是否重复添加
		for (ServerConfig config : serverConfigList) {
			if (config.getServerPort() == serverConfig.getServerPort()) {
				logger.error("端口重复添加");
				throw new Exception("端口重复添加");
			}
		}
		this.serverConfigList.add(serverConfig);
	}

	public ConfigType getConfigType() {
		return configType;
	}

	public void setConfigType(ConfigType configType) {
		this.configType = configType;
	}

	public String getSysEncode() {
		return sysEncode;
	}

	public void setSysEncode(String sysEncode) {
		this.sysEncode = sysEncode;
	}

	public int getConnectTimeoutInMillis() {
		return connectTimeoutInMillis;
	}

	public void setConnectTimeoutInMillis(int connectTimeoutInMillis) {
		this.connectTimeoutInMillis = connectTimeoutInMillis;
	}

	/**
	 * Defaults to 4; how the header length is read from the stream is decided by the code that
	 * reads this value.
	 */
	public int getPackageHeadLengthSize() {
		return packageHeadLengthSize;
	}

	public void setPackageHeadLengthSize(int packageHeadLengthSize) {
		this.packageHeadLengthSize = packageHeadLengthSize;
	}

	public int getThreadPoolMaxSize() {
		return threadPoolMaxSize;
	}

	public void setThreadPoolMaxSize(int threadPoolMaxSize) {
		this.threadPoolMaxSize = threadPoolMaxSize;
	}

	public long getAwaitUninterruptiblyTime() {
		return awaitUninterruptiblyTime;
	}

	public void setAwaitUninterruptiblyTime(long awaitUninterruptiblyTime) {
		this.awaitUninterruptiblyTime = awaitUninterruptiblyTime;
	}

	/**
	 * Only a flag kept here; addBlackIp fills the list whatever its value.
	 */
	public boolean isNeedBlackIpList() {
		return needBlackIpList;
	}

	public void setNeedBlackIpList(boolean needBlackIpList) {
		this.needBlackIpList = needBlackIpList;
	}

	/**
	 * Returns the live TreeMap, iterated in ascending command id order; changes made through it
	 * are seen by every later reader of this config.
	 */
	public Map<Integer, Class<? extends IDataPackageExtend>> getMsgMap() {
		return msgMap;
	}

	/**
	 * A second call with the same cmdId replaces the class registered earlier.
	 */
	public void addMsg(int cmdId, Class<? extends IDataPackageExtend> cla) {
		this.msgMap.put(cmdId, cla);
	}

	public Map<TalsariaMsgType, AbstractBaseMsgHandler> getHandlerMap() {
		return handlerMap;
	}

	/**
	 * User handlers go into a ConcurrentHashMap separate from the defaults; getDefaultHandler
	 * never consults this map, so a lookup that wants an override must check getHandlerMap()
	 * first.
	 */
	public void addHandler(TalsariaMsgType type, AbstractBaseMsgHandler handler) {
		handlerMap.put(type, handler);
	}

	public Map<TalsariaMsgType, Class<? extends IDataPackageExtend>> getMsgMapByType() {
		return msgMapByType;
	}

	/**
	 * The same map object was passed to MsgGenToolkit when this config was built; a second put for
	 * one type replaces the earlier class.
	 */
	public void addMsgMapByType(TalsariaMsgType type,
			Class<? extends IDataPackageExtend> msg) {
		this.msgMapByType.put(type, msg);
	}

	public IReciever getReciever() {
		return reciever;
	}

	public void setReciever(IReciever reciever) {
		this.reciever = reciever;
	}

	public ClientConfig getClientConfig() {
		return clientConfig;
	}

	public void setClientConfig(ClientConfig clientConfig) {
		this.clientConfig = clientConfig;
	}

	/**
	 * sessionManager was constructed with this during field initialization, before fields declared
	 * after it such as msgMap, handlerMap and defaultHandlerMap were assigned.
	 */
	public SessionManager getSessionManager() {
		return sessionManager;
	}

	/**
	 * Stored in seconds but returned in milliseconds: the default 60 gives 60000; int arithmetic
	 * overflows for values above 2147483 seconds.
	 */
	public int getTimerDelay() {
		return timerDelay * 1000;
	}

	public void setTimerDelay(int timerDelay) {
		this.timerDelay = timerDelay;
	}

	/**
	 * Same seconds-to-milliseconds scaling as getTimerDelay, so setTimerPeriod(5) makes this
	 * return 5000.
	 */
	public int getTimerPeriod() {
		return timerPeriod * 1000;
	}

	public void setTimerPeriod(int timerPeriod) {
		this.timerPeriod = timerPeriod;
	}

	/**
	 * Each call hands out the next id, starting at 1; the atomic increment gives concurrent
	 * callers distinct values until the counter passes Integer.MAX_VALUE and wraps negative.
	 */
	public int getSessionId() {
		return sessionIdGen.getAndIncrement();
	}

	/**
	 * Returned exactly as stored, with no scaling, unlike getTimerDelay and getTimerPeriod.
	 */
	public long getSpeedCountThreaddelay() {
		return speedCountThreaddelay;
	}

	public void setSpeedCountThreaddelay(long speedCountThreaddelay) {
		this.speedCountThreaddelay = speedCountThreaddelay;
	}

	public long getSpeedCountThreadperiod() {
		return speedCountThreadperiod;
	}

	public void setSpeedCountThreadperiod(long speedCountThreadperiod) {
		this.speedCountThreadperiod = speedCountThreadperiod;
	}

	public StatisticsFilter getStatistics() {
		return statistics;
	}

	public void setStatistics(StatisticsFilter statistics) {
		this.statistics = statistics;
	}

	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getSendBufferSize() {
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}

	public int getControlWindowMsgMaxTime() {
		return controlWindowMsgMaxTime;
	}

	public void setControlWindowMsgMaxTime(int controlWindowMsgMaxTime) {
		this.controlWindowMsgMaxTime = controlWindowMsgMaxTime;
	}

	public int getControlWindowMsgMaxResend() {
		return controlWindowMsgMaxResend;
	}

	public void setControlWindowMsgMaxResend(int controlWindowMsgMaxResend) {
		this.controlWindowMsgMaxResend = controlWindowMsgMaxResend;
	}

	/**
	 * Synchronized, so concurrent first callers share a single Timer; its thread is not a daemon
	 * and keeps the JVM alive until the timer is cancelled, and its name is fixed from the log
	 * prefix current at the first call.
	 */
	public synchronized Timer getGlobalTimer() {
		if (globalTimer == null) {
			globalTimer = new Timer(getLogHeadstr() + "Timer", false);
		}
		return globalTimer;
	}

	/**
	 * Replaces the shared timer reference; the previous timer is not cancelled here.
	 */
	public synchronized void setGlobalTimer(Timer globalTimer) {
		this.globalTimer = globalTimer;
	}

	/**
	 * Created on first use from the sendSpeed and log prefix of that moment; a later setSendSpeed
	 * does not reach an instance that already exists, only setSpeedControl replaces it.
	 */
	public synchronized ISpeedControl getSpeedControl() {
		if (speedControl == null) {
			speedControl = new SpeedControlBySecond(this.sendSpeed, this.getLogHeadstr());
		}
		return speedControl;
	}

	public synchronized void setSpeedControl(ISpeedControl speedControl) {
		this.speedControl = speedControl;
	}

	public ConcurrentLinkedQueue<InetAddress> getBlackIpList() {
		return blackIpList;
	}

	/**
	 * InetAddress.getByName parses a literal address or resolves a host name, which may involve a
	 * DNS lookup; an unresolvable name is logged and dropped rather than thrown, and the same
	 * address can be queued more than once.
	 */
	public void addBlackIp(String ip) {
		try {
			blackIpList.add(InetAddress.getByName(ip));
		} catch (UnknownHostException e) {
			logger.error("添加服务端Ip黑名单失败", e);
		}
	}

	public String getLogFormat() {
		return logFormat;
	}

	public void setLogFormat(String logFormat) {
		this.logFormat = logFormat;
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

	/**
	 * Default false leaves Nagle's algorithm on, so small writes may be grouped before sending.
	 */
	public boolean getTcpNoDelay() {
		return tcpNoDelay;
	}

	/**
	 * Default 0; the value is only stored here and applied by whatever code reads it.
	 */
	public void setSoLinger(int soLinger) {
		this.soLinger = soLinger;
	}

	public int getSoLinger() {
		return soLinger;
	}

	/**
	 * Defaults to 100; the limit is stored here and applied by the code that reads it.
	 */
	public int getMaxSessionCount() {
		return maxSessionCount;
	}

	/**
	 * Returns null for any type the constructor did not register.
	 */
	public AbstractBaseMsgHandler getDefaultHandler(TalsariaMsgType type) {
		return this.defaultHandlerMap.get(type);
	}

	public void setMaxSessionCount(int maxSessionCount) {
		this.maxSessionCount = maxSessionCount;
	}

	public MsgGenToolkit getMsgGenToolkit() {
		return msgGenToolkit;
	}

	/**
	 * Appends rather than replaces: starting from "socket_", setLogHeadstr("gw") gives
	 * "socket_gw:", and a second call with "a" gives "socket_gw:a:"; the logger of this config is
	 * updated, but a timer or speed control already created keeps the old prefix.
	 */
	public void setLogHeadstr(String logHeadstr) {
		this.logHeadstr = this.logHeadstr + logHeadstr + ":";
		logger.setLogHeadstr(this.logHeadstr);
	}

	public String getLogHeadstr() {
		return this.logHeadstr;
	}
}
