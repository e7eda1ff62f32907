/*
 * Writes a message to a MINA session and either returns as soon as the write is queued or blocks
 * until MINA reports the outcome.
 */
package com.talsaria.socket.common;

import com.talsaria.protocol.common.IDataPackageExtend;

import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsgSendUtil{
    private static Logger logger = LoggerFactory.getLogger(MsgSendUtil.class);

    public static boolean sessionWrite(IoSession session, IDataPackageExtend msg, boolean synchronous){
        boolean flag = false;
        try{
            WriteFuture wf = session.write(msg);
            if(synchronous){
                // 阻塞线程，直到信息发送出去
                wf.awaitUninterruptibly();
                // isWritten reports whether the write actually completed, so a session that closed
                // meanwhile yields false.
                flag = wf.isWritten();
            }else{
                // Asynchronous mode reports only that the write was queued, not that it reached
                // the peer.
                flag = true;
            }
        }catch(Exception e){
            logger.warn("发送消息失败：{}", e);
            flag = false;
        }
        return flag;
    }

	/**
	 * Works like sessionWrite but is an instance method: exceptions from write propagate, and a
	 * failed synchronous write is logged with the future's exception through the caller's logger.
	 */
	public boolean sessionWriteResp(IoSession session, IDataPackageExtend msg, boolean synchronous, Logger log){
    	 WriteFuture write = session.write(msg);
         if(synchronous){
         	write.awaitUninterruptibly();
         	if(write.isWritten()){
         		return true;
         	}
         	log.warn("发送cbipSubmitResp失败", msg, write.getException());
         	return false;
         }
         return true;
	}
}
