/*
 * A timer listener that calls UpdateTaskProcessorService.doAllUpdateTasksIfNeed on every timer
 * call, since isTime always returns true, so whether any task actually runs is left to that
 * service. Unlike the two checking listeners, it reports itself as not interruptable.
 */
package bps.module.bct.component;

import bps.core.module.TimerListener;
import bps.module.bct.service.UpdateTaskProcessorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Проверка статуса задач
 */
@Component
public class UpdateTaskCheckingThread implements TimerListener {
    @Autowired
    private UpdateTaskProcessorService updateTaskProcessorService;

    @Override
    public boolean isTime(long currentTime) {
        return true;  // always time
    }

    @Override
    public void onTimer(long currentTime) {
        updateTaskProcessorService.doAllUpdateTasksIfNeed();
    }

    @Override
    public boolean isInterruptable() {
        return false;
    }

    @Override
    public String getListenerName() {
        return "BCT Update tasks thread";
    }
}
