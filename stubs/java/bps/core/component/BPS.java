// Stand-in for the platform (bps.core), which loads modules and cannot be had here.
package bps.core.component;

import bps.core.module.TimerListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The platform timer: every tick (setting bps.timer.period, ms) it runs each registered listener
 * whose isTime is true, one after the other, logging what a listener throws.
 */
@Component
public class BPS {
    private static final Logger logger = LoggerFactory.getLogger(BPS.class);

    private final List<TimerListener> listeners = new CopyOnWriteArrayList<>();

    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "bps-timer");
        thread.setDaemon(true);
        return thread;
    });

    @Value("${bps.timer.period:60000}")
    private long period;

    public void addTimerListener(TimerListener listener) {
        listeners.add(listener);
        logger.info("Timer listener registered: {}", listener.getListenerName());
    }

    public List<TimerListener> getTimerListeners() {
        return listeners;
    }

    @PostConstruct
    public void start() {
        timer.scheduleWithFixedDelay(this::tick, period, period, TimeUnit.MILLISECONDS);
    }

    @PreDestroy
    public void stop() {
        timer.shutdownNow();
    }

    public void tick() {
        long now = System.currentTimeMillis();
        for (TimerListener listener : listeners) {
            try {
                if (listener.isTime(now)) {
                    logger.info("Timer tick: {}", listener.getListenerName());
                    listener.onTimer(now);
                }
            } catch (Throwable e) {
                logger.error("Timer listener failed: " + listener.getListenerName(), e);
            }
        }
    }
}
