/*
 * Implements every IReciever callback as a no-op, so a subclass overrides only the callbacks it
 * needs; sendFailed returns false for every message and reason.
 */
package com.talsaria.socket.common;

import com.talsaria.protocol.common.IDataPackageExtend;
import com.talsaria.socket.base.IReciever;

import java.util.Map;

import org.apache.mina.core.session.IoSession;

public class RecieverAdapter implements IReciever{

    @Override
    public boolean sendFailed(IDataPackageExtend msg, IDataPackageExtend msgResp, FailedReason reason){
        return false;
    }

    @Override
    public void controlWindowTimeOut(IDataPackageExtend msg){

    }

    @Override
    public void controlWindowTimeOutResendFailed(IDataPackageExtend msg){

    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception{

    }

    /**
     * The map of messages handed over on session close is ignored here.
     */
    @Override
    public void afterSessionClose(Map<Comparable<?>, IDataPackageExtend> map){

    }

}
