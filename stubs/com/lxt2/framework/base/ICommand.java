// Stand-in: the interface of the host's command console, which loads SocketLogCmd. The host is
// not part of this library and can't be had here, so only the one called member is declared.
package com.lxt2.framework.base;

public interface ICommand<T> {

	public T execute(String param) throws Exception;
}
