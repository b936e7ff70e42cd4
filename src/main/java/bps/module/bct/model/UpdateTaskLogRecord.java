/*
 * Stores one timestamped message of up to 4000 characters that belongs to an UpdateTask. Unlike
 * the back references in CheckResult and TestResult, this owning many-to-one link is not hidden
 * from JSON.
 */
package bps.module.bct.model;

import bps.core.model.DBEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;

/**
 * One line of an update task's log.
 */
@Entity
public class UpdateTaskLogRecord extends DBEntity {
    @ManyToOne
    private UpdateTask updateTask;

    /**
     * Has no default value, unlike the creationDate of DelayedTestRun, so the caller must set it.
     */
    private Date dt;

    @Column(length = 4000)
    private String message;

    public UpdateTask getUpdateTask() {
        return updateTask;
    }

    public void setUpdateTask(UpdateTask updateTask) {
        this.updateTask = updateTask;
    }

    public Date getDt() {
        return dt;
    }

    public void setDt(Date dt) {
        this.dt = dt;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
