/*
 * Extends Response with the uid of a queued test run and that run's test results, so one JSON body
 * reports the status and the detail for one task.
 */
package bps.module.bct.controller.api;

import bps.module.bct.model.TestResult;

import java.util.List;

/**
 * Result of a queued test run, posted to the run's callback URL.
 */
public class TestCallbackResponse extends Response {
    private String taskUid;
    private List<TestResult> testResults;

    /**
     * Public no-argument constructor for JSON binding; status, uid and results stay null until
     * they are set.
     */
    public TestCallbackResponse() {
    }

    public TestCallbackResponse(Status status, String taskUid, List<TestResult> testResults) {
        super(status);
        this.taskUid = taskUid;
        this.testResults = testResults;
    }

    public String getTaskUid() {
        return taskUid;
    }

    public void setTaskUid(String taskUid) {
        this.taskUid = taskUid;
    }

    public List<TestResult> getTestResults() {
        return testResults;
    }

    public void setTestResults(List<TestResult> testResults) {
        this.testResults = testResults;
    }
}
