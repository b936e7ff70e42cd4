package bps.module.bct.model;

import bps.core.model.DBEntity;

import java.util.Date;

import javax.persistence.Entity;

/**
 * Test run ordered over the API, queued until the timer checks the instances with its code and
 * posts the result to its callback URL.
 */
@Entity
public class DelayedTestRun extends DBEntity {
    private String code;
    private String taskUid;
    private String callbackUrl;
    private Date creationDate = new Date();

    public DelayedTestRun() {
    }

    public DelayedTestRun(String code, String taskUid, String callbackUrl) {
        this.code = code;
        this.taskUid = taskUid;
        this.callbackUrl = callbackUrl;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTaskUid() {
        return taskUid;
    }

    public void setTaskUid(String taskUid) {
        this.taskUid = taskUid;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }
}
