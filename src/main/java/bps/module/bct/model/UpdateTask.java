/*
 * Persists one scheduled update: who created it, which instances it targets, the files to upload
 * and paths to delete, timestamps for the planned start, actual start and finish, a status, and
 * result log files. Uploaded files and logs are stored as UpdateTaskFile rows linked through join
 * tables and saved or deleted along with the task, while the instances and the user are only
 * referenced.
 */
package bps.module.bct.model;

import bps.core.model.DBPermanentEntity;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.User;
import bps.module.bct.constant.UpdateTaskStatus;

import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

@Entity
public class UpdateTask extends DBPermanentEntity {
    private String title;

    /**
     * Stored as the userId foreign key column; the user row is not cascaded.
     */
    @ManyToOne
    @JoinColumn(name = "userId")
    private User user;

    /**
     * An instance may belong to many tasks; only rows of this join table are written, and the
     * instances themselves are not cascaded.
     */
    @ManyToMany
    @JoinTable(
            name = "bct_UpdateTask_Instances")
    private List<Instance> instances;

    private Date dateToStartUpdate;

    private Date dateStartedUpdate;

    private Date dateFinishedUpdate;

    /**
     * Each UpdateTaskFile pairs a target path with a stored file; cascade ALL persists and removes
     * them with the task.
     */
    @OneToMany(cascade = CascadeType.ALL)
    @JoinTable(
            name = "bct_UpdateTask_Files")
    private List<UpdateTaskFile> filesForUpdate;

    /**
     * A single file reference kept beside the list; the task does not cascade to it.
     */
    @OneToOne
    private BPSFile fileForUpdate;

    /**
     * Stored as plain strings in a separate collection table under the filesToDelete column.
     */
    @ElementCollection(targetClass = String.class)
    @Column(name = "filesToDelete")
    private List<String> filesForDelete;

    private UpdateTaskStatus status;

    /**
     * Loaded lazily, so reading this list needs an open persistence session; logs use their own
     * join table apart from the upload files.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinTable(
            name = "bct_UpdateTask_Logs")
    private List<UpdateTaskFile> resultLogs;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getDateToStartUpdate() {
        return dateToStartUpdate;
    }

    public void setDateToStartUpdate(Date dateToStartUpdate) {
        this.dateToStartUpdate = dateToStartUpdate;
    }

    public Date getDateStartedUpdate() {
        return dateStartedUpdate;
    }

    public void setDateStartedUpdate(Date dateStartedUpdate) {
        this.dateStartedUpdate = dateStartedUpdate;
    }

    public Date getDateFinishedUpdate() {
        return dateFinishedUpdate;
    }

    public void setDateFinishedUpdate(Date dateFinishedUpdate) {
        this.dateFinishedUpdate = dateFinishedUpdate;
    }

    public List<String> getFilesForDelete() {
        return filesForDelete;
    }

    public void setFilesForDelete(List<String> filesForDelete) {
        this.filesForDelete = filesForDelete;
    }

    public List<Instance> getInstances() {
        return instances;
    }

    public void setInstances(List<Instance> instances) {
        this.instances = instances;
    }

    public UpdateTaskStatus getStatus() {
        return status;
    }

    public void setStatus(UpdateTaskStatus status) {
        this.status = status;
    }

    public BPSFile getFileForUpdate() {
        return fileForUpdate;
    }

    public void setFileForUpdate(BPSFile fileForUpdate) {
        this.fileForUpdate = fileForUpdate;
    }

    public List<UpdateTaskFile> getFilesForUpdate() {
        return filesForUpdate;
    }

    public void setFilesForUpdate(List<UpdateTaskFile> filesForUpdate) {
        this.filesForUpdate = filesForUpdate;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public List<UpdateTaskFile> getResultLogs() {
        return resultLogs;
    }

    public void setResultLogs(List<UpdateTaskFile> resultLogs) {
        this.resultLogs = resultLogs;
    }
}
