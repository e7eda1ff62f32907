/*
 * Caps the number of concurrent sessions on a service and keeps the shared session manager in step
 * with closed sessions. When a session is created, and again when it is opened, it is closed at
 * once if the service's managed session count is above the limit. On open the filter also throws,
 * so the event does not reach later filters. Every closed session, blocked or not, is removed from
 * the config's session manager before the close event is passed on.
 */
package com.talsaria.socket.filter;

import com.talsaria.socket.common.GlobalConfig;
import com.talsaria.socket.common.Log;

import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;

public class MaxConnectionFilter extends IoFilterAdapter {
    private Log logger = new Log(getClass());

    /**
     * Read once in the constructor, so later changes to the config do not affect this filter.
     */
    private int maxSessionCount;
    private GlobalConfig config;

    public MaxConnectionFilter(GlobalConfig config) {
        this.config = config;
        maxSessionCount = config.getMaxSessionCount();
    }

    @Override
    public void sessionCreated(IoFilter.NextFilter nextFilter, IoSession session) {
        if (isBlocked(session)) {

            // A blocked session's creation is not forwarded to later filters.
            blockSession(session);

        } else {
            nextFilter.sessionCreated(session);
        }
    }

    @Override
    public void sessionOpened(IoFilter.NextFilter nextFilter, IoSession session) throws Exception {
        if (isBlocked(session)) {
            blockSession(session);
            throw new Exception("客户端连接超过服务端最大限制数 : " + maxSessionCount);
        } else {
            nextFilter.sessionOpened(session);
        }
    }

    @Override
    public void sessionClosed(IoFilter.NextFilter nextFilter, IoSession session) throws Exception {
        config.getSessionManager().removeSession(session);
        super.sessionClosed(nextFilter, session);
    }

    private void blockSession(IoSession session) {
        session.close(true);
    }

    private boolean isBlocked(IoSession session) {
        // 获取有多少个会话
        int managedSessionCount = session.getService().getManagedSessionCount();
        // Strictly greater: with a limit of 100, a count of 100 passes and 101 is blocked.
        if (managedSessionCount > maxSessionCount) {
            logger.warn("客户端连接超过服务端最大限制数: {},当前客户端连接数为: {}", maxSessionCount, managedSessionCount);
            return true;
        }
        return false;
    }
}
