/*
 * Registers message classes and their handlers in a shared GlobalConfig, starts a client service,
 * a server service or both from that config, and sends messages over sessions held by the config's
 * SessionManager. The message, handler, receiver and config setters must run before open, because
 * open calls init, which reads them once and also sets the session manager. moSend, mtSend,
 * isConnect and getAllSesseionAttributes need open to have run first. close stops the services,
 * the config's shared timer and its speed control.
 */
package com.talsaria.socket;

import com.talsaria.protocol.base.IBaseLogin;
import com.talsaria.protocol.common.IDataPackageExtend;
import com.talsaria.protocol.common.TalsariaMsgType;
import com.talsaria.protocol.common.LoginType;
import com.talsaria.socket.base.IReciever;
import com.talsaria.socket.base.ISpeedControl;
import com.talsaria.socket.base.IStatistics;
import com.talsaria.socket.common.ControlWindow;
import com.talsaria.socket.common.GlobalConfig;
import com.talsaria.socket.common.Log;
import com.talsaria.socket.common.MsgSendUtil;
import com.talsaria.socket.common.SessionAttributes;
import com.talsaria.socket.core.ClientService;
import com.talsaria.socket.core.ServerService;
import com.talsaria.socket.core.SessionManager;
import com.talsaria.socket.filter.StatisticsFilter;
import com.talsaria.socket.handler.AbstractBaseMsgHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import org.apache.mina.core.session.IoSession;

public class Sender {
	private Log logger = new Log(getClass());
	private ClientService client;
	private ServerService server;
	private SessionManager manager;

	/**
	 * Message classes to register in init; it must be set before open, and addMsgList needs it to
	 * be already set to a mutable list.
	 */
	private List<Class<? extends IDataPackageExtend>> msgList;
	/**
	 * Starts as an empty mutable list, so addHandler works without setHandlerList being called.
	 */
	private List<AbstractBaseMsgHandler> handlerList = new ArrayList<AbstractBaseMsgHandler>();
	private IReciever reciever;
	private IStatistics statistics;

	private GlobalConfig config;

	public Sender() {

	}

	public Sender(GlobalConfig config) {
		this.config = config;
	}

	@SuppressWarnings("rawtypes")
	private void init() {
		logger.setLogHeadstr(config.getLogHeadstr());
		config.setReciever(reciever);
		manager = config.getSessionManager();
		// 加载消息类，加上处理类
		logger.debug("开始处理消息以及对应的消息处理匹配");

		for (Class<? extends IDataPackageExtend> cla : msgList) {
			try {
				// Each message class needs a public no-argument constructor, and the instance is
				// made only to read its command id; any failure here skips the whole class and is
				// logged.
				IDataPackageExtend protocol = cla.newInstance();
				config.addMsg(protocol.getCmdId(), cla);

				// 取msg类的父接口，检查消息类型，放入map里面，用于遍历
				Class<?>[] interfaces = cla.getInterfaces();
				// getInterfaces returns only the interfaces the class declares directly, so a
				// msgType on an inherited interface is not seen.
				for (Class<?> clazz : interfaces) {
					try {
						// Interface fields are static, so get(null) reads the value; an interface
						// without msgType throws here, which is logged for that interface without
						// stopping the others.
						Field declaredField = clazz.getDeclaredField("msgType");
						TalsariaMsgType msgType = (TalsariaMsgType) declaredField.get(null);
						config.addMsgMapByType(msgType, cla);

						// 查询msg类对应的所有处理handler，如果没有就使用对象默认的处理
						boolean found = false;
						// Every handler whose type matches is registered, not just the first; a
						// type shared by several message classes registers the same handlers again
						// for each class.
						for (AbstractBaseMsgHandler handler : handlerList) {
							if (msgType.equals(handler.getType())) {
								handler.setConfig(config);
								config.addHandler(msgType, handler);
								found = true;
								logger.info("消息对应的处理类匹配成功:{} -> {} ", cla.getName(), handler.getClass().getName());
							}
						}
						// The config's default for the type is used only when no listed handler
						// matched; with no default the type is left without a handler and a
						// warning is logged.
						if (!found) {
							AbstractBaseMsgHandler handler = config.getDefaultHandler(msgType);
							if (handler != null) {
								handler.setConfig(config);
								config.addHandler(msgType, handler);
								logger.debug("没有找到消息对应的处理方法使用默认处理: {}  -> {} ", cla.getName(), handler.getClass().getName());
							} else {
								logger.warn("没有找到消息对应的处理方法   {}", cla.getName());
							}
						}

					} catch (Exception e) {
						logger.error("消息上层接口" + clazz + "，查找msgType变量失败" + e.getMessage(), e);
					}
				}

			} catch (Exception e) {
				logger.error("初始化消息编解码异常:" + e.getMessage(), e);
			}
		}

		// 添加流量统计处理
		StatisticsFilter statistics = new StatisticsFilter(config);
		// Built after all messages are registered, and kept both in the config and here for
		// getStatistics.
		config.setStatistics(statistics);
		this.statistics = statistics;

	}

	public void open() {
		init();
		// CS builds both services before opening either; a config type outside these three opens
		// nothing.
		switch (config.getConfigType()) {
		case CLIENT:
			client = new ClientService(config);
			client.open();
			break;
		case SERVER:
			server = new ServerService(config);
			server.open();
			break;
		case CS:
			client = new ClientService(config);
			server = new ServerService(config);
			client.open();
			server.open();
			break;
		}
	}

	public void close() {
		if (client != null) {
			client.close();
		}
		if (server != null) {
			server.close();
		}

		// The shared timer is cancelled, which stops every task scheduled on it, and then it is
		// cleared from the config.
		Timer globalTimer = config.getGlobalTimer();
		globalTimer.cancel();
		config.setGlobalTimer(null);
		// The speed control belongs to the config as well; a SERVER Sender's service does not stop it.
		config.getSpeedControl().destroy();
	}

	public boolean moSend(IDataPackageExtend msg, String username) {
		// The session is found by user name and, unlike in mtSend, is not checked for being
		// connected.
		IoSession moSession = manager.getMoSession(username);
		if (moSession != null) {
			return sendCommon(moSession, msg);
		} else {
			logger.warn("moSend failed, no session found username : {}", username);
			return false;
		}
	}

	public boolean mtSend(IDataPackageExtend msg) {
		IoSession mtSession = manager.getMtSession();
		// A session that exists but is disconnected is treated the same as a missing one.
		if (mtSession != null && mtSession.isConnected()) {
			return sendCommon(mtSession, msg);
		} else {
			logger.warn("下行发送失败,没有找到成功登录的连接,尝试启动连接检测线程");
			// 直接执行连接检测任务，尝试进行连接
			// A SERVER Sender has no client, so it only looks for a session again.
			if (client != null) {
				// The connection-check task runs on the calling thread, so mtSend blocks until
				// that attempt returns before it reads the session again.
				client.getTask().run();
			}
			mtSession = manager.getMtSession();
			if (mtSession != null && mtSession.isConnected()) {
				return sendCommon(mtSession, msg);
			}
		}
		// Reached when even the second lookup finds no connected session.
		return false;
	}

	/**
	 * 已废弃，使用mo/mt发送，用于区分上下行
	 * 
	 * @param msg
	 *            待发送的消息
	 */
	@Deprecated
	public void Send(IDataPackageExtend msg) {
	}

	public List<AbstractBaseMsgHandler> getHandlerList() {
		return handlerList;
	}

	public void addHandler(AbstractBaseMsgHandler handler) {
		this.handlerList.add(handler);
	}

	public void setHandlerList(List<AbstractBaseMsgHandler> handlerList) {
		this.handlerList = handlerList;
	}

	public void setReciever(IReciever reciever) {
		this.reciever = reciever;
	}

	public void setMsgList(List<Class<? extends IDataPackageExtend>> msgList) {
		this.msgList = msgList;
	}

	public void addMsgList(Class<? extends IDataPackageExtend> msg) {
		// Precondition: setMsgList must already have supplied a mutable list.
		msgList.add(msg);
	}

	private boolean sendCommon(IoSession session, IDataPackageExtend msg) {
		// Both attributes are read without a null check, so every session used for sending must
		// already carry a SpeedControl and a ControlWindow.
		ISpeedControl speedControl = (ISpeedControl) session.getAttribute("SpeedControl");
		// 检查发送速度
		speedControl.isSendable();

		// 放入滑动窗口
		ControlWindow controlWindow = (ControlWindow) session.getAttribute("ControlWindow");
		// isSendable returns nothing, so a rejection can only surface as an exception, which
		// leaves before the message is put in the window under its key.
		controlWindow.putMsgControlWindow(msg.getKey(), msg);
		logger.debug("进行物理发送");

		// Returns the write result; the message has already entered the control window whether or
		// not the write succeeds.
		return MsgSendUtil.sessionWrite(session, msg, false);
	}

	public IStatistics getStatistics() {
		return statistics;
	}

	public boolean isConnect() {
		// Same check as the first test in mtSend, but it never triggers a reconnection attempt.
		IoSession mtSession = manager.getMtSession();
		if (mtSession != null && mtSession.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * 获取所有连接的属性相关
	 * @return 会话编号与连接属性的映射
	 */
	public HashMap<Integer,SessionAttributes> getAllSesseionAttributes(){
		// A new map is built on each call, keyed as the session manager keys its sessions; any
		// attribute a session has not set yet is null in its entry.
		HashMap<Integer,SessionAttributes> hashMap= new HashMap<Integer,SessionAttributes>();
		Map<Integer, IoSession> allSession = manager.getAllSession();
		Set<Integer> keySet = allSession.keySet();
		for (Integer key : keySet) {
			IoSession session = allSession.get(key);
			SessionAttributes sessionAttributes = new SessionAttributes();
			//连接类型
			LoginType loginType = (LoginType) session.getAttribute("LOGIN_TYPE");
			//登录报文
			IBaseLogin loginMsg = (IBaseLogin) session.getAttribute("LoginMsg");
			//滑动窗口
			ControlWindow controlWindow = (ControlWindow) session.getAttribute("ControlWindow");
			// 从attribute里获取登录用户名
			String userName = (String) session.getAttribute("USER_NAME");
			//连接状态 是否连接上
			sessionAttributes.setConnstat(session.isConnected());
			
			sessionAttributes.setLoginMsg(loginMsg);
			sessionAttributes.setLoginType(loginType);
			sessionAttributes.setUserName(userName);
			sessionAttributes.setControlWindow(controlWindow);
			
			hashMap.put(key, sessionAttributes);
		}
		return hashMap;
	}

	public GlobalConfig getConfig() {
		return config;
	}

	public void setConfig(GlobalConfig config) {
		this.config = config;
	}

}
