/*
 * Runs scheduled update tasks against service instances: each due, non-deleted task is marked
 * processing, reloaded with its file lists and instances, and applied to one instance after
 * another. For each instance the files are backed up, the Windows service is stopped, listed files
 * are deleted, new file contents are written from the repository, the service is started, and
 * instance tests are polled until they pass. Every step appends timestamped log records to the
 * task and returns true on error, which stops the chain. Result emails go to each instance's
 * responsible persons and the task author, and the final outcome is saved through
 * UpdateTaskService.
 */
package bps.module.bct.service;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.core.util.BPException;
import bps.core.util.StringUtils;
import bps.module.admin.model.BPSFile;
import bps.module.admin.model.EMail;
import bps.module.admin.model.User;
import bps.module.admin.repository.BPSFileRepository;
import bps.module.admin.service.EMailService;
import bps.module.bct.constant.TestStatusEnum;
import bps.module.bct.constant.UpdateTaskStatus;
import bps.module.bct.model.Instance;
import bps.module.bct.model.TestResult;
import bps.module.bct.model.UpdateTask;
import bps.module.bct.model.UpdateTaskFile;
import bps.module.bct.model.UpdateTaskLogRecord;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UpdateTaskProcessorServiceImpl implements UpdateTaskProcessorService {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Length of the window in which the started service must pass its tests before the instance
     * counts as failed.
     */
    private static final int MINUTES_WAIT_STARTING_SERVICE = 5;

    /**
     * Pause between test rounds while waiting for the service. With a 5-minute window this allows
     * about 30 rounds, or fewer if the tests themselves are slow.
     */
    private static final int MILLISECONDS_BETWEEN_CHECKS_STARTED_INSTANCE = 10 * 1000;

    /**
     * Used for the backup folder name, giving "update_" plus a pattern such as yyyyMMdd_HHmmss.
     * Runs that start within the same second therefore share one folder.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER_DIR = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    /**
     * Used as the prefix of each log record's message, in the system default time zone.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER_LOG = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

    @Autowired
    private UpdateTaskService updateTaskService;

    @Autowired
    private EMailService eMailService;

    @Autowired
    private CommonRepository commonRepository;

    @Autowired
    private TestService testService;

    @Autowired
    BPSFileRepository bpsFileRepository;

    /**
     * Meant to be called repeatedly. Each call loads every non-deleted task and acts only on those
     * that are SCHEDULED and whose start date is now or in the past. Tasks in other states are
     * skipped without any email or status change.
     */
    public void doAllUpdateTasksIfNeed() {
        Filter filter = new Filter();
        filter.where(
            Condition.equal("deleted", false)
        );
        List<UpdateTask> updateTaskList = commonRepository.all(UpdateTask.class, filter);
        for (UpdateTask ut : updateTaskList) {
            try {
                boolean wasError = false;
                try {
                    // A null start date keeps a scheduled task waiting forever. "after(now) ==
                    // false" also accepts a date exactly equal to now.
                    if (ut.getStatus() == UpdateTaskStatus.SCHEDULED &&
                            ut.getDateToStartUpdate() != null &&
                            ut.getDateToStartUpdate().after(new Date()) == false) //time to start update task
                    {
                        // Changes the status before the stateful reload. Any later exception lands
                        // in the catch below and the task is saved as failed.
                        updateTaskService.updateTaskSetStatusProcessing(ut);

                        // Reloads the task with the associations that the step methods and emails
                        // read. Log records for the instance work are attached to this reloaded
                        // copy, not to ut.
                        UpdateTask updateTaskDb =
                                commonRepository.getStateful(
                                        UpdateTask.class,
                                        ut.getId(),
                                        "filesForDelete", "filesForUpdate", "instances", "instances.responsiblePersons");

                        for (Instance instance : updateTaskDb.getInstances()) {
                            try {
                                addRecordToLog(updateTaskDb, "Start update task for instance " + instance.getTitle());
                                // The flag is overwritten for each instance. Each instance's
                                // outcome therefore stands alone until the break below.
                                wasError = doUpdateTaskForInstance(updateTaskDb, instance);
                            } catch (Exception e) {
                                wasError = true;
                                logger.error("Error for update task " + ut.getId() + " " + ut.getTitle() + " Instance " + instance.getTitle(), e);
                                addRecordToLog(updateTaskDb, "Error: " + e);
                            }

                            if (wasError) {
                                addRecordToLog(updateTaskDb, "Updating instance " + instance.getTitle() + " FAILED");
                                sendResultEmail(instance.getResponsiblePersons(), ut, instance, false);
                            } else {
                                addRecordToLog(updateTaskDb, "Update task for instance " + instance.getTitle() + " finished SUCCESSFULLY");
                                sendResultEmail(instance.getResponsiblePersons(), ut, instance, true);
                            }
                            addRecordToLog(updateTaskDb, "");
                            // Stops at the first failed instance. Later instances are not
                            // attempted and their responsible persons get no email, but the task
                            // as a whole is reported as failed.
                            if (wasError)
                                break;
                        }
                        if (wasError) {
                            addRecordToLog(updateTaskDb, "Update task " + updateTaskDb.getTitle() + " finished with ERROR");
                        } else {
                            addRecordToLog(updateTaskDb, "Update task " + updateTaskDb.getTitle() + " finished SUCCESSFULLY");
                        }
                    } else {
                        // Skips the author email and the result update, so tasks that are not yet
                        // due are left unchanged.
                        continue;
                    }
                } catch (Exception e) {
                    wasError = true;
                    logger.error("Error for update task " + ut.getId() + " " + ut.getTitle(), e);
                    addRecordToLog(ut, "Error: " + e);
                }
                // The author gets one summary mail on top of any per-instance mail. The outcome is
                // saved on the original entity ut.
                sendResultTaskToTaskAuthor(ut, !wasError);
                updateTaskService.updateUpdateTaskResult(ut, !wasError);
            } catch (Exception e) {
                logger.error("Error for save task " + ut.getId() + " " + ut.getTitle(), e);
            }
        }
    }



    /**
     * The order matters. Files are backed up while the service still runs, and deletion happens
     * before writing, so a path listed both for delete and for update ends up with the new
     * content. Each step logs its own failure and returns true, and every later step is skipped
     * once one fails.
     */
    private boolean doUpdateTaskForInstance(UpdateTask updateTask, Instance instance) throws Exception {

        String pathToService = instance.getRootPath();

        boolean wasError = false;

        if (!wasError)
            wasError = doCopyOldFiles(updateTask, instance, pathToService);

        if (!wasError) {
            wasError = doStop(updateTask, instance);
        }

        if (!wasError) {
            wasError = doDeleteOldFiles(updateTask, instance, pathToService);
        }

        if (!wasError) {
            wasError = doCopyNewFiles(updateTask, instance, pathToService);
        }

        if (!wasError) {
            wasError = doStart(updateTask, instance);
        }

        if (!wasError) {
            wasError = doCheckIfServiceStarted(updateTask,instance);
        }

        return wasError;
    }

    /**
     * Polls until the deadline. The first round runs immediately and later rounds wait 10 seconds
     * first. Any exception from a round counts as "not started yet" rather than an error, so only
     * running out of time fails the instance.
     */
    private boolean doCheckIfServiceStarted(UpdateTask updateTask, Instance instance) throws Exception {

        boolean wasError = false;

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE,MINUTES_WAIT_STARTING_SERVICE);
        Date dtFinishWaitInstance = cal.getTime();

        boolean firstCheck = true;
        boolean serviceStarted = false;

        // Compared with wall-clock time. A round that starts just before the deadline still runs
        // to completion.
        while(new Date().before( dtFinishWaitInstance ))
        {
            if(!firstCheck)
                Thread.sleep(MILLISECONDS_BETWEEN_CHECKS_STARTED_INSTANCE);

            firstCheck = false;

            boolean ok = false;

            try{
                ok = doCheckIfInstanceStartedSuccessfully(instance.getId());
            } catch (Exception ignored) {}

            if(ok) {
                serviceStarted = true;
                addRecordToLog(updateTask, "Check instance starting - success");
                break;
            }
        }

        if(serviceStarted == false)
        {
            wasError = true;
            addRecordToLog(updateTask, "Check instance starting - failed. Service didn't start.");
        }

        return wasError;
    }

    /**
     * Reloads the instance with its tests and previous results on every call, then runs all its
     * tests. Only a NOT_OK result fails the check. Any other status passes, and an instance with
     * no tests counts as started.
     */
    private boolean doCheckIfInstanceStartedSuccessfully(Long instanceId) throws BPException {

        Instance instance = commonRepository.getStateful(Instance.class, instanceId, "tests.checks",
                "testResults.checkResults", "responsiblePersons");

        List<TestResult> results = testService.performTestsForInstance(instance);

        boolean ok = true;
        for(TestResult r: results)
            if(r.getStatus() == TestStatusEnum.NOT_OK)
            {
                ok = false;
                break;
            }

        return ok;
    }

    private boolean doStop(UpdateTask updateTask, Instance instance) throws Exception {
        boolean wasError = false;
        try
        {
            addRecordToLog(updateTask, "Stopping instance " + instance.getTitle()+"...");

            // Runtime.exec(String) splits this command on whitespace before running it.
            String commandToStopService = getStopCommand(instance);

            Process child = Runtime.getRuntime().exec(commandToStopService);

            // The exit code is read only after the process has ended, because exitValue throws
            // while the process is still running. A process killed after the one-minute timeout
            // counts as a failure.
            boolean wasFinishedSuccessfully = waitForAndClose(child);

            // Both failure cases throw into the catch below. That turns the exception into a
            // logged error and a true return.
            if(wasFinishedSuccessfully) {
                int exitValue = child.exitValue();
                if(exitValue == 0)
                {
                    //ok
                } else {
                    //Not ok
                    throw new RuntimeException("exitValue = "+exitValue);
                }
            } else {
                //something wrong
                throw new RuntimeException("Process STOP didn't finish");
            }


        }
        catch (Exception e)
        {
            wasError = true;
            addRecordToLog(updateTask, "Error: exception during stopping instance " + e);
            addRecordToLog(updateTask, "Updating instance " + instance.getTitle() + " FAILED");
            logger.error("Error: exception during stopping instance UpdateTask " + updateTask.getId() + " " + updateTask.getTitle() + " Instance " + instance.getTitle(), e);
        }

        return wasError;
    }

    /**
     * Mirrors doStop with "net start". A zero exit code only means the start command succeeded;
     * whether the service works is checked afterwards by polling its tests.
     */
    private boolean doStart(UpdateTask updateTask, Instance instance) throws Exception {
        boolean wasError = false;
        try
        {
            addRecordToLog(updateTask, "Starting instance " + instance.getTitle()+"...");

            String commandToStartService = getStartCommand(instance);

            Process child = Runtime.getRuntime().exec(commandToStartService);

            boolean wasFinishedSuccessfully = waitForAndClose(child);

            if(wasFinishedSuccessfully) {
                int exitValue = child.exitValue();
                if(exitValue == 0)
                {
                    //ok
                } else {
                    //Not ok
                    throw new RuntimeException("exitValue = "+exitValue);
                }
            } else {
                //something wrong
                throw new RuntimeException("Process START didn't finish");
            }


        }
        catch (Exception e)
        {
            wasError = true;
            addRecordToLog(updateTask, "Error: exception during starting instance " + e);
            addRecordToLog(updateTask, "Updating instance " + instance.getTitle() + " FAILED");
            logger.error("Error: exception during starting instance UpdateTask " + updateTask.getId() + " " + updateTask.getTitle() + " Instance " + instance.getTitle(), e);
        }

        return wasError;
    }

    /**
     * Waits up to one minute for the child and kills it if it is still running. The output is not
     * read, so the pipes are closed once the process is done. Returns whether it finished in time.
     */
    private boolean waitForAndClose(Process child) throws Exception {
        boolean finished = child.waitFor(1, TimeUnit.MINUTES);
        if (!finished)
            child.destroyForcibly();
        child.getInputStream().close();
        child.getErrorStream().close();
        child.getOutputStream().close();
        return finished;
    }

    /**
     * Copies every file named for delete or update into a new backup folder directly under the
     * service root. Only file names are kept, so subfolder structure is flattened. Missing source
     * files are only logged. A path outside the root, or any I/O failure, fails the whole step.
     */
    private boolean doCopyOldFiles(UpdateTask updateTask, Instance instance, String serviceRoot) throws Exception {
        boolean wasError = false;
        try
        {
            addRecordToLog(updateTask, "Start copying old files");

            Path tempDirectory = Paths.get(joinFilePath(serviceRoot,"update_"+DATE_TIME_FORMATTER_DIR.format(LocalDateTime.now())));
            // Creates the folder even when both file lists are empty.
            Files.createDirectories(tempDirectory);

            for(String fileForDelete : updateTask.getFilesForDelete()) {
                if (!StringUtils.isEmpty(fileForDelete)) {
                    Path oldFile = requireInsideServiceRoot(serviceRoot, Paths.get(joinFilePath(serviceRoot, fileForDelete)));
                    Path newFile = tempDirectory.resolve(oldFile.getFileName());
                    addRecordToLog(updateTask, "Copying file: " + oldFile + " to " + newFile);
                    if (Files.exists(oldFile)) {
                        Files.copy(oldFile, newFile, StandardCopyOption.REPLACE_EXISTING);
                    } else {
                        addRecordToLog(updateTask, "Not found file " + oldFile);
                    }
                }
            }

            for(UpdateTaskFile fileForUpdate : updateTask.getFilesForUpdate()) {
                // The current copy of an update target sits at the root plus the target's relative
                // path plus the stored file's name. This is the same location that doCopyNewFiles
                // later overwrites.
                Path oldFile = requireInsideServiceRoot(serviceRoot, Paths.get(joinFilePath(serviceRoot,fileForUpdate.getPath(),fileForUpdate.getFile().getName())));
                Path newFile = tempDirectory.resolve(oldFile.getFileName());
                addRecordToLog(updateTask, "Copying file: " + oldFile + " to " + newFile);
                if(Files.exists(oldFile)) {
                    Files.copy(oldFile, newFile, StandardCopyOption.REPLACE_EXISTING);
                } else {
                    addRecordToLog(updateTask, "Not found file " + oldFile);
                }

            }
        }
        catch (Exception e)
        {
            wasError = true;
            addRecordToLog(updateTask, "Error: exception during copying old files " + e);
            addRecordToLog(updateTask, "Updating instance " + instance.getTitle() + " FAILED");
            logger.error("Error: exception during copying old files UpdateTask " + updateTask.getId() + " " + updateTask.getTitle() + " Instance " + instance.getTitle(), e);
        }

        return wasError;
    }

    /**
     * Runs after the service has stopped. A file that is already absent is logged and does not
     * fail the step, but the first delete that throws stops the remaining deletes.
     */
    private boolean doDeleteOldFiles(UpdateTask updateTask, Instance instance, String serviceRoot) throws Exception {
        boolean wasError = false;
        try
        {
            addRecordToLog(updateTask, "Start deleting old files");

            for(String fileForDelete : updateTask.getFilesForDelete()) {
                if (!StringUtils.isEmpty(fileForDelete)) {
                    Path oldFile = requireInsideServiceRoot(serviceRoot, Paths.get(joinFilePath(serviceRoot, fileForDelete)));
                    addRecordToLog(updateTask, "Deleting file: " + oldFile);
                    if (Files.exists(oldFile)) {
                        Files.delete(oldFile);
                    } else {
                        addRecordToLog(updateTask, "Not found file: " + oldFile);
                    }
                }
            }

        }
        catch (Exception e)
        {
            wasError = true;
            addRecordToLog(updateTask, "Error: exception during deleting old files " + e);
            addRecordToLog(updateTask, "Updating instance " + instance.getTitle() + " FAILED");
            logger.error("Error: exception deleting new files UpdateTask " + updateTask.getId() + " " + updateTask.getTitle() + " Instance " + instance.getTitle(), e);
        }

        return wasError;
    }

    /**
     * For each update entry, creates the target folder, loads the stored bytes by GUID and writes
     * them. An existing file is truncated and overwritten. The first failure stops the loop and
     * leaves earlier files already written.
     */
    private boolean doCopyNewFiles(UpdateTask updateTask, Instance instance, String serviceRoot) throws Exception {
        boolean wasError = false;
        try
        {
            addRecordToLog(updateTask, "Start copying new files");

            for(UpdateTaskFile fileForUpdate : updateTask.getFilesForUpdate()) {

                //create target directory if missing
                Path newDir = requireInsideServiceRoot(serviceRoot, Paths.get(joinFilePath(serviceRoot,fileForUpdate.getPath())));
                // Built with Paths.get(dir, name) rather than joinFilePath. It resolves to the
                // same place as the backup source in doCopyOldFiles.
                Path newFile = requireInsideServiceRoot(serviceRoot, Paths.get(joinFilePath(serviceRoot,fileForUpdate.getPath()),fileForUpdate.getFile().getName()));
                Files.createDirectories(newDir);
                addRecordToLog(updateTask, "Write new file to: " + newFile);
                BPSFile fileWithContent = bpsFileRepository.findByGuidWithContent(fileForUpdate.getFile().getGuid());
                Files.write(newFile, fileWithContent.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            }

        }
        catch (Exception e)
        {
            wasError = true;
            addRecordToLog(updateTask, "Error: exception writing new files " + e);
            addRecordToLog(updateTask, "Updating instance " + instance.getTitle() + " FAILED");
            logger.error("Error: exception writing new files UpdateTask " + updateTask.getId() + " " + updateTask.getTitle() + " Instance " + instance.getTitle(), e);
        }

        return wasError;
    }

    /**
     * Both paths are made absolute and normalized before the prefix check, so "..", as in root
     * "svc" with "svc/../x", is caught. Path.startsWith compares whole name elements, so "svc2/a"
     * is not inside "svc". The caller gets back its original, un-normalized path.
     */
    private Path requireInsideServiceRoot(String serviceRoot, Path path)
    {
        Path root = Paths.get(serviceRoot).toAbsolutePath().normalize();
        Path target = path.toAbsolutePath().normalize();
        if (!target.startsWith(root))
            throw new IllegalArgumentException("Path is outside of instance root: " + path);
        return path;
    }

    /**
     * Joins the parts with '/', stripping one leading '/' or '\' from each part after the first
     * and adding no separator after a part that already ends in one. For example, ("C:/svc",
     * "/lib", "a.jar") gives "C:/svc/lib/a.jar", ("/svc", "a.jar") gives "/svc/a.jar", and
     * ("root", "", "x") gives "root/x".
     */
    private String joinFilePath(String... parts)
    {
        StringBuilder fullPath = new StringBuilder();
        boolean wasLastSlash = false;
        for(String part : parts)
        {
            if(!wasLastSlash && fullPath.length()>0)
                fullPath.append('/');

            // Only applies once something has been written. The first part therefore keeps its
            // leading slash, which preserves absolute roots.
            if(fullPath.length() > 0 && part.length() > 0 && (part.charAt(0) == '/' || part.charAt(0) == '\\'))
                fullPath.append(part.substring(1));
            else
                fullPath.append(part);

            // Records whether the text so far ends in a separator, so the next part is not
            // preceded by a doubled one. A null part would throw NullPointerException at
            // part.length().
            if(!(fullPath.length() > 0 && (fullPath.charAt(fullPath.length() - 1) == '/' || fullPath.charAt(fullPath.length() - 1) == '\\')))
                wasLastSlash = false;
            else
                wasLastSlash = true;
        }
        return fullPath.toString();
    }

    /**
     * Saves each message at once as its own record, prefixed with the current time, for example
     * "dd.MM.yyyy HH:mm:ss Start deleting old files". The caller's empty message produces a record
     * holding only the timestamp, which separates instances in the log.
     */
    private void addRecordToLog(UpdateTask updateTask, String message)
    {
        UpdateTaskLogRecord updateTaskLogRecord = new UpdateTaskLogRecord();
        updateTaskLogRecord.setUpdateTask(updateTask);
        final Date dt = new Date();
        updateTaskLogRecord.setDt(dt);
        updateTaskLogRecord.setMessage(
                DATE_TIME_FORMATTER_LOG.format(LocalDateTime.ofInstant(dt.toInstant(), ZoneId.systemDefault()))+' '+message);
        commonRepository.save(updateTaskLogRecord);
    }

    private void sendResultEmail(List<User> responsiblePersons, UpdateTask updateTask, Instance instance, boolean success)
    {
        // Collecting into a Set means an author who is also a responsible person gets one mail.
        // Users with an empty email are dropped.
        Set<String> emails = responsiblePersons.stream().filter(u -> !StringUtils.isEmpty(u.getEmail())).map(User::getEmail).collect(Collectors.toSet());
        if(updateTask.getUser() != null && !StringUtils.isEmpty(updateTask.getUser().getEmail()))
            emails.add(updateTask.getUser().getEmail());



        for(String email : emails)
        {
            // Subject and body are the same plain-text line.
            String message = "BCT Update task " + (success?"Success":"ERROR") +" Task: "+updateTask.getTitle()+
                    " Instance: " + instance.getTitle();

            EMail mail = new EMail(email, message, message);
            mail.setUseTemplate(false);
            mail.setContentType("text/plain");
            eMailService.sendMailAsync(mail, null);
        }
    }

    /**
     * Sends nothing when the task, its user or the user's email is missing.
     */
    private void sendResultTaskToTaskAuthor(UpdateTask updateTask, boolean success)
    {
        if(updateTask!=null && updateTask.getUser() != null && !StringUtils.isEmpty(updateTask.getUser().getEmail()))
        {
            String message = "BCT Update task " + (success?"Success":"ERROR") +" Task: "+updateTask.getTitle();

            EMail mail = new EMail(updateTask.getUser().getEmail(), message, message);
            mail.setUseTemplate(false);
            mail.setContentType("text/plain");
            eMailService.sendMailAsync(mail, null);
        }
    }

    /**
     * The instance's service name is appended as-is to the Windows "net" command.
     */
    private String getStopCommand(Instance instance) {
        return "net stop " + instance.getInstanceServiceName();
    }

    private String getStartCommand(Instance instance) {
        return "net start " + instance.getInstanceServiceName();
    }
}
