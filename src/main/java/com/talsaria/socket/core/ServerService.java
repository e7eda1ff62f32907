/*
 * Accepts client connections on every address in config.getServerConfigList() using one NIO
 * acceptor. open runs init to build the acceptor's filter chain and handler, then binds each
 * configured ip and port in turn. A failed bind is logged and the remaining addresses are still
 * bound. startStatus only chooses which final log message is written.
 */
package com.talsaria.socket.core;

import com.talsaria.socket.common.GlobalConfig;
import com.talsaria.socket.common.ServerConfig;
import com.talsaria.socket.filter.MaxConnectionFilter;
import com.talsaria.socket.filter.MsgProtocolCodecFactory;
import com.talsaria.socket.filter.ServerBlackIpListFilter;
import com.talsaria.socket.handler.ServerDemuxingIoHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * 类名称:ServerService
 */
public class ServerService extends AbstractMinaService {
    //启动是否成功
    private boolean startStatus = true;

    public ServerService(GlobalConfig config){
        super(config);
    }

    @Override
    public void init() {
        super.init();
        logger.info("服务端服务初始化开始");
        // 创建一个非阻塞的server端Socket NIO
        acceptor = new NioSocketAcceptor();

        DefaultIoFilterChainBuilder filterChain = acceptor.getFilterChain();
        // Incoming events pass MaxConnectionFilter, then the executor, then the codec and
        // statistics, so decoding runs on executor threads, unlike the client chain where the
        // codec comes first.
        filterChain.addLast("MaxConnectionFilter",new MaxConnectionFilter(config));
        filterChain.addLast("ExecutorFilter", executorFilter);
        filterChain.addLast("Codec", new ProtocolCodecFilter(new MsgProtocolCodecFactory(config)));
        filterChain.addLast("statistics",config.getStatistics());
        
        // addFirst places the blacklist filter ahead of MaxConnectionFilter.
        if(config.isNeedBlackIpList()){
            // Placed first, it sees each new session before the connection-limit filter does.
            filterChain.addFirst("ServerBlackIpListFilter",new ServerBlackIpListFilter(config.getBlackIpList()));
        }
        acceptor.setHandler(new ServerDemuxingIoHandler(config));        
        logger.info("服务端服务初始化完成");
    }

    @Override
    public void open() {
        // Each open call runs init, which creates a fresh acceptor.
        init();
        logger.info("服务端服务启动开始");
        List<ServerConfig> serverConfigList = config.getServerConfigList();
        // An empty list leaves the acceptor unbound; open still returns normally, and only the
        // warning and the final log message show it.
        if(serverConfigList.size() <= 0){
        	startStatus = false;
            logger.warn("服务启动,没有监听任何端口!");
        }
        for (ServerConfig serverConfig : serverConfigList) {
            InetSocketAddress localAddress = new InetSocketAddress(serverConfig.getIp(),serverConfig.getServerPort());
            logger.info("服务启动端口监听!	Ip地址:{} 端口:{}	类型:{}",new Object[]{localAddress.getAddress().getHostAddress(),serverConfig.getServerPort(),serverConfig.getPortType()});
            try {
                // 开启监听
                acceptor.bind(localAddress);
                logger.info("监听成功");
            } catch (IOException e) {
                // 绑定端口失败时走入此处
            	startStatus = false;
                logger.error("服务端启动失败!绑定端口为:" + localAddress.toString() + " 异常信息为:"
                                + e.getMessage(), e);
            }            
        }
		if(startStatus){
			logger.info("服务端服务启动完成");
		}else{
			logger.info("服务端服务启动完成,出现异常或警告信息");
		}
    }
}
