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
    private String Ip;

    /**
     * Leaves serverPort at 0 and portType null until the setters are called.
     */
    public ServerConfig(){

    }

    public ServerConfig(int serverPort, LoginType portType){
        super();
        this.serverPort = serverPort;
        this.portType = portType;
    }

    public ServerConfig(String Ip, int serverPort, LoginType portType){
        super();
        this.Ip = Ip;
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
        if(Ip == null){
            Ip = "0.0.0.0";
        }
        return Ip;
    }

    public void setIp(String ip){
        Ip = ip;
    }

}
