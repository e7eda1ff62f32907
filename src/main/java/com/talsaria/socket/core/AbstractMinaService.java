/*
 * Base for MINA acceptor or connector services. init builds a shared ExecutorFilter from the
 * configured thread pool sizes and takes the statistics object from the config. Subclasses create
 * the acceptor or connector in open, and close tears everything down through dispose.
 */
package com.talsaria.socket.core;

import com.talsaria.socket.base.IMinaService;
import com.talsaria.socket.base.IStatistics;
import com.talsaria.socket.common.GlobalConfig;
import com.talsaria.socket.common.Log;
import com.talsaria.socket.filter.StatisticsFilter;

import java.util.Iterator;
import java.util.Map;

import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.executor.ExecutorFilter;

/**
 * Mina服务类的公共基类，减少在每个类中都写一遍相同的代码
 */
public abstract class AbstractMinaService implements IMinaService{
    protected Log logger = new Log(getClass());
    protected GlobalConfig config;
    /**
     * Set by subclasses; dispose skips whichever of acceptor and connector is still null.
     */
    protected IoAcceptor acceptor;
    protected IoConnector connector;
    protected ExecutorFilter executorFilter;
    protected StatisticsFilter statistics;

    public AbstractMinaService(GlobalConfig config){
        this.config = config;
    }

    @Override
    public void init(){
        logger.setLogHeadstr(config.getLogHeadstr());
        executorFilter = new ExecutorFilter(config.getThreadCoreSize(), config.getThreadPoolMaxSize());
        statistics = config.getStatistics();
    }

    @Override
    public abstract void open();

    @Override
    public void close(){
        dispose();
    }

    @Override
    public String getConnStat(){
        // No connection status is reported at this level.
        return null;
    }

    @Override
    public void dispose(){
        if(acceptor != null){
            // Unbinding first stops new connections from being accepted before the acceptor
            // releases its resources. true waits until the sessions' close events have reached
            // the executor, which is destroyed below.
            acceptor.unbind();
            acceptor.dispose(true);
        }

        if(connector != null){
            Map<Long, IoSession> managedSessions = connector.getManagedSessions();
            // Walks the values, so a session that closes on its own meanwhile is not looked up
            // again by its id.
            Iterator<IoSession> iterator = managedSessions.values().iterator();
            while(iterator.hasNext()){
                IoSession ioSession = iterator.next();
                // close(false) lets pending writes flush before closing, and the await blocks
                // until the close completes, so sessions are shut one after another.
                CloseFuture close = ioSession.close(false);
                close.awaitUninterruptibly();
                // Removed from the shared session manager whether or not the close succeeded.
                config.getSessionManager().removeSession(ioSession);
                ioSession.setAttribute("CloseReason", "主动释放资源，关闭session");
                if(close.isClosed()){
                    logger.debug("关闭连接成功");
                }else{
                    logger.debug("关闭连接异常");
                }
            }
            // Disposed only after every managed session above has been closed.
            connector.dispose(true);
        }

        // Null if init never ran; otherwise it is shut down only after both the acceptor and the
        // connector have been disposed.
        if(executorFilter != null){
            executorFilter.destroy();
        }
    }

    @Override
    public IStatistics getStatistics(){
        return statistics;
    }

}
