/*
 * Runs one decoded package of a single message type through a fixed sequence of hooks:
 * beforeReceivedHandle, an idle-counter reset, beforeExecute, the command chain, afterExecute and
 * then afterReceivedHandle. Subclasses supply the message type and the beforeExecute/afterExecute
 * pair, and whatever beforeExecute returns is the object the chain executes on. config must be set
 * before session events arrive, because the hooks read it.
 */
package com.talsaria.socket.handler;

import com.talsaria.chain.BaseCommand;
import com.talsaria.chain.Chain;
import com.talsaria.protocol.base.IResp;
import com.talsaria.protocol.common.IDataPackageExtend;
import com.talsaria.protocol.common.TalsariaMsgType;
import com.talsaria.socket.base.IMessageHandler;
import com.talsaria.socket.common.GlobalConfig;
import com.talsaria.socket.common.Log;
import com.talsaria.socket.common.MinaServiceConstant;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

public abstract class AbstractBaseMsgHandler<T> extends IoHandlerAdapter implements IMessageHandler<IDataPackageExtend> {
	protected Log logger = new Log(this.getClass());
	public GlobalConfig config;
	private Chain<T> chain = new Chain<T>();
	private List<BaseCommand<T>> filters = new ArrayList<BaseCommand<T>>();

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		chain.init();
		logger.setLogHeadstr(config.getLogHeadstr());
	}

	public void messageReceived(IoSession session, Object message) throws Exception {
		IDataPackageExtend msg = (IDataPackageExtend) message;
		// A non-null result means a subclass matched this package to an earlier one. Only then is
		// the package read as a response, and a failed one ends handling here, before the chain
		// runs.
		IDataPackageExtend obj = this.beforeReceivedHandle(session, msg);
		// Any received package counts as activity, so BaseDemuxingIoHandler.sessionIdle starts
		// counting heartbeats from zero again.
		session.setAttribute(MinaServiceConstant.IdleCount, 0);
		if (obj != null) {
			IResp resp = (IResp) message;
			if (!resp.isSuccess()) {
				logger.debug("错误的响应信息,调用了IReciver接口,不再调用handler", resp);
				return;
			}
		}
		try {
			handleReceivedMessage(session, msg, obj);
		} catch (Exception e) {
			logger.error("消息处理出错,消息内容:" + message + ",关闭当前连接,向外抛出异常信息", e);
			// close(false) flushes pending writes first, and the wait lets the close finish before
			// the rethrow. afterReceivedHandle is then skipped.
			session.close(false).awaitUninterruptibly();
			throw e;
		}
		afterReceivedHandle(session, msg);
	}

	public void messageSent(IoSession session, Object message) throws Exception {
		IDataPackageExtend msg = (IDataPackageExtend) message;
		// Sending a heartbeat does not reset the idle counter, so unanswered heartbeats add up
		// until sessionIdle closes the session. Any other outgoing package resets it.
		if (msg.getType() != TalsariaMsgType.ACTIVE_TEST) {
			session.setAttribute(MinaServiceConstant.IdleCount, 0);
		}
		this.beforeSentHandle(session, msg);
		this.afterSentHandle(session, msg);
	}

	private void handleSentMessage(IoSession session, IDataPackageExtend msg, IDataPackageExtend originalMsg) throws Exception {
		if (msg != null) {
			T obj = beforeExecute(session, msg, originalMsg);

			if (obj != null && filters.size() > 0) {
				chain.execute(obj);
			}

			afterExecute(session, obj);
		}
	}

	private void handleReceivedMessage(IoSession session, IDataPackageExtend msg, IDataPackageExtend originalMsg) throws Exception {
		if (msg != null) {
			T obj = beforeExecute(session, msg, originalMsg);

			// afterExecute still runs when beforeExecute returns null; only the chain is skipped.
			// BaseActiveHandler relies on this to send its reply.
			if (obj != null && filters.size() > 0) {
				chain.execute(obj);
			}

			afterExecute(session, obj);
		}
	}

	public void beforeSendMsg(IDataPackageExtend msg) {
	}

	public abstract T beforeExecute(IoSession session, IDataPackageExtend msg, IDataPackageExtend originalMsg);

	public abstract void afterExecute(IoSession session, Object obj);

	public IDataPackageExtend beforeReceivedHandle(IoSession session, IDataPackageExtend message) {
		return null;
	}

	/**
	 * 
	 * 功能备注: 消息处理完成后的操作. 默认该方法为空实现.
	 * 
	 * 
	 * @param session
	 * @param message
	 */
	public void afterReceivedHandle(IoSession session, IDataPackageExtend message) {

	}

	public void afterSentHandle(IoSession session, IDataPackageExtend msg) {

	}

	public void beforeSentHandle(IoSession session, IDataPackageExtend msg) {

	}

	@Override
	public abstract TalsariaMsgType getType();

	public GlobalConfig getConfig() {
		return config;
	}

	public void setConfig(GlobalConfig config) {
		this.config = config;
	}

	public void setChain(Chain<T> chain) {
		this.chain = chain;
	}

	public List<BaseCommand<T>> getFilters() {
		return filters;
	}

	public void setFilters(List<BaseCommand<T>> filters) {
		this.filters = filters;
		// The chain's current filter list is emptied before the new one is installed, and init
		// prepares the chain again. The same list object also becomes this handler's filters, so
		// the size checks above follow it.
		chain.getFilters().clear();
		chain.setFilters(filters);
		chain.init();
	}

}
