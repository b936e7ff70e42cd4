/*
 * Records one test's outcome on one instance: the test's name, an overall status, and the check
 * results it owns. Check results are saved with it and deleted when they are removed from its
 * list. The instance back reference is hidden from JSON, so a result serialises with its checks
 * but without its instance.
 */
package bps.module.bct.model;

import bps.core.model.DBEntity;
import bps.module.bct.constant.TestStatusEnum;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

/**
 * Outcome of one test on one instance.
 */
@Entity
public class TestResult extends DBEntity {
    /**
     * Plain text rather than a link to Test, so renaming or deleting the test later does not
     * change what a stored result shows.
     */
    private String testName;

    @Enumerated(EnumType.STRING)
    private TestStatusEnum status;

    @ManyToOne
    @JsonIgnore
    private Instance instance;

    @OneToMany(mappedBy = "testResult", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<CheckResult> checkResults = new ArrayList<>();

    public String getTestName() {
        return testName;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    public TestStatusEnum getStatus() {
        return status;
    }

    public void setStatus(TestStatusEnum status) {
        this.status = status;
    }

    public Instance getInstance() {
        return instance;
    }

    public void setInstance(Instance instance) {
        this.instance = instance;
    }

    public List<CheckResult> getCheckResults() {
        return checkResults;
    }

    public void setCheckResults(List<CheckResult> checkResults) {
        this.checkResults = checkResults;
    }
}
