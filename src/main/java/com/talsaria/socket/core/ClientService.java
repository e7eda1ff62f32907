/*
 * Keeps a configured number of client connections per login type open to one server address. open
 * runs init, which builds the connector's filter chain and schedules ClientCheckConnectStatThread
 * on the global timer. It then opens each configured connection through connectToServer, which
 * sends the login message and records the session in currentSession. On each timer run the task
 * replaces disconnected sessions under their old ids and registers logged-in sessions that are
 * missing from the SessionManager. It also tops up any login type whose count has fallen below its
 * configured number, using fresh ids.
 */
package com.talsaria.socket.core;

import com.talsaria.protocol.base.IBaseLogin;
import com.talsaria.protocol.common.IDataPackageExtend;
import com.talsaria.protocol.common.LoginType;
import com.talsaria.socket.common.ClientConfig;
import com.talsaria.socket.common.GlobalConfig;
import com.talsaria.socket.common.MsgSendUtil;
import com.talsaria.socket.filter.MsgProtocolCodecFactory;
import com.talsaria.socket.handler.AbstractBaseMsgHandler;
import com.talsaria.socket.handler.ClientDemuxingIoHandler;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * 类名称:ClientService
 * 客户端的正常服务功能
 */
public class ClientService extends AbstractMinaService {
	private Timer timer;
	private ClientConfig clientConfig;
	private AtomicBoolean openFlag = new AtomicBoolean(false);
	/**
	 * Keyed by session id. Ids come from config.getSessionId(), the generator that the server's
	 * logins use too, so in CS mode no client session shares its id with a server session. A
	 * failed connect still uses up its id.
	 */
	private Map<Integer, IoSession> currentSession = new ConcurrentHashMap<Integer, IoSession>();
	private ClientCheckConnectStatThread task;

	public ClientService(GlobalConfig config) {
		super(config);
	}

	@Override
	public void init() {
		super.init();
		logger.info("客户端服务初始化开始");
		connector = new NioSocketConnector();
		// Incoming data passes the codec first, then statistics, then the executor, so handlers
		// running on executor threads receive decoded messages.
		DefaultIoFilterChainBuilder filterChain = connector.getFilterChain();
		filterChain.addLast("Codec", new ProtocolCodecFilter(new MsgProtocolCodecFactory(this.config)));
		filterChain.addLast("statistics", config.getStatistics());
		filterChain.addLast("ExecutorFilter", executorFilter);
		// 读取配置信息
		clientConfig = config.getClientConfig();
		// 设置超时阀值
		connector.setConnectTimeoutMillis(config.getConnectTimeoutInMillis());
		connector.setHandler(new ClientDemuxingIoHandler(config));
		// 获取全局定时器
		timer = config.getGlobalTimer();
		// The task is scheduled during init, so it begins checking after config.getTimerDelay()
		// whether or not open has finished its initial connects.
		task = new ClientCheckConnectStatThread();
		// 启动连接状态检测任务
		timer.schedule(task, config.getTimerDelay(), config.getTimerPeriod());
		logger.info("客户端服务初始化成功");
	}

	@Override
	public void open() {
		// init runs from here, and each init call creates a new connector and schedules another
		// check task.
		init();
		logger.info("客户端服务启动开始");
		Map<LoginType, Integer> connectPara = clientConfig.getConnectPara();
		for (LoginType type : connectPara.keySet()) {
			int connectionNum = connectPara.get(type);
			for (int i = 0; i < connectionNum; i++) {
				// Each connection takes a new id; a failed attempt leaves no entry in
				// currentSession, and the timer task's second pass later opens a replacement.
				connectToServer(type, config.getSessionId());
			}
		}
		logger.debug("客户端服务启动成功");
		openFlag.set(true);
	}

	/**
	 * synchronized on the service, so the initial connects from open and the reconnects from the
	 * timer thread happen one at a time. Returns true once the socket is connected, even when no
	 * login message is registered and nothing is sent.
	 */
	private synchronized boolean connectToServer(LoginType type, int sessionId) {
		// 创建连接远程地址对象
		InetSocketAddress remoteAddress = new InetSocketAddress(clientConfig.getIp(), clientConfig.getPort());
		ConnectFuture connect = connector.connect(remoteAddress);
		// Blocks for at most config.getAwaitUninterruptiblyTime(); done is false on timeout, and
		// both a timeout and a connect exception take the failure branch, which cancels the
		// pending connect.
		boolean done = connect.awaitUninterruptibly(config.getAwaitUninterruptiblyTime());
		if (done && (connect.getException() == null)) {
			IoSession session = connect.getSession();
			// Stored before the login step, so the timer task counts this session even if no login
			// message is sent.
			this.currentSession.put(sessionId, session);
			session.setAttribute("LoginType", type);
			IDataPackageExtend loginMsg = config.getMsgGenToolkit().getLoginMsg(type, clientConfig.getUsername(),
					clientConfig.getPsword());
			if (loginMsg != null) {
				logger.info("SessionID:{},客户端发送登录消息:{}", new Object[] { sessionId, loginMsg });
				@SuppressWarnings("unchecked")
				AbstractBaseMsgHandler<Object> handler = (AbstractBaseMsgHandler<Object>) config.getHandlerMap().get(
						loginMsg.getType());
				handler.beforeSendMsg(loginMsg);
				// These attributes are what SessionManager.registSession reads, and they are set
				// only when a login message exists.
				session.setAttribute("SESSION_ID", sessionId);
				session.setAttribute("LoginMsg", loginMsg);
				IBaseLogin login = (IBaseLogin) loginMsg;
				session.setAttribute("USER_NAME", login.getUsername());
				session.setAttribute("LOGIN_TYPE", type);
				MsgSendUtil.sessionWrite(session, loginMsg, false);
			} else {
				logger.error("没有注册登录类型的消息，socket无法自动发送登录");
			}
			return true;
		} else {
			logger.error("客户端连接服务端失败!" + "错误原因: " + (connect.getException() != null ? connect.getException()
					.getMessage() : null) + " 服务端信息:" + remoteAddress, connect.getException());
			connect.cancel();
			return false;
		}
	}

	public ClientCheckConnectStatThread getTask() {
		return task;
	}

	public class ClientCheckConnectStatThread extends TimerTask {
		private ReentrantLock lock = new ReentrantLock();

		@Override
		public void run() {
			long total = 0;
			try {
				// The lock belongs to this task instance and only keeps its own runs from
				// overlapping; the connects themselves are serialized by connectToServer's
				// synchronization.
				lock.lock();
				logger.info("客户端连接状态监测线程执行开始");
				// 1.检测连接是否存在,如果不存在进行重新连接
				long start = System.currentTimeMillis();
				Map<Integer, IoSession> allSession = config.getSessionManager().getAllSession();
				// ConcurrentHashMap iteration is weakly consistent, so removing the current key
				// and re-adding it through a reconnect inside this loop does not throw.
				for (Integer key : currentSession.keySet()) {
					IoSession session = currentSession.get(key);
					if (!session.isConnected()) {
						LoginType loginType = (LoginType) session.getAttribute("LoginType");
						currentSession.remove(key);
						config.getSessionManager().removeSession(session);
						logger.warn(
								"重新进行连接,连接类型:{},SessionId:{}",
								new Object[] { loginType, key });
						// The reconnect reuses the old id; if it fails, the id is gone from
						// currentSession and step 2 opens a replacement under a new id.
						connectToServer(loginType, key);
					} else {
						// A session without a login message has no SESSION_ID and is not registered.
						if (allSession.get(key) == null && session.getAttribute("SESSION_ID") != null) {
							config.getSessionManager().registSession(session);
						}
					}
				}
				// 2.检测连接个数是否满足要求
				Map<LoginType, Integer> connectPara = clientConfig.getConnectPara();
				for (LoginType type : connectPara.keySet()) {
					int connectionNum = connectPara.get(type);
					int actualNum = 0;
					for (Integer key : currentSession.keySet()) {
						IoSession session = currentSession.get(key);
						LoginType loginType = (LoginType) session.getAttribute("LoginType");
						if (loginType.equals(type)) {
							actualNum++;
						}
					}
					logger.debug("连接类型:{},配置连接数:{},当前连接数:{}", new Object[] { type, connectionNum, actualNum });
					// Example: with 3 Mt configured and 1 Mt found, this makes two connectToServer
					// calls with new ids; failed attempts still advance actualNum, so the next run
					// retries them.
					for (; actualNum < connectionNum; actualNum++) {
						int newSessionId = config.getSessionId();
						logger.warn("连接个数异常,重新进行连接,newSessionId:{}", newSessionId);
						connectToServer(type, newSessionId);
					}
				}
				total = System.currentTimeMillis() - start;
			} catch (Exception e) {
				logger.error("连接检测线程异常", e);
			} finally {
				lock.unlock();
			}
			// total stays 0 when an exception stopped the run before the elapsed time was
			// computed.
			logger.info("客户端连接状态监测线程执行完毕,使用{}毫秒", total);
		}
	}

	@Override
	public void close() {
		super.close();
		// The shared speed control is destroyed only after the base service has closed.
		config.getSpeedControl().destroy();
	}

}
