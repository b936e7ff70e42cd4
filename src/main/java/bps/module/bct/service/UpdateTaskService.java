/*
 * Operations on update tasks: saving a task together with added files, their target paths and file
 * ids to remove; marking a task as processing; and recording a task's final success or failure.
 */
package bps.module.bct.service;

import bps.core.util.BPException;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.User;
import bps.module.bct.model.UpdateTask;

import java.util.List;
import java.util.Set;

public interface UpdateTaskService {

    public void save(UpdateTask updateTask, List<BPSFile> addFilesForUpdate, List<String> pathForFiles, Set<Long> updateTaskFileIdsToDelete, User user) throws BPException;

    public void updateUpdateTaskResult(UpdateTask updateTask, boolean success) throws BPException;

    public void updateTaskSetStatusProcessing(UpdateTask updateTask)  throws BPException;
}
