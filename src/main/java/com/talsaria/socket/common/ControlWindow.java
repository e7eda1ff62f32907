/*
 * Keeps sent messages by key in a bounded window until they are removed, and resends those that
 * wait too long. Each entry is wrapped with the time it was stored. A TimerTask on the timer from
 * the config runs first after ten seconds and then once per clear cycle. For each overdue message
 * it calls the receiver's timeout callback and writes the message again to the session set by
 * setSession. After msgMaxResendCount resends, the message is removed and reported as failed.
 * putMsgControlWindow blocks while the window is full.
 */
package com.talsaria.socket.common;

import com.talsaria.protocol.common.IDataPackageExtend;
import com.talsaria.socket.base.IReciever;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.mina.core.session.IoSession;

/**
 * 滑动控制窗口
 *
 * Keeps sent messages by key until they are removed. A timer task resends messages that wait
 * too long, and drops them after msgMaxResendCount resends.
 */
public class ControlWindow {
	private Log logger = new Log(getClass());
	private String controlWindowName ="";
	private BoundedConcurrentMap<Comparable<?>,MsgWrapper> controlWindow=null;
	private int controlWindowSize;
	private long controlWindowClearCycle;
	private long controlWindowMsgMaxTime;
	private int msgMaxResendCount;
	private IoSession session;
	private GlobalConfig config;
	private IReciever reciever;
	private Timer timer;
	private ControlWindowClearThread task;
	/**
	 * Delay before the first clear run, in milliseconds (10 seconds).
	 */
	private long timerStartDelay =1000*10;
	
	public ControlWindow(GlobalConfig config,IReciever reciever) {
		this.config=config;
		this.reciever=reciever;
		this.init();
	}

	private void init() {
		this.logger.setLogHeadstr(this.config.getLogHeadstr());
		// 滑动窗口大小
		this.controlWindowSize = this.config.getControlWindowSize();
		// 滑动窗口清理周期(毫秒)
		this.controlWindowClearCycle =  this.config.getControlWindowClearCycle()*1000;
		// 滑动窗口最大等待验证时间(毫秒)
		this.controlWindowMsgMaxTime = this.config.getControlWindowMsgMaxTime()*1000;
		this.timer = this.config.getGlobalTimer();
		// 滑动窗口消息超时后重试发送次数
		this.msgMaxResendCount = this.config.getControlWindowMsgMaxResend();
		// 定时清理滑动窗口中的超时消息
		this.task = new ControlWindowClearThread();
		// The config gives times in seconds, and they are turned into milliseconds above, so a
		// clear cycle of 5 becomes a 5000 ms period here. A cycle of zero or less makes
		// Timer.schedule throw IllegalArgumentException.
		this.timer.schedule(task, timerStartDelay, controlWindowClearCycle);
		this.controlWindow = new BoundedConcurrentMap<Comparable<?>, MsgWrapper>(controlWindowSize);
	}
	
	public int getCount(){
		// Counts a copied snapshot, so entries added or removed during the copy may or may not be
		// counted.
		return this.getAllMsgWrapper().size();
	}
	/**
	 * 关闭窗口
	 * 停止定时线程
	 */
	public void close(){
		if(task!=null){
			task.cancel();
		}
		task=null;
		// Cancelling alone leaves the task in the timer's queue, and purge drops cancelled tasks;
		// the timer itself keeps running.
		timer.purge();
	}
	
	
	/**
	 * 放入滑动窗口
	 * @param key
	 * @param msg
	 */
	public void putMsgControlWindow(Comparable<?> key,IDataPackageExtend msg){	
		// If interrupted while the window is full, the message is logged and not stored, and the
		// thread keeps its interrupt status.
		try {
			// Blocks while controlWindowSize distinct keys are held. Reusing a key replaces its
			// wrapper, which restarts its timeout and resets its resend count to zero.
			this.controlWindow.put(key, new MsgWrapper(msg));
		} catch (InterruptedException e) {
			logger.error("将消息放入滑动窗口异常,窗口信息:"+this.toString(), e);
			Thread.currentThread().interrupt();
		}	
	}
	/**
	 * 从滑动窗口移除
	 * @param key
	 * @return
	 */
	public IDataPackageExtend removeMsg(Comparable<?> key){
		return getMsg(key, true);
	}
	/**
	 * 从滑动窗口取出
	 * @param key
	 * @param rmv	是否同时将消息从滑动窗口删除
	 * @return
	 */
	public IDataPackageExtend getMsg(Comparable<?> key,boolean rmv){
		MsgWrapper removedMsg=null;
		// True removes the entry and frees a permit; false only reads and leaves the entry in the
		// window.
		if(rmv){
			removedMsg = this.controlWindow.remove(key);
		}else{
			removedMsg = this.controlWindow.get(key);
		}
		if(removedMsg != null)
			return removedMsg.obj;
		return null;
	}
	
	/**
	 * 获取所有消息
	 * @return
	 */
	public Map<Comparable<?>,IDataPackageExtend> getAllMsg(){
		// Copies the entries into a new HashMap, so changes to the result do not touch the window.
		Map<Comparable<?>,IDataPackageExtend> windowMapCopy = new HashMap<Comparable<?>,IDataPackageExtend>();
		Map<Comparable<?>,MsgWrapper> windowMap= controlWindow.getMap();
		for (Map.Entry<Comparable<?>, MsgWrapper> entry : windowMap.entrySet()) {
			windowMapCopy.put(entry.getKey(), entry.getValue().obj);
		}
		return windowMapCopy;
	}

	/**
	 * 清空滑动窗口
	 * 
	 * @return
	 */
	public Map<Comparable<?>,IDataPackageExtend> removeAllMsg() {
		// Entries are removed through the bounded map so their permits are returned. An entry that
		// another thread removes meanwhile is left out.
		Map<Comparable<?>,IDataPackageExtend> windowMapCopy = new HashMap<Comparable<?>,IDataPackageExtend>();
		Map<Comparable<?>,MsgWrapper> windowMap= controlWindow.getMap();
		for (Map.Entry<Comparable<?>, MsgWrapper> entry : windowMap.entrySet()) {
			MsgWrapper removedMsg = controlWindow.remove(entry.getKey());
			if(removedMsg != null)
				windowMapCopy.put(entry.getKey(),removedMsg.obj);
		}
		return windowMapCopy;
	}

	/**
	 * Copies the map but keeps the same wrapper objects, so the clear task iterates a fixed set of
	 * entries while updating live resend counts and times.
	 */
	private Map<Comparable<?>,MsgWrapper> getAllMsgWrapper(){
		Map<Comparable<?>,MsgWrapper> windowMapCopy = new HashMap<Comparable<?>,MsgWrapper>();
		Map<Comparable<?>,MsgWrapper> windowMap= controlWindow.getMap();
		for (Map.Entry<Comparable<?>, MsgWrapper> entry : windowMap.entrySet()) {
			windowMapCopy.put(entry.getKey(),entry.getValue());
		}
		return windowMapCopy;
	}
	

	
	
	public String getControlWindowName() {
		return controlWindowName;
	}

	public void setControlWindowName(String controlWindowName) {
		this.controlWindowName = controlWindowName;
	}

	public void setSession(IoSession session) {
		this.session = session;
	}

	public long getControlWindowClearCycle() {
		return controlWindowClearCycle;
	}



	/**
	 * Changes only this field; the task that is already scheduled keeps its original period.
	 */
	public void setControlWindowClearCycle(long controlWindowClearCycle) {
		this.controlWindowClearCycle = controlWindowClearCycle;
	}



	public Timer getTimer() {
		return timer;
	}



	/**
	 * Affects only which timer close purges; the clear task stays on the timer it was scheduled
	 * on.
	 */
	public void setTimer(Timer timer) {
		this.timer = timer;
	}

	public int getControlWindowSize() {
		return controlWindowSize;
	}

	public long getControlWindowMsgMaxTime() {
		return controlWindowMsgMaxTime;
	}

	public int getMsgMaxResendCount() {
		return msgMaxResendCount;
	}


	@Override
	public String toString() {
		return getControlWindowInfo();
	}

	protected String getControlWindowInfo() {
		StringBuffer sb = new StringBuffer();
		sb.append("[controlWindowName = ").append(controlWindowName).append(']');
		sb.append("[controlWindowSize = ").append(controlWindowSize).append(']');
		sb.append("[controlWindowClearCycle = ").append(controlWindowClearCycle).append(']');
		sb.append("[controlWindowMsgMaxTime = ").append(controlWindowMsgMaxTime).append(']');
		sb.append("[msgMaxResendCount = ").append(msgMaxResendCount).append(']');
		return sb.toString();
	}

	/**
	 * 将原始消息包装进来，加入时间戳
	 *
	 */
	private class MsgWrapper {
		private long stayTickTime=0; 
		/**
		 * Reset after each resend, so the waiting time is measured from the latest send.
		 */
		private long initTime=System.currentTimeMillis();
		protected int resendCount=0;
		protected IDataPackageExtend obj;

		private MsgWrapper(IDataPackageExtend obj) {
			this.obj = obj;
		}

		public long getStayTickTime() {
			// Recomputed on every call from the current clock.
			stayTickTime = System.currentTimeMillis() - initTime;
			return stayTickTime;
		}
		
		public int getResendCount() {
			return resendCount;
		}

		public int resendOneMoreTime() {
			// Returns the count from before the increment.
			return resendCount++;
		}
		
	}
	/**
	 * 滑动窗口清理线程
	 *
	 */
	private class ControlWindowClearThread extends TimerTask{


		@Override
		public void run() {
			int clearCount=0;
			Map<Comparable<?>,MsgWrapper> allMsgWrapper = getAllMsgWrapper();
			for (Map.Entry<Comparable<?>, MsgWrapper> entry : allMsgWrapper.entrySet()) {
				MsgWrapper msgWrapper = entry.getValue();
				// With a max time of 60000 ms, a message stored or last resent 61 s ago is
				// overdue. The timeout callback fires on every overdue pass, including the last
				// pass before removal.
				if(msgWrapper.getStayTickTime() > controlWindowMsgMaxTime){
					//滑动窗口中存在超时消息的回调
					reciever.controlWindowTimeOut(msgWrapper.obj);
					// With msgMaxResendCount 3, the message is resent when its count is 0, 1 and
					// 2, and is removed at the fourth timeout. With 0, the first timeout removes
					// it.
					if(msgWrapper.getResendCount() < msgMaxResendCount){
						msgWrapper.resendOneMoreTime();
						logger.debug("消息超时，用户决定重发ResendCount:{},msgMaxResendCount:{},msg:{}",new Object[]{msgWrapper.getResendCount(),msgMaxResendCount,msgWrapper.obj});
						boolean sessionWrite = MsgSendUtil.sessionWrite(session, msgWrapper.obj, false);
						// The time is reset even when the write fails, so the next retry waits a
						// full max time again.
						msgWrapper.initTime=System.currentTimeMillis();
						if (!sessionWrite) {
							//消息发送失败的回调
							reciever.sendFailed(msgWrapper.obj,null,FailedReason.SessionSendFailed);
						}
					}else{ 
						clearCount ++;
						// Removing through the bounded map frees a permit, which can unblock a put
						// waiting on a full window.
						controlWindow.remove(entry.getKey());
						//滑动窗口中重发仍然失败的消息的回调
						reciever.controlWindowTimeOutResendFailed(msgWrapper.obj);
					}
				}
			}
			// The window total is the size of the snapshot taken before removal, so it still
			// counts the messages cleared in this run.
			logger.info("滑动窗口清理线程结束,清理总数为:{},当前窗口总数{},窗口信息:{}", new Object[]{clearCount,allMsgWrapper.size(),getControlWindowInfo()});
		}
	}
	
}
