/*
 * Carries an optional test id; null means no id was set.
 */
package bps.module.bct.filter;

public class CheckFilter {
    Long testId;

    public Long getTestId() {
        return testId;
    }

    public void setTestId(Long testId) {
        this.testId = testId;
    }
}
