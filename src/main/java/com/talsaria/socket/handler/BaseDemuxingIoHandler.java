/*
 * Acts as the single MINA handler for a connection. It prepares each new session (socket options,
 * idle counter, close reason and a ControlWindow), forwards every received or sent package to the
 * AbstractBaseMsgHandler that config maps to its message type, and sends heartbeats on idle
 * events. Teardown, whether by exception or by close, drains the ControlWindow into the receiver's
 * afterSessionClose and removes the session from the session manager. When socket debug output is
 * on, each package is logged in the configured format, whose placeholders the constructor turns
 * into positional arguments once.
 */
package com.talsaria.socket.handler;

import com.talsaria.protocol.common.IDataPackageExtend;
import com.talsaria.protocol.common.TalsariaMsgType;
import com.talsaria.protocol.common.LoginType;
import com.talsaria.socket.common.ControlWindow;
import com.talsaria.socket.common.GlobalConfig;
import com.talsaria.socket.common.Log;
import com.talsaria.socket.common.MinaServiceConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.UnknownMessageTypeException;
import org.apache.mina.transport.socket.SocketSessionConfig;

public class BaseDemuxingIoHandler extends IoHandlerAdapter {
    protected Log logger = new Log(this.getClass());
    protected Log socketLogger = new Log("socketLog");
    protected GlobalConfig config;
    /**
     * Only the keys matter here: they list the placeholders the constructor accepts in logFormat.
     */
    private final Map<String, Object> logElement = new HashMap<String, Object>();
    /**
     * Holds the bracketed placeholder names in the order they appear in logFormat; formatLog fills
     * its argument array in this order.
     */
    private final List<String> logSequence = new ArrayList<String>();
    private String logFormat;
    // 日志格式中可用的占位符,打印时替换为对应的值
    private final String Direction = "[Direction]";
    private final String remoteip = "[remoteip]";
    private final String localip = "[localip]";
    private final String msg = "[msg]";
    private final String Spid = "[Spid]";
    private final String loginType = "[loginType]";
    private final String sessionId = "[sessionId]";
    private final String msgtype = "[msgtype]";
    private static final String messageReceived = "messageReceived";
    private static final String messageSent = "messageSent";

    private Map<TalsariaMsgType, AbstractBaseMsgHandler> messageHandlers;

    protected BaseDemuxingIoHandler(GlobalConfig config) {
        logger.setLogHeadstr(config.getLogHeadstr());
        socketLogger.setLogHeadstr(config.getLogHeadstr());
        this.config = config;
        messageHandlers = config.getHandlerMap();
        this.logFormat = config.getLogFormat();

        logElement.put(Direction, null);
        logElement.put(remoteip, null);
        logElement.put(localip, null);
        logElement.put(msg, null);
        logElement.put(Spid, null);
        logElement.put(loginType, null);
        logElement.put(sessionId, null);
        logElement.put(msgtype, null);

        int start = 0;
        int end = 0;
        // Each pass takes the first bracket pair, records it and replaces it with {}, which holds
        // no bracket, so the next pass finds the following placeholder. Example: "[Direction]
        // [remoteip] [msg]" becomes "{} {} {}" with logSequence [Direction], [remoteip], [msg].
        while (true) {
            start = logFormat.indexOf("[");
            end = logFormat.indexOf("]");

            // indexOf gives -1 for both when no bracket is left, so a zero difference ends the
            // loop.
            if ((end - start) == 0) {
                break;
            }

            String key = this.logFormat.substring(start, end + 1);
            if (logElement.containsKey(key)) {
                logSequence.add(key);
                // 替换成{}
                this.logFormat = this.logFormat.substring(0, start) + "{}" + this.logFormat.substring(end + 1);
            } else {
                // 未知的占位符无法替换,停止解析
                break;
            }
        }
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {
        super.sessionOpened(session);
        SocketSessionConfig socketSessionConfig = (SocketSessionConfig) session.getConfig();
        // 设置空闲长连接的超时时间
        socketSessionConfig.setIdleTime(IdleStatus.BOTH_IDLE, config.getIdleTime());
        // 每个接收数据的缓冲区大小
        socketSessionConfig.setReceiveBufferSize(config.getReceiveBufferSize());
        // Each setting is logged as read back from the session config, not as taken from config.
        logger.info("set ReceiveBufferSize: {}", socketSessionConfig.getReceiveBufferSize());

        // 每个发送数据的缓冲区大小
        socketSessionConfig.setSendBufferSize(config.getSendBufferSize());
        logger.info("set SendBufferSize: {}", socketSessionConfig.getSendBufferSize());

        // 设置TCP_NODELAY
        socketSessionConfig.setTcpNoDelay(config.getTcpNoDelay());
        logger.info("set TcpNoDelay: {}", socketSessionConfig.isTcpNoDelay());
        // 设置关闭连接时的SO_LINGER
        socketSessionConfig.setSoLinger(config.getSoLinger());
        logger.info("set SoLinger: {}", socketSessionConfig.getSoLinger());
        // 默认关闭原因
        session.setAttribute("CloseReason", "未添加关闭原因");
        // 设置session空闲次数默认为0
        session.setAttribute(MinaServiceConstant.IdleCount, 0);

        // Each session gets its own window. BaseDeliverRespHandler looks it up under this
        // attribute name, and cleanControlWindow drains it on teardown. The IdleCount attribute
        // set above must exist before sessionIdle runs, because sessionIdle unboxes it.
        session.setAttribute("ControlWindow", new ControlWindow(config, config.getReciever()));

        logger.info("打开Session 本地Ip为:{} 远程Ip为:{} ", session.getLocalAddress(), session.getRemoteAddress());
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        if (socketLogger.isDebugStdout()) {
            formatLog(session, message, messageReceived);
        }
        IDataPackageExtend msg = (IDataPackageExtend) message;
        // Dispatch is by the package's type alone. A type without a handler raises
        // UnknownMessageTypeException, which MINA passes to exceptionCaught.
        if (messageHandlers.containsKey(msg.getType())) {
            messageHandlers.get(msg.getType()).messageReceived(session, message);
            return;
        }
        throw new UnknownMessageTypeException("{} 没有找到对应的处理类: " + message.getClass().getSimpleName());
    }

    @Override
    public void messageSent(IoSession session, Object message) throws Exception {
        if (socketLogger.isDebugStdout()) {
            formatLog(session, message, messageSent);
        }
        IDataPackageExtend msg = (IDataPackageExtend) message;
        // Outgoing packages need a handler too, because AbstractBaseMsgHandler.messageSent is
        // where the idle counter is reset on sends.
        if (messageHandlers.containsKey(msg.getType())) {
            messageHandlers.get(msg.getType()).messageSent(session, message);
            return;
        }
        throw new UnknownMessageTypeException("{} 没有找到对应的处理类: " + message.getClass().getSimpleName());
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        logger.error("mina封装发生异常:" + cause.getMessage() + " session信息:" + session.toString(), cause);
        // The window is drained before the user's exceptionCaught and before the close, so pending
        // packages reach afterSessionClose first.
        cleanControlWindow(session);
        logger.warn("调用用户实现的异常处理");
        config.getReciever().exceptionCaught(session, cause);
        // close(true) drops pending writes instead of flushing them.
        session.close(true);
        config.getSessionManager().removeSession(session);
        logger.warn("exceptionCaught关闭session:" + session);
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        config.getSessionManager().removeSession(session);
        logger.warn("sessionClosed关闭session");
        cleanControlWindow(session);
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        // This counts idle events since the last reset. AbstractBaseMsgHandler resets it on each
        // received package and on each sent package other than a heartbeat.
        int idleCount = (Integer) session.getAttribute(MinaServiceConstant.IdleCount);
        logger.debug("session空闲,空闲状态为:{},空闲次数为:{},空闲时间设置为:{}", new Object[]{status, session.getIdleCount(status) + "-" + idleCount, config.getIdleTime()});
        IDataPackageExtend activeMsg = config.getMsgGenToolkit().getIdleMsg();

        if (activeMsg == null) {
            // 没有需要定时发送的消息,直接关闭session
            session.setAttribute("CloseReason", "sessionIdle close!");
            logger.warn("没有找到空闲可发送信息,直接关闭session ");
            session.close(true);
            config.getSessionManager().removeSession(session);
        } else {
            int idleReconnectTimes = config.getIdleReconnectTimes();
            int idleResend = config.getIdleMsgResendCycle();

            // Example with idleReconnectTimes 3: the idle events that see counts 0 to 3 each write
            // a heartbeat, and a fifth event with nothing received in between sees 4 and closes
            // the session.
            if (idleCount > idleReconnectTimes) {
                session.setAttribute("CloseReason", "发送心跳超过限制次数 : " + idleReconnectTimes);
                logger.warn("发送心跳超过限制次数 : " + idleReconnectTimes);
                // Unlike the branch above, close(false) lets queued writes flush, and the call
                // waits for the close to finish.
                session.close(false).awaitUninterruptibly();
                config.getSessionManager().removeSession(session);
            } else {
                // 发送激活消息
                session.write(activeMsg);
            }
        }

        // The counter grows on every idle event, including the one that closes the session.
        idleCount++;
        session.setAttribute(MinaServiceConstant.IdleCount, idleCount);
    }

    /**
     * Closing the window comes first. A failure there is only logged, so the remaining packages
     * are still removed and handed to the receiver's afterSessionClose.
     */
    private void cleanControlWindow(IoSession session) {
        logger.warn("关闭滑动窗口,返回窗口剩余数据，调用用户实现接口");
        ControlWindow controlWindow = (ControlWindow) session.getAttribute("ControlWindow");
        if (controlWindow != null) {
            try {
                controlWindow.close();
            } catch (Exception e) {
                logger.warn("关闭滑动窗口异常：" + session, e);
            }

            Map<Comparable<?>, IDataPackageExtend> map = controlWindow.removeAllMsg();
            config.getReciever().afterSessionClose(map);
        } else {
            logger.warn("在session上没有找到滑动窗口", session);
        }
    }

    private void formatLog(IoSession session, Object message, String direction) {

        // Values are gathered per call in a local map, so the shared logElement map stays
        // unchanged.
        Map<String, Object> tmp = new HashMap<String, Object>();
        if (message instanceof IDataPackageExtend) {
            IDataPackageExtend dataPackageExtend = (IDataPackageExtend) message;
            tmp.put(msg, dataPackageExtend);
            tmp.put(msgtype, dataPackageExtend.getType());
        } else {
            tmp.put(msg, message);
            tmp.put(msgtype, null);
        }

        // These attributes are set by BaseLoginHandler after a successful login; before that they
        // log as null.
        String username = (String) session.getAttribute("USER_NAME");
        LoginType type = (LoginType) session.getAttribute("LOGIN_TYPE");
        Integer id = (Integer) session.getAttribute("SESSION_ID");

        tmp.put(Direction, direction);
        tmp.put(remoteip, session.getRemoteAddress());
        tmp.put(localip, session.getLocalAddress());
        tmp.put(this.Spid, username);
        tmp.put(loginType, type);
        tmp.put(sessionId, id);

        // Only placeholders found in logFormat are passed, in their order; gathered values the
        // format does not use are dropped.
        Object[] elements = new Object[this.logSequence.size()];
        for (int i = 0; i < this.logSequence.size(); i++) {
            String key = logSequence.get(i);
            elements[i] = tmp.get(key);
        }

        socketLogger.debug(logFormat, elements);
    }
}
