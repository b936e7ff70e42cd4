/*
 * Drains the queue of delayed test runs on each timer call. Each run taken from
 * DelayedTestRunService has its instances looked up by its code, checked one by one through
 * CheckService, and the resulting status and test results are sent back through sendTestResult.
 * Checking stops at the first instance that is not OK or that throws, so the results sent are
 * those of the last instance checked. A failed send is logged and the loop goes on, while a
 * BPException outside the per-instance and per-send blocks ends the whole call.
 */
package bps.module.bct.component;

import bps.core.module.TimerListener;
import bps.core.util.BPException;
import bps.module.bct.constant.TestStatusEnum;
import bps.module.bct.filter.InstanceFilter;
import bps.module.bct.model.DelayedTestRun;
import bps.module.bct.model.Instance;
import bps.module.bct.model.TestResult;
import bps.module.bct.service.CheckService;
import bps.module.bct.service.DelayedTestRunService;
import bps.module.bct.service.InstanceService;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DelayedTestRunCheckingThread implements TimerListener {
    private static final Logger logger = LoggerFactory.getLogger(DelayedTestRunCheckingThread.class);

    @Autowired
    private DelayedTestRunService delayedTestRunService;

    @Autowired
    private InstanceService instanceService;

    @Autowired
    private CheckService checkService;

    @Override
    public boolean isTime(long currentTime) {
        return true;  // always time
    }

    @Override
    public void onTimer(long currentTime) {
        // Each run overwrites both before its result is sent, so nothing carries over between runs.
        DelayedTestRun testRun = null;
        TestStatusEnum status = null;
        List<TestResult> results = null;

        try {
            // Runs until removeFromQueue returns null, so a single call handles every queued run,
            // including any added while it works.
            while ((testRun = delayedTestRunService.removeFromQueue()) != null ) {
                logger.debug("Found TestRun: [code={}, taskUid={}, callbackUrl={}]", testRun.getCode(), testRun.getTaskUid(), testRun.getCallbackUrl());

                InstanceFilter instanceFilter = new InstanceFilter();
                instanceFilter.setCode(testRun.getCode());
                List<Instance> instances = instanceService.all(instanceFilter);

                if (CollectionUtils.isEmpty(instances)) {
                    // No instance has this code: the run is answered as NOT_OK with no results.
                    status = TestStatusEnum.NOT_OK;
                    results = null;
                }

                // Stop at the first instance that is not OK
                for (Instance i : instances) {
                    try {
                        logger.debug("Found Instance to check: [id={}, title={}]", i.getId(), i.getTitle());
                        // Only the id goes in, and the returned Instance replaces the loop
                        // variable, so status and results come from the fresh check. Example: with
                        // instances A (OK) then B (NOT_OK), status is OK after A and NOT_OK after
                        // B; the loop breaks and B's results are sent.
                        i = checkService.checkInstance(i.getId());
                        status = i.getStatus();
                        results = i.getTestResults();
                        logger.debug("Checking Instance status: [id={}, title={}, status={}]", i.getId(), i.getTitle(), status);
                        if (status != TestStatusEnum.OK) {
                            break;
                        }
                    } catch (Exception e) {
                        // Any exception in one check ends checking for this run with NOT_OK and no
                        // results, and it stays inside this catch, so the rest of the queue is
                        // still processed.
                        logger.error("Failed to check Instance [id={}, title={}]", i.getId(), i.getTitle(), e);
                        status = TestStatusEnum.NOT_OK;
                        results = null;
                        break;
                    }
                }

                try {
                    logger.debug("Sending TestRun status[code={}, taskUid={}, callbackUrl={}, status={}]", testRun.getCode(), testRun.getTaskUid(), testRun.getCallbackUrl(), status);
                    delayedTestRunService.sendTestResult(status, results, testRun);
                } catch (BPException e) {
                    // A send failure is caught per run: that run's result is dropped, but the
                    // queue keeps draining.
                    logger.error("Failed to send Test result", e);
                }
            }
        } catch (BPException e) {
            // The runs still queued are left for the next timer call.
            logger.error("Failed to run DelayedTestRun", e);
        }
    }

    @Override
    public boolean isInterruptable() {
        return true;
    }

    @Override
    public String getListenerName() {
        return "BCT Test Run instance checking thread";
    }
}
