/*
 * Holds the bind address, port and LoginType for one server endpoint.
 */
package com.talsaria.socket.common;

import com.talsaria.protocol.common.LoginType;

public class ServerConfig{
    /**
     * 服务端绑定端口
     */
    private int serverPort;

    /**
     * 端口类型
     */
    private LoginType portType;

    /**
     * ip配置，未配置时为0.0.0.0
     */
    private String ip;

    /**
     * Leaves the port at 0 and the port type and ip null until the setters are called.
     */
    public ServerConfig(){

    }

    public ServerConfig(int serverPort, LoginType portType){
        super();
        this.serverPort = serverPort;
        this.portType = portType;
    }

    public ServerConfig(String ip, int serverPort, LoginType portType){
        super();
        this.ip = ip;
        this.serverPort = serverPort;
        this.portType = portType;
    }

    public int getServerPort(){
        return serverPort;
    }

    public void setServerPort(int serverPort){
        this.serverPort = serverPort;
    }

    public LoginType getPortType(){
        return portType;
    }

    public void setPortType(LoginType portType){
        this.portType = portType;
    }

    public String getIp(){
        // The default is written back to the field, so later calls return the same value unless
        // setIp replaces it; after setIp(null), the next call restores the default.
        if(ip == null){
            ip = "0.0.0.0";
        }
        return ip;
    }

    public void setIp(String ip){
        this.ip = ip;
    }

}
