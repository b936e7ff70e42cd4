/*
 * Records the outcome of one check inside a TestResult: its status, the URL that was checked and a
 * free-text description. The back reference to the parent result is hidden from JSON, so
 * serialising a result with its checks does not loop back to the result.
 */
package bps.module.bct.model;

import bps.core.model.DBEntity;
import bps.module.bct.constant.TestStatusEnum;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;

/**
 * Outcome of one check within a test result.
 */
@Entity
public class CheckResult extends DBEntity {
    /**
     * Stored by constant name, so renaming a TestStatusEnum constant breaks rows that are already
     * saved.
     */
    @Enumerated(EnumType.STRING)
    private TestStatusEnum status;

    private String url;

    /**
     * Widened to 4000 characters so that longer failure text fits.
     */
    @Column(length = 4000)
    private String description;

    @ManyToOne
    @JsonIgnore
    private TestResult testResult;

    public TestStatusEnum getStatus() {
        return status;
    }

    public void setStatus(TestStatusEnum status) {
        this.status = status;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public TestResult getTestResult() {
        return testResult;
    }

    public void setTestResult(TestResult testResult) {
        this.testResult = testResult;
    }
}
