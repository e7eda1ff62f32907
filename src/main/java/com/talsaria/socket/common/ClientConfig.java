/*
 * Holds a client's connection settings: server ip and port, credentials, and how many connections
 * to open for each LoginType. The per-type counts live in a ConcurrentHashMap that getConnectPara
 * returns as the same object, so changes made through it or through configConnectionNum are seen
 * by every holder.
 */
package com.talsaria.socket.common;

import com.talsaria.protocol.common.LoginType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClientConfig {
	private String ip;
	private int port;
	private String username;
	private String psword;
	//登录类型与连接数
	private Map<LoginType,Integer> connectPara=new ConcurrentHashMap<LoginType,Integer>();

	public ClientConfig() {
	}

	public ClientConfig(String ip, int port, String username, String psword) {
		super();
		this.ip = ip;
		this.port = port;
		this.username = username;
		this.psword = psword;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPsword() {
		return psword;
	}

	public void setPsword(String psword) {
		this.psword = psword;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public Map<LoginType,Integer> getConnectPara() {
		return connectPara;
	}
	
	/**
	 * Calling again with the same type replaces its earlier count.
	 */
	public void configConnectionNum(LoginType type,int connectionNum){
		this.connectPara.put(type, connectionNum);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Ip : ").append(this.getIp()).append("\t");
		sb.append("port : ").append(this.getPort()).append("\t");
		sb.append("username : ").append(this.getUsername()).append("\t");
		sb.append("psword : ").append(this.getPsword()).append("\t");
		// One loginType and connectionNum pair is appended for each configured type, in the map's
		// iteration order.
		for (LoginType type : this.connectPara.keySet()) {
			sb.append("loginType : ").append(type).append("\t");
			sb.append("connectionNum : ").append(this.connectPara.get(type)).append("\t");
		}
		return sb.toString();
	}
}
