/*
 * Two hooks that take the session and the message, one meant for before handling and one for
 * after.
 */
package com.talsaria.socket.base;

import com.talsaria.protocol.common.IDataPackageExtend;

import org.apache.mina.core.session.IoSession;

public interface InnerHanler {

	public void beforeHandle(IoSession session, IDataPackageExtend msg);

	public void afterHandle(IoSession session, IDataPackageExtend msg);
}
