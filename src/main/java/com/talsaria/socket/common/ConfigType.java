/*
 * Names three configuration kinds, each with a display name and an index; toString joins them as
 * index_name, for example 1 followed by SERVER's name.
 */
package com.talsaria.socket.common;

public enum ConfigType {
	//如果增加一个类型,则请按顺序递增
	SERVER("服务端类型",1),CLIENT("客户端类型",2),CS("服务端加客户端类型",3);
	private String name;
	private int index;

	private ConfigType(String name, int index) {
		this.name = name;
		this.index = index;
	}

	private ConfigType(int index) {
		this.index = index;
	}

	@Override
	public String toString() {
		return getIndex()+"_"+getName();
	}

	public int getIndex() {
		return index;
	}
	public String getName(){
		return name;
	}
}
