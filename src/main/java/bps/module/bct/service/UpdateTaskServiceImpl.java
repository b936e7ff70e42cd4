/*
 * Stores update tasks with their attached files and moves them through their statuses. save either
 * creates a task, or edits the stored task under a lock. When it creates one, it saves each
 * supplied file and pairs it with the path at the same index. When it edits, it matches supplied
 * files to stored entries by position. updateTaskSetStatusProcessing accepts only SCHEDULED and
 * updateUpdateTaskResult accepts only PROCESSING. canUserSetNewStatus and canUserChangeTask hold
 * the rules for edits made through save.
 */
package bps.module.bct.service;

import bps.core.repository.CommonRepository;
import bps.core.util.BPException;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.User;
import bps.module.admin.repository.BPSFileRepository;
import bps.module.bct.constant.UpdateTaskStatus;
import bps.module.bct.model.UpdateTask;
import bps.module.bct.model.UpdateTaskFile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UpdateTaskServiceImpl implements UpdateTaskService {

    @Autowired
    private CommonRepository commonRepository;

    @Autowired
    private BPSFileRepository filesRepository;

    /**
     * addFilesForUpdate and pathForFiles are parallel lists, so the file and path at one index
     * belong together. A null file still takes a slot, which keeps later indexes aligned.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void save(UpdateTask updateTask, List<BPSFile> addFilesForUpdate, List<String> pathForFiles, Set<Long> updateTaskFileIdsToDelete, User user) throws BPException {
        if (updateTask.getId()==null) { //new UpdateTask
            // A new task is checked as a move from no status, which accepts any status except
            // DONE_SUCCESS and DONE_ERROR.
            if (!canUserSetNewStatus(null, updateTask.getStatus())) {
                throw new BPException("503", "bct.errors.updateTask.notAllowedToSetNewStatus");
            }

            updateTask.setUser(user);
            List<UpdateTaskFile> newFiles = new ArrayList<>();
            int idx=0;
            // Example: files [A, null, B] with paths ["x", "y", "z"] give two entries, A at "x"
            // and B at "z". The null still advances idx.
            for(BPSFile bpsFile : addFilesForUpdate) {
                if (bpsFile != null) {

                    UpdateTaskFile updateTaskFile = new UpdateTaskFile();
                    this.filesRepository.save(bpsFile);
                    updateTaskFile.setFile(bpsFile);
                    updateTaskFile.setPath(this.getPathStringForFile(idx,pathForFiles));

                    newFiles.add(updateTaskFile);
                }
                idx++;
            }

            updateTask.setFilesForUpdate(newFiles);

            this.commonRepository.save(updateTask, user);
        } else {
            // Edits work on the stored copy fetched under a lock. Only the date, files for delete,
            // instances and status are taken from the passed object.
            UpdateTask updateTaskDB = this.commonRepository.acquireLock(UpdateTask.class, updateTask.getId());

            updateTaskDB.setDateToStartUpdate(updateTask.getDateToStartUpdate());
            updateTaskDB.setFilesForDelete(updateTask.getFilesForDelete());
            updateTaskDB.setInstances(updateTask.getInstances());

            // A DONE_SUCCESS, DONE_ERROR or CANCELLED task refuses every edit, even one that keeps
            // its status.
            if (!canUserChangeTask(updateTaskDB.getStatus())) {
                throw new BPException("502", "bct.errors.updateTask.notAllowedForEdit");
            } else {
                if (!canUserSetNewStatus(updateTaskDB.getStatus(), updateTask.getStatus())) {
                    throw new BPException("503", "bct.errors.updateTask.notAllowedToSetNewStatus");
                }
                updateTaskDB.setStatus(updateTask.getStatus());
            }

            List<UpdateTaskFile> newFiles = new ArrayList<>();
            int idx=0;
            // Each index addresses the stored entry at the same position. Example: two stored
            // entries, files [null, F, G] and paths [" a ", "b", "c"]. Entry 0 keeps its file and
            // gets path "a". Entry 1 gets F at "b" unless its id is marked for deletion. G is
            // added as a new entry at "c".
            for(BPSFile bpsFile : addFilesForUpdate) {
                if (bpsFile == null) { // file not changed
                    if (updateTaskDB.getFilesForUpdate().size() > idx) {
                        UpdateTaskFile updateTaskFileDB = updateTaskDB.getFilesForUpdate().get(idx);

                        // change path only
                        updateTaskFileDB.setPath(this.getPathStringForFile(idx, pathForFiles));
                    }
                } else { // MIGHT have new file or file for replace
                    // change file
                    if (updateTaskDB.getFilesForUpdate().size() > idx) {
                        UpdateTaskFile updateTaskFileDB = updateTaskDB.getFilesForUpdate().get(idx);

                        if (!updateTaskFileIdsToDelete.contains(updateTaskFileDB.getId())) {
                            updateTaskFileDB.setPath(this.getPathStringForFile(idx, pathForFiles));

                            this.filesRepository.save(bpsFile);
                            updateTaskFileDB.setFile(bpsFile);
                        }
                    } else {

                        // Add new file
                        UpdateTaskFile updateTaskFile = new UpdateTaskFile();
                        this.filesRepository.save(bpsFile);
                        updateTaskFile.setFile(bpsFile);
                        updateTaskFile.setPath(this.getPathStringForFile(idx, pathForFiles));

                        // New entries are collected apart and appended after the loop, so the size
                        // checks compare against stored entries only.
                        newFiles.add(updateTaskFile);
                    }
                }
                idx++;
            }

            updateTaskDB.getFilesForUpdate().addAll(newFiles);
            // Removal comes last so that, during the loop, each index still matched its original
            // stored entry.
            updateTaskDB.getFilesForUpdate().removeIf(item -> updateTaskFileIdsToDelete.contains(item.getId()));

            this.commonRepository.save(updateTaskDB, user);
        }

    }

    /**
     * Returns the trimmed path at idx, or an empty string when the entry is null or idx is past
     * the list. For example, index 3 with two paths gives "".
     */
    private String getPathStringForFile(int idx, List<String> pathForFiles) {
        return (idx < pathForFiles.size()) ? (pathForFiles.get(idx) != null ? pathForFiles.get(idx).trim() : "") : "";
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateUpdateTaskResult(UpdateTask updateTask, boolean success) throws BPException {
        UpdateTask updateTaskDb = this.commonRepository.get(UpdateTask.class, updateTask.getId());

        // Only a PROCESSING task may finish: success picks DONE_SUCCESS, otherwise DONE_ERROR, and
        // the finish time is stamped now.
        if (updateTaskDb.getStatus() == UpdateTaskStatus.PROCESSING) {
            updateTaskDb.setStatus( (success) ? UpdateTaskStatus.DONE_SUCCESS : UpdateTaskStatus.DONE_ERROR);
            updateTaskDb.setDateFinishedUpdate(new Date());
        } else {
            // ERROR!
            throw new BPException("Status UpdateTask is wrong (" + updateTaskDb.getStatus() + ")");
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateTaskSetStatusProcessing(UpdateTask updateTask) throws BPException {
        UpdateTask updateTaskDb = this.commonRepository.get(UpdateTask.class, updateTask.getId());

        // A task starts only from SCHEDULED. A second call throws, because the status is then
        // PROCESSING.
        if (updateTaskDb.getStatus() == UpdateTaskStatus.SCHEDULED) {
            updateTaskDb.setStatus(UpdateTaskStatus.PROCESSING);
            updateTaskDb.setDateStartedUpdate(new Date());
        } else {
            // ERROR!
            throw new BPException("Status UpdateTask is wrong (" + updateTaskDb.getStatus() + ")");
        }
    }

    /**
     * Return TRUE if user can to set new status!
     * @param oldStatus - old status (null for a new task)
     * @param newStatus - new status
     * @return boolean (can to set new status or not)
     */
    private boolean canUserSetNewStatus(UpdateTaskStatus oldStatus, UpdateTaskStatus newStatus) {

        // Keeping the same status passes here. Edits of finished or cancelled tasks are stopped
        // earlier by canUserChangeTask.
        if (oldStatus == newStatus) return true;

        // DONE_SUCCESS and DONE_ERROR come only from updateUpdateTaskResult; e.g. PROCESSING to
        // DONE_SUCCESS gives false.
        if (newStatus==UpdateTaskStatus.DONE_ERROR || newStatus==UpdateTaskStatus.DONE_SUCCESS) return false;

        // Nothing may follow a finished or cancelled status. For example, CANCELLED to SCHEDULED
        // gives false, while SCHEDULED to CANCELLED gives true.
        return oldStatus != UpdateTaskStatus.DONE_ERROR
                && oldStatus != UpdateTaskStatus.DONE_SUCCESS
                && oldStatus != UpdateTaskStatus.CANCELLED;
    }

    /**
     * Return true if user can to change task!
     * @param oldStatus old status of Task
     * @return true if user can to change task
     */
    private boolean canUserChangeTask(UpdateTaskStatus oldStatus) {

        return oldStatus != UpdateTaskStatus.DONE_ERROR
                && oldStatus != UpdateTaskStatus.DONE_SUCCESS
                && oldStatus != UpdateTaskStatus.CANCELLED;

    }
}
