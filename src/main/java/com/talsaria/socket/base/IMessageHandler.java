/*
 * Contract for a handler of one message type, exposing that type through getType.
 */
package com.talsaria.socket.base;

import com.talsaria.protocol.common.IDataPackageExtend;
import com.talsaria.protocol.common.TalsariaMsgType;

public interface IMessageHandler<E extends IDataPackageExtend>{
	public TalsariaMsgType getType();

}
