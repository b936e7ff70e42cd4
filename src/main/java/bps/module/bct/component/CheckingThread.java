/*
 * A timer listener that asks CheckService to check all instances each time the platform timer
 * calls it, since isTime always returns true. It reports itself as interruptable.
 */
package bps.module.bct.component;

import bps.core.module.TimerListener;
import bps.module.bct.service.CheckService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Thread for preiodical checking of Instances.
 */
@Component
public class CheckingThread implements TimerListener {
    @Autowired
    private CheckService checkService;

    @Override
    public boolean isTime(long currentTime) {
        return true;  // always time
    }

    @Override
    public void onTimer(long currentTime) {
        checkService.checkInstances();
    }

    @Override
    public boolean isInterruptable() {
        return true;
    }

    @Override
    public String getListenerName() {
        return "BCT instance checking thread";
    }
}
