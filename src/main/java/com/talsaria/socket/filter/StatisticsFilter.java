/*
 * Counts sent and received messages per message type as they pass through the filter chain, and a
 * timer task turns those counts into per-second rates. Counters exist only for the types
 * registered in the config's type map at construction. Messages of other types pass through
 * uncounted, and the single-type getters return -1 for them. The filter events only increment
 * counters; the timer task alone compares them with the previous snapshot and writes the rates
 * that the getters and toString report.
 */
package com.talsaria.socket.filter;

import com.talsaria.protocol.common.IDataPackageExtend;
import com.talsaria.protocol.common.TalsariaMsgType;
import com.talsaria.socket.base.IStatistics;
import com.talsaria.socket.common.GlobalConfig;
import com.talsaria.socket.common.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;

public class StatisticsFilter extends IoFilterAdapter implements IStatistics {
    private Log logger = new Log(getClass());
    private Log perLog = new Log("performanceLog");

    // 消息计数MAP
    private Map<TalsariaMsgType, AtomicLong> sendMsgCountStatisticMap = new ConcurrentHashMap<TalsariaMsgType, AtomicLong>();
    /**
     * Running totals since construction, never reset; the send map above works the same way for
     * outgoing messages.
     */
    private Map<TalsariaMsgType, AtomicLong> receivedMsgCountStatisticMap = new ConcurrentHashMap<TalsariaMsgType, AtomicLong>();

    /**
     * Totals as seen at the last timer run, so each run can work out how many messages came since.
     */
    private Map<TalsariaMsgType, Long> sendMapHis = new ConcurrentHashMap<TalsariaMsgType, Long>();
    private Map<TalsariaMsgType, Long> receivedMapHis = new ConcurrentHashMap<TalsariaMsgType, Long>();

    /**
     * Latest per-second rate for each type, overwritten on every timer run.
     */
    private Map<TalsariaMsgType, AtomicLong> sendMsgSpeedMap = new ConcurrentHashMap<TalsariaMsgType, AtomicLong>();
    private Map<TalsariaMsgType, AtomicLong> receivedMsgSpeedMap = new ConcurrentHashMap<TalsariaMsgType, AtomicLong>();

    /**
     * Its key set decides which types are counted and which lines toString prints.
     */
    private final Map<TalsariaMsgType, Class<? extends IDataPackageExtend>> msgMapByType;
    // 记录上次处理时间
    protected long lastTime = System.nanoTime();
    /**
     * The scheduled rate task; it reads and updates lastTime on each run.
     */
    SpeedCountThread task;

    public StatisticsFilter(GlobalConfig config) {
        logger.setLogHeadstr(config.getLogHeadstr());
        // 进行初始化相关工作
        this.msgMapByType = config.getMsgMapByType();
        // Every map gets an entry for each registered type up front, so the get calls in the timer
        // task and in toString find a value for each of those types.
        for (TalsariaMsgType type : msgMapByType.keySet()) {
            // 消息对应数量
            sendMsgCountStatisticMap.put(type, new AtomicLong(0));
            receivedMsgCountStatisticMap.put(type, new AtomicLong(0));

            // 消息对应速度
            sendMsgSpeedMap.put(type, new AtomicLong(0));
            receivedMsgSpeedMap.put(type, new AtomicLong(0));

            sendMapHis.put(type, 0L);
            receivedMapHis.put(type, 0L);
        }

        // 进行速度统计线程 设置执行任务
        Timer timer = config.getGlobalTimer();
        long delay = config.getSpeedCountThreaddelay();
        long period = config.getSpeedCountThreadperiod();
        logger.info("速度统计线程初始化,延迟启动时间: {}  执行间隔时间:{}", delay, period);
        task = new SpeedCountThread();
        // Until the first run, every speed reads 0. The task serves every session of this
        // config and ends when Sender.close cancels the global timer.
        timer.schedule(task, delay, period);
    }

    @Override
    public void messageReceived(IoFilter.NextFilter nextFilter, IoSession session, Object message) throws Exception {
        // 直接强转
        IDataPackageExtend msg = (IDataPackageExtend) message;
        TalsariaMsgType type = msg.getType();
        AtomicLong count = receivedMsgCountStatisticMap.get(type);
        // A type missing from the config has no counter and is not counted.
        if (count != null) {
            count.getAndIncrement();
        }
        // The message is forwarded whether or not it was counted.
        nextFilter.messageReceived(session, message);
    }

    @Override
    public void messageSent(IoFilter.NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception {
        // 直接强转
        IDataPackageExtend msg = (IDataPackageExtend) writeRequest.getMessage();
        TalsariaMsgType type = msg.getType();
        AtomicLong count = sendMsgCountStatisticMap.get(type);
        if (count != null) {
            count.getAndIncrement();
        }
        nextFilter.messageSent(session, writeRequest);
    }

    @Override
    public long getSendMsgSpeedByType(TalsariaMsgType type) {
        if (sendMsgSpeedMap.containsKey(type)) {
            return sendMsgSpeedMap.get(type).get();
        } else {
            logger.warn("没有找到对应类型的统计信息");
            // -1 marks an unregistered type, so callers can tell it apart from a real zero.
            return -1;
        }
    }

    @Override
    public long getSendMsgCountByType(TalsariaMsgType type) {
        if (sendMsgCountStatisticMap.containsKey(type)) {
            // 获取值
            return sendMsgCountStatisticMap.get(type).get();
        } else {
            logger.warn("没有找到对应类型的统计信息");
            return -1;
        }
    }

    @Override
    public long getRecMsgSpeedByType(TalsariaMsgType type) {
        if (receivedMsgSpeedMap.containsKey(type)) {
            return receivedMsgSpeedMap.get(type).get();
        } else {
            logger.warn("没有找到对应类型的统计信息");
            return -1;
        }
    }

    @Override
    public long getRecMsgCountByType(TalsariaMsgType type) {
        if (receivedMsgCountStatisticMap.containsKey(type)) {
            // 获取值
            return receivedMsgCountStatisticMap.get(type).get();
        } else {
            logger.warn("没有找到对应类型的统计信息");
            return -1;
        }
    }

    @Override
    public Map<TalsariaMsgType, Long> getSendMsgSpeed() {
        // Returns a new map filled value by value, so later counting does not change it; values
        // for different types are read at slightly different moments.
        Map<TalsariaMsgType, Long> hashMap = new HashMap<TalsariaMsgType, Long>();
        for (TalsariaMsgType type : sendMsgSpeedMap.keySet()) {
            hashMap.put(type, sendMsgSpeedMap.get(type).get());
        }
        return hashMap;
    }

    @Override
    public Map<TalsariaMsgType, Long> getSendMsgCount() {
        Map<TalsariaMsgType, Long> hashMap = new HashMap<TalsariaMsgType, Long>();
        for (TalsariaMsgType type : sendMsgCountStatisticMap.keySet()) {
            hashMap.put(type, sendMsgCountStatisticMap.get(type).get());
        }
        return hashMap;
    }

    @Override
    public Map<TalsariaMsgType, Long> getRecMsgSpeed() {
        Map<TalsariaMsgType, Long> hashMap = new HashMap<TalsariaMsgType, Long>();
        for (TalsariaMsgType type : receivedMsgSpeedMap.keySet()) {
            hashMap.put(type, receivedMsgSpeedMap.get(type).get());
        }
        return hashMap;
    }

    @Override
    public Map<TalsariaMsgType, Long> getRecMsgCount() {
        Map<TalsariaMsgType, Long> hashMap = new HashMap<TalsariaMsgType, Long>();
        for (TalsariaMsgType type : receivedMsgCountStatisticMap.keySet()) {
            hashMap.put(type, receivedMsgCountStatisticMap.get(type).get());
        }
        return hashMap;
    }

    private class SpeedCountThread extends TimerTask {
        // 每次执行时求出与上次计数的差值，换算为每秒速度
        @Override
        public void run() {
            long now = System.nanoTime();
            // Elapsed nanoseconds since the previous run, or since construction on the first run.
            double totalTime = now - lastTime;
            lastTime = now;
            // 进行统计每秒钟的速度值
            // 先进行发送的消息统计
            for (TalsariaMsgType type : sendMsgCountStatisticMap.keySet()) {
                // Messages counted between this read and the next run fall into the next run's
                // difference, so none are lost.
                long nowCount = sendMsgCountStatisticMap.get(type).get();
                // 获取上次的值，并进行求解对应后进行放入到监视类型中
                long hisCount = sendMapHis.get(type);
                // 赋值给记录
                sendMapHis.put(type, nowCount);
                // Scales the messages since the last run to one second: 500 new messages over
                // 2,000,000,000 ns gives 500 * 1000000000 / 2000000000 = 250.
                long speed = (long) ((nowCount - hisCount) * 1000000000L / totalTime);
                sendMsgSpeedMap.get(type).set(speed);
            }
            // 后进行被消费消息统计
            for (TalsariaMsgType type : receivedMsgCountStatisticMap.keySet()) {
                long nowCount = receivedMsgCountStatisticMap.get(type).get();
                // 获取上次的值，并进行求解对应后进行放入到监视类型中
                long hisCount = receivedMapHis.get(type);
                // 赋值给记录
                receivedMapHis.put(type, nowCount);
                // Same calculation for received messages, using the received history and speed
                // maps.
                long speed = (long) ((nowCount - hisCount) * 1000000000L / totalTime);
                receivedMsgSpeedMap.get(type).set(speed);
            }

        }

        /**
         * Delegates to the outer filter's toString, so printing the task shows the full
         * statistics.
         */
        @Override
        public String toString() {
            return innerToString();
        }

    }

    private String innerToString() {
        return toString();
    }

    /**
     * Labels used in the report built by toString.
     */
    private final String msgTypeStr = "消息类型:";
    private final String totalSentCountStr = "发送总数为:";
    private final String totalRecvCountStr = "接收总数为:";
    private final String speedSentStr = "发送速度为:";
    private final String speedRecvStr = "接收速度为:";
    /**
     * Platform line break, placed before the first type line and after each one.
     */
    private final String lineSeparator = System.getProperty("line.separator");

    private final String tabStr = "\t";

    /**
     * Builds one tab-separated line per registered type with its sent total, sent rate, received
     * total and received rate, starting with a line break.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(1000);
        sb.append(this.lineSeparator);
        for (TalsariaMsgType type : msgMapByType.keySet()) {
            sb.append(msgTypeStr).append(type).append(tabStr);
            sb.append(totalSentCountStr).append(sendMsgCountStatisticMap.get(type).get()).append(tabStr);
            sb.append(speedSentStr).append(sendMsgSpeedMap.get(type).get()).append(tabStr);
            sb.append(totalRecvCountStr).append(receivedMsgCountStatisticMap.get(type).get()).append(tabStr);
            sb.append(speedRecvStr).append(receivedMsgSpeedMap.get(type).get()).append(tabStr);
            sb.append(lineSeparator);
        }
        return sb.toString();
    }

}
