/*
 * A queue of delayed test runs. Runs are added, taken off one at a time, and each outcome is
 * reported back with a status and results.
 */
package bps.module.bct.service;

import bps.core.util.BPException;
import bps.module.bct.constant.TestStatusEnum;
import bps.module.bct.model.DelayedTestRun;
import bps.module.bct.model.TestResult;

import java.util.List;

public interface DelayedTestRunService {

    void addToQueue(DelayedTestRun testRun) throws BPException;

    DelayedTestRun removeFromQueue() throws BPException;

    void sendTestResult(TestStatusEnum status, List<TestResult> results, DelayedTestRun testRun) throws BPException;
}
