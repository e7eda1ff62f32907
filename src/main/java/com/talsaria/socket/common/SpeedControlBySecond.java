/*
 * Throttles senders to a fixed number of permits per time window. Callers take permits through the
 * synchronized isSendable methods, which poll every millisecond while the window's counter is at
 * its cap. A background thread zeroes that counter at the end of each window. init sizes the
 * window from speed and starts that thread, and destroy ends both the polling and the thread.
 */
package com.talsaria.socket.common;

import com.talsaria.socket.base.ISpeedControl;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class SpeedControlBySecond implements ISpeedControl{
    private Log logger = new Log(getClass());
    private boolean running = true;
    private int intervalMaxCount = 100;
    private int intervalInMillis = 1000;
    /**
     * Permits taken in the current window; only the clear thread resets it.
     */
    private AtomicInteger secondCount = new AtomicInteger();
    /**
     * Start of the current window; the clear thread advances it by whole windows.
     */
    private AtomicLong time = new AtomicLong(System.currentTimeMillis());
    private Object sendWaitLock = new Object();
    private Object clearWaitLock = new Object();
    private int speed = -1;
    private boolean isControl = true;

    private String logHeadStr;

    public SpeedControlBySecond(int speed, String logHeadStr){
        super();
        this.speed = speed;
        this.logHeadStr = logHeadStr;
        logger.setLogHeadstr(logHeadStr);
        init();
    }

    public void init(){
        // A speed of 0 or less disables throttling. Both isSendable methods then return at once,
        // and no clear thread is started.
        if(speed <= 0){
            isControl = false;
            logger.warn("速度为负数或0，不进行速度控制");
            return;
        }

        if(intervalInMillis <= 0){
            logger.error("初始化时间间隔错误，[intervalInMillis=" + intervalInMillis + "] <= 0 ");
            return;
        }

        // With the default 1000 ms window the cap equals speed; for example, speed 250 gives 250
        // permits per second.
        intervalMaxCount = speed * intervalInMillis / 1000;

        // Fewer than one permit fits in the window, so the window shrinks instead; for example, a
        // 100 ms window at speed 5 gives 5*100/1000 = 0, which becomes 1 permit every 1000/5 = 200
        // ms.
        if(intervalMaxCount == 0){
            intervalMaxCount = 1;
            intervalInMillis = 1000 / speed;
        }

        secondCount = new AtomicInteger();
        time = new AtomicLong(System.currentTimeMillis());
        Thread clearThread = new SendCountClearThread();
        clearThread.setName(logHeadStr + "_SendCountClearThread");
        clearThread.start();
    }

    /**
     * 获取size个许可
     */
    @Override
    public synchronized void isSendable(int size){
        if(isControl){
            int needAddCount = size;
            // All requested permits are added at once, and any excess over the cap is carried into
            // the next window; for example, cap 100, count 95 and size 10 give 105, so 5 remain
            // and are added after the next reset.
            while(this.running && needAddCount > 0){
                if(this.secondCount.get() >= this.intervalMaxCount){
                    try{
                        synchronized(this.sendWaitLock){
                            // Interrupts are swallowed and the loop simply polls again; only
                            // clearing running through destroy ends the wait early.
                            this.sendWaitLock.wait(1);
                        }
                    }catch(InterruptedException e){

                    }
                }else{
                    int newCount = this.secondCount.addAndGet(needAddCount);
                    needAddCount = newCount > this.intervalMaxCount ? newCount - this.intervalMaxCount : 0;
                }
            }
        }
    }

    /**
     * 获取1个许可
     */
    @Override
    public synchronized void isSendable(){
        if(isControl){
            while(this.running && this.secondCount.get() >= this.intervalMaxCount){
                try{
                    synchronized(this.sendWaitLock){
                        this.sendWaitLock.wait(1);
                    }
                }catch(InterruptedException e){

                }
            }
            // Incremented after the loop even when the loop ended because running went false.
            this.secondCount.incrementAndGet();
        }
    }

    private class SendCountClearThread extends Thread{
        @Override
        public void run(){
            time.set(System.currentTimeMillis());
            while(running){
                try{
                    // Measured from the window start, not from the last wake-up, so delays do not
                    // add up: with a 1000 ms window and 300 ms already gone, it waits 700 ms. If
                    // the thread is behind, waitTime is not positive and it resets at once to
                    // catch up.
                    long waitTime = intervalInMillis - System.currentTimeMillis() + time.get();
                    if(waitTime > 0){
                        synchronized(clearWaitLock){
                            clearWaitLock.wait(waitTime);
                        }
                    }
                    time.addAndGet(intervalInMillis);
                    secondCount.getAndSet(0);
                }catch(InterruptedException e){

                }
            }
        }
    }

    @Override
    public void setSpeed(int speed){
        // Only stores the value; the cap is derived from speed in init alone, so a new speed takes
        // effect only when init runs again.
        this.speed = speed;
    }

    @Override
    public void destroy(){
        this.running = false;
    }

    public int getIntervalInMillis(){
        return intervalInMillis;
    }

    public void setIntervalInMillis(int intervalInMillis){
        this.intervalInMillis = intervalInMillis;
    }

    public int getSpeed(){
        return speed;
    }
}
